package utilslib;

import android.app.Application;

/**
 * Application base class that remembers when the app was created.
 */
public class BaseApplication extends Application {

    /**
     * Set when the object is constructed, which is before onCreate runs.
     */
    private final long appCreationTime = System.currentTimeMillis();

    /** @return the time (ms since the epoch) at which the application object was created */
    public long getAppCreationTime() {
        return appCreationTime;
    }
}
