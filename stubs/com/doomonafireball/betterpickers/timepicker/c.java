/*
 * Stand-in for betterpickers' time-set handler, under the obfuscated name the callers use
 * (com.doomonafireball.betterpickers.timepicker.c, TimePickerDialogFragment.TimePickerDialogHandler
 * in the library).
 */
package com.doomonafireball.betterpickers.timepicker;

public interface c {

    /**
     * Called when the user sets a time.
     *
     * @param reference the builder's reference, -1 here
     */
    void a(int reference, int hourOfDay, int minute);
}
