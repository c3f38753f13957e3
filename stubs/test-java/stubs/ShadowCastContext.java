package stubs;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Google Cast's CastContext under Robolectric, which has no Google Play services to
 * load it from: it answers as a phone that finds no cast device. getSharedInstance(context,
 * executor) makes the shared context and gives it as a finished Task, getSharedInstance() returns
 * it (null before), its route selector is empty and its SessionManager (ShadowSessionManager)
 * never has a session. Register both shadows: @Config(shadows = {ShadowCastContext.class,
 * ShadowSessionManager.class}) or "shadows=" in robolectric.properties.
 */
@Implements(CastContext.class)
public class ShadowCastContext {
    private static CastContext sInstance;
    private SessionManager mSessionManager;

    /**
     * The context is made without the real constructor, which loads the cast module from Google
     * Play services.
     */
    @Implementation
    protected static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        if (sInstance == null) {
            sInstance = Shadow.newInstanceOf(CastContext.class);
            ShadowCastContext shadow = Shadow.extract(sInstance);
            shadow.mSessionManager = new SessionManager(null, context.getApplicationContext());
        }
        return Tasks.forResult(sInstance);
    }

    @Implementation
    protected static CastContext getSharedInstance() {
        return sInstance;
    }

    @Implementation
    protected SessionManager getSessionManager() {
        return mSessionManager;
    }

    @Implementation
    protected MediaRouteSelector getMergedSelector() {
        return MediaRouteSelector.EMPTY;
    }
}
