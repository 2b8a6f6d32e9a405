/*
 * Stand-in for the PayPal Android SDK's PayPalService (com.paypal.android.sdk.payments.PayPalService).
 * The SDK (billing) is not served here: the service starts and stops and does nothing.
 */
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class PayPalService extends Service {

    public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
