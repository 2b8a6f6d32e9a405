/*
 * Shows the passenger's first and last name, phone and e-mail, read again from UserAccountManager
 * on each resume, and offers a dialog to change the e-mail. initLayout wires both buttons to this
 * activity's onClick and looks up the four text views. showChangeEmailDialog hands this activity
 * and the input field to the focus, OK and cancel listeners. The emailEditing flag keeps a second
 * dialog from opening while one is shown.
 */
package com.dorsavia.passenger;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.FleetParams;
import com.dorsavia.passenger.model.UserAccount;

import utilslib.Log2;
import utilslib.UiUtils;

/**
 * The user's account: names, phone and e-mail, and the change of the e-mail.
 */
public class UserProfileActivity extends BaseActivity {

	private TextView firstNameText;
	private TextView lastNameText;
	private TextView phoneText;
	private TextView emailText;

	// True while the change e-mail dialog is open
	boolean emailEditing = false;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_user_profile;
	}

	@Override
	protected int getRootViewId() {
		return R.id.root_layout_user_profile;
	}

	@Override
	protected void initLayout(Bundle savedInstanceState) {
		super.initLayout(savedInstanceState);

		findViewById(R.id.button_user_profile_back).setOnClickListener(this);
		findViewById(R.id.button_user_profile_change_email).setOnClickListener(this);

		firstNameText = (TextView) findViewById(R.id.text_user_profile_first_name);
		lastNameText = (TextView) findViewById(R.id.text_user_profile_last_name);
		phoneText = (TextView) findViewById(R.id.text_user_profile_phone);
		emailText = (TextView) findViewById(R.id.text_user_profile_email);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The account is read on every resume, so a change made while away shows on return; with
		// no account the previous texts stay as they were.
		UserAccount account = UserAccountManager.getInstance(this).getAccount();
		if(account != null) {
			firstNameText.setText(account.getFirstName());
			lastNameText.setText(account.getLastName());
			phoneText.setText(account.getPhone());
			emailText.setText(account.getEmail());
		} else {
			Log2.warn("no account to show");
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.button_user_profile_back:
			onBackPressed();
			break;
		case R.id.button_user_profile_change_email:
			// While the flag is set, a second tap on the change button does nothing.
			if(!emailEditing) {
				showChangeEmailDialog();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		// This runs right after finish, so closing uses the slide-to-the-right transition instead
		// of the default one.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private void showChangeEmailDialog() {
		EditText emailInput = new EditText(this);
		emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// The input is pre-filled with the e-mail as currently displayed, not read again from the
		// account.
		emailInput.setText(emailText.getText());
		emailInput.setOnFocusChangeListener(new UserProfileFocusListener(this));

		// The flag is set before the dialog shows, so onClick ignores taps on the change button
		// while it is open.
		emailEditing = true;
		UiUtils.showInputDialog(this,
				getLocalizedString(R.string.profile_change_email_title),
				getLocalizedString(R.string.profile_change_email_body),
				emailInput,
				false,
				0,
				getLocalizedString(R.string.button_ok),
				new ChangeEmailClickListener(this, emailInput),
				getLocalizedString(R.string.button_cancel),
				new CancelEmailClickListener(this, emailInput));
	}

	/**
	 * The fleet the requests of this screen go to
	 */
	FleetParams getSession() {
		return getFleetParams();
	}

	/**
	 * @param done true when the editing of a field has ended
	 */
	void notifyKeyboard(boolean done) {
		// Only the end of editing hides the keyboard; false leaves it as it is.
		if(done) {
			hideKeyboard();
		}
	}
}
