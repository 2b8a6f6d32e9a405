/*
 * Stand-in for Crashlytics Answers' EventAttributes (com.crashlytics.android.answers.EventAttributes),
 * the attributes of an analytics event. The service is not served here.
 */
package com.crashlytics.android.answers;

public final class EventAttributes {

    public EventAttributes put(String key, String value) {
        return this;
    }
}
