/*
 * Click handler that cancels the PayU payment through the activity's cancelPayment, whichever view
 * it is attached to.
 */
package com.dorsavia.passenger;

import android.view.View;

class PayUCancelClickListener implements View.OnClickListener {
    final PayUNGAActivity activity;

    PayUCancelClickListener(PayUNGAActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.cancelPayment();
    }
}
