package com.dorsavia.passenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way its host does: the backend stand-in on this machine, the launcher activity
 * on a device with a Google account, the main looper run for {@code -Dlaunch.seconds} (default 20),
 * and each screen the app shows printed with its visible texts. Not part of the test run; the
 * README names its command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppRun.prepareDevice();
        // The limit is in seconds, so -Dlaunch.seconds=60 runs for a minute.
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 20) * 1000;
        Activity current = Robolectric.setupActivity(LoginActivity.class);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            // Each round idles the main looper with a condition that is never met.
            AppRun.idleUntil(() -> false, 250);
            Intent next = shadowOf(current).getNextStartedActivity();
            // Only intents naming a component are followed; others are ignored.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> screenClass =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The previous activity is left as it is; only the newest one is watched.
                current = Robolectric.buildActivity(screenClass, next).setup().get();
            }
            // Only the latest dialog counts, and only while it is showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            String screen = current.getClass().getSimpleName() + " " + AppRun.visibleTexts(current)
                    + (dialog != null && dialog.isShowing()
                            ? " dialog " + AppRun.visibleTexts(dialog.getWindow().getDecorView()) : "");
            // Printed only when the text changes, so a screen that stays the same for many rounds
            // prints once.
            if (!screen.equals(shown)) {
                System.out.println("SCREEN " + screen);
                shown = screen;
            }
        }
    }
}
