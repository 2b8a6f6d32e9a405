/*
 * Stand-in for the support library's SwipeRefreshLayout (android.support.v4.widget.SwipeRefreshLayout),
 * which is newer than the support-v4 r7 served here: holds one scrolling child; pulling the child
 * down from its top while enabled starts a refresh and calls the listener.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** How far the child must be pulled, in dp, to start a refresh. */
    private static final float REFRESH_DISTANCE_DP = 64;

    private final int touchSlop;
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;
    private boolean pulling;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Shows or hides the refresh state; it does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        // Here setRefreshing only keeps the flag, whereas the library's layout also shows or hides
        // its progress indicator.
        this.refreshing = refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkPull(event);
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                return isEnabled() && !refreshing && !childCanScrollUp();
            case MotionEvent.ACTION_MOVE:
                checkPull(event);
                if (pulling && child != null) {
                    child.setTranslationY(Math.max(0, (event.getY() - downY) / 2));
                }
                return pulling;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (child != null) {
                    child.setTranslationY(0);
                }
                if (pulling && event.getActionMasked() == MotionEvent.ACTION_UP
                        && event.getY() - downY >= REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density) {
                    refreshing = true;
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                pulling = false;
                return true;
            default:
                return pulling;
        }
    }

    /** A pull starts when the child is at its top and the finger has moved down past the slop. */
    private void checkPull(MotionEvent event) {
        if (!pulling && isEnabled() && !refreshing && !childCanScrollUp() && event.getY() - downY > touchSlop) {
            pulling = true;
        }
    }

    private boolean childCanScrollUp() {
        return getChildCount() > 0 && getChildAt(0).canScrollVertically(-1);
    }
}
