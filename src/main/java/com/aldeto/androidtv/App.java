/*
 * Main single-activity host. On a fresh start it clears any fragments and puts MainFragment into
 * main_browse_fragment, and a "query" extra in the launch intent later opens a search. Remote
 * keys, back presses, leaving the app, picture-in-picture changes and permission results are all
 * passed to fragment singletons reached through static getInstance() calls. Each lookup is
 * null-checked, so when the matching fragment is not live the event gets the activity's default
 * handling. Cast setup and picture-in-picture are skipped when Utils.isDirectToTV reports true.
 */
package com.aldeto.androidtv;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.cast.framework.CastContext;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.fragment.PlayerFragment;
import com.aldeto.androidtv.fragment.SortListChannelsFragment;
import com.aldeto.androidtv.interfaces.IOnBackPressed;
import com.aldeto.androidtv.util.PictureInPicture;
import com.aldeto.androidtv.util.Utils;

import java.util.concurrent.Executors;

public class App extends FragmentActivity {

    public static final String MAIN_FRAGMENT_TAG = "main_fragment";
    public static final String PLAYER_FRAGMENT_TAG = "player_fragment";
    public static final String SORT_LIST_CHANNELS_FRAGMENT_TAG = "sort_list_channels_fragment";
    public static final String HIDE_LIST_CHANNELS_FRAGMENT_TAG = "hide_list_channels_fragment";
    public static final String EDIT_FAVORITES_FRAGMENT_TAG = "edit_favorites_fragment";
    public static final String WEB_VIEW_FRAGMENT_TAG = "web_view_fragment";
    public static final String SEARCH_FRAGMENT_TAG = "search_fragment";
    public static final String GRID_FRAGMENT_TAG = "grid_fragment";
    public static final String ADD_CHANNELS_FRAGMENT_TAG = "add_channels_fragment";
    /**
     * Both constructors assign this field, so it points at the most recently constructed App, even
     * before onCreate runs. It stays null until the first App is built.
     */
    public static Activity sActivity;

    public App() {
        sActivity = this;
    }

    public App(int contentLayoutId) {
        super(contentLayoutId);
        sActivity = this;
    }

    public static Activity getActivity() {
        return sActivity;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_fragment_view);
        // The bundle is null only on a fresh start. On recreation the fragment manager restores
        // its own fragments, and replacing them again would stack a second MainFragment.
        if (savedInstanceState == null) {
            closeAllFragments();
            MainFragment fragment = new MainFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_browse_fragment, fragment)
                    .commit();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String voice_query_text = extras.getString("query");
            if (voice_query_text != null) {
                // The replace above is committed asynchronously, so the search waits 400 ms for
                // MainFragment to register its instance. Without one by then, no search opens.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MainFragment.getInstance() != null) {
                            MainFragment.getInstance().startSearchActivity(voice_query_text);
                        }
                    }
                }, 400);

            }
        }
        // The result of getSharedInstance is discarded, so this call only starts the shared Cast
        // context on its own single-thread executor.
        if (!Utils.isDirectToTV(this)) {
            CastContext.getSharedInstance(this, Executors.newSingleThreadExecutor());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PlayerFragment fragment;
        // The channel, captions and record keys act on the player if one exists and then break, so
        // they still reach super.onKeyDown and are not consumed here. The DPAD left and right keys
        // return the sort fragment's own result, which lets that fragment decide whether the key
        // is consumed. Without a sort fragment they also fall through to super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_NAVIGATE_NEXT:
                fragment = PlayerFragment.getInstance();
                if (fragment != null) fragment.onChannelUpKey();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
                fragment = PlayerFragment.getInstance();
                if (fragment != null) fragment.onChannelDownKey();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                final SortListChannelsFragment sortListChannelsFragment = SortListChannelsFragment.getInstance();
                if (sortListChannelsFragment != null) return sortListChannelsFragment.onDownDPadRightKey();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                final SortListChannelsFragment sortListChannelsFragment1 = SortListChannelsFragment.getInstance();
                if (sortListChannelsFragment1 != null) return sortListChannelsFragment1.onDownDPadLeftKey();
                break;
            case KeyEvent.KEYCODE_CAPTIONS:
                fragment = PlayerFragment.getInstance();
                if (fragment != null) fragment.toggleCloseCaption();
                break;
            case KeyEvent.KEYCODE_MEDIA_RECORD:
                fragment = PlayerFragment.getInstance();
                if (fragment != null) fragment.toggleRecording();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onBackPressed() {
        MainFragment mainFragment = MainFragment.getInstance();
        PlayerFragment playerFragment = PlayerFragment.getInstance();
        // The player gets the back press only when both the main and player singletons exist.
        // Default back runs if either is missing, if the player does not implement IOnBackPressed,
        // or if its onBackPressed returns false.
        if (mainFragment == null || playerFragment == null) {
            super.onBackPressed();
        } else if (!(playerFragment instanceof IOnBackPressed) || !((IOnBackPressed) playerFragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    private void closeMainFragment() {
        MainFragment fragment = MainFragment.getInstance();
        if (fragment != null) {
            // The child fragment is closed before the parent is removed. commitAllowingStateLoss
            // lets the removal go through after state has been saved. removeInstance then clears
            // the singleton, so later getInstance calls return null.
            fragment.closeChildFragment();
            try {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            MainFragment.removeInstance();
        }
    }



    private void closeAllFragments() {
        // Each fragment is removed in its own transaction. A failure is printed and skipped, so
        // the remaining fragments are still removed.
        for (final Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                try {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // With flags 0, this pops back-stack entries above the one named "test" and leaves that
        // entry in place.
        getSupportFragmentManager().popBackStack("test", 0);
    }


    @Override
    public void onUserLeaveHint() {
        PlayerFragment fragment = PlayerFragment.getInstance();
        if (!Utils.isDirectToTV(this)) {
            // Picture-in-picture requires API 24 (N) and the player's consent through
            // shouldEnterPip. The controller is hidden and its auto-show turned off first, so it
            // does not appear over the small window.
            if (fragment != null && fragment.shouldEnterPip() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fragment.hidePlayerController();
                fragment.setPlayerControlAutoShow(false);
                try {
                    PictureInPicture.enterPiPMode(this, fragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        PlayerFragment fragment = PlayerFragment.getInstance();
        if (!Utils.isDirectToTV(this)) {
            // Entering picture-in-picture starts PiP event delivery and keeps the controller
            // hidden. Leaving stops delivery and turns auto-show back on. The player's PiP flag is
            // set in both cases.
            if (isInPictureInPictureMode) {
                PictureInPicture.startReceivingPiPEvents(this);
                if (fragment != null) fragment.setPlayerControlAutoShow(false);
            } else {
                PictureInPicture.stopReceivingPipEvents(this);
                if (fragment != null) fragment.setPlayerControlAutoShow(true);
            }
            if (fragment != null) fragment.setPipScreenModeEnabled(isInPictureInPictureMode);
            // PiP window was closed while the activity is in the background
            if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) finishAndRemoveTask();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and an empty result array is ignored. The
        // requestCode is passed through so the player can tell which request was granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PlayerFragment fragment = PlayerFragment.getInstance();
            if (fragment != null) fragment.onStorageWritePermissionGranted(requestCode);
        }
    }
}
