/*
 * Plays TV channels for a player fragment, using one local ExoPlayer per instance and one Cast
 * player that all instances share through a static field. play() stores the stream settings and
 * channel, refreshes the control buttons, then prepares whichever player suits the current Cast
 * session state. Listeners on both players move the playback position from local to Cast and back
 * as sessions start and end. Recording runs the current stream URI through a media3 Transformer
 * into a file, and a background thread then copies or scans that file. Shared flags apply the
 * bitrate cap, caption and video settings to both players, and the quality dialog builds its
 * choices from the local player's current video tracks.
 */
package com.aldeto.androidtv.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.media3.cast.CastPlayer;
import androidx.media3.cast.SessionAvailabilityListener;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultDecoderFactory;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.DefaultMuxer;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.ExoPlayerAssetLoader;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;
import androidx.mediarouter.app.MediaRouteButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldeto.androidtv.R;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.fragment.PlayerFragment;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.util.AlertDialogUtils;
import com.aldeto.androidtv.util.PermissionsManager;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.ThemeableMediaRouteDialogFactory;
import com.aldeto.androidtv.util.Utils;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AndroidPlayer {
    /**
     * Request code that onStorageWritePermissionGranted compares before retrying startRecord; a
     * permission result with any other code does not start a recording.
     */
    public static int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 220;

    /**
     * Static, so every AndroidPlayer instance uses the same Cast player. initCastPlayer creates it
     * once, and only stopCastPlayer or releaseCastPlayer drop it.
     */
    private static CastPlayer sCastPlayer;

    // if the streaming url is equal to the current playing cast player's url, no need to prepare again
    private static String sCurrentCastPlayerUrl;

    /**
     * Background thread that refreshes the elapsed-time label while recording. Each recording
     * start replaces it, and stopRecordingTimeUpdateTask interrupts it.
     */
    private Thread mRecordingTimeUpdateThread = null;
    private boolean mAllowInsecure = false;
    private int mMinLoadableRetry;
    private int mHttpConnectTimeOutMs;
    private int mHttpReadTimeOutMs;
    /**
     * Bitrate cap passed to play(). The Auto and Audio Only quality choices restore it;
     * mMaxBitRate holds the cap that prepareLocalPlayer and prepareCastPlayer apply.
     */
    private int mDefaultMaxRate;
    private int mMaxBitRate;
    /**
     * Headers built by the last prepareLocalPlayer call. startRecord reuses them so the recording
     * requests the stream with the same referer, origin and custom headers; null when the channel
     * defines none.
     */
    private ConcurrentHashMap<String, String> mRequestProperties = null;
    private DefaultTrackSelector trackSelector;
    private Tracks lastSeenTracks;
    /**
     * Untranslated channel title, sent with analytics events; the info text shows the translated
     * title instead.
     */
    private String mChannelTitle = "";
    // The ExoPlayer that plays locally
    private ExoPlayer mLocalPlayer = null;
    // The current Player
    private Player mCurrentPlayer = null;
    private DefaultTrackSelector.Parameters trackSelectionParameters;
    /**
     * Written by saveLocalPlayerState and read by prepareCastPlayer and syncCastPlayer. A value of
     * 0 means there is no position to hand over, which makes playCastPlayer prepare the Cast
     * player paused.
     */
    private long mPlaybackPosition = 0;
    private int mCurrentWindowIndex = 0;
    /**
     * Play state restored on the next prepare or Cast sync. It starts as true, so the first play
     * begins at once.
     */
    private Boolean mPlayWhenReady = true;
    /**
     * Set once the channel's default seek offset has been applied, so the offset is added only on
     * the first READY state of this instance and not after every rebuffer.
     */
    private boolean mDefaultSeekSet = false;

    private PlayerView mPlayerView;
    private Tv mTv;
    private SubtitleView mSubtitleView;

    // fragment that is showing player
    private PlayerFragment mPlayerFragment;

    private ImageButton mSettingButton;
    private ImageButton mFullScreenButton;
    private ImageButton mFavoriteButton;
    private ImageButton mFavoriteButtonFilled;
    private TextView mInfoTextView;
    private ImageButton mStartRecordButton;
    private ImageButton mStopRecordButton;
    private ImageButton mCloseCaptionOnButton;
    private ImageButton mCloseCaptionOffButton;
    private ImageButton mSleepTimerButton;
    private ImageButton mExpandButton;
    private ImageButton mExpandUndoButton;
    private ProgressBar mProgressBar;
    private TextView mSleepTimerInfoTextView;
    private TextView mRecordingInfoTextView;
    private MediaRouteButton mMediaRouteButton;
    private TextView mExoPosition;
    private TextView mExoDuration;
    private DefaultTimeBar mExoDefaultTimeBar;
    private ImageButton mExitFullScreenButton;
    private ImageButton mClosePlayerButton;
    /**
     * Path the Transformer writes to: a cache file on Android 10 and above, or the final public
     * file on older versions.
     */
    String mRecordingFilePath;

    private String VIDEO_SETTING_DIALOG_TITLE = "Quality";
    private String VIDEO_SETTING_AUTO = "Auto";
    private String VIDEO_SETTING_AUDIO_ONLY = "Audio Only";
    /**
     * Labels shown in the quality dialog: index 0 is Auto, then one entry per video bitrate, and
     * the last entry is Audio Only. The list is rebuilt each time the dialog opens.
     */
    private List<String> mAvailableVideoSettings = new ArrayList<>();
    /**
     * Checked item of the quality dialog; streamHasVideo also reads it.
     */
    private int mCurrentVideoSettingIndex;
    private AlertDialog mAlertDialog;

    /**
     * Main stream URI, kept from the last play call that passed a non-null uri.
     */
    private Uri mMainUri;

    private boolean mRecordingInProgress = false;
    /**
     * False while Audio Only is selected. It disables the video track type on both players and
     * removes video from recordings.
     */
    private boolean mVideoOn = true;
    /**
     * Caption flag that carries over between channels, because createLocalPlayer re-applies it to
     * every new player.
     */
    private boolean mCloseCaptionOn = true;
    /**
     * MediaStore entry that receives the recording on Android 10 and above. It stays null on older
     * versions, which sends startRecordingPostProcessThread down the scan path instead of the copy
     * path.
     */
    private Uri mRecordingFinalFileUri = null;
    String mRecordingFinalFilePath = null;

    private Context mContext;
    private Transformer mTransformer;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Finds the custom control views inside the PlayerView and the time-bar views in rootView,
     * sets up the Cast button except on direct-to-TV builds, and loads the localized quality
     * labels. It only wires up views; no player exists until play() runs.
     */
    public AndroidPlayer(Context context, PlayerView playerView, View rootView,
                         SubtitleView subtitleView, PlayerFragment playerFragment) {
        mContext = context;
        mPlayerView = playerView;
        mSubtitleView = subtitleView;
        mPlayerFragment = playerFragment;

        mSettingButton = mPlayerView.findViewById(R.id.exo_settings);
        mFullScreenButton = mPlayerView.findViewById(R.id.custom_exo_fullscreen);
        mFavoriteButton = mPlayerView.findViewById(R.id.like_button);
        mFavoriteButtonFilled = mPlayerView.findViewById(R.id.like_button_filled);
        mInfoTextView = mPlayerView.findViewById(R.id.exo_info_text);
        mStartRecordButton = mPlayerView.findViewById(R.id.start_recording);
        mStopRecordButton = mPlayerView.findViewById(R.id.stop_recording);
        mCloseCaptionOnButton = mPlayerView.findViewById(R.id.close_caption_on);
        mCloseCaptionOffButton = mPlayerView.findViewById(R.id.close_caption_off);
        mSleepTimerButton = mPlayerView.findViewById(R.id.sleep_timer);
        mExpandButton = mPlayerView.findViewById(R.id.expand_button);
        mExpandUndoButton = mPlayerView.findViewById(R.id.expand_undo_button);
        mSleepTimerInfoTextView = mPlayerView.findViewById(R.id.sleep_timer_info);
        mRecordingInfoTextView = mPlayerView.findViewById(R.id.recording_in_progress_info);
        mMediaRouteButton = mPlayerView.findViewById(R.id.media_route_button);
        // Direct-to-TV builds get no Cast route setup, in line with createCastPlayer, which
        // creates no Cast player there.
        if (!Utils.isDirectToTV()) {
            CastButtonFactory.setUpMediaRouteButton(Utils.getMainContext(), mMediaRouteButton);
            // Can choose to override or extend the factory to implement custom behavior;
            // E.g. Custom DialogFragments or custom cast ui "dialogs"
            mMediaRouteButton.setDialogFactory(new ThemeableMediaRouteDialogFactory());
        }

        mExoPosition = rootView.findViewById(R.id.exo_position);
        mExoDuration = rootView.findViewById(R.id.exo_duration);
        mExoDefaultTimeBar = rootView.findViewById(R.id.exo_progress);
        mClosePlayerButton = rootView.findViewById(R.id.close_player);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        if (MainFragment.getInstance() != null) {
            // needed to look up language resources
            MainFragment.getInstance().setupLanguageOnResume();
        }

        // These labels are read after the language setup above, so they come out in the app
        // language. Until the dialog opens, the list holds only Auto and Audio Only.
        VIDEO_SETTING_DIALOG_TITLE = mContext.getString(R.string.edit_video_quality_title);

        VIDEO_SETTING_AUTO = mContext.getString(R.string.video_quality_auto);
        VIDEO_SETTING_AUDIO_ONLY = mContext.getString(R.string.video_quality_audio_only);
        mAvailableVideoSettings.add(VIDEO_SETTING_AUTO);
        mAvailableVideoSettings.add(VIDEO_SETTING_AUDIO_ONLY);
        mCurrentVideoSettingIndex = 0;
    }

    /**
     * Entry point for each channel start. A null uri keeps the previous URI, bitrate and timeouts,
     * so only the channel data and button states change. The local player is created once and
     * reused, and an available Cast session takes priority over local playback. Click listeners
     * are set again on every call and replace the earlier ones.
     */
    public void play(Uri uri, boolean allowInsecure, int maxBitRate, int connectMs, int readMs, int minLoadableRetry, Tv tv) {
        mPlayerFragment.setSystemUi();

        if (uri != null) {
            mMainUri = uri;
            mAllowInsecure = allowInsecure;
            mMaxBitRate = maxBitRate;
            mHttpConnectTimeOutMs = connectMs;
            mHttpReadTimeOutMs = readMs;
            mMinLoadableRetry = minLoadableRetry;

            // Both caps start out equal; only the quality dialog later changes mMaxBitRate.
            mDefaultMaxRate = maxBitRate;
        }
        mChannelTitle = tv.getTitle();
        setChannelTitle(tv.getTitleTranslated());
        mTv = tv;
        setFavoriteButtonView(mTv);

        setCastButtonView();
        setRecordingButtonView();
        setCloseCaptionButtonView();
        setExpandButtonView();

        // The players must exist before the branch below, because both play paths call
        // setCurrentPlayer and prepare on them.
        initLocalPlayer();
        if (!Utils.isDirectToTV()) {
            initCastPlayer();
        }

        // With a Cast session already available, for example when the channel changes during
        // casting, the new channel goes to the Cast device instead of the local player.
        if (isCastSessionAvailable()) {
            playCastPlayer();
        } else {
            playLocalPlayer();
        }

        addSettingButtonListener();
        addFavoriteButtonListener();
        addFavoriteButtonFilledListener();
        addStartRecordingButtonListener();
        addStopRecordingButtonListener();
        addCloseCaptionOnButtonListener();
        addCloseCaptionOffButtonListener();
        addSleepTimerButtonListener();
        addMediaRouteButtonListener();
        addExpandButtonListener();
        addExpandUndoButtonListener();
        addClosePlayerButtonListener();

        // On direct-to-TV the full-screen toggle is hidden with INVISIBLE, which keeps its space
        // in the layout.
        if (mPlayerFragment.isDirectToTV()) {
            hideFullScreenButton();
        } else {
            addFullScreenButtonListener();
        }
    }

    /**
     * The switch comes first because it stops and clears the Cast player if that was shown. The
     * local player then loads the stream with the saved play state.
     */
    private void playLocalPlayer() {
        setCurrentPlayer(mLocalPlayer);
        prepareLocalPlayer(mPlayWhenReady);
    }

    /**
     * Loads the channel on the Cast device unless the device already plays this URI. Channels with
     * a Cast backup id go to the fragment instead, and streams that fail isCurrUriSupportCast only
     * switch the view to the Cast player, with nothing loaded.
     */
    private void playCastPlayer() {
        setCastButtonView();
        // The stored URL is always mMainUri, set at the end of prepareCastPlayer even when a
        // separate cast URL was loaded, so this compares main URIs.
        if (sCurrentCastPlayerUrl != null && sCurrentCastPlayerUrl.equals(mMainUri.toString())) {
            // if cast player already playing then any subsequent play events should not do anything,
            // otherwise this results in a reloading of the player
        } else {
            if (mTv.getCastBackupId() != null) {
                mPlayerFragment.switchPlayToCastBackupId();
            } else if (isCurrUriSupportCast()) {
                // The switch must come before the prepares, because setCurrentPlayer stops and
                // clears the previous local player; preparing first would have that work undone.
                setCurrentPlayer(sCastPlayer);
                // At position 0 the local player is also prepared, paused. Once it reaches READY,
                // the local listener saves its position, stops it and seeks the Cast player there
                // through syncCastPlayer. With a saved position, the Cast player starts directly
                // at mPlaybackPosition.
                if (mPlaybackPosition == 0) {
                    // no saved position: prepare both players paused
                    prepareCastPlayer(false);
                    prepareLocalPlayer(false);
                } else {
                    prepareCastPlayer(true);
                }

                if (mPlayerFragment != null) {
                    mPlayerFragment.setSystemUi();
                }
            } else {
                // stream cannot be cast, only switch the player view
                setCurrentPlayer(sCastPlayer);
            }
        }
    }

    /**
     * Clearing the URL lets a later playCastPlayer load the stream again. Zeroing the position
     * sends the next cast through the paused-prepare-and-sync path.
     */
    private void onCastEnded() {
        sCurrentCastPlayerUrl = null;
        mPlaybackPosition = 0;
        mCurrentWindowIndex = 0;
        // keep the current player playWhenReady,
        // because when the cast ends, we want to keep playing if we were playing
    }

    /**
     * Static so callers can query the shared Cast player without an instance; returns false while
     * no Cast player exists.
     */
    public static boolean isCastSessionAvailable() {
        return sCastPlayer != null && sCastPlayer.isCastSessionAvailable();
    }

    public static boolean isCastSessionPlaying() {
        return isCastSessionAvailable() && sCastPlayer.isPlaying();
    }

    public boolean isRecordingInProgress() {
        return mRecordingInProgress;
    }

    /**
     * Applies the flag to both players, whichever one is shown; a player that does not exist is
     * skipped.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mLocalPlayer != null) {
            mLocalPlayer.setPlayWhenReady(playWhenReady);
        }
        if (sCastPlayer != null) {
            sCastPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Favorite state is a string: only exactly "Yes" shows the filled button, while null or any
     * other value shows the empty one. The button that becomes visible also takes focus.
     */
    private void setFavoriteButtonView(Tv tv) {
        if (tv.getFavorite() != null && tv.getFavorite().equals("Yes")) {
            mFavoriteButton.setVisibility(View.GONE);
            mFavoriteButtonFilled.setVisibility(View.VISIBLE);
            mFavoriteButtonFilled.requestFocus();
        } else {
            mFavoriteButtonFilled.setVisibility(View.GONE);
            mFavoriteButton.setVisibility(View.VISIBLE);
            mFavoriteButton.requestFocus();
        }
    }

    /**
     * Sleep-timer controls appear only in the expanded control row. The countdown text shows only
     * while getSleepTimer() returns a positive value.
     */
    public void setSleepTimerButtonView() {
        if (!mPlayerFragment.isControlButtonsExpanded()) {
            mSleepTimerButton.setVisibility(View.GONE);
            mSleepTimerInfoTextView.setVisibility(View.GONE);
        } else {
            mSleepTimerButton.setVisibility(View.VISIBLE);
            // check if has sleep timer
            if (mPlayerFragment.getSleepTimer() > 0) {
                // if has sleep timer, show it
                mSleepTimerInfoTextView.setVisibility(View.VISIBLE);
            } else {
                mSleepTimerInfoTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives already formatted countdown text; does nothing if the layout had no such view.
     */
    public void setSleepTimerInfoView(String countdownText) {
        if (mSleepTimerInfoTextView != null) {
            mSleepTimerInfoTextView.setText(countdownText);
        }
    }

    /**
     * Record controls need the expanded row and a channel that allows recording in the current geo
     * state; otherwise all three views are hidden. In the not-recording branch the elapsed-time
     * thread is also interrupted, so calling this after stopRecord ends the label updates.
     */
    private void setRecordingButtonView() {
        if (!mPlayerFragment.isControlButtonsExpanded()
                || !mTv.isRecordingAvailableInCurrentGeo(MainFragment.getGeoLocations(), MainFragment.getGeoUnlocked())) {
            mStartRecordButton.setVisibility(View.GONE);
            mStopRecordButton.setVisibility(View.GONE);
            mRecordingInfoTextView.setVisibility(View.GONE);
        } else {
            if (mRecordingInProgress) {
                mStartRecordButton.setVisibility(View.GONE);
                mStopRecordButton.setVisibility(View.VISIBLE);
                mRecordingInfoTextView.setVisibility(View.VISIBLE);
                mStopRecordButton.requestFocus();
            } else {
                mStopRecordButton.setVisibility(View.GONE);
                mStartRecordButton.setVisibility(View.VISIBLE);
                mRecordingInfoTextView.setVisibility(View.GONE);
                mStartRecordButton.requestFocus();
                stopRecordingTimeUpdateTask();
            }
        }
    }

    /**
     * Each call starts a new counter at 0, which grows by 1000 ms after each one-second sleep.
     * Example: after 3725 ticks countTime is 3725000, which gives 1 h, 2 min and 5 s and the text
     * 01:02:05. Under an hour only minutes and seconds show, so 65000 becomes 01:05.
     */
    private void startRecordingTimeUpdateTask() {
        mRecordingTimeUpdateThread = new Thread() {

            @Override
            public void run() {
                try {
                    int countTime = 0;
                    // An interrupt during sleep throws InterruptedException, and the catch below
                    // ends the thread. The flag check covers an interrupt that arrives between
                    // sleeps.
                    while (!mRecordingTimeUpdateThread.isInterrupted()) {
                        int finalCountTime = countTime;
                        // The text view may only be changed on the UI thread, so each tick posts a
                        // Runnable. finalCountTime copies the counter because the anonymous class
                        // can only capture an effectively final value.
                        Utils.getMainActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                int seconds = finalCountTime / 1000 % 60;
                                int minutes = finalCountTime / 1000 / 60 % 60;
                                int hours = finalCountTime / 1000 / 60 / 60;

                                // update text
                                if (mRecordingInfoTextView != null) {
                                    String time;

                                    if (hours == 0) {
                                        time = String.format("%02d:%02d", minutes, seconds);
                                    } else {
                                        time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                                    }

                                    Utils.getMainActivity().getString(R.string.recording_in_progress);

                                    mRecordingInfoTextView.setText(time);
                                }
                            }
                        });
                        // update only every second
                        Thread.sleep(1000);
                        countTime += 1000;
                    }
                } catch (InterruptedException e) {
                }
            }
        };

        mRecordingTimeUpdateThread.start();
    }

    /**
     * An interrupt is enough to end the thread's loop; the field keeps the stopped thread until
     * the next start replaces it.
     */
    private void stopRecordingTimeUpdateTask() {
        if (mRecordingTimeUpdateThread != null) {
            mRecordingTimeUpdateThread.interrupt();
        }
    }

    /**
     * The button is hidden on direct-to-TV, and in the collapsed row when no session is available,
     * so during a session it shows even in the collapsed row. The activated state marks that a
     * session is available.
     */
    public void setCastButtonView() {
        if (Utils.isDirectToTV()
                || (!mPlayerFragment.isControlButtonsExpanded()
                && !isCastSessionAvailable())) {
            mMediaRouteButton.setVisibility(View.GONE);
        } else {
            mMediaRouteButton.setVisibility(View.VISIBLE);
            if (isCastSessionAvailable()) {
                // casting
                mMediaRouteButton.setActivated(true);
            } else {
                mMediaRouteButton.setActivated(false);
            }
        }
    }

    /**
     * Caption buttons are hidden in portrait and in the collapsed row. Otherwise the button that
     * matches mCloseCaptionOn is shown and focused, and the other one is hidden.
     */
    public void setCloseCaptionButtonView() {
        if (!mPlayerFragment.isControlButtonsExpanded()
                || Utils.isOrientationPortrait(Utils.getMainContext())) {
            mCloseCaptionOnButton.setVisibility(View.GONE);
            mCloseCaptionOffButton.setVisibility(View.GONE);
        } else {
            if (mCloseCaptionOn) {
                mCloseCaptionOffButton.setVisibility(View.GONE);
                mCloseCaptionOnButton.setVisibility(View.VISIBLE);
                mCloseCaptionOnButton.requestFocus();
            } else {
                mCloseCaptionOnButton.setVisibility(View.GONE);
                mCloseCaptionOffButton.setVisibility(View.VISIBLE);
                mCloseCaptionOffButton.requestFocus();
            }
        }
    }

    /**
     * Exactly one of the expand and collapse buttons is visible at a time, chosen by the
     * fragment's expanded flag, and the visible one takes focus.
     */
    private void setExpandButtonView() {
        if (mPlayerFragment.isControlButtonsExpanded()) {
            mExpandButton.setVisibility(View.GONE);
            mExpandUndoButton.setVisibility(View.VISIBLE);
            mExpandUndoButton.requestFocus();
        } else {
            mExpandUndoButton.setVisibility(View.GONE);
            mExpandButton.setVisibility(View.VISIBLE);
            mExpandButton.requestFocus();
        }
    }

    private void setChannelTitle(String channelTitle) {
        mInfoTextView.setText(channelTitle);
    }

    /**
     * Runs setup only when no local player exists, so repeated play() calls reuse one player and
     * add its listener only once.
     */
    private void initLocalPlayer() {
        if (mLocalPlayer == null) {
            createLocalPlayer();
            setAudioFocus();
            addLocalPlayerListener();
        }
    }

    /**
     * The shared Cast player is created only once, but the session listener is set on every call.
     * A Cast player holds a single session listener, so the instance that called last receives
     * session changes.
     */
    private void initCastPlayer() {
        if (sCastPlayer == null) {
            createCastPlayer();
        }
        setCastPlayerListener();
    }

    /**
     * A value of 0 is replaced by the fixed default below. The cap is then written into each
     * existing player's track selection parameters; buildUpon keeps every other parameter as it
     * was.
     */
    private void setPlayerMaxBitRate(int maxBitRate) {
        if (maxBitRate == 0) {
            maxBitRate = 20066000;
        }
        if (mLocalPlayer != null) {
            mLocalPlayer.setTrackSelectionParameters(mLocalPlayer.getTrackSelectionParameters().buildUpon().setMaxVideoBitrate(maxBitRate).build());
        }
        if (sCastPlayer != null) {
            sCastPlayer.setTrackSelectionParameters(sCastPlayer.getTrackSelectionParameters().buildUpon().setMaxVideoBitrate(maxBitRate).build());
        }
    }

    /**
     * Builds request headers from the channel, creates the media source through MediaSourceBuilder
     * and prepares the local player. Referer and origin are sent under lowercase names. Extra
     * headers arrive as newline-separated "Name:Value" lines, so "X-Token:abc" becomes header
     * X-Token with value abc. A line whose value holds another colon splits into more than two
     * parts and is skipped.
     */
    private void prepareLocalPlayer(boolean playWhenReady) {
        setAcceptCookies();
        setPlayerMaxBitRate(mMaxBitRate);

        ConcurrentHashMap<String, String> requestProperties = null;
        if (mTv.getStreamingUrlReferer() != null) {
            requestProperties = new ConcurrentHashMap<>();
            requestProperties.put("referer", mTv.getStreamingUrlReferer());
        }
        if (mTv.getStreamingUrlOrigin() != null) {
            if (requestProperties == null) {
                requestProperties = new ConcurrentHashMap<>();
            }
            requestProperties.put("origin", mTv.getStreamingUrlOrigin());
        }
        if (mTv.getStreamingUrlHeaders() != null) {
            if (requestProperties == null) {
                requestProperties = new ConcurrentHashMap<>();
            }

            String[] headerNamesValues = TextUtils.split(mTv.getStreamingUrlHeaders(), "\n");
            for (String headerNamesValue : headerNamesValues) {
                String[] headerNameValue = TextUtils.split(headerNamesValue, ":");
                if (headerNameValue.length == 2) {
                    String headerName = headerNameValue[0];
                    String headerValue = headerNameValue[1];
                    requestProperties.put(headerName, headerValue);
                }
            }
        }
        // Kept for startRecord, which requests the stream with these same headers.
        mRequestProperties = requestProperties;

        // Build the media source.
        MediaSource videoSource = new MediaSourceBuilder().buildMediaSource(mMainUri, mAllowInsecure,
                mHttpConnectTimeOutMs, mHttpReadTimeOutMs, mMinLoadableRetry,
                requestProperties, true);
        // optional separate audio track, merged with the main source
        String audioTrackUrl = mTv.getUrlAudio();
        // A separate audio URL is played in sync with the main source through MergingMediaSource,
        // with the same timeouts, retries and headers.
        if (audioTrackUrl != null) {
            Uri audioUri = Uri.parse(audioTrackUrl);

            MediaSource audioSource = new MediaSourceBuilder().buildMediaSource(audioUri, mAllowInsecure,
                    mHttpConnectTimeOutMs, mHttpReadTimeOutMs, mMinLoadableRetry,
                    requestProperties, true);

            MediaSource mergedMediaSource = new MergingMediaSource(videoSource, audioSource);

            mLocalPlayer.setMediaSource(mergedMediaSource);
        } else {
            mLocalPlayer.setMediaSource(videoSource);
        }

        mLocalPlayer.setPlayWhenReady(playWhenReady);
        mLocalPlayer.prepare();
    }

    private Uri getCastUri() {
        Uri castUri = mMainUri;
        if (mTv.getCastUrl() != null) {
            // a dedicated cast url takes precedence over the main url
            castUri = Uri.parse(mTv.getCastUrl());
        }
        return castUri;
    }

    /**
     * Loads the channel on the shared Cast player with the title and description as metadata. The
     * MIME type is chosen from the shape of the cast URI, then old items are cleared and the new
     * item starts at the saved position.
     */
    private void prepareCastPlayer(boolean playWhenReady) {
        Uri castUri = getCastUri();

        String castUriLastPathSegment = castUri.getLastPathSegment();
        String castUriScheme = castUri.getScheme();

        // Build the media item.
        MediaMetadata.Builder mediaMetadataBuilder = new MediaMetadata.Builder();
        mediaMetadataBuilder.setTitle(mTv.getTitleTranslated());
        mediaMetadataBuilder.setGenre(mTv.getDescriptionTranslated());
        mediaMetadataBuilder.setIsBrowsable(true);
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder();
        mediaItemBuilder.setUri(castUri);
        mediaItemBuilder.setMediaMetadata(mediaMetadataBuilder.build());
        // Worked cases: an http(s) URI whose last segment is "index.m3u8" gets HLS, and one whose
        // segment is "manifest.mpd" gets DASH. A segment "song.mp3", or a URI containing
        // "?type=mp3", gets MP4, and so does any non-http scheme. The tests look for substrings
        // anywhere in the segment, so "mp4" or "mkv" in a file name also selects MP4.
        if (castUriScheme.toLowerCase().startsWith("http") &&
                !(castUriLastPathSegment != null
                        && (castUriLastPathSegment.contains("mp3") || castUri.toString().contains("?type=mp3") || castUriLastPathSegment.contains("mp4") || castUriLastPathSegment.contains("mkv")))) {
            if (castUriLastPathSegment != null && castUriLastPathSegment.contains("mpd")) {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD);
            } else { // default to mimetype M3U8
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
            }
        } else { // mp3, mp4, mkv or non-http
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MP4);
        }
        MediaItem mediaItem = mediaItemBuilder.build();

        // The position given to setMediaItem is the saved local position, which is 0 when none was
        // saved.
        sCastPlayer.clearMediaItems();
        sCastPlayer.setTrackSelectionParameters(sCastPlayer.getTrackSelectionParameters().buildUpon().setMaxVideoBitrate(mMaxBitRate).build());
        sCastPlayer.setPlayWhenReady(playWhenReady);
        sCastPlayer.setMediaItem(mediaItem, mPlaybackPosition);
        sCastPlayer.setPlayWhenReady(playWhenReady);
        sCastPlayer.prepare();

        // Set after prepare, so a repeated playCastPlayer for the same main URI skips reloading.
        sCurrentCastPlayerUrl = mMainUri.toString();
    }

    /**
     * Seeks only when a non-zero item index or position was saved, so a 0/0 state leaves the Cast
     * player where it started. The play flag is applied in every case.
     */
    public void syncCastPlayer() {
        // apply the saved local player state to the cast player
        if (sCastPlayer != null) {
            sCastPlayer.setPlayWhenReady(mPlayWhenReady);
            if (mCurrentWindowIndex > 0 || mPlaybackPosition > 0) {
                sCastPlayer.seekTo(mCurrentWindowIndex, mPlaybackPosition);
            }
        }
    }

    /**
     * Decides from mMainUri and not from the cast URL. Only http or https qualifies, and only when
     * nothing marks an mp3 stream: a last segment "radio.mp3" or a query with "mp3=mp3" returns
     * false, while an http "playlist.m3u8" returns true.
     */
    private boolean isCurrUriSupportCast() {
        // default by using .toString() otherwise ?type=xyz would be cut even in the lastpathsegment
        Uri playUri = mMainUri;
        String lastPathSegment = playUri.getLastPathSegment();
        String scheme = playUri.getScheme();
        if (scheme.toLowerCase().startsWith("http")
                && !playUri.toString().contains("?type=mp3")
                && !playUri.toString().contains("mp3=mp3")
                && (lastPathSegment == null || !lastPathSegment.contains("mp3"))) {
            return true;
        }
        return false;
    }

    /**
     * Receives the result code of the permission request; any code other than
     * WRITE_STORAGE_PERMISSION_REQUEST_CODE is ignored.
     */
    public void onStorageWritePermissionGranted(int permissionRequestCode) {
        if (permissionRequestCode == WRITE_STORAGE_PERMISSION_REQUEST_CODE) {
            startRecord();
        }
    }

    /**
     * Does nothing unless a stream is playing and the channel allows recording in the current geo
     * state. Otherwise it starts or stops recording; after a stop it refreshes the buttons itself,
     * while startRecord refreshes them on its own.
     */
    public void toggleRecording() {
        if (!mPlayerFragment.isStreamPlaying() ||
                !mTv.isRecordingAvailableInCurrentGeo(MainFragment.getGeoLocations(), MainFragment.getGeoUnlocked())) {
            return;
        }

        if (!mRecordingInProgress) {
            startRecord();
        } else {
            stopRecord();
            setRecordingButtonView();
        }
    }

    /**
     * Picks a destination, starts the elapsed-time thread, then starts a Transformer export of the
     * current stream URI. Without write permission it only shows the permission message, and
     * onStorageWritePermissionGranted calls it again after approval. It also returns early when
     * neither local playback nor casting is active.
     */
    private void startRecord() {
        if (!PermissionsManager.hasPermissionForWriteStorage()) {
            AlertDialogUtils.handleDisplayPermissionRequestMessage();
            return;
        }

        if (!mPlayerFragment.isStreamPlaying() && !mPlayerFragment.isCasting()) {
            return;
        }

        Uri mediaUri = getCurrentUri();

        boolean recordingAudioOnly = false;
        // Audio-only recording applies to mp3 channel URLs or when Audio Only is selected. The
        // Transformer writes an MP4 container, so audio is saved as .m4a under Music, while video
        // goes as .mp4 under Movies.
        if (mTv.getUrl().endsWith("mp3")) {
            recordingAudioOnly = true;
        } else if (!mVideoOn) {
            recordingAudioOnly = true;
        }

        String fileExtension = ".mp4";
        if (recordingAudioOnly) {
            fileExtension = ".m4a";
        }
        // Spaces become underscores, and a timestamp and extension are appended later, so a video
        // of the title "News 24" is named News_24_<timestamp>.mp4.
        String filename = mTv.getTitleTranslated().replace(" ", "_");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Saves data in MediaStore in Android 10 and above
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename + "_" + Utils.dateTimeToStringNoSpace(new Date()) + fileExtension);
            // DATE_ADDED takes seconds and DATE_TAKEN milliseconds, which is why only the first
            // value is divided by 1000.
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

            if (!recordingAudioOnly) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/OneTV");
                values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
                // insert can return null. The post-process thread then finds no target URI and
                // treats the cache file as a plain file path.
                mRecordingFinalFileUri = Utils.getMainContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/OneTV");
                values.put(MediaStore.Images.Media.MIME_TYPE, "audio/mp4");
                mRecordingFinalFileUri = Utils.getMainContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }

            // store recording in temp app dir only, at end (or error), copy file to public dir
            File file = new File(Utils.getMainContext().getExternalCacheDir(), Utils.dateTimeToStringNoSpace(new Date()));
            try {
                file.createNewFile();
            } catch (IOException e) {
                // If the cache file cannot be created, an unchecked exception ends the call before
                // any recording state is set.
                throw new RuntimeException(e);
            }

            // The cache file is named by the timestamp alone, without title or extension; the
            // public name lives in DISPLAY_NAME.
            mRecordingFilePath = file.getPath();
        } else {
            // Saves data in public Movies or music directory in Android 9(Pie) and below
            File recordingDir = null;
            // Here the Transformer writes straight into the public OneTV folder, and
            // mRecordingFinalFileUri stays null. Post-processing then only deletes an empty file
            // and asks the media scanner to index the path.
            if (!recordingAudioOnly) {
                recordingDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/OneTV");
            } else {
                recordingDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/OneTV");
            }
            if (!recordingDir.exists()) {
                // mkdirs also creates any missing parent folders; its result is not checked.
                recordingDir.mkdirs();
            }

            File file = new File(recordingDir.getAbsolutePath(), filename + "_" + Utils.dateTimeToStringNoSpace(new Date()) + fileExtension);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                    mRecordingFilePath = file.getAbsolutePath();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Set before the Transformer starts, because onRecordError acts only while this flag is
        // true.
        mRecordingInProgress = true;

        startRecordingTimeUpdateTask();

        // This URI comes from getCurrentUri, which for HLS is the media playlist currently loaded
        // rather than the main URI.
        MediaItem mediaItem = MediaItem.fromUri(mediaUri);
        EditedMediaItem.Builder itemBuilder = new EditedMediaItem.Builder(mediaItem);
        // Video is removed on the item, so an audio-only recording holds no video track.
        if (!mVideoOn) {
            itemBuilder.setRemoveVideo(true);
        }

        Context context = Utils.getMainContext();
        Transformer.Builder transformerBuilder = new Transformer.Builder(context);

        // The asset loader reads the stream through MediaSourceBuilder with the playback timeouts,
        // retry count and saved headers. Insecure connections are passed as false here, whatever
        // mAllowInsecure holds.
        MediaSource.Factory mediaSourceFactory = new MediaSourceBuilder().buildMediaSourceFactory(
                mediaUri, false,
                mHttpConnectTimeOutMs, mHttpReadTimeOutMs,
                mMinLoadableRetry, mRequestProperties, true);
        ExoPlayerAssetLoader.Factory assetLoaderFactory = new ExoPlayerAssetLoader.Factory(
                context, new DefaultDecoderFactory(context), Clock.DEFAULT, mediaSourceFactory);
        transformerBuilder.setAssetLoaderFactory(assetLoaderFactory);

        // no limit on the delay between samples
        DefaultMuxer.Factory muxerFactory = new DefaultMuxer.Factory(C.TIME_UNSET);
        transformerBuilder.setMuxerFactory(muxerFactory);

        // With fallback enabled, the encoder factory may change encoding settings the device
        // cannot meet rather than fail the export.
        DefaultEncoderFactory encoderFactory = new DefaultEncoderFactory.Builder(Utils.getMainContext()).setEnableFallback(true).build();
        transformerBuilder.setEncoderFactory(encoderFactory);

        // Only errors are handled here. A failed export runs onRecordError, which cancels,
        // post-processes the file and shows the failure toast.
        transformerBuilder.addListener(new Transformer.Listener() {
            @Override
            public void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
                Transformer.Listener.super.onError(composition, exportResult, exportException);
                onRecordError();
            }
        });
        mTransformer = transformerBuilder.build();

        // start returns at once; the export keeps writing to mRecordingFilePath until it is
        // cancelled or fails.
        mTransformer.start(itemBuilder.build(), mRecordingFilePath);
        if (context != null) {
            String recordingStartedString = context.getString(R.string.recording_started);
            if (MainFragment.getInstance() != null) {
                MainFragment.getInstance().setupLanguageOnResume();
            }
            Toast.makeText(context, recordingStartedString, Toast.LENGTH_SHORT).show();
        }

        // Now that the flag is set, this refresh shows the stop button and the elapsed-time label.
        setRecordingButtonView();
        if (mPlayerFragment != null) {
            // whilst recording device should stay on
            mPlayerFragment.setKeepScreenOn(true);

            // log recording start
            mPlayerFragment.logRecordStart(mediaUri.toString(), mVideoOn);
        }
    }

    /**
     * Falls back to mMainUri when there is no local player, the manifest is not HLS, or no
     * playlist URL is found. A DASH manifest also leaves the main URI in place.
     */
    private Uri getCurrentUri() {
        Uri mediaUri = mMainUri;

        // for HLS, use the media playlist url from the current manifest
        if (mLocalPlayer != null) {
            Object manifest = mLocalPlayer.getCurrentManifest();
            String manifestMediaUri = null;

            if (manifest instanceof HlsManifest) {
                manifestMediaUri = ((HlsManifest) manifest).mediaPlaylist.baseUri;
            } else if (manifest instanceof DashManifest) {
                final DashManifest dashManifest = (DashManifest) manifest;
            }

            if (manifestMediaUri != null) {
                mediaUri = Uri.parse(manifestMediaUri);
            }
        }
        return mediaUri;
    }

    /**
     * Cancels the export, stops the time thread and hands the file to post-processing, in that
     * order, so the copy starts only after the Transformer is cancelled. The flag is cleared even
     * when no recording was running, so a repeated call changes nothing more.
     */
    public void stopRecord() {
        if (mRecordingInProgress) {
            if (mTransformer != null) {
                mTransformer.cancel();
            }
            stopRecordingTimeUpdateTask();

            startRecordingPostProcessThread();

            Context context = Utils.getMainContext();
            if (context != null) {
                String recordingEndedString = context.getString(R.string.recording_ended);
                if (MainFragment.getInstance() != null) {
                    MainFragment.getInstance().setupLanguageOnResume();
                }
                Toast.makeText(context, recordingEndedString, Toast.LENGTH_SHORT).show();
            }

            if (mPlayerFragment != null) {
                // The screen stays on only while local playback continues without a Cast session;
                // otherwise the keep-on request is released.
                if (!isLocalPlayerPlaying() || isCastSessionAvailable()) {
                    mPlayerFragment.setKeepScreenOn(false);
                }
                mPlayerFragment.logRecordEnd(true);
            }
        }

        mRecordingInProgress = false;
    }

    /**
     * Does the same cleanup as stopRecord for a failed export, but shows a failure toast and logs
     * the end with false. The keep-screen-on state is left as it was.
     */
    private void onRecordError() {
        if (mRecordingInProgress) {
            if (mTransformer != null) {
                mTransformer.cancel();
            }
            stopRecordingTimeUpdateTask();

            startRecordingPostProcessThread();

            Context context = Utils.getMainContext();
            if (context != null) {
                String recordingFailedString = context.getString(R.string.recording_failed);
                if (MainFragment.getInstance() != null) {
                    MainFragment.getInstance().setupLanguageOnResume();
                }
                Toast.makeText(context, recordingFailedString, Toast.LENGTH_SHORT).show();
            }

            if (mPlayerFragment != null) {
                mPlayerFragment.logRecordEnd(false);
            }
        }

        mRecordingInProgress = false;
    }

    private void startRecordingPostProcessThread() {
        // Runs off the main thread because it copies the whole recording file. The recording's
        // target and file are taken now and both fields cleared, so a later stop or error does not
        // process the same recording again, and a recording started during the copy keeps its own.
        final Uri recordingFinalFileUri = mRecordingFinalFileUri;
        final String recordingFilePath = mRecordingFilePath;
        mRecordingFinalFileUri = null;
        mRecordingFilePath = null;
        Thread thread = new Thread() {
            @Override
            public void run() {
                // move from temp to permanent location
                if (recordingFinalFileUri != null) {
                    // Copies the cache file into the MediaStore entry in 4096-byte chunks. An
                    // empty cache file is not copied and stays in the cache directory.
                    File recordingFile = new File(recordingFilePath);
                    try (FileInputStream fileInputStream = new FileInputStream(recordingFile)) {
                        if (fileInputStream.getChannel().size() > 0) {
                            try (OutputStream outputStream = Utils.getMainContext().getContentResolver().openOutputStream(recordingFinalFileUri)) {

                                byte[] buffer = new byte[4096];
                                int length;

                                while ((length = fileInputStream.read(buffer)) != -1 && outputStream != null) {
                                    outputStream.write(buffer, 0, length);
                                }

                                // The temp file is deleted once its data is in the entry.
                                if (outputStream != null) {
                                    recordingFile.delete();
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Copy errors are only printed; the cache file then stays where it is.
                        e.printStackTrace();
                    }
                } else {
                    // Pre-Android-10 path: the file is already in its public folder and only needs
                    // the empty-file check and a scan.
                    if (recordingFilePath != null) {
                        try {
                            FileInputStream fileInputStream = new FileInputStream(recordingFilePath);
                            boolean fileEmpty = fileInputStream.getChannel().size() == 0;
                            fileInputStream.close();

                            if (fileEmpty) {
                                // delete file with 0 bytes, i.e. if user exits app immediately after recording start
                                new File(recordingFilePath).delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The scan broadcast is sent for the path even when the empty file was
                        // just deleted.
                        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        // This tells the MediaScanner to scan that file immediately
                        scanFileIntent.setData(Uri.fromFile(new File(recordingFilePath)));
                        Utils.getMainContext().sendBroadcast(scanFileIntent);
                    }
                }

                // Tells the fragment to refresh its recordings list. This runs after either
                // branch, including after a copy error.
                mPlayerFragment.setUpdateUserRecordings(true);
            }
        };

        thread.start();
    }

    /**
     * Turns on cookies, including cookies for file-scheme URLs, in the process-wide WebView
     * CookieManager before each local prepare.
     */
    private void setAcceptCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        cookieManager.setAcceptCookie(true);
    }

    /**
     * Builds the ExoPlayer with its own track selector and load control, then re-applies the
     * caption flag to it. Callers other than initLocalPlayer replace mLocalPlayer without
     * releasing the old player.
     */
    public void createLocalPlayer() {
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext);
        trackSelector = new DefaultTrackSelector(mContext);

        lastSeenTracks = Tracks.EMPTY;

        // Buffer settings: keep at least 50 s and at most 60 s of media buffered, start playback
        // once 2 s are buffered, and resume after a rebuffer once 4 s are buffered.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(50000, 60000, 2000, 4000)
                .build();
        mLocalPlayer = new ExoPlayer.Builder(mContext)
                .setRenderersFactory(renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();

        // set closed captions on each channel based on last set configuration
        setCloseCaption(mCloseCaptionOn);
    }

    /**
     * No Cast player is created on direct-to-TV builds; elsewhere it is built on the shared
     * CastContext.
     */
    public void createCastPlayer() {
        if (!Utils.isDirectToTV()) {
            sCastPlayer = new CastPlayer(CastContext.getSharedInstance());
        }
    }

    /**
     * Saves the local player's position, item index and, if asked, its play flag. The ready
     * hand-over passes false because the local player was prepared paused there, and its paused
     * flag would otherwise overwrite the intended play state. Without a local player, the values
     * reset so playback starts at 0 and plays.
     */
    public void saveLocalPlayerState(boolean savePlayWhenReady) {
        if (mLocalPlayer != null) {
            // Clamped so that a negative position is never saved.
            mPlaybackPosition = Math.max(mLocalPlayer.getCurrentPosition(), 0);
            mCurrentWindowIndex = mLocalPlayer.getCurrentMediaItemIndex();
            if (savePlayWhenReady) {
                mPlayWhenReady = mLocalPlayer.getPlayWhenReady();
            }
        } else {
            mPlaybackPosition = 0;
            mCurrentWindowIndex = 0;
            if (savePlayWhenReady) {
                mPlayWhenReady = true;
            }
        }
    }

    /**
     * Tears down the local player completely; the next play() builds a new one, with its listener
     * and audio attributes added again.
     */
    public void releaseLocalPlayer() {
        if (mLocalPlayer != null) {
            mLocalPlayer.setPlayWhenReady(false);
            mLocalPlayer.stop();
            mLocalPlayer.clearMediaItems();
            mLocalPlayer.release();
            mLocalPlayer = null;
        }
    }

    /**
     * Stops and empties the local player but keeps it for reuse, as the hand-over to Cast does.
     */
    public void stopLocalPlayer() {
        if (mLocalPlayer != null) {
            mLocalPlayer.setPlayWhenReady(false);
            mLocalPlayer.stop();
            mLocalPlayer.clearMediaItems();
        }
    }

    /**
     * Static teardown of the shared Cast player, usable without an instance.
     */
    public static void stopCastPlayer() {
        if (sCastPlayer != null) {
            sCastPlayer.setPlayWhenReady(false);
            sCastPlayer.stop();
            sCastPlayer.clearMediaItems();
            // The player is released before the reference is dropped. Clearing the URL makes the
            // next playCastPlayer load the stream again.
            sCastPlayer.setSessionAvailabilityListener(null);
            sCastPlayer.release();
            sCastPlayer = null;
            sCurrentCastPlayerUrl = null;
        }
    }

    /**
     * Stops session changes from reaching the listener set by initCastPlayer; the Cast player and
     * its playback keep running.
     */
    public static void detachFromCastPlayer() {
        if (sCastPlayer != null) {
            sCastPlayer.setSessionAvailabilityListener(null);
        }
    }

    /**
     * Same teardown as stopCastPlayer, except that sCurrentCastPlayerUrl is left unchanged.
     */
    public void releaseCastPlayer() {
        if (sCastPlayer != null) {
            sCastPlayer.setPlayWhenReady(false);
            sCastPlayer.stop();
            sCastPlayer.clearMediaItems();
            sCastPlayer.setSessionAvailabilityListener(null);
            sCastPlayer.release();
            sCastPlayer = null;
        }
    }

    /**
     * Passing true lets ExoPlayer request and manage audio focus itself when playback starts.
     */
    private void setAudioFocus() {
        mLocalPlayer.setAudioAttributes(AudioAttributes.DEFAULT, true);
    }

    /**
     * Called from the quality dialog: Audio Only passes false, and every other choice passes true.
     */
    private void setVideo(boolean videoOn) {
        mVideoOn = videoOn;
        setTrackSelectionParameters();
    }

    /**
     * Each call rewrites the track parameters of both players. Turning captions on also resets the
     * subtitle style: white text with no background or window, a black drop shadow, 22 sp text and
     * 10% bottom padding.
     */
    private void setCloseCaption(boolean closeCaptionOn) {
        mCloseCaptionOn = closeCaptionOn;
        setTrackSelectionParameters();

        if (closeCaptionOn) {
            // whenever turning captions on, set the caption style again
            mSubtitleView.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.BLACK, null));
            mSubtitleView.setBottomPaddingFraction(0.1f);
            mSubtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        }
    }

    /**
     * Ignored unless a stream is playing. Otherwise it flips the caption flag, applies it to both
     * players and shows a toast with the new state.
     */
    public void toggleCloseCaption() {
        if (!mPlayerFragment.isStreamPlaying()) {
            return;
        }
        boolean closeCaptionOn = !mCloseCaptionOn;
        setCloseCaption(closeCaptionOn);
        toastCloseCaption(closeCaptionOn);
    }

    /**
     * Derives the disabled track types from the two flags on every call, so both players get the
     * same text and video settings. buildUpon keeps all other parameters, such as the bitrate cap.
     */
    private void setTrackSelectionParameters() {
        if (mLocalPlayer != null) {
            TrackSelectionParameters.Builder builder = mLocalPlayer.getTrackSelectionParameters().buildUpon();
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !mCloseCaptionOn);
            builder.setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !mVideoOn);
            mLocalPlayer.setTrackSelectionParameters(builder.build());
        }

        if (sCastPlayer != null) {
            TrackSelectionParameters.Builder castBuilder = sCastPlayer.getTrackSelectionParameters().buildUpon();
            castBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !mCloseCaptionOn);
            castBuilder.setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !mVideoOn);
            sCastPlayer.setTrackSelectionParameters(castBuilder.build());
        }
    }

    private void addLocalPlayerListener() {
        // One listener per local player: it handles errors, keeps the screen on, hands playback to
        // Cast, and controls the controller's visibility and the default seek.
        Player.Listener eventListener = new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                // A live stream that fell behind its window is recovered here and is not reported
                // to the fragment.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    // Re-initialize pointing at the default seek position in the new live window.
                    mLocalPlayer.seekToDefaultPosition();
                    mLocalPlayer.prepare();
                } else {
                    // Other errors go to the fragment with a timeout flag and an HTTP code taken
                    // from the cause's message. A message containing "403" gives 403, one
                    // containing "401" gives 401 (checked first), and anything else gives 0.
                    boolean isConnectionTimeout = error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
                    int httpErrorCode = 0;
                    String cause = error.getCause() != null ? error.getCause().getMessage() : null;
                    if (cause != null) {
                        if (cause.contains("401")) {
                            httpErrorCode = 401;
                        } else if (cause.contains("403")) {
                            httpErrorCode = 403;
                        }
                    }
                    mPlayerFragment.playerErrorCallback(isConnectionTimeout, error.errorCode, httpErrorCode);
                }
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);

                // Read as (playWhenReady and no session) or recording: the screen stays on for
                // local playback, and during any recording even while paused.
                if (playWhenReady && !isCastSessionAvailable() || mRecordingInProgress ) {
                    mPlayerFragment.setKeepScreenOn(true);
                } else {
                    mPlayerFragment.setKeepScreenOn(false);
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // While a session is available, the local player serves only the hand-over
                // described in playCastPlayer, so the controller and seek handling below are
                // skipped.
                if (isCastSessionAvailable()) {
                    if (playbackState == Player.STATE_READY) {
                        // hand over the local position to the cast player
                        saveLocalPlayerState(false);
                        stopLocalPlayer();

                        // now also sync
                        syncCastPlayer();
                    }

                    if (mRecordingInProgress) {
                        mPlayerFragment.setKeepScreenOn(true);
                    } else {
                        mPlayerFragment.setKeepScreenOn(false);
                    }

                    mPlayerFragment.setSystemUi();
                    return;
                }

                // READY restores the normal controller timeout that the else branch sets to 0. It
                // hides the controller unless the channel list is visible, and always hides it in
                // picture-in-picture.
                if (playbackState == Player.STATE_READY) {
                    mPlayerView.setControllerShowTimeoutMs(PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS);
                    if (!mPlayerFragment.isPlayerControlTvListVisible()
                            || mPlayerFragment.isPipScreenModeEnabled()) {
                        mPlayerView.hideController();
                    }

                    mPlayerFragment.resetPlayerErrors();

                    if (mTv.getDefaultSeekTimeDiff() != null && !mDefaultSeekSet) {
                        mDefaultSeekSet = true;

                        // The channel's offset is added to the current position: at 600000 ms with
                        // an offset of -60000, the player seeks to 540000.
                        long defaultSeekPosition = mLocalPlayer.getCurrentPosition() + Long.valueOf(mTv.getDefaultSeekTimeDiff());
                        mLocalPlayer.seekTo(defaultSeekPosition);
                    }
                } else {
                    // When minimized the controller is left as it is; in picture-in-picture it is
                    // hidden.
                    if (mPlayerFragment.isPlayerMinimized() || mPlayerFragment.isPipScreenModeEnabled()) {
                        if (mPlayerFragment.isPipScreenModeEnabled()) {
                            mPlayerView.hideController();
                        }
                    } else {
                        // keep the controller visible while not ready
                        mPlayerView.setControllerShowTimeoutMs(0);
                        mPlayerView.showController();
                    }
                }

                // STATE_ENDED also takes the not-ready branch above, so unless the player is
                // minimized or in picture-in-picture, the controller is shown before the fragment
                // handles the end.
                if (playbackState == Player.STATE_ENDED) {
                    mPlayerFragment.handlePlayEnded();
                }
                // keep the screen on while ready or recording
                if (playbackState == Player.STATE_READY || mRecordingInProgress) {
                    mPlayerFragment.setKeepScreenOn(true);
                } else {
                    mPlayerFragment.setKeepScreenOn(false);
                }

                mPlayerFragment.setSystemUi();
            }
        };
        mLocalPlayer.addListener(eventListener);
    }

    private void setCastPlayerListener() {
        // When a session starts, the local state is saved with its play flag and playback moves to
        // Cast. When it ends, the Cast state is reset and local playback resumes. Both callbacks
        // do nothing when no PlayerFragment instance exists.
        sCastPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
            @Override
            public void onCastSessionAvailable() {
                if (PlayerFragment.getInstance() != null) {
                    saveLocalPlayerState(true);
                    playCastPlayer();
                    PlayerFragment.getInstance().setKeepScreenOn(false);
                }
            }

            @Override
            public void onCastSessionUnavailable() {
                if (PlayerFragment.getInstance() != null) {
                    onCastEnded();
                    playLocalPlayer();
                    // Local playback resumes, so the screen is kept on again.
                    PlayerFragment.getInstance().setKeepScreenOn(true);
                }
            }
        });

        sCastPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Player.Listener.super.onPlaybackStateChanged(playbackState);
            }
        });
    }

    /** Sets the player shown in the PlayerView and stops the previous one. */
    private void setCurrentPlayer(Player player) {
        // Returning early keeps a repeated switch to the same player from stopping that player.
        if (mCurrentPlayer == player) {
            return;
        }

        // View management.
        mPlayerView.setPlayer(player);

        // In Cast mode the controller stays visible with no timeout and the channel artwork
        // replaces the video; in local mode the default timeout returns and the artwork is
        // cleared.
        if (player == sCastPlayer) {
            // keep the controller visible while casting
            mPlayerView.setControllerShowTimeoutMs(0);
            mPlayerView.showController();

            setPlayerViewDefaultArtWorkCasting();
        } else {
            mPlayerView.setControllerShowTimeoutMs(PlayerControlView.DEFAULT_SHOW_TIMEOUT_MS);
            mPlayerView.setDefaultArtwork(null);
        }

        // Player state management.
        if (mCurrentPlayer != null) {
            // The previous player is stopped and cleared after the view switches, so only the new
            // player keeps media loaded. Callers prepare the new player after this returns.
            mCurrentPlayer.setPlayWhenReady(false);
            mCurrentPlayer.stop();
            mCurrentPlayer.clearMediaItems();
        }

        mCurrentPlayer = player;
    }

    /**
     * Chooses the Cast artwork. The local drawable branch runs when the drawable resolves and the
     * channel has no preferred image resource, or when there is no remote thumbnail. In that
     * branch the drawable is set only if it resolves and the main URI is castable. Otherwise Glide
     * loads the remote thumbnail, fitted into 200x200, with the generic TV logo as placeholder.
     */
    private void setPlayerViewDefaultArtWorkCasting() {
        String thumbnailResourceName = mTv.getThumbnailPreferNightMode();
        String castThumbnailUrl = mTv.getRemoteThumbnail();

        // local thumbnail will take precedence over remote thumbnail
        if (((thumbnailResourceName != null && Utils.getImageResourceIdentifier(thumbnailResourceName) > 0 && mTv.getPreferredImageResource() == null) || castThumbnailUrl == null)) {
            if (Utils.getImageResourceIdentifier(thumbnailResourceName) > 0 && isCurrUriSupportCast()) {
                mPlayerView.setDefaultArtwork(ResourcesCompat.getDrawable(Utils.getMainContext().getResources(), Utils.getImageResourceIdentifier(thumbnailResourceName), null));
            }

        } else if (castThumbnailUrl != null) {
            Glide.with(Utils.getMainContext())
                    .asDrawable()
                    .load(castThumbnailUrl)
                    .placeholder(R.drawable.general_tv_logo)
                    .override(200, 200)
                    .fitCenter()
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // Glide delivers the image asynchronously; it goes into whatever
                            // PlayerView this instance holds at that moment.
                            if (mPlayerView != null) {
                                mPlayerView.setDefaultArtwork(resource);
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            if (mPlayerView != null) {
                                mPlayerView.setDefaultArtwork(placeholder);
                            }
                        }
                    });
        } else {
            mPlayerView.setDefaultArtwork(null);
        }
    }

    private void addSettingButtonListener() {
        mSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSettingButtonClick(v);
            }
        });
    }

    /**
     * Rebuilds the dialog choices from the local player's current video tracks each time it opens,
     * so the list follows the stream's current track groups. The checked item is
     * mCurrentVideoSettingIndex from the last choice.
     */
    private void handleSettingButtonClick(View v) {
        if (MainFragment.getInstance() != null) {
            MainFragment.getInstance().setupLanguageOnResume();
        }

        Map<String, List<Integer>> currentAvailableTracksInfo = getCurrentAvailableTracksInfo();

        List<Integer> available_bitrates = currentAvailableTracksInfo.get("bitrates");
        List<Integer> available_bitrate_heights = currentAvailableTracksInfo.get("heights");

        mAvailableVideoSettings.clear();
        mAvailableVideoSettings.add(VIDEO_SETTING_AUTO);
        // Formatting examples: 2500000 shows as "2.50" plus the Mbps unit, and 800000 as "800"
        // plus kbps, because integer division drops the remainder. A height of 720 appends ",
        // 720p", and a height of 0 appends nothing.
        for (int i = 0; i < available_bitrates.size(); i++) {
            int bitrate = available_bitrates.get(i);
            String bitrateText;
            if (bitrate >= 1000000) {
                bitrateText = String.format("%.2f", Double.valueOf(bitrate) / 1000 / 1000) + " " + mContext.getString(R.string.bitrate_mbps);
            } else {
                bitrateText = String.format("%d", Integer.valueOf(bitrate) / 1000) + " " + mContext.getString(R.string.bitrate_kbps);
            }

            Integer bitrate_height = available_bitrate_heights.get(i);
            String bitrateHeightText = "";
            if (bitrate_height > 0) { // not always available
                bitrateHeightText = String.format(", ") + String.format("%dp", bitrate_height);
            }

            mAvailableVideoSettings.add(bitrateText + bitrateHeightText);
        }
        mAvailableVideoSettings.add(VIDEO_SETTING_AUDIO_ONLY);

        CharSequence items[] = mAvailableVideoSettings.toArray(new CharSequence[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, ThemeManager.getAlertDialogStyle());
        builder.setTitle(VIDEO_SETTING_DIALOG_TITLE);

        // Index mapping: 0 is Auto, 1 to n map to available_bitrates.get(which - 1), and n+1 is
        // Audio Only. With bitrates [5000000, 2000000], choice 2 caps video at 2000000 with video
        // on. Auto and Audio Only restore the cap that was passed to play().
        builder.setSingleChoiceItems(items, mCurrentVideoSettingIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCurrentVideoSettingIndex = which;
                String selectedOption = (String) items[which];
                if (selectedOption.equals(VIDEO_SETTING_AUTO)) {
                    setPlayerMaxBitRate(mDefaultMaxRate);
                    setVideo(true);
                } else if (selectedOption.equals(VIDEO_SETTING_AUDIO_ONLY)) {
                    setPlayerMaxBitRate(mDefaultMaxRate);
                    setVideo(false);
                } else {
                    int bitrate = available_bitrates.get(which - 1);
                    setPlayerMaxBitRate(bitrate);
                    setVideo(true);
                }
                dismissAlertDialog(dialog);

                mPlayerFragment.setSystemUi();

                logPlaySettingChange(selectedOption);
            }
        });

        mAlertDialog = builder.create();

        // The line count and text length size the dialog through Utils.showAlertDialog. With no
        // video tracks, index 1 holds the Audio Only label.
        int lines = mAvailableVideoSettings.size() + 1;
        // the text of the highest bitrate is used as the dialog width
        String longestText = mAvailableVideoSettings.get(1);
        Utils.showAlertDialog(mAlertDialog, lines, longestText.length(), Gravity.CENTER, false);
    }

    /**
     * Collects the bitrate and height of every local video track whose bitrate is known
     * (positive), sorts the bitrates in descending order and rebuilds the heights in that order
     * through a map from bitrate to height. A duplicate bitrate appears twice in the list, and
     * both copies get the height stored last. Both lists are empty when there is no local player
     * or no video track.
     */
    private Map<String, List<Integer>> getCurrentAvailableTracksInfo() {
        List<Integer> available_bitrates = new ArrayList<>();
        List<Integer> available_bitrate_heights = new ArrayList<>();

        if (mLocalPlayer != null) {
            for (Tracks.Group trackGroup : mLocalPlayer.getCurrentTracks().getGroups()) {
                if (trackGroup.getType() == C.TRACK_TYPE_VIDEO) {
                    for (int i = 0; i < trackGroup.length; i++) {
                        Format format = trackGroup.getTrackFormat(i);
                        int bitrate = format.bitrate;
                        int heightBitrate = format.height;

                        if (bitrate > 0) {
                            available_bitrates.add(bitrate);
                            available_bitrate_heights.add(heightBitrate);
                        }
                    }
                }
            }
        }

        // sort bitrates in descending order, keeping each height with its bitrate
        Map<Integer, Integer> heightByBitrate = new ConcurrentHashMap<>();
        for (int i = 0; i < available_bitrates.size(); i++) {
            heightByBitrate.put(available_bitrates.get(i), available_bitrate_heights.get(i));
        }
        Collections.sort(available_bitrates);
        Collections.reverse(available_bitrates);

        List<Integer> ordered_available_bitrate_heights = new ArrayList<>();
        for (int i = 0; i < available_bitrates.size(); i++) {
            ordered_available_bitrate_heights.add(heightByBitrate.get(available_bitrates.get(i)));
        }

        Map<String, List<Integer>> currentAvailableTracksInfo = new ConcurrentHashMap<>();
        currentAvailableTracksInfo.put("bitrates", available_bitrates);
        currentAvailableTracksInfo.put("heights", ordered_available_bitrate_heights);
        return currentAvailableTracksInfo;
    }

    /**
     * The tapped choice stays on screen for 400 ms before the dialog closes. Handler() binds to
     * the calling thread's looper, so it must be called on a looper thread such as the main
     * thread.
     */
    private void dismissAlertDialog(DialogInterface dialog) {
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        };
        handler.postDelayed(runnable, 400);
    }

    /**
     * Public entry for closing the quality dialog from outside; it uses the same 400 ms delay.
     */
    public void dismissAlertDialog() {
        if (mAlertDialog != null) {
            dismissAlertDialog(mAlertDialog);
        }
    }

    private void hideFullScreenButton() {
        mFullScreenButton.setVisibility(View.INVISIBLE);
    }

    private void addFullScreenButtonListener() {
        mFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeOrientation();
            }
        });
    }

    /**
     * true shows the enter-full-screen icon, false the exit icon.
     */
    public void setFullScreenButton(boolean showEnterIcon) {
        if (showEnterIcon) {
            mFullScreenButton.setImageResource(R.drawable.exo_styled_controls_fullscreen_enter);
        } else {
            mFullScreenButton.setImageResource(R.drawable.exo_styled_controls_fullscreen_exit);
        }
    }

    /**
     * Updates the in-memory channel first so the button swap shows the change at once, then passes
     * it to MainFragment.setTvFavorite.
     */
    private void addFavoriteButtonListener() {
        mFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTv.setFavorite("Yes");
                setFavoriteButtonView(mTv);
                MainFragment.setTvFavorite(mTv, true, mContext);
            }
        });
    }

    private void addFavoriteButtonFilledListener() {
        mFavoriteButtonFilled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTv.setFavorite("No");
                setFavoriteButtonView(mTv);
                MainFragment.setTvFavorite(mTv, false, mContext);
            }
        });
    }

    /**
     * Calls startRecord directly, without the checks in toggleRecording; setRecordingButtonView
     * shows this button only when the geo check passes.
     */
    private void addStartRecordingButtonListener() {
        mStartRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecord();
            }
        });
    }

    private void addStopRecordingButtonListener() {
        mStopRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopRecord clears the flag, so the refresh switches back to the start button and
                // interrupts the time thread.
                stopRecord();
                setRecordingButtonView();
            }
        });
    }

    /**
     * The on button shows the current state, so tapping it turns captions off and swaps in the off
     * button.
     */
    private void addCloseCaptionOnButtonListener() {
        mCloseCaptionOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mPlayerFragment.isStreamPlaying()) {
                    return;
                }

                setCloseCaption(false);
                setCloseCaptionButtonView();
                toastCloseCaption(false);
            }
        });
    }

    private void addCloseCaptionOffButtonListener() {
        mCloseCaptionOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mPlayerFragment.isStreamPlaying()) {
                    return;
                }

                setCloseCaption(true);
                setCloseCaptionButtonView();
                toastCloseCaption(true);
            }
        });
    }

    private void addSleepTimerButtonListener() {
        // The context is read once, when the listener is attached, and reused on every click.
        Context context = Utils.getMainContext();
        mSleepTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogUtils.handleSleepTimer(context);
            }
        });
    }

    /**
     * Shows the subtitle on or off message; nothing is shown when the main context is unavailable.
     */
    private void toastCloseCaption(boolean closeCaptionOn) {
        Context context = Utils.getMainContext();
        if (context != null) {
            String closedCaptionString = context.getString(closeCaptionOn
                    ? R.string.subtitle_on
                    : R.string.subtitle_off);
            if (MainFragment.getInstance() != null) {
                MainFragment.getInstance().setupLanguageOnResume();
            }
            Toast.makeText(context, closedCaptionString, Toast.LENGTH_SHORT).show();
        }
    }

    private void addMediaRouteButtonListener() {
        Utils.getMainContext();
        mMediaRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        CastContext.getSharedInstance();
    }

    /**
     * Expanding and collapsing both re-run every visibility method that depends on
     * isControlButtonsExpanded, so the whole button row follows the new state.
     */
    private void addExpandButtonListener() {
        mExpandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayerFragment.setControlButtonsExpanded(true);

                setCastButtonView();
                setCloseCaptionButtonView();
                setSleepTimerButtonView();
                setRecordingButtonView();
                setExpandButtonView();
            }
        });
    }

    private void addExpandUndoButtonListener() {
        mExpandUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayerFragment.setControlButtonsExpanded(false);

                setCastButtonView();
                setCloseCaptionButtonView();
                setSleepTimerButtonView();
                setRecordingButtonView();
                setExpandButtonView();
            }
        });
    }

    /**
     * Closing is left to the fragment.
     */
    private void addClosePlayerButtonListener() {
        mClosePlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayerFragment.closePlayerFragment();
            }
        });
    }

    /**
     * An ACCELEROMETER_ROTATION value of 1 means system auto-rotate is on; a missing setting
     * counts as off.
     */
    public boolean isOrientationAutoRotate() {
        return Settings.System.getInt(mPlayerFragment.getActivity().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /**
     * Forces the opposite orientation. With auto-rotate on, USER orientation is requested again
     * after 2000 ms so the sensor decides from then on. Example: in portrait a tap locks
     * landscape, and two seconds later rotation follows the device again.
     */
    public void changeOrientation() {
        int orientation = mPlayerFragment.getActivity().getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setOrientationLandscape();
        } else {
            setOrientationPortrait();
        }

        if (isOrientationAutoRotate()) {
            setOrientationUserAsync(2000);
        }
    }

    /**
     * Uses the static PlayerFragment instance rather than mPlayerFragment and returns null when
     * none exists, in which case the orientation setters do nothing.
     */
    public Activity getPlayerFragmentActivity() {
        Fragment playerFragment = PlayerFragment.getInstance();
        if (playerFragment != null) {
            return playerFragment.getActivity();
        }
        return null;
    }

    public void setOrientationLandscape() {
        Activity activity = getPlayerFragmentActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void setOrientationPortrait() {
        Activity activity = getPlayerFragmentActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void setOrientationUser() {
        Activity activity = getPlayerFragmentActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Posts through a Handler bound to the calling thread's looper, so the delayed call runs on
     * that same thread.
     */
    public void setOrientationUserAsync(int millis) {
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setOrientationUser();
            }
        };
        handler.postDelayed(runnable, millis);
    }

    public boolean isLocalPlayerReady() {
        return mLocalPlayer != null && mLocalPlayer.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * Reports false when no local player exists.
     */
    public boolean isLocalPlayerPlaying() {
        return mLocalPlayer != null ? mLocalPlayer.isPlaying() : false;
    }

    /**
     * Reports no video when Audio Only is checked in the quality dialog, when the main URI is
     * missing, or when it contains "mp3" anywhere, as in a query like "?type=mp3".
     */
    public boolean streamHasVideo() {
        // if video settings "Audio only" selected, then we are not streaming video, so return false
        if (mAvailableVideoSettings.get(mCurrentVideoSettingIndex) == VIDEO_SETTING_AUDIO_ONLY) {
            return false;
        }

        // if mMainUri is missing or looks like its a mp3, then we are not streaming video, so return false
        if (mMainUri == null || mMainUri.toString().contains("mp3")) {
            return false;
        }

        return true;
    }

    /**
     * INVISIBLE hides the position, time bar and duration while keeping their space in the layout.
     */
    public void setPlayerControlMinimizedView(boolean minimize) {
        if (minimize) {
            mExoPosition.setVisibility(View.INVISIBLE);
            mExoDefaultTimeBar.setVisibility(View.INVISIBLE);
            mExoDuration.setVisibility(View.INVISIBLE);
        } else {
            mExoPosition.setVisibility(View.VISIBLE);
            mExoDefaultTimeBar.setVisibility(View.VISIBLE);
            mExoDuration.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs the chosen quality label in the app language, together with the untranslated channel
     * title and the device language.
     */
    private void logPlaySettingChange(String selectedOption) {
        Bundle bundle = new Bundle();
        bundle.putString("channel_title", mChannelTitle);
        bundle.putString("set_quality", selectedOption);
        bundle.putString("device_language", Utils.getPhoneLanguage());
        mFirebaseAnalytics.logEvent("change_video_setting", bundle);
    }
}
