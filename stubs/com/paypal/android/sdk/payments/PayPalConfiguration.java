/*
 * Stand-in for the PayPal Android SDK's PayPalConfiguration (com.paypal.android.sdk.payments.PayPalConfiguration),
 * under the obfuscated method names the callers use. The SDK (billing) is not served here.
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

public final class PayPalConfiguration implements Parcelable {

    private String environment;
    private String clientId;
    private boolean acceptCreditCards = true;

    public PayPalConfiguration() {
    }

    /** environment, e.g. "live" */
    public PayPalConfiguration a(String environment) {
        this.environment = environment;
        return this;
    }

    /** client id */
    public PayPalConfiguration b(String clientId) {
        this.clientId = clientId;
        return this;
    }

    /** accept credit cards */
    public PayPalConfiguration a(boolean acceptCreditCards) {
        this.acceptCreditCards = acceptCreditCards;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(environment);
        out.writeString(clientId);
        out.writeInt(acceptCreditCards ? 1 : 0);
    }

    public static final Parcelable.Creator<PayPalConfiguration> CREATOR = new Parcelable.Creator<PayPalConfiguration>() {
        @Override
        public PayPalConfiguration createFromParcel(Parcel in) {
            PayPalConfiguration config = new PayPalConfiguration();
            config.environment = in.readString();
            config.clientId = in.readString();
            config.acceptCreditCards = in.readInt() != 0;
            return config;
        }

        @Override
        public PayPalConfiguration[] newArray(int size) {
            return new PayPalConfiguration[size];
        }
    };
}
