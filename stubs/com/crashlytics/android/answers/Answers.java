/*
 * Stand-in for Crashlytics Answers (com.crashlytics.android.answers.Answers), the analytics kit.
 * The service is not served here; events go nowhere.
 */
package com.crashlytics.android.answers;

public final class Answers {

    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logEvent(String eventName) {
    }

    public void logEvent(String eventName, EventAttributes attributes) {
    }
}
