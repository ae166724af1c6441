/*
 * Keeps one dispatcher per activity in a static map. of() creates it on first use and registers it
 * with the Application, which then reports every activity's steps to it. Each callback therefore
 * passes on only its own activity's steps, and the save-state step is ignored. On destroy it tells
 * its listeners, empties itself, leaves the map and unregisters, so a later of() for the same
 * activity starts afresh.
 */
package core.base.app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The listeners of one activity, fed from the Application's activity callbacks; it unhooks itself
 * when the activity is destroyed.
 */
class LifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Guarded by the class lock: of and remove are static synchronized, and onActivityDestroyed
     * takes the same lock to drop its entry.
     */
    private static final Map<Activity, LifecycleDispatcher> dispatchers = new HashMap<Activity, LifecycleDispatcher>();

    private final Activity activity;
    private final List<ActivityLifecycleListener> listeners = new ArrayList<ActivityLifecycleListener>();

    private LifecycleDispatcher(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the existing dispatcher or creates one; the map check keeps the Application from
     * holding a second callback for the same activity.
     */
    static synchronized LifecycleDispatcher of(Activity activity) {
        LifecycleDispatcher dispatcher = dispatchers.get(activity);
        if (dispatcher == null) {
            dispatcher = new LifecycleDispatcher(activity);
            dispatchers.put(activity, dispatcher);
            activity.getApplication().registerActivityLifecycleCallbacks(dispatcher);
        }
        return dispatcher;
    }

    void add(ActivityLifecycleListener listener) {
        // A listener already present (by equals) is not added twice, so it is told of each step
        // once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    // after the activity's destroy there is no dispatcher, and none is made for a removal
    static synchronized void remove(Activity activity, ActivityLifecycleListener listener) {
        LifecycleDispatcher dispatcher = dispatchers.get(activity);
        if (dispatcher != null) {
            dispatcher.listeners.remove(listener);
        }
    }

    // a copy, so a listener may remove itself while being told
    private List<ActivityLifecycleListener> listenersOf(Activity a) {
        // The Application calls every registered dispatcher for every activity; e.g. with A and B
        // open, A's dispatcher is told of B's start and gets an empty list here.
        return a == activity ? new ArrayList<ActivityLifecycleListener>(listeners)
                : new ArrayList<ActivityLifecycleListener>();
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        for (ActivityLifecycleListener l : listenersOf(a)) {
            l.onActivityCreated(a);
        }
    }

    @Override
    public void onActivityStarted(Activity a) {
        for (ActivityLifecycleListener l : listenersOf(a)) {
            l.onActivityStarted(a);
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
        for (ActivityLifecycleListener l : listenersOf(a)) {
            l.onActivityResumed(a);
        }
    }

    @Override
    public void onActivityPaused(Activity a) {
        for (ActivityLifecycleListener l : listenersOf(a)) {
            l.onActivityPaused(a);
        }
    }

    @Override
    public void onActivityStopped(Activity a) {
        for (ActivityLifecycleListener l : listenersOf(a)) {
            l.onActivityStopped(a);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (a != activity) {
            return;
        }
        for (ActivityLifecycleListener l : listenersOf(a)) {
            l.onActivityDestroyed(a);
        }
        // Listeners are told first and then dropped, so none of them hears of this activity again.
        listeners.clear();
        synchronized (LifecycleDispatcher.class) {
            dispatchers.remove(activity);
        }
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }
}
