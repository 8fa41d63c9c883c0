/*
 * Builds a projection on a proxy that answers asBinder with one local binder, every boolean call
 * with true, every int call with 0 and anything else with null, so no system service ever checks
 * or ends it.
 */
package shadows;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's screen-capture service, which Robolectric does not provide: a consent
 * result of RESULT_OK hands out a MediaProjection that lets the app's capture code run. Its
 * system side answers every question with "allowed" and does nothing else.
 */
@Implements(MediaProjectionManager.class)
public class StandInMediaProjectionManager {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        final Binder binder = new Binder();
        IMediaProjection system = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    } else if (type == boolean.class) {
                        return true;
                    } else if (type == int.class) {
                        return 0;
                    }
                    return null;
                });
        return new MediaProjection(RuntimeEnvironment.getApplication(), system);
    }
}
