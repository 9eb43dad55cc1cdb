package com.mivorio.dev794332.app980324;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/** Helper class to encapsulate a task that starts an animation on a view. */
final class AnimationStarter implements Runnable {
    /**
     * Held weakly so a queued task does not keep the view alive. If the view is collected, run
     * does nothing.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        Animation a = this.animation;
        if (view != null && a != null) {
            if (view.getVisibility() == View.GONE) {
                // Never start animation on GONE views.
                return;
            }
            view.startAnimation(a);
        }
    }
}
