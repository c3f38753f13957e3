/*
 * Runs in landscape with the TV form and works the player's own controls on the first channels of
 * row 1. Captions are turned off by key, then on again by button. A sleep timer is chosen from its
 * dialog, and a one-second timer closes the player. The like button adds channel 102 to row 0 and
 * removes it again. A parental lock on 102 keeps it from playing, whether it is reached by channel
 * up or by a card click.
 */
package com.aldeto.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.ui.PlayerView;

import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.fragment.PlayerFragment;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.util.ParentalControlManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The player's own controls in the TV form (landscape, as a TV shows it): captions, the sleep
 * timer, the like button, and the parental lock that keeps a channel from playing.
 */
@Config(qualifiers = "land")
public class PlayerControlsTest extends AppTestBase {

    /**
     * Only the key-down event is delivered, straight to the activity's onKeyDown.
     */
    private static void press(App app, int keyCode) {
        app.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Captions count as on while the text track type is not among the player's disabled track
     * types.
     */
    private static boolean captionsOn(PlayerView view) {
        return !view.getPlayer().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
    }

    @Test
    public void captionsToggleAndTheSleepTimerClosesThePlayer() {
        App app = launch(true).get();
        PlayerFragment player = play("1", 0);
        PlayerView view = player.getView().findViewById(R.id.playerView);

        // Captions start on, so the first KEYCODE_CAPTIONS turns them off and shows the "off"
        // toast.
        press(app, KeyEvent.KEYCODE_CAPTIONS);
        assertFalse(captionsOn(view));
        assertEquals(app.getString(R.string.subtitle_off), ShadowToast.getTextOfLatestToast());

        // Expanding the controls shows the caption buttons. While captions are off, only
        // close_caption_off is visible.
        view.findViewById(R.id.expand_button).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.close_caption_on).getVisibility());
        view.findViewById(R.id.close_caption_off).performClick();
        assertTrue(captionsOn(view));
        assertEquals(View.VISIBLE, view.findViewById(R.id.close_caption_on).getVisibility());

        view.findViewById(R.id.sleep_timer).performClick();
        // After item 1 of the sleep timer dialog is chosen, the info text reads 04:59 within three
        // seconds, one second below five minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TextView info = view.findViewById(R.id.sleep_timer_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        waitFor(() -> info.getText().toString().equals("04:59"), 3000);

        // The dialog's call, with one second left.
        player.setSleepTimer(1);
        // When the timer runs out, the player instance is cleared and its tagged fragment is gone.
        waitFor(() -> PlayerFragment.getInstance() == null, 4000);
        assertNull(app.getSupportFragmentManager().findFragmentByTag(App.PLAYER_FRAGMENT_TAG));
    }

    @Test
    public void likeButtonAddsTheChannelToFavouritesRemovesItAndTheXClosesThePlayer() {
        App app = launch(true).get();
        // Index 1 of row 1 is channel 102, Persian Two.
        PlayerFragment player = play("1", 1);
        View view = player.getView().findViewById(R.id.playerView);
        assertFalse(isFavourite(102));

        // The like button and its filled form swap visibility, and each click adds or removes 102
        // in row 0.
        view.findViewById(R.id.like_button).performClick();
        assertTrue(isFavourite(102));
        assertEquals(View.VISIBLE, view.findViewById(R.id.like_button_filled).getVisibility());

        view.findViewById(R.id.like_button_filled).performClick();
        assertFalse(isFavourite(102));
        assertEquals(View.VISIBLE, view.findViewById(R.id.like_button).getVisibility());

        // The close button returns to the resumed main screen and stops the stream.
        view.findViewById(R.id.close_player).performClick();
        waitFor(() -> MainFragment.getInstance().isResumed(), 2000);
        assertNull(app.getSupportFragmentManager().findFragmentByTag(App.PLAYER_FRAGMENT_TAG));
        assertFalse(player.isStreamPlaying());
    }

    /**
     * Checks the ids of the Favorites row's items, row 0.
     */
    private static boolean isFavourite(int id) {
        return MainFragment.getInstance().getRowItems(0, true).stream().anyMatch(tv -> tv.getId() == id);
    }

    @Test
    public void lockedChannelDoesNotPlay() {
        App app = launch(true).get();
        // Locks 102 by checking item 0 in its dialog.
        ParentalControlManager.getInstance().handleParentalControlConfig(102, "Persian Two", app);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String message = app.getString(R.string.parental_control_restricted_message);

        // Reached by channel up, it keeps the player open.
        PlayerFragment player = play("1", 0);
        // Counts the requests so far, so that only requests made after this point are checked at
        // the end.
        int requests = sServer.getRequests().size();
        // From 101, channel up reaches the locked 102. The player refuses with the toast and stays
        // open, but plays nothing.
        press(app, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(player.isStreamPlaying());
        app.onBackPressed();
        waitFor(() -> PlayerFragment.getInstance() == null, 2000);

        // Clears the toasts so that the wait below can only see a toast raised by the card click.
        ShadowToast.reset();
        BaseModel tv = MainFragment.getInstance().getRowItems(1, true).get(1);
        MainFragment.getInstance().handleItemClicked(tv, null, "1");
        waitFor(() -> PlayerFragment.getInstance() == null && message.equals(ShadowToast.getTextOfLatestToast()), 5000);
        List<String> since = sServer.getRequests();
        // None of the requests since the count reaches the locked channel's stream path.
        assertFalse(since.subList(requests, since.size()).stream().anyMatch(r -> r.contains("/hls/persian2/")));
    }
}
