/*
 * Stand-in for betterpickers' TimePickerBuilder (com.doomonafireball.betterpickers.timepicker.TimePickerBuilder).
 * The served betterpickers needs a newer support library than r7; this small replacement shows
 * the framework's time picker in a support DialogFragment and hands the chosen time to the handlers.
 */
package com.doomonafireball.betterpickers.timepicker;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import java.util.Vector;

public class TimePickerBuilder {

    private static final int REFERENCE = -1;

    private FragmentManager manager;
    private Integer styleResId;
    private final Vector<TimePickerDialogFragment.TimePickerDialogHandler> handlers = new Vector<TimePickerDialogFragment.TimePickerDialogHandler>();

    public TimePickerBuilder setFragmentManager(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    /** The style of the picker; the stand-in shows the framework picker in the app's theme. */
    public TimePickerBuilder setStyleResId(int styleResId) {
        this.styleResId = styleResId;
        return this;
    }

    public TimePickerBuilder addTimePickerDialogHandler(TimePickerDialogFragment.TimePickerDialogHandler handler) {
        handlers.add(handler);
        return this;
    }

    /**
     * Shows the picker, replacing one already shown. The dialog shares this builder's handler list,
     * so handlers added after this call are told too.
     */
    public void show() {
        if (manager == null || styleResId == null) {
            Log.e("TimePickerBuilder", "setFragmentManager() and setStyleResId() must be called.");
            return;
        }
        FragmentTransaction ft = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag("time_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        TimePickerDialogFragment fragment = TimePickerDialogFragment.newInstance(REFERENCE, handlers);
        fragment.show(ft, "time_dialog");
    }
}
