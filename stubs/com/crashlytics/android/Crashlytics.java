/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash reporting kit.
 * The service is not served here; nothing is reported.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public final class Crashlytics extends Kit {

    private Crashlytics() {
    }

    /** A key and value for crash reports; there are none here. */
    public static void setString(String key, String value) {
    }

    public static final class Builder {

        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
