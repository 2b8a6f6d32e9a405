package com.dorsavia.passenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import com.dorsavia.passenger.manager.FleetManager;

/**
 * The host's part of a run: the backend stand-in on this machine, a device with a Google account,
 * and the main looper run while the app talks to the server.
 */
public final class AppRun {

    /** The port the bundled fleet settings name. */
    public static final int PORT = 18080;

    /**
     * Static so that one server serves every test in this JVM, while Robolectric resets the device
     * around each test.
     */
    private static BackendServer server;

    /** Screens opened by the running test; closed after it so that they stop listening to the app's events. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private AppRun() {
    }

    /** Starts the backend stand-in once per test JVM and gives the device a Google account. */
    public static synchronized BackendServer prepareDevice() throws Exception {
        // Only the first call creates and starts the server; later calls reuse it on the same
        // port.
        if (server == null) {
            server = new BackendServer(PORT);
            server.start();
        }
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // Added on every call, not only the first, because each test starts with a fresh device
        // and its accounts are gone.
        shadowOf(accounts).addAccount(new Account("passenger@example.com", "com.google"));
        return server;
    }

    /** Runs the main looper until the condition holds or the time is up; @return the condition's last value */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        // The condition is checked before the deadline, so it is read at least once even for 0 ms,
        // and a hit in the last pass still returns true.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // the app's clock moves on with the wall clock, so delayed work comes due as on a device
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // A real pause so that the server thread, which runs on the wall clock, gets time
                // to answer; idling the looper alone does not wait.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag for the caller and reports the condition as unmet
                // instead of throwing.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Opens a screen, set up as the app starts it; {@link #closeScreens()} closes it after the test. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** Closes the screens {@link #open} opened, then lets a settings fetch under way finish ({@link #settle()}). */
    public static void closeScreens() throws Exception {
        // Each screen is closed on its own, so one that fails to close does not keep the others
        // listening.
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already closed by the test
            }
        }
        // Cleared so that the next test does not try to close these screens again.
        opened.clear();
        settle();
    }

    /**
     * Fetches the fleet settings again, as changed on the server, and waits for them. A fetch under
     * way (the start-up's, say) is let finish first, since the manager drops a second one.
     */
    public static void refetchSettings() throws Exception {
        // Without this, a fetch still running makes the manager drop the one below, so the
        // callback never comes and the assertion times out.
        settle();
        // An array, because the lambda cannot assign to a local variable.
        final boolean[] done = {false};
        FleetManager.getInstance(RuntimeEnvironment.getApplication()).fetchFleetSettings(() -> done[0] = true);
        assertTrue("fleet settings fetched", idleUntil(() -> done[0], 20000));
    }

    /**
     * Lets a fleet settings fetch still under way finish before a test ends: its answer would
     * otherwise be dropped with the test's main looper, and the manager, which lives on in this
     * JVM, would wait for it for ever and refuse the next test's fetches.
     */
    private static void settle() throws Exception {
        // Looked up by name, so renaming the manager's private field makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field field = FleetManager.class.getDeclaredField("fetchingSettings");
        field.setAccessible(true);
        AtomicBoolean fetching = (AtomicBoolean) field.get(FleetManager.getInstance(RuntimeEnvironment.getApplication()));
        // The result is ignored: a fetch that never ends costs 20 s here and fails nothing.
        idleUntil(() -> !fetching.get(), 20000);
    }

    /** @return the texts of the visible text views of the activity's window, in layout order */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** @return the texts of the visible text views under the view, in layout order */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out of the list.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first, children in index order; this is the layout order the public methods
            // promise.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
