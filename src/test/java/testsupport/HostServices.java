/*
 * Shadows ContextImpl so that calls about the app's own services are tracked in static maps:
 * running by component and bindings by connection. running() clears both whenever the application
 * changes. Each overridden call resolves the intent with ours(), and other programs' intents go to
 * the superclass. The app's own intents are copied and handled in a lambda posted to the main
 * looper, so the call returns at once. The nested HostService shadow feeds stopSelf into the same
 * destroyIfUnused check that stopService and unbindService use.
 */
package testsupport;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The system's part for the app's own services, which Robolectric does not run by itself: a
 * service is created on its first start (or first bind with BIND_AUTO_CREATE), gets
 * onStartCommand for each start and onBind once per intent, its binder goes to each connection,
 * and it is destroyed once it is stopped (stopService, or stopSelf with its latest start id) and
 * nothing is bound to it. Every step is posted to the main looper, as the system delivers them.
 * Other programs' services are left to Robolectric. Use with
 * {@code @Config(shadows = {HostServices.class, HostServices.HostService.class})}.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostServices extends ShadowContextImpl {
    /**
     * Static, because each context has its own shadow and HostService must see the same maps;
     * there is one Running per component.
     */
    private static final Map<ComponentName, Running> running = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();
    /**
     * The application the maps belong to, compared by identity in running().
     */
    private static Context runningFor;

    private static final class Running {
        final ComponentName name;
        final Service service;
        /**
         * Keyed by FilterComparison, so intents equal under filterEquals share one onBind call;
         * extras play no part.
         */
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final Set<ServiceConnection> connections = new LinkedHashSet<>();
        boolean started;
        /**
         * Start ids count from 1 for each Running, and a stop with an id only takes effect at the
         * latest one.
         */
        int lastStartId;

        Running(ComponentName name, Service service) {
            this.name = name;
            this.service = service;
        }
    }

    /** The services of this test's application (a new test starts with none). */
    private static Map<ComponentName, Running> running() {
        // Robolectric gives each test a new Application while static fields stay, so the maps are
        // cleared on their first use in a new test.
        if (runningFor != RuntimeEnvironment.getApplication()) {
            running.clear();
            bindings.clear();
            runningFor = RuntimeEnvironment.getApplication();
        }
        return running;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The app's own service the intent names, or null for another program's. */
    private static ComponentName ours(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            if (ri != null && ri.serviceInfo != null) {
                cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
            }
        }
        return cn != null && cn.getPackageName().equals(app.getPackageName()) ? cn : null;
    }

    private static Running create(ComponentName cn, Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
            // buildService only constructs the service; onCreate is called here by hand, after the
            // service is registered.
            Running r = new Running(cn, Robolectric.buildService(cls, intent).get());
            running().put(cn, r);
            r.service.onCreate();
            return r;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service class " + cn, e);
        }
    }

    private static void startCommand(ComponentName cn, Intent intent) {
        Running r = running().get(cn);
        if (r == null) {
            r = create(cn, intent);
        }
        r.started = true;
        // Pre-incremented, so the first start gets id 1 and the second gets 2.
        r.service.onStartCommand(intent, 0, ++r.lastStartId);
    }

    private static void destroyIfUnused(Running r) {
        // The identity check skips a record already removed, so onDestroy runs at most once per
        // Running.
        if (!r.started && r.connections.isEmpty() && running().get(r.name) == r) {
            running().remove(r.name);
            r.service.onDestroy();
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName result = super.startService(service);
        ComponentName cn = ours(service);
        if (cn != null) {
            // Copied at call time, so changes the caller makes later do not reach onStartCommand.
            Intent copy = new Intent(service);
            post(() -> startCommand(cn, copy));
            return cn;
        }
        return result;
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        ComponentName cn = startService(service);
        // The system stops the app when the service it starts this way does not show itself.
        post(() -> {
            Running r = running().get(ours(service));
            if (r != null && ((ShadowService) Shadow.extract(r.service)).getLastForegroundNotification() == null) {
                throw new IllegalStateException("Context.startForegroundService() did not then call Service.startForeground()");
            }
        });
        return cn;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent name) {
        boolean result = super.stopService(name);
        ComponentName cn = ours(name);
        if (cn == null) {
            return result;
        }
        post(() -> {
            Running r = running().get(cn);
            if (r != null) {
                r.started = false;
                destroyIfUnused(r);
            }
        });
        // Reflects whether the service is running now, before the posted stop; the service is
        // destroyed only once no connection is left.
        return running().containsKey(cn);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        ComponentName cn = ours(service);
        if (cn == null) {
            return super.bindService(service, conn, flags);
        }
        Intent copy = new Intent(service);
        // Called for its reset, so a previous test's bindings are cleared before this one is
        // recorded.
        running();
        bindings.put(conn, cn);
        post(() -> {
            Running r = running().get(cn);
            // Skipped when the connection was unbound or rebound elsewhere before this runs, or
            // when no service is running and BIND_AUTO_CREATE is not set.
            if (bindings.get(conn) != cn || (r == null && (flags & Context.BIND_AUTO_CREATE) == 0)) {
                return;
            }
            if (r == null) {
                r = create(cn, copy);
            }
            Running bound = r;
            IBinder binder = r.binders.computeIfAbsent(new Intent.FilterComparison(copy),
                    k -> bound.service.onBind(copy));
            r.connections.add(conn);
            if (binder != null) {
                conn.onServiceConnected(cn, binder);
            } else {
                conn.onNullBinding(cn);
            }
        });
        // True for any of the app's own services, even when the posted bind is later skipped.
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        running();
        // Removed at call time, so a bind still pending for this connection is skipped.
        ComponentName cn = bindings.remove(conn);
        if (cn == null) {
            super.unbindService(conn);
            return;
        }
        post(() -> {
            Running r = running().get(cn);
            // Only removing the last connection unbinds: every bound intent gets onUnbind and the
            // binders are dropped, so a later bind calls onBind again.
            if (r != null && r.connections.remove(conn) && r.connections.isEmpty()) {
                for (Intent.FilterComparison bound : r.binders.keySet()) {
                    r.service.onUnbind(bound.getIntent());
                }
                r.binders.clear();
                destroyIfUnused(r);
            }
        });
    }

    /** stopSelf: the service stops when the id is its latest start's (or none is given). */
    @Implements(Service.class)
    public static class HostService extends ShadowService {
        @RealObject
        private Service self;

        /**
         * Matched by service instance rather than component, then handled as stopService handles
         * it.
         */
        private void stop(int startId) {
            post(() -> {
                for (Running r : running().values()) {
                    if (r.service == self && (startId < 0 || startId == r.lastStartId)) {
                        r.started = false;
                        destroyIfUnused(r);
                        return;
                    }
                }
            });
        }

        @Implementation
        @Override
        protected void stopSelf() {
            super.stopSelf();
            stop(-1);
        }

        @Implementation
        @Override
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            stop(startId);
        }

        @Implementation
        @Override
        protected boolean stopSelfResult(int startId) {
            super.stopSelfResult(startId);
            stop(startId);
            // Returns true whatever the id; whether the service stops is decided later on the
            // looper.
            return true;
        }
    }
}
