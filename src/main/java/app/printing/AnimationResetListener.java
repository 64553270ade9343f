/*
 * Saves a view's alpha and vertical translation when built and puts them back when the view leaves
 * its window or when restore is called. Restoring works only while ViewCleaner.listeners still
 * maps the view to this same listener, so a newer listener for that view wins and a stale one does
 * nothing.
 */
package app.printing;

import android.view.View;

import java.lang.ref.WeakReference;

public final class AnimationResetListener implements View.OnAttachStateChangeListener {
    public final WeakReference viewRef;
    public final float originalAlpha;
    public final float originalTranslationY;

    public AnimationResetListener(View view) {
        this.viewRef = new WeakReference<>(view);
        this.originalAlpha = view.getAlpha();
        this.originalTranslationY = view.getTranslationY();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        restore(true);
    }

    public final void restore(boolean cancelAnimation) {
        View view = (View) this.viewRef.get();
        if (view != null && ViewCleaner.listeners.get(view) == this) {
            ViewCleaner.listeners.remove(view);
            view.removeOnAttachStateChangeListener(this);
            // The listener is cleared before cancel so that cancelling does not deliver end
            // callbacks to an old animation listener.
            view.animate().setListener(null);
            if (cancelAnimation) {
                view.animate().cancel();
            }
            view.setAlpha(this.originalAlpha);
            view.setTranslationY(this.originalTranslationY);
        }
    }

}
