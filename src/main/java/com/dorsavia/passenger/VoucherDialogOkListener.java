/*
 * Handles the voucher dialog's OK button on the confirm-booking screen. The entered text is
 * trimmed and upper-cased. Empty input on a booking that already has a voucher removes the voucher
 * and requests a new quote. Other input is checked against the fleet's minimum and maximum voucher
 * lengths and for spaces, then sent for server validation with a VoucherResponseListener built
 * from this listener. Every path ends by hiding the keyboard and clearing voucherDialogVisible.
 */
package com.dorsavia.passenger;

import android.content.DialogInterface;
import android.widget.EditText;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.api.ApiClient;
import com.dorsavia.passenger.model.NotificationMessage;

import utilslib.Log2;

class VoucherDialogOkListener implements DialogInterface.OnClickListener {

    final ConfirmBookingActivity activity;
    final EditText               text;

    VoucherDialogOkListener(final ConfirmBookingActivity activity, final EditText text){
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log2.debug("[CONFIRM BOOKING ACTIVITY] Voucher dialog onOKcallback called");

        // For example, "  summer10 " becomes "SUMMER10" before any length check.
        String enteredVoucher = text.getText().toString().trim().toUpperCase();

        // Removal needs both an empty entry and an existing voucher; empty input with no voucher
        // falls through to the length check.
        if (activity.booking.hasVoucher() && enteredVoucher.length() == 0) {
            Log2.debug("[CONFIRM BOOKING ACTIVITY]  check wether formerly added voucher");

            synchronized (activity.booking) {
                activity.booking.setVoucher(null);
            }

            activity.voucherButton.setText(activity.getLocalizedString(R.string.generic_click_here_to_add_new));

            Log2.debug("[CONFIRM BOOKING ACTIVITY] calling RequestFare");

            activity.requestQuote();
        } else {

            Log2.debug("[CONFIRM BOOKING ACTIVITY] doesn't have previous voucher");
            Log2.debug("[CONFIRM BOOKING ACTIVITY] voucher length:" + enteredVoucher.length() +
                    " MinVoucherLength:" + activity.getFleetParams().getMinVoucherLength() +
                    " MaxVoucherLength:" + activity.getFleetParams().getMaxVoucherLength());

            // The length bounds are inclusive. With limits 4 to 10, "AB" fails as too short and
            // "AB CD" fails because of the inner space.
            if (enteredVoucher.length() < activity.getFleetParams().getMinVoucherLength() ||
                    enteredVoucher.length() > activity.getFleetParams().getMaxVoucherLength() ||
                    enteredVoucher.contains(" ")) {
                Log2.debug("[CONFIRM BOOKING ACTIVITY] show promo code invalid");
                // Empty input reaches here when there is no voucher and the minimum is above zero;
                // it is rejected without a notification.
                if(enteredVoucher.length() != 0){
                    Log2.debug("[CONFIRM BOOKING ACTIVITY] voucher length <> 0");

                    AppController
                            .getInstance()
                            .enqueueNotification(
                                    new NotificationMessage(
                                        activity.getLocalizedString(R.string.dialog_error_title),
                                        activity.getLocalizedString(R.string.confirmation_popup_promo_code_invalid),
                                        true,
                                        7000,
                                        -1));
                }
            } else {
                Log2.debug("[CONFIRM BOOKING ACTIVITY] Voucher is valid for API validation");
                VoucherResponseListener voucherResponse = new VoucherResponseListener(this);
                Log2.debug("[CONFIRM BOOKING ACTIVITY] request voucher Validation");
                ApiClient.validateVoucher(activity.getFleetParams(), enteredVoucher, voucherResponse);
                // Progress is shown and booking buttons are disabled after the request is sent;
                // nothing in this method re-enables them.
                activity.showProgress();
                activity.setBookingButtonsEnabled(false);
            }
        }

        activity.hideKeyboard(text);
        activity.voucherDialogVisible = false;
    }
}
