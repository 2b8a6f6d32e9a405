/*
 * Reacts to the payment method radio group on the confirm-booking screen by setting the booking's
 * payment method and adjusting the payment label, card button, card container and CVV container.
 * Every checked id, including ids not matched by a case, ends with requestQuote, so the fare is
 * fetched again for the new method.
 */
package com.dorsavia.passenger;

import android.view.View;
import android.widget.RadioGroup;

import com.cabmeapp.android.passenger.R;
import com.dorsavia.passenger.constant.CommonParams;
import com.dorsavia.passenger.manager.FleetManager;

class PaymentMethodCheckedListener implements RadioGroup.OnCheckedChangeListener {

    final ConfirmBookingActivity activity;

    PaymentMethodCheckedListener(final ConfirmBookingActivity activity){
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch(checkedId) {
            case R.id.radiobutton_confirm_booking_payment_method_cash:
                synchronized(activity.booking) {
                    activity.booking.setPaymentMethod(CommonParams.PAYMENT_METHOD.CASH);
                }
                activity.paymentLabel.setText(R.string.new_booking_selected_cash);
                activity.selectCardButton.setText(R.string.new_booking_dialog_payment_method_cash);
                // With cash chosen, the card button is disabled and both the selected-card and CVV
                // areas are hidden.
                activity.selectCardButton.setEnabled(false);
                activity.selectedPaymentContainer.setVisibility(View.GONE);
                activity.cvvContainer.setVisibility(View.GONE);
                break;
            case R.id.radiobutton_confirm_booking_payment_method_other:
                // Only the method changes here; labels, buttons and containers keep whatever state
                // the previous selection left.
                activity.booking.setPaymentMethod(CommonParams.PAYMENT_METHOD.OTHER);
                break;
            case R.id.radiobutton_confirm_booking_payment_method_card:
                synchronized(activity.booking) {
                    // The card option maps to one method by fleet settings, checked in order:
                    // PAYPAL if PayPal is enabled, else PAYU_NGA if invoice payment is enabled,
                    // else CREDIT_CARD.
                    if (activity.getFleetParams().isPaypalPaymentEnabled())
                        activity.booking.setPaymentMethod(CommonParams.PAYMENT_METHOD.PAYPAL);
                    else if (activity.getFleetParams().isInvoicePaymentEnabled())
                        activity.booking.setPaymentMethod(CommonParams.PAYMENT_METHOD.PAYU_NGA);
                    else
                        activity.booking.setPaymentMethod(CommonParams.PAYMENT_METHOD.CREDIT_CARD);
                }
                // The card label and the selected-card view are shown only in the CREDIT_CARD
                // case, matching the last branch above.
                if (!activity.getFleetParams().isPaypalPaymentEnabled() && !activity.getFleetParams().isInvoicePaymentEnabled()) {
                    activity.paymentLabel.setText(R.string.new_booking_selected_card);
                    activity.refreshCreditCard();
                    activity.selectedPaymentContainer.setVisibility(View.VISIBLE);
                }
                activity.selectCardButton.setEnabled(true);
                // CVV entry follows the credit-card setting from FleetManager's fleet params
                // rather than the activity's; when the CVV area is shown, the activity itself
                // handles clicks on the CVV button.
                if(FleetManager.getInstance(activity).getFleetParams().isCreditCardPaymentEnabled()){
                    activity.cvvContainer.setVisibility(View.VISIBLE);
                    activity.cvvButton.setOnClickListener(activity);
                }
                else{
                    activity.cvvContainer.setVisibility(View.GONE);
                }
                break;
        }
        activity.requestQuote();

    }

}
