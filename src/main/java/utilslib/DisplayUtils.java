package utilslib;

import android.content.Context;

/**
 * Screen unit conversions.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** @return the number of pixels for the given density-independent pixels on this screen */
    public static int dpToPx(float dp, Context context) {
        // Rounded to the nearest pixel: 10 dp at density 1.5 gives 15, and 1 dp at 2.625 gives 3.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
