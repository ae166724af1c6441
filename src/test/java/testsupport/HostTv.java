package testsupport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host is a TV: its framework setting config_defaultInTouchMode is false, as a TV's is
 * (Robolectric's framework resources have a phone's true). Views not yet in a window read it, e.g.
 * a ListView given a selection in onCreate. Use with {@code @Config(shadows = HostTv.class)}.
 */
@Implements(Resources.class)
public class HostTv extends ShadowResources {
    @RealObject
    private Resources self;

    @Implementation
    protected boolean getBoolean(int id) {
        if (id == Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android")) {
            return false;
        }
        return reflector(ResourcesDirect.class, self).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        boolean getBoolean(int id);
    }
}
