/*
 * Runs the phone form and takes a single player through a chain of steps that each depend on the
 * one before. Expanding the controls shows the cast button, back minimizes and docks the player at
 * the bottom, and an upward swipe restores it. A leftward swipe then switches channel, leaving the
 * app enters picture-in-picture, and fullscreen asks for landscape. A double tap fills the view,
 * and a downward swipe closes the player. touch and swipe build the MotionEvents that the gestures
 * need.
 */
package com.aldeto.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.app.MediaRouteButton;

import com.aldeto.androidtv.fragment.PlayerFragment;
import com.aldeto.androidtv.util.ThemeableMediaRouteDialogFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The player in the phone form: back minimizes the portrait player, the touch gestures follow
 * their callers in PlayerFragment, leaving the app enters picture-in-picture, the cast button is
 * set up.
 */
public class PhonePlayerTest extends AppTestBase {

    /**
     * Sends one event with the gesture's shared down time and recycles it after dispatch, since
     * obtain takes it from a pool.
     */
    private static void touch(View view, int action, float x, float y, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A swipe is three events 10 ms apart: down at (200, 200), a move halfway, and up at the full
     * offset. For dy -300, the move is at y 50 and the up at y -100.
     */
    private static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 200, 200, t, t);
        touch(view, MotionEvent.ACTION_MOVE, 200 + dx / 2, 200 + dy / 2, t, t + 10);
        touch(view, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, t, t + 20);
    }

    @Test
    public void portraitPlayerMinimizesFollowsGesturesAndEntersPictureInPicture() {
        ActivityController<App> controller = launch(false);
        App app = controller.get();
        PlayerFragment player = play("1", 0);
        PlayerView view = player.getView().findViewById(R.id.playerView);
        View layout = player.getView().findViewById(R.id.playerLayout);

        view.findViewById(R.id.expand_button).performClick();
        MediaRouteButton cast = view.findViewById(R.id.media_route_button);
        assertEquals(View.VISIBLE, cast.getVisibility());
        assertTrue(cast.getDialogFactory() instanceof ThemeableMediaRouteDialogFactory);

        app.onBackPressed();
        assertTrue(player.isPlayerMinimized());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) player.getView().getLayoutParams())
                .getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        swipe(layout, 0, -300);
        assertFalse(player.isPlayerMinimized());

        // A leftward swipe steps to the next channel, Persian Two, after Persian One.
        swipe(layout, -300, 0);
        TextView title = player.getView().findViewById(R.id.playerViewTitle);
        assertEquals("Persian Two", title.getText().toString());
        waitFor(player::isStreamPlaying, 20000);

        app.onUserLeaveHint();
        assertTrue(app.isInPictureInPictureMode());

        view.findViewById(R.id.custom_exo_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
        // The qualifiers change and the configuration change is delivered, so the fragment lays
        // out as landscape before the double tap.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        long t = SystemClock.uptimeMillis();
        // Two taps at the same point, 100 ms apart, make a double tap, which switches the resize
        // mode to fill.
        for (int i = 0; i < 2; i++) {
            touch(layout, MotionEvent.ACTION_DOWN, 200, 200, t + 100 * i, t + 100 * i);
            touch(layout, MotionEvent.ACTION_UP, 200, 200, t + 100 * i, t + 100 * i + 10);
        }
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());

        // A downward swipe closes the player, and the fragment instance is cleared within two
        // seconds.
        swipe(layout, 0, 300);
        waitFor(() -> PlayerFragment.getInstance() == null, 2000);
    }
}
