/*
 * Stand-in for Crashlytics' CrashlyticsCore (com.crashlytics.android.core.CrashlyticsCore).
 * The crash reporting service is not served here; nothing is reported.
 */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public final class CrashlyticsCore extends Kit {

    private CrashlyticsCore() {
    }

    public static final class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
