package com.dorsavia.passenger;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.fragment.BusySpinnerFragment;
import com.dorsavia.passenger.fragment.NotificationFragment;
import com.dorsavia.passenger.model.FleetParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import utilslib.AppUtils;
import utilslib.Log2;

/**
 * Base of the app's activities: sets the layout and calls initLayout, shows the busy spinner and
 * the notification banner, and listens to AppEvents while resumed.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

    private static final String TAG_NOTIFICATION_DIALOG = "notification_dialog";

    /** badge of the busy spinner finishes fading in this many milliseconds after it is shown */
    private static final int BUSY_SPINNER_BADGE_DELAY = 1000;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private View rootView;
    private long createdTime;

    private BusySpinnerFragment busySpinner = null;
    private NotificationFragment notificationDialog = null;

    /** dialog fragments attached to this activity, dismissed by dismissOpenDialogs */
    private final List<WeakReference<DialogFragment>> dialogFragments = new ArrayList<WeakReference<DialogFragment>>();

    private Runnable initializationCheck = null;
    /** INIT_DONE arrived since the last scheduleInitialization */
    private boolean initDoneReceived = false;
    /** the start-up was still running when this activity registered, so INIT_DONE comes by the bus */
    private boolean initDoneExpected = false;

    /** set when the screen is being left; read by background tasks */
    private volatile boolean closing = false;

    /**
     * @return layout resource set as the content view
     */
    protected abstract int getLayoutResId();

    /**
     * @return id of the root view of the layout; the busy spinner is added into it
     */
    protected abstract int getRootViewId();

    /**
     * Called from onCreate once the content view is set.
     */
    protected void initLayout(Bundle savedInstanceState) {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the Calligraphy fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createdTime = System.currentTimeMillis();

        setContentView(getLayoutResId());
        rootView = findViewById(getRootViewId());

        // Runs after setContentView and the rootView lookup, so subclasses can find their views
        // here.
        initLayout(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause. Events posted while paused are never
        // delivered, hence the checks below.
        EventBus.getDefault().register(this);
        // Taken at registration. If start-up is still running, its INIT_DONE will come by the bus,
        // so checkInitialization must not deliver a second one.
        initDoneExpected = !AppController.getInstance().isInitialized();

        // notifications queued while this activity was not listening
        if (AppController.getInstance().hasNotifications()) {
            showNotificationDialog();
        }
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes every pending runnable, including the initialization check and the subclasses'
        // delayed searches, so none runs after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // The banner is left out so that dismissOpenDialogs keeps it. Weak references let
        // dismissed fragments be collected.
        if (fragment instanceof DialogFragment && !(fragment instanceof NotificationFragment)) {
            dialogFragments.add(new WeakReference<DialogFragment>((DialogFragment) fragment));
        }
    }

    /**
     * Handles the events common to all activities: a queued notification is shown in the banner.
     */
    public void onEventMainThread(AppEvent event) {
        if (event.type == AppEvent.TYPE.NOTIFICATION_MESSAGE_AVAILABLE) {
            showNotificationDialog();
        } else if (event.type == AppEvent.TYPE.INIT_DONE) {
            initDoneReceived = true;
            initDoneExpected = false;
        }
    }

    private void showNotificationDialog() {
        if (notificationDialog != null) {
            // the banner shows the queued notifications one after another
            return;
        }
        if (!AppUtils.canShowDialog(this)) {
            Log2.debug("cannot show notification (anymore)");
            return;
        }
        notificationDialog = NotificationFragment.newInstance();
        // commitAllowingStateLoss lets the banner be added even after the state was saved. A
        // commit made then may be lost if the activity is restored.
        getSupportFragmentManager().beginTransaction()
                .add(notificationDialog, TAG_NOTIFICATION_DIALOG)
                .commitAllowingStateLoss();
    }

    /**
     * Called by the notification banner when it has shown all queued notifications or was
     * cancelled.
     */
    public void onNotificationDialogClosed() {
        if (notificationDialog != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(notificationDialog)
                    .commitAllowingStateLoss();
            // Cleared so the next showNotificationDialog creates a new banner.
            notificationDialog = null;
        }

        // a notification queued during the exit animation
        if (AppController.getInstance().hasNotifications()) {
            showNotificationDialog();
        }
    }

    /**
     * Shows the busy spinner over the root view.
     */
    public void showProgress() {
        // At most one spinner exists; repeated calls do nothing until hideProgress.
        if (busySpinner == null) {
            busySpinner = BusySpinnerFragment.newInstance(BUSY_SPINNER_BADGE_DELAY);
            getSupportFragmentManager().beginTransaction()
                    .add(getRootViewId(), busySpinner)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Removes the busy spinner, if shown.
     */
    public void hideProgress() {
        if (busySpinner != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(busySpinner)
                    .commitAllowingStateLoss();
            busySpinner = null;
        }
    }

    /**
     * Dismisses the dialogs this activity has open: alert dialogs shown through AppUtils and
     * dialog fragments. The notification banner stays.
     */
    public void dismissOpenDialogs() {
        AppUtils.dismissDialogs(this);

        for (WeakReference<DialogFragment> ref : dialogFragments) {
            DialogFragment dialog = ref.get();
            if (dialog != null && dialog.isAdded()) {
                dialog.dismiss();
            }
        }
        // All references are dropped after dismissing, so only fragments attached later are
        // tracked.
        dialogFragments.clear();
    }

    /**
     * Waits for the application to finish its start-up and then delivers INIT_DONE to this
     * activity (again), unless the INIT_DONE event of the bus arrives first. The bus event may have
     * been posted before this activity listened.
     */
    public void scheduleInitialization() {
        if (initializationCheck != null) {
            handler.removeCallbacks(initializationCheck);
        }
        // Reset so that an INIT_DONE from an earlier round does not end this one.
        initDoneReceived = false;
        initializationCheck = new InitializationCheckRunnable(this);
        // Polls every 500 ms until the application reports it is initialized.
        handler.postDelayed(initializationCheck, 500);
    }

    final void checkInitialization() {
        // Stops once the activity is finishing or INIT_DONE has already arrived since scheduling.
        if (isFinishing() || initDoneReceived) {
            initializationCheck = null;
            return;
        }
        if (!AppController.getInstance().isInitialized()) {
            // Reposts the same runnable, so removeCallbacks in scheduleInitialization still finds
            // it.
            handler.postDelayed(initializationCheck, 500);
        } else if (initDoneExpected) {
            // the start-up finished while this activity listened: the bus delivers INIT_DONE
            initializationCheck = null;
        } else {
            // The start-up ended before this activity registered, so the bus event was missed and
            // INIT_DONE is delivered directly.
            initializationCheck = null;
            onEventMainThread(new AppEvent(AppEvent.TYPE.INIT_DONE));
        }
    }

    /**
     * Hides the soft keyboard shown for the focused view.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        // Falls back to the root view when nothing has focus; any view of the window provides the
        // window token.
        hideKeyboard(view != null ? view : rootView);
    }

    /**
     * Hides the soft keyboard shown for the given view.
     */
    public void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the soft keyboard for the given view.
     */
    public void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Called just before the activity finishes itself: hides the keyboard and the busy spinner.
     */
    public void onLeaveScreen() {
        // Set first, so isClosing reports true from here on, even before finish is called.
        closing = true;
        hideKeyboard();
        hideProgress();
    }

    /**
     * @return true once the screen is being left; may be called from any thread
     */
    public boolean isClosing() {
        // The flag is volatile so other threads see it. isFinishing also covers finishes that do
        // not go through onLeaveScreen.
        return closing || isFinishing();
    }

    public String getLocalizedString(int resId) {
        return AppController.getInstance().getLocalizedString(resId);
    }

    public FleetParams getFleetParams() {
        return AppController.getInstance().getFleetData();
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * @return time of this activity's creation in milliseconds
     */
    public long getCreatedTime() {
        return createdTime;
    }
}
