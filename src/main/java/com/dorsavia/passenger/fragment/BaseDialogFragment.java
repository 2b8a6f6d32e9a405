package com.dorsavia.passenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dorsavia.passenger.BaseActivity;

/**
 * Base of the app's dialog fragments: inflates getLayoutId() into the dialog and hands the view to
 * initViews. The host must be a BaseActivity.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * This handler runs on the main looper. Anything posted through getHandler is dropped in
     * onDestroy, so it never runs on a destroyed fragment.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private View contentView;

    protected BaseActivity hostActivity;

    protected abstract int getLayoutId();

    /**
     * @return false to show the dialog without dimming the activity behind it
     */
    protected boolean dimBackground() {
        return true;
    }

    /**
     * @return true to show the dialog without a title bar
     */
    protected boolean hideTitle() {
        return false;
    }

    /**
     * Called once the layout is inflated; getViewById and getDialog work from here on.
     */
    protected void initViews(View view, Bundle savedState) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This throws ClassCastException unless the host activity is a BaseActivity.
        hostActivity = (BaseActivity) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (hideTitle()) {
            // Android accepts requestWindowFeature only before the dialog's content is set, hence
            // it is called here, before the dialog is shown.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        if (!dimBackground()) {
            // This only changes this dialog's window; other dialogs still dim.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView is null until this line, so getViewById fails if called earlier.
        contentView = inflater.inflate(getLayoutId(), container, false);
        initViews(contentView, savedInstanceState);
        return contentView;
    }

    @Override
    public void onDestroy() {
        // Pending messages are removed before the fragment is torn down.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected View getViewById(int id) {
        return contentView.findViewById(id);
    }

    protected Handler getHandler() {
        return handler;
    }
}
