/*
 * Inflates getLayoutResId() and passes the view to setupViews before onCreateView returns, so
 * findView works only from setupViews on, while contentView is set. A main-looper handler is
 * shared with subclasses through getUiHandler and emptied in onDestroy. Strings come localized
 * from the AppController singleton.
 */
package com.dorsavia.passenger.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorsavia.passenger.AppController;

/**
 * Base of the app's fragments: inflates getLayoutResId() and hands the view to setupViews.
 */
public abstract class BaseFragment extends Fragment {

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private View contentView;

    protected abstract int getLayoutResId();

    /**
     * Called once the layout is inflated; findView works from here on.
     */
    protected void setupViews(View view, Bundle savedState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(getLayoutResId(), container, false);
        setupViews(contentView, savedInstanceState);
        return contentView;
    }

    @Override
    public void onDestroy() {
        // A null token matches every runnable and message, so nothing posted through getUiHandler
        // runs after the fragment is destroyed.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected View findView(int id) {
        return contentView.findViewById(id);
    }

    protected Handler getUiHandler() {
        return uiHandler;
    }

    protected String getStringResource(int resId) {
        return AppController.getInstance().getLocalizedString(resId);
    }
}
