/*
 * Puts the player activity into picture-in-picture and keeps the window's single play-or-pause
 * action in step with playback. enterPiPMode builds the window params from the player's current
 * state. A tap on the action sends a package-scoped broadcast, which the receiver from
 * startReceivingPiPEvents turns into resume or pause on the current PlayerFragment before
 * rebuilding the params. That receiver is one static instance, so stopReceivingPipEvents must be
 * called with the activity it was registered on.
 */
package com.aldeto.androidtv.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Rational;

import androidx.core.content.ContextCompat;

import com.aldeto.androidtv.fragment.PlayerFragment;

import java.util.Collections;

/**
 * Picture-in-picture for the player. From Android 8 the small window has a play or pause button,
 * whose taps come back as broadcasts while PiP events are being received.
 */
public class PictureInPicture {
    private static final String ACTION_PIP_CONTROL = "com.aldeto.androidtv.PIP_CONTROL";
    private static final String EXTRA_PLAY = "play";
    private static BroadcastReceiver sReceiver;

    /**
     * Needs Android 7 or later. The window is 16:9.
     */
    public static void enterPiPMode(Activity activity, PlayerFragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.enterPictureInPictureMode(buildParams(activity, fragment.isLocalPlayerPlaying()));
        } else {
            activity.enterPictureInPictureMode();
        }
    }

    /**
     * The button pauses while playing and plays while paused.
     */
    private static PictureInPictureParams buildParams(Activity activity, boolean playing) {
        // The extra carries the state the tap should switch to. While playing it is false, so the
        // receiver pauses.
        Intent intent = new Intent(ACTION_PIP_CONTROL).setPackage(activity.getPackageName()).putExtra(EXTRA_PLAY, !playing);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild reuse one PendingIntent and
        // replace its extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Icon icon = Icon.createWithResource(activity, playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        String title = playing ? "Pause" : "Play";
        return new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16, 9))
                .setActions(Collections.singletonList(new RemoteAction(icon, title, title, pendingIntent)))
                .build();
    }

    public static void startReceivingPiPEvents(final Activity activity) {
        // A second call while a receiver is registered is ignored, so only one receiver exists at
        // a time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || sReceiver != null) return;
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PlayerFragment fragment = PlayerFragment.getInstance();
                if (fragment == null) return;
                // An intent without the extra is treated as play.
                boolean play = intent.getBooleanExtra(EXTRA_PLAY, true);
                if (play) fragment.resumePlay();
                else fragment.pausePlay();
                // Rebuilding with the new state flips the button; for example, after a pause it
                // shows Play.
                activity.setPictureInPictureParams(buildParams(activity, play));
            }
        };
        ContextCompat.registerReceiver(activity, sReceiver, new IntentFilter(ACTION_PIP_CONTROL), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static void stopReceivingPipEvents(Activity activity) {
        if (sReceiver == null) return;
        activity.unregisterReceiver(sReceiver);
        sReceiver = null;
    }
}
