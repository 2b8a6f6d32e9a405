/*
 * Stand-in for the support library's ContextCompat (android.support.v4.content.ContextCompat),
 * which is newer than the support-v4 r7 served here.
 */
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {

    public static Drawable getDrawable(Context context, int id) {
        // Context.getDrawable exists from API 21 only, whereas the library falls back on older
        // levels.
        return context.getDrawable(id);
    }
}
