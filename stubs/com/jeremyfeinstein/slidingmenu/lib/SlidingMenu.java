/*
 * Stand-in for jfeinstein10's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which
 * is not served here. A small working replacement: it takes the activity's content and lays a left
 * menu and a right (secondary) menu over it, each as wide as the screen less the behind offset,
 * over a dimmed content. The menus open with showMenu/showSecondaryMenu and close with showContent
 * or a tap on the dimmed content, after which the OnClosedListener is called. It does not slide,
 * animate or follow swipes.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Both menus, the left and the secondary (right) one; the only mode of the stand-in. */
    public static final int LEFT_RIGHT = 2;
    /** The library's touch mode for a swipe from the screen edge; the stand-in follows no swipes. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** The menu takes the activity's content view; the only attach mode of the stand-in. */
    public static final int SLIDING_CONTENT = 1;

    public interface OnClosedListener {
        void onClosed();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameLayout contentFrame;
    private final View dimView;
    private final FrameLayout menuFrame;
    private final FrameLayout secondaryMenuFrame;

    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);

        contentFrame = new FrameLayout(context);
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        dimView = new View(context);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0f);
        dimView.setVisibility(View.GONE);
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent(true);
            }
        });
        addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        menuFrame = newMenuFrame(context, Gravity.LEFT);
        secondaryMenuFrame = newMenuFrame(context, Gravity.RIGHT);
    }

    private FrameLayout newMenuFrame(Context context, int gravity) {
        FrameLayout frame = new FrameLayout(context);
        frame.setClickable(true);
        frame.setVisibility(View.GONE);
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
        return frame;
    }

    public void setMode(int mode) {
        // LEFT_RIGHT is the only mode here
    }

    public void setTouchModeAbove(int mode) {
        // no swipes are followed here
    }

    public void setShadowWidthRes(int resId) {
        // no shadow is drawn here
    }

    public void setShadowDrawable(int resId) {
        // no shadow is drawn here
    }

    /** How dark the content gets behind an open menu, 0..1. */
    public void setFadeDegree(float degree) {
        dimView.setAlpha(degree);
    }

    /** The part of the content left uncovered by an open menu. */
    public void setBehindOffsetRes(int resId) {
        int offset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) menuFrame.getLayoutParams()).rightMargin = offset;
        ((LayoutParams) secondaryMenuFrame.getLayoutParams()).leftMargin = offset;
        menuFrame.requestLayout();
        secondaryMenuFrame.requestLayout();
    }

    /** Takes the activity's content view and puts this menu in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored and the content view is always taken, which the library does only
        // for SLIDING_CONTENT. Unlike the library, this stub does not refuse a second attach.
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        contentFrame.addView(content);
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
    }

    public void setSecondaryMenu(int layoutResId) {
        secondaryMenuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, secondaryMenuFrame, true);
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public void setSlidingEnabled(boolean enabled) {
        // no swipes are followed here
    }

    public boolean isMenuShowing() {
        // This is true only for the left menu here, while the library also answers true when the
        // secondary menu is open.
        return menuFrame.getVisibility() == View.VISIBLE;
    }

    public boolean isSecondaryMenuShowing() {
        return secondaryMenuFrame.getVisibility() == View.VISIBLE;
    }

    public void showMenu(boolean animate) {
        secondaryMenuFrame.setVisibility(View.GONE);
        menuFrame.setVisibility(View.VISIBLE);
        dimView.setVisibility(View.VISIBLE);
    }

    public void showSecondaryMenu(boolean animate) {
        menuFrame.setVisibility(View.GONE);
        secondaryMenuFrame.setVisibility(View.VISIBLE);
        dimView.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        showContent(true);
    }

    /**
     * Closes an open menu. The OnClosedListener is called after the current message, where the
     * library calls it at the end of the closing slide.
     */
    public void showContent(boolean animate) {
        if (!isMenuShowing() && !isSecondaryMenuShowing()) {
            return;
        }
        menuFrame.setVisibility(View.GONE);
        secondaryMenuFrame.setVisibility(View.GONE);
        dimView.setVisibility(View.GONE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onClosedListener != null) {
                    onClosedListener.onClosed();
                }
            }
        });
    }
}
