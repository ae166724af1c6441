package core.base.app.lifecycle;

import android.app.Activity;

/**
 * An activity that passes its lifecycle on to the listeners added to it. Listeners hear of the
 * steps that follow their addition; all are dropped once the activity is destroyed.
 */
public interface LifecycleRegistrar {
    default void addLifecycleListener(ActivityLifecycleListener listener) {
        LifecycleDispatcher.of((Activity) this).add(listener);
    }

    default void removeLifecycleListener(ActivityLifecycleListener listener) {
        LifecycleDispatcher.remove((Activity) this, listener);
    }
}
