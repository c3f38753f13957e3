package stubs;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Cast's SessionManager under Robolectric (see ShadowCastContext): with no
 * cast device there is never a session, so listeners are never called and there is nothing to end.
 */
@Implements(SessionManager.class)
public class ShadowSessionManager {

    @Implementation
    protected CastSession getCurrentCastSession() {
        return null;
    }

    @Implementation
    protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
    }

    @Implementation
    protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
    }

    @Implementation
    protected void endCurrentSession(boolean stopCasting) {
    }
}
