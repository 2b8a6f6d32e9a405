/*
 * Collects a new password and its confirmation, checks them locally, then sends the change through
 * ApiClient; a ChangePasswordResultCallback finishes the work. The login id and current password
 * travel in the arguments bundle, and onCreate reads them back before any view exists. loginId,
 * newPassword and okButton are package-visible because the callback reads and changes them after
 * the server answers. While the request is pending the OK button is disabled and the host shows
 * progress.
 */
package com.dorsavia.passenger.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.api.ApiClient;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.UserAccount;

import utilslib.Log2;

/**
 * Asks for a new password and changes it on the server; afterwards the user is logged in with the
 * new password.
 */
public class ChangePasswordDialog extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Keys of the arguments bundle written by newInstance and read back in onCreate.
     */
    private static final String ARG_LOGIN_ID = "login_id";
    private static final String ARG_CURRENT_PASSWORD = "current_password";
    private static final String ARG_FORCED = "forced";

    String loginId;
    private String currentPassword;
    String newPassword;

    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    Button okButton;

    /**
     * @param loginId         login of the account whose password is changed
     * @param currentPassword password the user logged in with
     * @param forced          true when the server demands the change: the dialog is not closed by
     *                        back or by a touch outside
     */
    public static DialogFragment newInstance(String loginId, String currentPassword, boolean forced) {
        // Without a login id no dialog is built and null is returned, so callers must check the
        // result before showing it.
        if (TextUtils.isEmpty(loginId)) {
            Log2.error("no login id for the password change");
            return null;
        }
        ChangePasswordDialog dialog = new ChangePasswordDialog();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN_ID, loginId);
        args.putString(ARG_CURRENT_PASSWORD, currentPassword);
        args.putBoolean(ARG_FORCED, forced);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginId = getArguments().getString(ARG_LOGIN_ID);
        currentPassword = getArguments().getString(ARG_CURRENT_PASSWORD);
        // A forced dialog ignores back and outside touches; the cancel button still calls dismiss.
        setCancelable(!getArguments().getBoolean(ARG_FORCED));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_change_password;
    }

    @Override
    protected boolean hideTitle() {
        return true;
    }

    @Override
    protected void initViews(View view, Bundle savedState) {
        super.initViews(view, savedState);

        // getViewById depends on the inflated layout, so the views are looked up here and not in
        // onCreate.
        newPasswordInput = (EditText) getViewById(R.id.input_change_password_new);
        confirmPasswordInput = (EditText) getViewById(R.id.input_change_password_confirm);
        okButton = (Button) getViewById(R.id.button_change_password_ok);
        okButton.setOnClickListener(this);
        getViewById(R.id.button_change_password_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_change_password_ok:
                changePassword();
                break;
            case R.id.button_change_password_cancel:
                hostActivity.hideKeyboard(newPasswordInput);
                dismiss();
                break;
            default:
                Log2.error("error in implementation, handler missing");
                break;
        }
    }

    private void changePassword() {
        final String password = newPasswordInput.getText().toString();
        final String confirmation = confirmPasswordInput.getText().toString();
        final FleetParams params = hostActivity.getFleetParams();

        // Zero means no error. The checks run in order and only the first failure is reported: an
        // empty password with an empty confirmation reports only password_required.
        int errorResId = 0;
        if (TextUtils.isEmpty(password)) {
            errorResId = R.string.input_error_password_required;
        } else if (password.equals("........")) {
            errorResId = R.string.input_error_password_invalid;
        } else if (params != null && password.length() < params.getMinPasswordLength()) {
            errorResId = R.string.input_error_password_too_short;
        } else if (TextUtils.isEmpty(confirmation)) {
            errorResId = R.string.input_error_password_confirmation_required;
        } else if (!confirmation.equals(password)) {
            errorResId = R.string.input_error_passwords_doesnt_match;
        }

        // On a validation error a notification is shown and the method returns, so nothing is sent
        // and the dialog stays open.
        if (errorResId != 0) {
            AppController.getInstance().enqueueNotification(
                    new NotificationMessage(hostActivity.getLocalizedString(R.string.dialog_error_title),
                            hostActivity.getLocalizedString(errorResId), true, 3500, -1));
            return;
        }

        final UserAccount account = UserAccountManager.getInstance(hostActivity).getAccount();
        // If the account is null or has no saved password, the placeholder itself is sent as the
        // old password.
        String oldPassword = currentPassword;
        // the masked placeholder stands for the saved password
        if ("........".equals(oldPassword) && account != null && account.hasPassword()) {
            oldPassword = account.getPassword();
        }

        // Kept in a field so the callback can log in with it after the server accepts the change.
        newPassword = password;
        // Disabled so OK cannot send a second request while this one runs; the callback enables it
        // again only on error.
        okButton.setEnabled(false);
        hostActivity.hideKeyboard(confirmPasswordInput);
        hostActivity.showProgress();
        ApiClient.changePassword(params, account, oldPassword, newPassword, new ChangePasswordResultCallback(this));
    }
}
