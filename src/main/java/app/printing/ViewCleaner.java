package app.printing;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps, for each animated view, the listener that puts back its alpha and offset, so a dismissed
 * or detached view is never left half-faded. Used on the UI thread.
 */
public final class ViewCleaner {
    public static final Map<View, AnimationResetListener> listeners = new WeakHashMap<>();

    private ViewCleaner() {
    }

    /** Captures the view's current alpha and offset, unless they are already captured. */
    public static void prepare(View view) {
        if (listeners.containsKey(view)) return;
        AnimationResetListener listener = new AnimationResetListener(view);
        listeners.put(view, listener);
        view.addOnAttachStateChangeListener(listener);
    }

    /** Stops the view's animation and puts back what prepare captured. */
    public static void cleanup(View view) {
        AnimationResetListener listener = listeners.get(view);
        if (listener != null) listener.restore(true);
    }
}
