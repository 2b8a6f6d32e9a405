package utilslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Dialog helpers.
 */
public final class UiUtils {

    private UiUtils() {
    }

    /**
     * Shows a dialog around the given input field with a positive and a negative button.
     */
    public static void showInputDialog(Activity activity, String title, String message, EditText input,
            boolean cancelable, int iconRes, String positiveText, DialogInterface.OnClickListener positive,
            String negativeText, DialogInterface.OnClickListener negative) {
        if (!AppUtils.canShowDialog(activity)) {
            return;
        }
        // A field used in an earlier dialog still has a parent; it is detached first because a
        // view with a parent cannot be added to another.
        if (input.getParent() instanceof ViewGroup) {
            ((ViewGroup) input.getParent()).removeView(input);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, positive)
                .setNegativeButton(negativeText, negative);
        if (negative != null) {
            // a dialog cancelled with back or a touch outside ends as its negative button does
            builder.setOnCancelListener(dialog -> negative.onClick(dialog, DialogInterface.BUTTON_NEGATIVE));
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }
        // Remembered so that AppUtils.dismissDialogs(activity) can close it.
        AppUtils.remember(activity, builder.show());
    }
}
