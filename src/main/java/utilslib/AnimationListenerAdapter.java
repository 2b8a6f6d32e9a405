package utilslib;

import android.view.animation.Animation;

/**
 * Animation listener with empty methods; subclasses override only what they need.
 */
public abstract class AnimationListenerAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Every callback does nothing, so a subclass that needs only the end of an animation overrides
     * just this one.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
