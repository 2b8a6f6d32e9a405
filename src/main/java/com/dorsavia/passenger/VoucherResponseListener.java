/*
 * Handles the reply to a voucher check and reaches the activity through holder.activity, the
 * VoucherDialogOkListener that created it. Progress is hidden first. The reply then takes one of
 * three paths. An error reply, or a body that Voucher.fromJson turns into null, queues an error
 * notification. A valid voucher queues a notification titled with the valid-code text and holding
 * the voucher's description; it then shows the code on the voucher button, stores it on the
 * booking and asks for a new quote. The booking buttons are enabled again at the end of all three
 * paths.
 */
package com.dorsavia.passenger;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.api.ResponseCallback;
import com.dorsavia.passenger.event.ResponseEvent;
import com.dorsavia.passenger.model.NotificationMessage;
import com.dorsavia.passenger.model.Voucher;

import utilslib.Log2;

import org.json.JSONException;

class VoucherResponseListener extends ResponseCallback
{
    final VoucherDialogOkListener holder;

    VoucherResponseListener(VoucherDialogOkListener holder)
    {
        this.holder = holder;
    }

    @Override
    protected void onResponse(ResponseEvent res)
    {
        Log2.debug("[CONFIRM BOOKING ACTIVITY] Calling hideBusySpinner");
        // Hidden before branching, so the spinner is cleared on error replies too.
        holder.activity.hideProgress();

        if (!res.hasError())
        {
            Log2.debug("[CONFIRM BOOKING ACTIVITY] voucher API listener - OK response");
            // A null result means the server answered but the code was not accepted; this is
            // checked below.
            final Voucher voucher = Voucher.fromJson(res.body);

            try
            {
                // Only this log line depends on toString(4) succeeding; a JSONException here does
                // not affect the voucher handling.
                Log2.debug("[CONFIRM BOOKING ACTIVITY] Voucher json:"+res.body.toString(4));
            }
            catch (JSONException e)
            {
                Log2.debug("[CONFIRM BOOKING ACTIVITY] Could not print JSON voucher representation ",e);
            }

            if (voucher == null)
            {
                //
                // Invalid voucher code.
                //
                Log2.debug("[CONFIRM BOOKING ACTIVITY] show error voucher code");
                AppController.getInstance().enqueueNotification(new NotificationMessage(
                        holder.activity.getLocalizedString(R.string.dialog_error_title),
                        holder.activity.getLocalizedString(R.string.confirmation_popup_promo_code_invalid),
                        true,
                        7000,
                        res.requestId
                ));
            }
            else
            {
                //
                // Valid voucher code.
                //
                Log2.debug("[CONFIRM BOOKING ACTIVITY] voucher valid");
                // Unlike the other two notifications, this one uses the valid-code string as its
                // title and the voucher's own description as its body.
                AppController.getInstance().enqueueNotification(new NotificationMessage(
                        holder.activity.getLocalizedString(R.string.confirmation_popup_promo_code_valid),
                        voucher.getDescription(),
                        false,
                        7000,
                        res.requestId
                ));

                holder.activity.voucherButton.setText(voucher.getCode());
                Log2.debug("[CONFIRM BOOKING ACTIVITY] voucher code:"+voucher.getCode());
                // Locks the same booking object that the passenger and luggage seek bar listeners
                // lock around their setters.
                synchronized (holder.activity.booking)
                {
                    if (holder.activity.booking != null)
                    {
                        holder.activity.booking.setVoucher(voucher.getCode());
                    }
                }

                Log2.debug("[CONFIRM BOOKING ACTIVITY] calling RequestFare");
                // Comes after setVoucher, so the booking already holds the code when the new quote
                // is requested.
                holder.activity.requestQuote();
            }
        }
        else
        {
            //
            // error response
            //
            Log2.debug("[CONFIRM BOOKING ACTIVITY] promo code invalid");
            // Falls back to the localized invalid-code text when the error reply gives no message.
            final String error = res.getErrorMessage(holder.activity.getLocalizedString(R.string.confirmation_popup_promo_code_invalid));

            AppController.getInstance().enqueueNotification(new NotificationMessage(
                    holder.activity.getLocalizedString(R.string.dialog_error_title),
                    error,
                    true,
                    7000,
                    res.requestId
            ));
        }

        // Reached on all three paths.
        holder.activity.setBookingButtonsEnabled(true);
    }
}
