package core.base.app.lifecycle;

import android.app.Activity;

/**
 * Told of the lifecycle of the activity it was added to (see LifecycleRegistrar).
 */
public interface ActivityLifecycleListener {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);
}
