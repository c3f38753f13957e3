/*
 * Plays one TV channel at a time. It looks the channel up in local data and turns its base URL
 * into a playable URL, either at once or on a background thread through a server-specific URL
 * manager. It then hands that URL to an AndroidPlayer for http and file URLs, or to a
 * WebviewPlayer for everything else. Failures come back through getStreamingUrlErrorCallback or
 * playerErrorCallback, where per-channel error counters choose between retrying, moving to the
 * backup URL, switching to a backup channel, or showing a toast and leaving. Lifecycle order
 * matters: onCreateView loads the channel, onResume binds views and starts play, and onStop
 * releases players and logs analytics. Portrait, minimized and landscape layouts are applied
 * through setSystemUi, while a stats-report thread and an optional sleep-timer thread run beside
 * playback.
 */
package com.aldeto.androidtv.fragment;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL;
import static androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT;
import static androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.HorizontalGridView;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldeto.androidtv.R;
import com.aldeto.androidtv.interfaces.IOnBackPressed;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.model.LocalData;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.network.Requests;
import com.aldeto.androidtv.player.AndroidPlayer;
import com.aldeto.androidtv.player.WebviewPlayer;
import com.aldeto.androidtv.presenter.CardAdapterPlayerList;
import com.aldeto.androidtv.remote.RemoteManager;
import com.aldeto.androidtv.url.EmbeddedStreamingUrlManager;
import com.aldeto.androidtv.url.GlobalNewsStreamingUrlManager;
import com.aldeto.androidtv.url.SepehrStreamingUrlManager;
import com.aldeto.androidtv.url.YoutubeUrlManager;
import com.aldeto.androidtv.util.GeoLocationManager;
import com.aldeto.androidtv.util.ImageUtils;
import com.aldeto.androidtv.util.OnSwipeTouchListener;
import com.aldeto.androidtv.util.ParentalControlManager;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Back presses go through onBackPressed, which minimizes the player window when it can and
 * otherwise lets the host handle back. Other screens reach the live fragment through the static
 * getInstance.
 */
public class PlayerFragment extends Fragment implements IOnBackPressed {

    /**
     * Set by the constructor, so it points at the most recently constructed PlayerFragment until
     * removeInstance clears it. closePlayerFragment removes whatever fragment this points to.
     */
    private static PlayerFragment sInstance;
    private Context mContext;
    private View mView;
    /**
     * These views are bound by setViews on each qualifying onResume, so layout methods such as
     * setPlayerViewHeight and setLayoutPortraitScreen need that to have happened first. Title and
     * description are bound earlier by setTheme during onCreateView.
     */
    PlayerView mPlayerView;
    ImageView mPlayerViewBanner;
    ImageView mPlayerViewBannerLandscape;
    ImageView mPlayerViewBannerBlack;
    ImageView mPlayerViewBannerBlackLandscape;
    ImageView mPlayerViewLogo;
    TextView mPlayerViewTitle;
    TextView mPlayerViewDescription;
    private ProgressBar mPlayerViewProgressBar;
    private ImageView mPlayerViewPlaceHolder;
    private LinearLayout mPlayerViewInfo;
    private LinearLayout mPlayerLayout;
    WebView mWebview;
    WebView mEmbeddedUrlRetrievalWebView;
    private View mPlayerControlView;
    private SubtitleView mSubtitleView;
    /**
     * Double tap in landscape cycles this through FIT, FILL and ZOOM. setLayoutLandscapeScreen
     * reapplies it, while portrait always forces FIT, so the landscape choice survives a round
     * trip through portrait.
     */
    private int mPlayerViewResizeMode = RESIZE_MODE_FIT;
    private Tv mTv;
    private String mBaseUrl;
    private String mServerName;
    private String mCurrentProgramTitle;
    private String mChannelId;
    private String mChannelName;
    private String mChannelTitle;
    private String mPresenterRowId;
    /**
     * Toggled from outside through the setter; this class only stores and returns it.
     */
    private boolean mControlButtonsExpanded = false;
    /**
     * When true, toastErrorAndGoBack also removes the fragment. Channel up/down set it to false,
     * so a failing channel reached by zapping only shows a toast and leaves the player on screen.
     */
    private boolean mGoBackOnErr = true;

    private AndroidPlayer mAndroidPlayer;
    private WebviewPlayer mWebviewPlayer;
    /**
     * These tuning values are filled by loadTv from the channel record. They are reset to the
     * DEFAULT_ values whenever an error handler falls back to the backup URL, and are passed
     * straight to AndroidPlayer.play.
     */
    boolean mAllowInsecureSsl = false;
    int mMaxBitrate;
    int mHttpConnectTimeoutMs;
    int mHttpReadTimeoutMs;
    int mMinLoadableRetry;
    boolean mPlayerMinimized = false;
    /**
     * Set true when a background retrieval starts and false once startPlay has a non-empty URL.
     * isLoading also reports true whenever neither player exists.
     */
    private boolean mIsLoading = true;
    private String mPlayUrl;
    /**
     * Backup data from the channel record: an alternate URL for the same channel, with its server
     * name, and the id of a whole backup channel.
     */
    private String mBackupUrl;
    private String mBackupServerName;
    private String mBackupId;
    /**
     * Id of the channel the user actually picked, remembered when an error handler or
     * handlePlayEnded switches to a backup channel. It is only set while null, so chained backups
     * keep the first id. Channel up/down navigate relative to it and then clear it.
     */
    private String mReplacedWithBackupChannelId;
    private Toast mToast;
    private CastContext mCastContext;
    private boolean mPipScreenModeEnabled = false;
    private boolean mPlayerControlTvListVisible = false;
    private String mStreamingUrlPattern;

    /**
     * Defaults used when a channel record leaves a tuning field null or empty, and again when
     * falling back to a backup URL.
     */
    int DEFAULT_MAX_BIT_RATE = 0;
    int DEFAULT_HTTP_CONNECT_TIMEOUT_MS = 4000;
    int DEFAULT_HTTP_READ_TIMEOUT_MS = 4000;
    int DEFAULT_MIN_LOADABLE_RETRY = 1;

    /**
     * When a channel has no server name, a base URL starting with either prefix is routed to
     * YoutubeUrlManager in getStreamingUrl and to handleYouTubePlayerError in errorCallBack.
     */
    String YOUTUBE_URL_PATTERN_1 = "http://iptv-proxy.example/iptv-query?streaming-ip=https://www.youtube.com";
    String YOUTUBE_URL_PATTERN_2 = "http://iptv-proxy.example/iptv-query?streaming-ip=https://youtu.be";

    private HorizontalGridView mHorizontalGridView;
    private CardAdapterPlayerList mCardAdapterPlayerList;
    private LinearLayout mPlayerControlTvListRow;
    private boolean mPlayStartInCasting;
    /* reset when switching channel */
    private int mNumPlayErr;
    /**
     * Copy of the isTimeout flag from the most recent error. The handlers read it to reset
     * timeouts or to decide whether cached URLs should be cleared.
     */
    private boolean mLastPlayErrTimeout;
    private int mNumInitPlayErr;
    /**
     * Readings from System.nanoTime. Only their differences mean anything, and logPlayEnd and
     * logRecordEnd turn those differences into seconds.
     */
    private long mPlayInitStartTimeNs;
    private long mPlayStartTimeNs;
    private long mPlayEndTimeNs;
    private long mRecordStartTimeNs;
    private long mRecordEndTimeNs;
    private boolean mRecordVideoOn;
    private String mRecordUrl;
    /**
     * Static, so the minimum interval between stats reports holds across fragment instances. It
     * holds a string from Utils.dateTimeToString and is compared by Utils.isDateTimeExpired.
     */
    private static String sLastStatsReportTime;
    /**
     * Channel seen on the stats thread's previous pass. A report is only sent when the channel is
     * unchanged since then, meaning it was watched for at least one full sleep period.
     */
    private String mStatsLastChannelId;
    private static FirebaseAnalytics sFirebaseAnalytics;
    /**
     * The identity of this thread object works as a token. Nulling the field invalidates any
     * result the thread has already posted to the UI thread, as checked inside play.
     */
    private Thread mStreamingUrlRetrievalThread;
    private Thread mStatsReportThread;
    private boolean mUpdateUserRecordings = false;
    /**
     * Remaining sleep-timer length in seconds as last set, where 0 means no timer. The countdown
     * thread keeps its own copy, so this value is not decremented.
     */
    private int mSleepTime = 0;
    private Thread mSleepTimerUpdateThread = null;

    public static PlayerFragment getInstance() {
        return sInstance;
    }

    public static void removeInstance() {
        sInstance = null;
    }

    /**
     * Each construction, including recreation by the fragment manager, makes this instance the one
     * returned by getInstance.
     */
    public PlayerFragment() {
        sInstance = this;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept until onDetachCleanup clears it. Many methods treat a non-null mContext as "still
        // attached", and the stats loop exits once it becomes null.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onDetachCleanup();
    }

    /**
     * Shared by onDetach and closePlayerFragment. It stops casting, the sleep timer and any
     * pending URL retrieval, tears down the player views and restores the theme status-bar color.
     * mContext is cleared last, so every step before it still runs against an attached fragment.
     */
    private void onDetachCleanup() {
        if (mUpdateUserRecordings) {
            // Uses MainFragment's context rather than mContext, and requires
            // MainFragment.getInstance() to be non-null when a recording refresh was requested.
            RemoteManager.getInstance(MainFragment.getInstance().getContext()).fetchUserRecordingTv();
        }
        AndroidPlayer.stopCastPlayer();
        stopSleepTimer();
        removeStreamingUrlRetrievalThread();
        removeViews();
        setThemeStatusBarColor();
        mContext = null;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        if (mView != null)
            mView.setKeepScreenOn(keepScreenOn);
    }

    /**
     * Interrupting the thread and hiding the spinner only matter while a retrieval is still
     * running. The field is nulled in every case, which also invalidates a result the thread may
     * already have posted.
     */
    private void removeStreamingUrlRetrievalThread() {
        if (mStreamingUrlRetrievalThread != null && mStreamingUrlRetrievalThread.isAlive()) {
            mStreamingUrlRetrievalThread.interrupt();

            mPlayerViewProgressBar.setVisibility(View.INVISIBLE);
        }
        mStreamingUrlRetrievalThread = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both settings are process-wide or thread-wide and are applied before any view or player
        // exists. The StrictMode policy applies to the calling thread, which is the main thread
        // here, so synchronous URL work done in play is not flagged by StrictMode.
        setAllowHttpRequest();
        setAcceptCookies();

        // Stored statically and used by logPlayEnd and logRecordEnd, so those two need onCreate to
        // have run at least once.
        sFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        mCastContext = CastContext.getSharedInstance();
    }

    public void setAllowHttpRequest() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    private void setAcceptCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        cookieManager.setAcceptCookie(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must carry "channel_id". "presenter_row_id" is optional; when it is null,
        // no channel strip adapter is created and channel navigation falls back to the full local
        // channel list.
        mChannelId = getArguments().getString("channel_id");
        mPresenterRowId = getArguments().getString("presenter_row_id");

        // If the channel cannot be found or has no URL, loadTv shows the error toast and leaves
        // mTv null. onResume then returns early, so nothing plays.
        loadTv(mChannelId);

        mView = inflater.inflate(R.layout.player_fragment_view, container, false);
        mHorizontalGridView = mView.findViewById(R.id.horizontalGridView);
        if (mPresenterRowId != null) {
            mCardAdapterPlayerList = new CardAdapterPlayerList(mContext, mPresenterRowId);
            mHorizontalGridView.setAdapter(mCardAdapterPlayerList);
            mHorizontalGridView.setSoundEffectsEnabled(false);
            mHorizontalGridView.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
            // The "ku" app language forces right-to-left order, overriding the locale direction
            // set just above.
            if (Utils.getAppLanguage().equals("ku"))
                mHorizontalGridView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            List<BaseModel> list = mCardAdapterPlayerList.getBaseModelList();
            // Linear search for the card whose id matches the current channel; with no match the
            // index stays 0, so the first card is selected. For example, card ids [5, 9, 12] and
            // channel "9" give index 1. Integer.parseInt throws if the id is not numeric.
            int channelId = Integer.parseInt(mChannelId);
            int index = 0;
            int i;
            for (i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == channelId) {
                    index = i;
                    break;
                }
            }
            mCardAdapterPlayerList.setSelectedItemIndex(index);
            mHorizontalGridView.scrollToPosition(index);
        }
        setTheme(mView);
        return mView;
    }

    public void notifyBaseModelListUpdate() {
        mCardAdapterPlayerList.notifyBaseModelListUpdate();
    }

    /**
     * Binds the title and description views, colors them from ThemeManager and sets the dark
     * status bar. A theme background drawable, when present, replaces the plain background color
     * set just before it. maximizePlayerScreen calls this too, to undo the black background
     * applied by minimizePlayerScreen.
     */
    private void setTheme(View view) {
        if (view == null)
            return;
        mPlayerViewTitle = view.findViewById(R.id.playerViewTitle);
        mPlayerViewDescription = view.findViewById(R.id.playerViewDescription);
        mPlayerViewTitle.setTextColor(ThemeManager.getCardTitleTextColor());
        mPlayerViewDescription.setTextColor(ThemeManager.getCardContentTextColor());
        setDarkStatusBarColor();
        view.setBackgroundColor(ThemeManager.getBackgroundColor());
        if (ThemeManager.getBackgroundDrawable() != null)
            view.setBackground(ThemeManager.getBackgroundDrawable());
    }

    /**
     * Re-scrolls the strip to the remembered selection. The adapter only exists when the fragment
     * was opened from a row.
     */
    public void loadHorizontalGridViewState() {
        if (mCardAdapterPlayerList != null && mCardAdapterPlayerList.getItemCount() > 0)
            mHorizontalGridView.scrollToPosition(mCardAdapterPlayerList.getSelectedItemIndex());
    }

    /**
     * Copies the channel record into fields so that error handling can later overwrite URL, server
     * name and tuning without touching the record. When the record is missing or has no URL, the
     * error toast is shown and the previous channel's fields stay in place.
     */
    private void loadTv(String tvId) {
        mTv = RemoteManager.getInstance(mContext).getLocalData().getTv(tvId);
        if (mTv == null || mTv.getUrl() == null) {
            toastErrorAndGoBack();
            return;
        }
        mChannelId = String.valueOf(mTv.getId());
        mBaseUrl = mTv.getUrl();
        mServerName = mTv.getServerName();
        mChannelName = mTv.getChannelName();
        mChannelTitle = mTv.getTitle();
        mStreamingUrlPattern = mTv.getStreamingUrlPattern();

        // Only the exact string "true" enables insecure SSL; null, "TRUE" or any other value
        // disables it.
        if (mTv.getAllowInsecureSsl() != null && mTv.getAllowInsecureSsl().equals("true"))
            mAllowInsecureSsl = true;
        else
            mAllowInsecureSsl = false;

        // Each optional numeric field follows the same rule: null or empty gives the default,
        // otherwise the string is parsed. For example, "1500000" gives 1500000 and "" gives 0. A
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        if (mTv.getMaxBitRate() != null && !mTv.getMaxBitRate().isEmpty())
            mMaxBitrate = Integer.parseInt(mTv.getMaxBitRate());
        else
            mMaxBitrate = DEFAULT_MAX_BIT_RATE;

        if (mTv.getHttpConnectTimeout() != null && !mTv.getHttpConnectTimeout().isEmpty())
            mHttpConnectTimeoutMs = Integer.parseInt(mTv.getHttpConnectTimeout());
        else
            mHttpConnectTimeoutMs = DEFAULT_HTTP_CONNECT_TIMEOUT_MS;

        if (mTv.getHttpReadTimeout() != null && !mTv.getHttpReadTimeout().isEmpty())
            mHttpReadTimeoutMs = Integer.parseInt(mTv.getHttpReadTimeout());
        else
            mHttpReadTimeoutMs = DEFAULT_HTTP_READ_TIMEOUT_MS;

        if (mTv.getMinLoadableRetry() != null && !mTv.getMinLoadableRetry().isEmpty())
            mMinLoadableRetry = Integer.parseInt(mTv.getMinLoadableRetry());
        else
            mMinLoadableRetry = DEFAULT_MIN_LOADABLE_RETRY;

        mBackupUrl = mTv.getBackupUrl();
        mBackupServerName = mTv.getBackupServerName();
        mBackupId = mTv.getBackupId();
        mCurrentProgramTitle = "";
    }

    /**
     * Returns true, consuming the back press, only when the window was just minimized. In every
     * other case it returns false so the host handles back.
     */
    @Override
    public boolean onBackPressed() {
        if (!isPlayerMinimized() && shouldMinimizePlayerWindow()) {
            minimizePlayerScreen();
            return true;
        }
        return false;
    }

    /**
     * A playing cast session is only detached, so casting continues after the fragment stops,
     * while a local-only session is fully stopped. onResume restarts playback and the stats
     * thread.
     */
    @Override
    public void onStop() {
        if (isCastSessionPlaying())
            releasePlayers(false);
        else
            releasePlayers(true);
        logPlayEnd();
        setOrientationUser();
        stopStatsReportThread();
        super.onStop();
    }

    /**
     * Stops any recording before releasing the local player. With stopCast false, a minimized
     * window is first restored to full size, and the shared cast player is detached instead of
     * stopped. Both player fields end up null, which makes isLoading report true.
     */
    public void releasePlayers(boolean stopCast) {
        if (mAndroidPlayer != null) {
            mAndroidPlayer.stopRecord();
            mAndroidPlayer.releaseLocalPlayer();
            if (stopCast)
                AndroidPlayer.stopCastPlayer();
            else {
                if (mPlayerMinimized) {
                    maximizePlayerScreen();
                    setSystemUi();
                }
                AndroidPlayer.detachFromCastPlayer();
            }
            mAndroidPlayer = null;
        }
        if (mWebviewPlayer != null) {
            mWebviewPlayer.releasePlayer();
            mWebviewPlayer = null;
        }
    }

    /**
     * Skipped while a stream is already playing or recording, so returning to the fragment does
     * not restart it. When a cast session is active, the window is forced to full size before the
     * stats thread starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mTv == null)
            return;
        if (!isStreamPlaying() && !isRecordingInProgress()) {
            logPlayInitStart();
            setViews();
            play();
            if (isCastSessionPlaying()) {
                maximizePlayerScreen();
                setSystemUi();
            }
            startStatsReportThread();
        }
    }

    public WebView getEmbeddedUrlRetrievalWebView() {
        return mEmbeddedUrlRetrievalWebView;
    }

    /**
     * Views are looked up again on each qualifying resume. Swipe and double-tap handling is only
     * attached on devices without the leanback feature.
     */
    private void setViews() {
        mPlayerView = mView.findViewById(R.id.playerView);
        mPlayerControlView = getView().findViewById(R.id.custom_exo_player_view);
        mSubtitleView = getView().findViewById(R.id.exo_subtitles);
        mPlayerViewBanner = mView.findViewById(R.id.playerViewBanner);
        mPlayerViewBannerLandscape = mView.findViewById(R.id.playerViewBannerLandscape);
        mPlayerViewBannerBlack = mView.findViewById(R.id.playerViewBannerBlack);
        mPlayerViewBannerBlackLandscape = mView.findViewById(R.id.playerViewBannerBlackLandscape);
        mPlayerViewLogo = mView.findViewById(R.id.playerViewLogo);
        mPlayerViewTitle = mView.findViewById(R.id.playerViewTitle);
        mPlayerViewDescription = mView.findViewById(R.id.playerViewDescription);
        mPlayerViewProgressBar = mView.findViewById(R.id.progressBar);
        mPlayerViewPlaceHolder = mView.findViewById(R.id.playerViewPlaceHolder);
        mPlayerViewInfo = mView.findViewById(R.id.playerViewInfo);
        mPlayerLayout = mView.findViewById(R.id.playerLayout);
        mWebview = mView.findViewById(R.id.webView);
        mEmbeddedUrlRetrievalWebView = mView.findViewById(R.id.embeddedUrlRetrievalWebView);
        mPlayerControlTvListRow = mView.findViewById(R.id.tv_list_row);
        // The channel strip starts collapsed, using the negative bottom margin set in
        // setPlayerControlTvListRowView.
        setPlayerControlTvListRowView(false);
        setPlayerViewInfo();
        if (!isDirectToTV()) {
            mPlayerLayout.setClickable(true);
            setSwipeScaleTouchListener(mContext, mPlayerView, false);
            setSwipeScaleTouchListener(mContext, mPlayerLayout, false);
            setSwipeScaleTouchListener(mContext, mWebview, true);
            setSwipeScaleTouchListener(mContext, mPlayerControlView, false);
            setSwipeScaleTouchListener(mContext, mPlayerControlTvListRow, false);
        }
    }

    /**
     * WebView.destroy makes the WebView unusable afterwards, so this only runs from the detach
     * cleanup path.
     */
    private void removeViews() {
        if (mWebview != null) {
            mWebview.removeAllViews();
            mWebview.destroy();
        }
        if (mPlayerView != null)
            mPlayerView.removeAllViews();
    }

    /**
     * Does nothing until setTheme or setViews has bound the title view, or when no channel is
     * loaded.
     */
    public void setPlayerViewInfo() {
        if (mPlayerViewTitle != null && mTv != null) {
            mPlayerViewTitle.setText(mTv.getTitleTranslated());
            mPlayerViewDescription.setText(mTv.getDescriptionTranslated());

            ImageUtils.setMainImage(mTv.getThumbnail(), mTv.getRemoteThumbnail(), mTv.getPreferredImageResource(), mTv, mPlayerViewLogo, mContext, true);
        }
    }

    /**
     * Tears down any previous players, including the cast player, and cancels a pending retrieval
     * and toast before checking parental control. It first asks for the URL without retrieval
     * (false). If that returns an empty string, it hides both player surfaces and the controller,
     * shows the spinner, and retries with retrieval (true) on a background thread. startPlay runs
     * on the UI thread in both cases.
     */
    public void play() {
        removeStreamingUrlRetrievalThread();
        if (mToast != null)
            mToast.cancel();
        if (mAndroidPlayer != null) {
            mAndroidPlayer.dismissAlertDialog();
            mAndroidPlayer.stopRecord();
            mAndroidPlayer.releaseLocalPlayer();
            AndroidPlayer.stopCastPlayer();
            mAndroidPlayer = null;
        }
        if (mWebviewPlayer != null) {
            mWebviewPlayer.releasePlayer();
            mWebviewPlayer = null;
        }
        if (mContext != null && mTv != null) {
            if (!ParentalControlManager.getInstance().isItemAccessible(String.valueOf(mTv.getId()))) {
                toastErrorAndGoBack(mContext.getString(R.string.parental_control_restricted_message));
                return;
            }
            mPlayUrl = getStreamingUrl(false);
            // getStreamingUrl returns "" rather than null for GlobalNews, Sepehr, Embedded and
            // YouTube retrievals that produced nothing, so an empty string is the signal to
            // retrieve in the background.
            if (!mPlayUrl.isEmpty()) {
                if (mContext != null)
                    startPlay();
            } else {
                mPlayerViewProgressBar.setVisibility(View.VISIBLE);
                setSystemUi();
                // Collapsing both surfaces to height 0 keeps a previous channel's picture from
                // showing while the spinner is up.
                setPlayerViewHeight(0);
                hidePlayerController();
                setWebViewPlayerViewHeight(0);

                mStreamingUrlRetrievalThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The thread's own identity is captured so the posted UI runnable can tell
                        // whether this retrieval is still the current one.
                        final Thread retrievalThread = Thread.currentThread();
                        mIsLoading = true;
                        // This may block on the network, and it is why the work runs off the UI
                        // thread. mIsLoading and mPlayUrl are written here from the background
                        // thread.
                        mPlayUrl = getStreamingUrl(true);
                        Activity a = Utils.getMainActivity();
                        // Thread.interrupted also clears the interrupt flag. An interrupt arriving
                        // after this check is still caught by the isInterrupted test inside the
                        // posted runnable.
                        if (a != null && !Thread.interrupted()) {
                            a.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The thread field is nulled when
                                    // removeStreamingUrlRetrievalThread runs, so a result posted
                                    // by an earlier retrieval is dropped here instead of starting
                                    // a second player.
                                    if (mContext != null && mStreamingUrlRetrievalThread == retrievalThread && !mStreamingUrlRetrievalThread.isInterrupted()) {
                                        // Marks the retrieval as consumed, so a later
                                        // removeStreamingUrlRetrievalThread neither interrupts it
                                        // nor hides the spinner for a newer request.
                                        mStreamingUrlRetrievalThread = null;
                                        mPlayerViewProgressBar.setVisibility(View.INVISIBLE);
                                        startPlay();
                                    }
                                }
                            });
                        }
                    }
                });
                mStreamingUrlRetrievalThread.start();
            }
        }
    }

    public void startPlay() {
        // The play-start time is taken even when the URL is empty, so logPlayEnd measures init
        // time up to the failed attempt.
        logPlayStart();
        if (!mPlayUrl.isEmpty()) {
            mIsLoading = false;
            if (!mPlayUrl.startsWith("https://www.youtube.com") &&
                    !mPlayUrl.startsWith("https://youtube.com") &&
                    !mPlayUrl.startsWith("https://youtu.be") &&
                    (mPlayUrl.startsWith("http") || mPlayUrl.startsWith("/"))) {
                mAndroidPlayer = new AndroidPlayer(mContext, mPlayerView, mPlayerControlView, mSubtitleView, this);
                Uri uri = mPlayUrl.startsWith("/") ? Uri.fromFile(new File(mPlayUrl)) : Uri.parse(mPlayUrl);
                mAndroidPlayer.play(uri, mAllowInsecureSsl, mMaxBitrate, mHttpConnectTimeoutMs, mHttpReadTimeoutMs, mMinLoadableRetry, mTv);
                // Only one surface is given height: the unused player's view is collapsed to 0
                // right after the chosen player starts.
                setWebViewPlayerViewHeight(0);
            } else {
                mWebviewPlayer = new WebviewPlayer(mContext, mWebview, this);
                mWebviewPlayer.play(mPlayUrl);
                setPlayerViewHeight(0);
                hidePlayerController();
            }
        } else
            getStreamingUrlErrorCallback();
    }

    /**
     * With a row id, the next channel comes from MainFragment's row; otherwise it comes from the
     * full local channel list. After an automatic switch to a backup channel, navigation starts
     * from the channel the user originally chose, and that memory is used once. Zapping turns off
     * go-back-on-error.
     */
    public void onChannelUpKey() {
        if (mContext != null) {
            Tv tv;
            if (mPresenterRowId != null) {
                if (mReplacedWithBackupChannelId != null) {
                    tv = MainFragment.getInstance().getNextTv(mPresenterRowId, mReplacedWithBackupChannelId);
                    mReplacedWithBackupChannelId = null;
                } else
                    tv = MainFragment.getInstance().getNextTv(mPresenterRowId, String.valueOf(mTv.getId()));
            } else
                tv = RemoteManager.getInstance(mContext).getLocalData().getNextTv(String.valueOf(mTv.getId()));
            if (tv != null) {
                setGoBackOnErr(false);
                switchTvPlay(String.valueOf(tv.getId()));
            }
        }
    }

    /**
     * Mirror of onChannelUpKey that moves to the previous channel, with the same source selection,
     * backup-origin handling and go-back-on-error change.
     */
    public void onChannelDownKey() {
        if (mContext != null) {
            Tv tv;
            if (mPresenterRowId != null) {
                if (mReplacedWithBackupChannelId != null) {
                    tv = MainFragment.getInstance().getPreviousTv(mPresenterRowId, mReplacedWithBackupChannelId);
                    mReplacedWithBackupChannelId = null;
                } else
                    tv = MainFragment.getInstance().getPreviousTv(mPresenterRowId, String.valueOf(mTv.getId()));
            } else
                tv = RemoteManager.getInstance(mContext).getLocalData().getPreviousTv(String.valueOf(mTv.getId()));
            if (tv != null) {
                setGoBackOnErr(false);
                switchTvPlay(String.valueOf(tv.getId()));
            }
        }
    }

    public boolean isControlButtonsExpanded() {
        return mControlButtonsExpanded;
    }

    public void setControlButtonsExpanded(boolean controlButtonsExpanded) {
        mControlButtonsExpanded = controlButtonsExpanded;
    }

    public void toggleRecording() {
        if (mContext != null && mAndroidPlayer != null)
            mAndroidPlayer.toggleRecording();
    }

    public void toggleCloseCaption() {
        if (mContext != null && mAndroidPlayer != null)
            mAndroidPlayer.toggleCloseCaption();
    }

    /**
     * Returns the length last set in seconds, widened to double. It is not the live remaining
     * time.
     */
    public double getSleepTimer() {
        return mSleepTime;
    }

    /**
     * Resets the length, interrupts the countdown thread and refreshes the player's timer button,
     * if a player exists.
     */
    private void stopSleepTimer() {
        mSleepTime = 0;
        stopSleepTimerUpdateTask();
        if (mAndroidPlayer != null)
            mAndroidPlayer.setSleepTimerButtonView();
    }

    /**
     * Any previous timer is stopped first, so only one countdown runs. A value of 0 or less just
     * turns the timer off, but every call is still logged.
     */
    public void setSleepTimer(final int sleep_time) {
        stopSleepTimer();
        mSleepTime = sleep_time;
        if (mSleepTime > 0)
            startSleepTimerUpdateTask(sleep_time);
        if (mAndroidPlayer != null)
            mAndroidPlayer.setSleepTimerButtonView();
        logSetSleepTimer(sleep_time);
    }

    /**
     * Ticks once per second. Each tick posts the remaining seconds to the UI thread, formatted as
     * mm:ss, or hh:mm:ss once an hour or more remains. For example, 3725 gives "01:02:05" and 125
     * gives "02:05". The post carrying 0 closes the fragment. An interrupt during Thread.sleep
     * throws and ends the thread.
     */
    public void startSleepTimerUpdateTask(int sleep_time) {
        mSleepTimerUpdateThread = new Thread() {
            @Override
            public void run() {
                try {
                    int remaining = sleep_time;
                    while (!mSleepTimerUpdateThread.isInterrupted()) {
                        Activity a = Utils.getMainActivity();
                        if(a != null) {
                            // Copied into an effectively final local so the posted runnable sees
                            // this tick's value rather than a later decrement.
                            int secondsRemaining = remaining;
                            a.runOnUiThread(new Runnable() {
                                public void run() {
                                    int second = secondsRemaining % 60;
                                    int minute = (secondsRemaining / 60) % 60;
                                    int hour = (secondsRemaining / 60 / 60);
                                    String time_remaining = String.format("%02d:%02d", minute, second);
                                    if (hour > 0)
                                        time_remaining = String.format("%02d:%02d:%02d", hour, minute, second);
                                    if (mAndroidPlayer != null)
                                        mAndroidPlayer.setSleepTimerInfoView(time_remaining);
                                    if (secondsRemaining == 0) {
                                        // closePlayerFragment runs onDetachCleanup, which calls
                                        // stopSleepTimer and so interrupts this countdown thread.
                                        closePlayerFragment();
                                    }
                                }
                            });
                        }
                        Thread.sleep(1000);
                        remaining--;
                    }
                } catch (InterruptedException ignore) {
                }
            }
        };
        mSleepTimerUpdateThread.start();
    }

    public void stopSleepTimerUpdateTask() {
        if (mSleepTimerUpdateThread != null)
            mSleepTimerUpdateThread.interrupt();
    }

    /**
     * Uses the main context through Utils rather than the static analytics instance, so it works
     * without reading sFirebaseAnalytics.
     */
    private void logSetSleepTimer(int sleepTime) {
        Bundle params = new Bundle();
        params.putString("sleep_time", String.valueOf(sleepTime));
        params.putString("device_language", Utils.getPhoneLanguage());
        params.putString("app_version_code", String.valueOf(Utils.getAppVersionCode()));
        if (mChannelTitle != null && !mChannelTitle.isEmpty())
            params.putString("channel_title", mChannelTitle);
        FirebaseAnalytics.getInstance(Utils.getMainContext()).logEvent("set_sleep_timer", params);
    }

    public void setGoBackOnErr(boolean val) {
        mGoBackOnErr = val;
    }

    /**
     * Order matters. The old channel's play time and error counts are logged before
     * logPlayInitStart zeroes the counters, and loadTv must replace the URL and server fields
     * before play reads them. mReplacedWithBackupChannelId is left untouched, so backup switches
     * keep the original channel id.
     */
    public void switchTvPlay(String switchTvId) {
        releasePlayers(true);
        logPlayEnd();
        logPlayInitStart();
        resetPlayerErrors();
        loadTv(switchTvId);
        setPlayerViewInfo();
        play();
    }

    /**
     * A WebviewPlayer counts as playing as soon as it exists. An AndroidPlayer counts only once
     * its local player reports ready.
     */
    public boolean isStreamPlaying() {
        if (mAndroidPlayer == null)
            return mWebviewPlayer != null;
        return mAndroidPlayer.isLocalPlayerReady();
    }

    public boolean isLocalPlayerPlaying() {
        return mAndroidPlayer != null && mAndroidPlayer.isLocalPlayerPlaying();
    }

    /**
     * Requires a local AndroidPlayer. A cast session started from a WebviewPlayer channel is not
     * counted.
     */
    public boolean isCasting() {
        return mAndroidPlayer != null && AndroidPlayer.isCastSessionAvailable();
    }

    public boolean isCastSessionPlaying() {
        return AndroidPlayer.isCastSessionPlaying();
    }

    public boolean isStreamPlayingOrCasting() {
        return isStreamPlaying() || isCastSessionPlaying();
    }

    public boolean isRecordingInProgress() {
        if (mAndroidPlayer != null)
            return mAndroidPlayer.isRecordingInProgress();
        return false;
    }

    /**
     * Minimizing is only offered in portrait, and only after playback has started or while a cast
     * session is playing.
     */
    public boolean shouldMinimizePlayerWindow() {
        return Utils.isOrientationPortrait(mContext) && (!isLoading() || isCastSessionPlaying());
    }

    public boolean shouldEnterPip() {
        return isStreamPlaying() || isRecordingInProgress();
    }

    public boolean isLoading() {
        if (mAndroidPlayer == null && mWebviewPlayer == null)
            return true;
        return mIsLoading;
    }

    /**
     * Picks the URL source by server name, and passes isRetrieveNeeded through to the managers
     * that take it; the GlobalNews branch looks up by channel name and ignores it. For an
     * Embedded* server, the referer and origin returned by the manager are copied onto mTv, which
     * is later passed to AndroidPlayer.play. Unknown server names and plain channels use mBaseUrl
     * as is.
     */
    private String getStreamingUrl(boolean isRetrieveNeeded) {
        String streamingUrl = "";
        if (mServerName != null) {
            if (mServerName.equals("GlobalNews")) {
                streamingUrl = GlobalNewsStreamingUrlManager.getObject().getStreamingUrl(mChannelName);
            } else if (mServerName.equals("Sepehr")) {
                streamingUrl = SepehrStreamingUrlManager.getObject().getStreamingUrl(mChannelId, isRetrieveNeeded);
            } else if (mServerName.startsWith("Embedded")) {
                streamingUrl = EmbeddedStreamingUrlManager.getObject().getStreamingUrl(mChannelId, isRetrieveNeeded);
                String streamingUrlReferer = EmbeddedStreamingUrlManager.getObject().getStreamingUrlReferer(mChannelId);
                if (streamingUrlReferer != null) mTv.setStreamingUrlReferer(streamingUrlReferer);
                String streamingUrlOrigin = EmbeddedStreamingUrlManager.getObject().getStreamingUrlOrigin(mChannelId);
                if (streamingUrlOrigin != null) mTv.setStreamingUrlOrigin(streamingUrlOrigin);
            } else if (mServerName.equals("YouTubeHls")) {
                streamingUrl = YoutubeUrlManager.getObject().getStreamingUrl(mBaseUrl, mTv, isRetrieveNeeded);
            } else {
                streamingUrl = mBaseUrl;
            }
        } else {
            // Backup-URL fallbacks set mServerName to null, so after a fallback the backup URL
            // always takes this branch.
            if (mBaseUrl.startsWith(YOUTUBE_URL_PATTERN_1) || mBaseUrl.startsWith(YOUTUBE_URL_PATTERN_2))
                streamingUrl = YoutubeUrlManager.getObject().getStreamingUrl(mBaseUrl, mTv, isRetrieveNeeded);
            else
                streamingUrl = mBaseUrl;
        }
        return streamingUrl;
    }

    /**
     * A failed URL lookup counts as an init error, with no timeout and zero error codes.
     */
    public void getStreamingUrlErrorCallback() {
        mNumInitPlayErr++;
        errorCallBack(false, 0, 0);
    }

    /**
     * Called by the players, which receive this fragment as their callback target.
     */
    public void playerErrorCallback(boolean isTimeout, int errorType, int errorDetail) {
        mNumPlayErr++;
        errorCallBack(isTimeout, errorType, errorDetail);
    }

    /**
     * Dispatches on the current mServerName. Once a handler falls back to the backup URL and nulls
     * the server name, later errors reach handlePlayerError, or handleYouTubePlayerError when the
     * backup URL matches a YouTube prefix.
     */
    private void errorCallBack(boolean isTimeout, int errorType, int errorDetail) {
        mLastPlayErrTimeout = isTimeout;
        if (mServerName != null) {
            if (mServerName.equals("GlobalNews"))
                handleGlobalNewsPlayerError(isTimeout, errorType, errorDetail);
            else if (mServerName.equals("Sepehr"))
                handleSepehrPlayerError(isTimeout, errorType, errorDetail);
            else if (mServerName.startsWith("Embedded"))
                handleEmbeddedPlayerError(isTimeout, errorType, errorDetail);
            else if (mServerName.startsWith("YouTubeHls"))
                handleYouTubePlayerError(isTimeout, errorType, errorDetail);
            else
                handlePlayerError(isTimeout, errorType, errorDetail);
        } else {
            if (mBaseUrl.startsWith(YOUTUBE_URL_PATTERN_1) || mBaseUrl.startsWith(YOUTUBE_URL_PATTERN_2))
                handleYouTubePlayerError(isTimeout, errorType, errorDetail);
            else
                handlePlayerError(isTimeout, errorType, errorDetail);
        }
    }

    /**
     * The counters are incremented before this runs, so a sum below 2 means this is the first
     * failure. In that case the manager's cached URLs are cleared and playback retried. A second
     * failure gives up, and backups are not used on this path.
     */
    private void handleGlobalNewsPlayerError(boolean isTimeout, int errorType, int errorDetail) {
        if ((mNumInitPlayErr + mNumPlayErr) < 2) {
            GlobalNewsStreamingUrlManager.getObject().clearAll();
            play();
        } else {
            toastErrorAndGoBack();
        }
    }

    /**
     * After a timeout, retries use the default timeouts and a bitrate cap of 800000. Retrying
     * continues while both counters are below 2; for example, 1 init error and 1 play error
     * retries, while 0 and 2 falls back. On a non-timeout error, the cached URL and consumer key
     * are cleared so the next retrieval starts fresh.
     */
    private void handleSepehrPlayerError(boolean isTimeout, int errorType, int errorDetail) {
        boolean isLastTimeout = mLastPlayErrTimeout;
        if (isLastTimeout) {
            mHttpConnectTimeoutMs = DEFAULT_HTTP_CONNECT_TIMEOUT_MS;
            mHttpReadTimeoutMs = DEFAULT_HTTP_READ_TIMEOUT_MS;
            mMaxBitrate = 800000;
        }
        int initPlayErrCount = mNumInitPlayErr;
        int playErrCount = mNumPlayErr;
        int playErrSum = initPlayErrCount + playErrCount;
        if (initPlayErrCount < 2 && playErrCount < 2) {
            if (!isLastTimeout) {
                SepehrStreamingUrlManager.getObject().clearUrl(mChannelId);
                SepehrStreamingUrlManager.getObject().clearConsumerKey();
            }
            play();
        } else {
            if (!isLastTimeout) {
                SepehrStreamingUrlManager.getObject().clearUrl(mChannelId);
                SepehrStreamingUrlManager.getObject().clearConsumerKey();
                String[] channelIds = {mChannelId};
                // Starts a fresh URL fetch for this channel in the background before moving on to
                // a backup. That fetch does not feed into the play call below.
                SepehrStreamingUrlManager.getObject().asyncRetrieveStreamingUrls(channelIds);
            }
            // Fallback order: the backup URL while fewer than 3 player errors occurred, then the
            // backup channel while the error sum is below 4, then giving up.
            if (mNumPlayErr < 3 && mBackupUrl != null) {
                // Pointing at the backup URL with no server name and default tuning makes the next
                // play use the plain-URL path.
                mBaseUrl = mBackupUrl;
                mServerName = null;
                mAllowInsecureSsl = false;
                mMaxBitrate = DEFAULT_MAX_BIT_RATE;
                mHttpConnectTimeoutMs = DEFAULT_HTTP_CONNECT_TIMEOUT_MS;
                mHttpReadTimeoutMs = DEFAULT_HTTP_READ_TIMEOUT_MS;
                mMinLoadableRetry = DEFAULT_MIN_LOADABLE_RETRY;
                play();
            } else if (playErrSum < 4 && mBackupId != null) {
                // Records the user's chosen channel before the switch. switchTvPlay resets the
                // counters, so the backup channel starts its own error ladder.
                if (mReplacedWithBackupChannelId == null)
                    mReplacedWithBackupChannelId = String.valueOf(mTv.getId());
                switchTvPlay(mBackupId);
            } else
                toastErrorAndGoBack();
        }
    }

    /**
     * After a timeout, retries use the default timeouts. The first failure (sum 1) clears this
     * channel's cached embedded URL and retries. Later failures try the backup URL while fewer
     * than 3 player errors occurred, then the backup channel while the sum is below 4, then give
     * up.
     */
    private void handleEmbeddedPlayerError(boolean isTimeout, int errorType, int errorDetail) {
        boolean isLastTimeout = mLastPlayErrTimeout;
        if (isLastTimeout) {
            mHttpConnectTimeoutMs = DEFAULT_HTTP_CONNECT_TIMEOUT_MS;
            mHttpReadTimeoutMs = DEFAULT_HTTP_READ_TIMEOUT_MS;
        }
        int initPlayErrCount = mNumInitPlayErr;
        int playErrCount = mNumPlayErr;
        int playErrSum = initPlayErrCount + playErrCount;
        if (playErrSum == 1) {
            EmbeddedStreamingUrlManager.getObject().clearUrl(mChannelId);
            play();
        } else {
            if (mNumPlayErr < 3 && mBackupUrl != null) {
                mBaseUrl = mBackupUrl;
                mServerName = null;
                mAllowInsecureSsl = false;
                mMaxBitrate = DEFAULT_MAX_BIT_RATE;
                mHttpConnectTimeoutMs = DEFAULT_HTTP_CONNECT_TIMEOUT_MS;
                mHttpReadTimeoutMs = DEFAULT_HTTP_READ_TIMEOUT_MS;
                mMinLoadableRetry = DEFAULT_MIN_LOADABLE_RETRY;
                play();
            } else if (playErrSum < 4 && mBackupId != null) {
                if (mReplacedWithBackupChannelId == null)
                    mReplacedWithBackupChannelId = String.valueOf(mTv.getId());
                switchTvPlay(mBackupId);
            } else
                toastErrorAndGoBack();
        }
    }

    /**
     * Same ladder as the embedded handler, except that the video id is also cleared once past the
     * first failure. With no usable backup, a second failure (sum 2) still gets one more plain
     * retry before giving up.
     */
    private void handleYouTubePlayerError(boolean isTimeout, int errorType, int errorDetail) {
        boolean isLastTimeout = mLastPlayErrTimeout;
        if (isLastTimeout) {
            mHttpConnectTimeoutMs = DEFAULT_HTTP_CONNECT_TIMEOUT_MS;
            mHttpReadTimeoutMs = DEFAULT_HTTP_READ_TIMEOUT_MS;
        }
        int initPlayErrCount = mNumInitPlayErr;
        int playErrCount = mNumPlayErr;
        int playErrSum = initPlayErrCount + playErrCount;
        if (playErrSum == 1) {
            YoutubeUrlManager.getObject().clearUrl(mBaseUrl);
            play();
        } else {
            YoutubeUrlManager.getObject().clearUrl(mBaseUrl);
            YoutubeUrlManager.getObject().clearVideoId(mBaseUrl);
            if (mNumPlayErr < 3 && mBackupUrl != null) {
                mBaseUrl = mBackupUrl;
                mServerName = null;
                mAllowInsecureSsl = false;
                mMaxBitrate = DEFAULT_MAX_BIT_RATE;
                mHttpConnectTimeoutMs = DEFAULT_HTTP_CONNECT_TIMEOUT_MS;
                mHttpReadTimeoutMs = DEFAULT_HTTP_READ_TIMEOUT_MS;
                mMinLoadableRetry = DEFAULT_MIN_LOADABLE_RETRY;
                play();
            } else if (playErrSum < 4 && mBackupId != null) {
                if (mReplacedWithBackupChannelId == null)
                    mReplacedWithBackupChannelId = String.valueOf(mTv.getId());
                switchTvPlay(mBackupId);
            } else if (playErrSum == 2) {
                play();
            } else
                toastErrorAndGoBack();
        }
    }

    /**
     * Worked case with both backups: error 1 swaps in the backup URL but keeps the server name and
     * tuning, error 2 repeats the swap with the server name cleared and default tuning, and error
     * 3 switches to the backup channel. Without backups, error 1 retries the same URL and error 2
     * gives up.
     */
    private void handlePlayerError(boolean isTimeout, int errorType, int errorDetail) {
        boolean isLastTimeout = mLastPlayErrTimeout;
        if (isLastTimeout) {
            mHttpConnectTimeoutMs = DEFAULT_HTTP_CONNECT_TIMEOUT_MS;
            mHttpReadTimeoutMs = DEFAULT_HTTP_READ_TIMEOUT_MS;
        }
        int initPlayErrCount = mNumInitPlayErr;
        int playErrCount = mNumPlayErr;
        int playErrSum = initPlayErrCount + playErrCount;
        if (playErrSum == 1) {
            if (mBackupUrl != null)
                mBaseUrl = mBackupUrl;
            play();
        } else if (playErrSum < 3 && mBackupUrl != null) {
            mBaseUrl = mBackupUrl;
            mServerName = null;
            mAllowInsecureSsl = false;
            mMaxBitrate = DEFAULT_MAX_BIT_RATE;
            mHttpConnectTimeoutMs = DEFAULT_HTTP_CONNECT_TIMEOUT_MS;
            mHttpReadTimeoutMs = DEFAULT_HTTP_READ_TIMEOUT_MS;
            mMinLoadableRetry = DEFAULT_MIN_LOADABLE_RETRY;
            play();
        } else if (playErrSum < 4 && mBackupId != null) {
            if (mReplacedWithBackupChannelId == null)
                mReplacedWithBackupChannelId = String.valueOf(mTv.getId());
            switchTvPlay(mBackupId);
        } else
            toastErrorAndGoBack();
    }

    /**
     * Switches to the channel the record names as its cast backup, and does nothing when there is
     * none. The original channel id is remembered just as with the other backup switches.
     */
    public void switchPlayToCastBackupId() {
        if (mTv.getCastBackupId() != null) {
            if (mReplacedWithBackupChannelId == null)
                mReplacedWithBackupChannelId = String.valueOf(mTv.getId());
            switchTvPlay(mTv.getCastBackupId());
        }
    }

    /**
     * When a stream ends, playback first moves to the backup URL once, then to the backup channel.
     * Once both are used, or when none exist, nothing happens.
     */
    public void handlePlayEnded() {
        // reference comparison: true once mBaseUrl has been replaced by mBackupUrl
        if (mBackupUrl != null && mBaseUrl != mBackupUrl) {
            mBaseUrl = mBackupUrl;
            mServerName = null;
            mAllowInsecureSsl = false;
            mMaxBitrate = DEFAULT_MAX_BIT_RATE;
            mHttpConnectTimeoutMs = DEFAULT_HTTP_CONNECT_TIMEOUT_MS;
            mHttpReadTimeoutMs = DEFAULT_HTTP_READ_TIMEOUT_MS;
            mMinLoadableRetry = DEFAULT_MIN_LOADABLE_RETRY;
            play();
        } else if (mBackupId != null) {
            if (mReplacedWithBackupChannelId == null)
                mReplacedWithBackupChannelId = String.valueOf(mTv.getId());
            switchTvPlay(mBackupId);
        }
    }

    /**
     * The toast is kept in mToast so that the next play can cancel it. The fragment is removed
     * even when the activity's state is already saved, but the back stack is only popped when it
     * is not, since popBackStack is not allowed after state saving. Any exception is printed and
     * swallowed.
     */
    private void toastErrorAndGoBack(String message) {
        try {
            if (mAndroidPlayer != null)
                mAndroidPlayer.dismissAlertDialog();
            if (mContext != null) {
                if (MainFragment.getInstance() != null)
                    MainFragment.getInstance().setupLanguageOnResume();
                mToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
                mToast.show();
                FragmentActivity a = getActivity();
                if (a != null && mGoBackOnErr) {
                    a.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                    if (!a.getSupportFragmentManager().isStateSaved())
                        a.getSupportFragmentManager().popBackStack();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows nothing once detached, because the message needs a context.
     */
    private void toastErrorAndGoBack() {
        if (mContext != null)
            toastErrorAndGoBack(mContext.getString(R.string.channel_error_message));
    }

    public void resetPlayerErrors() {
        mNumPlayErr = 0;
        mLastPlayErrTimeout = false;
        mNumInitPlayErr = 0;
    }

    /**
     * Marks the start of a new play attempt and zeroes the error counters, so the next logPlayEnd
     * reports only this attempt.
     */
    private void logPlayInitStart() {
        resetPlayerErrors();
        mPlayInitStartTimeNs = System.nanoTime();
    }

    /**
     * Records whether the attempt started while casting, which logPlayEnd reports as "casting".
     */
    private void logPlayStart() {
        mPlayStartTimeNs = System.nanoTime();
        mPlayStartInCasting = isCasting();
    }

    /**
     * Nanosecond differences become whole seconds through integer division; for example,
     * 125,400,000,000 ns gives 125 seconds and 2 minutes. An attempt with zero seconds and no
     * errors is not logged. The URL is cut to its first 39 characters. The play_error event is
     * only sent when a player error occurred; init errors alone do not trigger it.
     * MainFragment.getInstance() must be non-null.
     */
    private void logPlayEnd() {
        mPlayEndTimeNs = System.nanoTime();
        long playInitTimeSecond = ((mPlayStartTimeNs - mPlayInitStartTimeNs) / 1000 / 1000) / 1000;
        long playTimeSecond = ((mPlayEndTimeNs - mPlayStartTimeNs) / 1000 / 1000) / 1000;
        long playTimeMinute = playTimeSecond / 60;
        if (playTimeSecond == 0 && mNumPlayErr == 0 && mNumInitPlayErr == 0)
            return;
        Bundle params = new Bundle();
        params.putString("play_init_time_seconds", String.valueOf(playInitTimeSecond));
        params.putString("play_time_seconds", String.valueOf(playTimeSecond));
        params.putString("play_time_minutes", String.valueOf(playTimeMinute));
        params.putString("num_init_play_err", String.valueOf(mNumInitPlayErr));
        params.putString("num_play_err", String.valueOf(mNumPlayErr));
        params.putString("device_language", Utils.getPhoneLanguage());
        Context c = MainFragment.getInstance().getContext();
        if (c != null) {
            LocalData localData = RemoteManager.getInstance(c).getLocalData();
            params.putString("data_version", String.valueOf(localData.getVersion()));
            params.putString("iptv_data_version", String.valueOf(localData.getIpTvVersion()));
            params.putString("app_version_code", String.valueOf(Utils.getAppVersionCode()));
        }
        if (mServerName != null && !mServerName.isEmpty())
            params.putString("server_name", mServerName);
        if (mChannelTitle != null && !mChannelTitle.isEmpty())
            params.putString("channel_title", mChannelTitle);
        if (mChannelName != null && !mChannelName.isEmpty())
            params.putString("channel_name", mChannelName);
        if (mPresenterRowId != null && !mPresenterRowId.isEmpty())
            params.putString("presenter_row_id", mPresenterRowId);
        if (mPlayUrl != null)
            params.putString("play_url", mPlayUrl.substring(0, Math.min(mPlayUrl.length(), 39)));
        params.putString("casting", (mPlayStartInCasting ? "true" : "false"));
        sFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        if (mNumPlayErr > 0)
            sFirebaseAnalytics.logEvent("play_error", params);
    }

    /**
     * Stores the start time, URL and video flag for the matching logRecordEnd call.
     */
    public void logRecordStart(String url, boolean videoOn) {
        mRecordStartTimeNs = System.nanoTime();
        mRecordVideoOn = videoOn;
        mRecordUrl = url;
    }

    /**
     * Uses the same nanosecond-to-seconds conversion as logPlayEnd. Recordings under one second
     * are not logged, and failed recordings are logged a second time under their own event name.
     */
    public void logRecordEnd(boolean success) {
        mRecordEndTimeNs = System.nanoTime();
        long recordTimeSecond = ((mRecordEndTimeNs - mRecordStartTimeNs) / 1000 / 1000) / 1000;
        long recordTimeMinute = recordTimeSecond / 60;
        if (recordTimeSecond == 0)
            return;
        Bundle params = new Bundle();
        params.putString("record_time_seconds", String.valueOf(recordTimeSecond));
        params.putString("record_time_minutes", String.valueOf(recordTimeMinute));
        params.putString("device_language", Utils.getPhoneLanguage());
        Context c = MainFragment.getInstance().getContext();
        if (c != null) {
            LocalData localData = RemoteManager.getInstance(c).getLocalData();
            params.putString("data_version", String.valueOf(localData.getVersion()));
            params.putString("iptv_data_version", String.valueOf(localData.getIpTvVersion()));
            params.putString("app_version_code", String.valueOf(Utils.getAppVersionCode()));
        }
        if (mChannelTitle != null && !mChannelTitle.isEmpty())
            params.putString("channel_title", mChannelTitle);
        if (mPresenterRowId != null && !mPresenterRowId.isEmpty())
            params.putString("presenter_row_id", mPresenterRowId);
        if (mRecordUrl != null)
            params.putString("record_url", mRecordUrl.substring(0, Math.min(mRecordUrl.length(), 39)));
        params.putString("video_on", (mRecordVideoOn ? "true" : "false"));
        params.putString("result", (success ? "completed" : "failed"));
        sFirebaseAnalytics.logEvent("record_media", params);
        if (!success)
            sFirebaseAnalytics.logEvent("record_media_failed", params);
    }

    /**
     * Settings, country, language and geolocation details are read once when the thread starts.
     * Each pass then sleeps for the minimum watch time. A report is sent only when the shared
     * interval has passed and the channel is unchanged since the previous pass. The loop ends when
     * the fragment detaches (mContext becomes null) or the thread is interrupted.
     */
    private void startStatsReportThread() {
        mStatsReportThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LocalData localData = RemoteManager.getInstance(Utils.getMainContext()).getLocalData();
                if (localData == null)
                    return;
                final int intervalMs = localData.getStatsReportInterval();
                final int minWatchTimeMs = localData.getStatsReportMinWatchTime();
                final String url = localData.getStatsReportUrl();
                String country = "";
                if (MainFragment.getGeoLocations() != null && MainFragment.getGeoLocations().length > 0)
                    country = MainFragment.getGeoLocations()[0];
                final String phoneLanguage = Utils.getPhoneLanguage();
                // A one-element array lets the asynchronous listener write the app instance id.
                // Reports sent before that task completes carry an empty id.
                final String[] user_pseudo_id = {""};
                FirebaseAnalytics.getInstance(Utils.getMainContext()).getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (task.isSuccessful()) {
                            user_pseudo_id[0] = task.getResult();
                        }
                    }
                });
                final String country_name = GeoLocationManager.getCountry();
                final String city_name = GeoLocationManager.getCity();
                final String region_name = GeoLocationManager.getRegionName();
                final String isp_name = GeoLocationManager.getISP();
                final String ip = GeoLocationManager.getIP();
                while (mContext != null) {
                    // For example, with an interval of 600000 ms and a minimum watch time of 60000
                    // ms, the first pass only records the channel and sleeps for 60 s. The second
                    // pass reports if the channel is the same and at least 600 s have passed since
                    // the last report from any instance.
                    if (Utils.isDateTimeExpired(sLastStatsReportTime, 0, intervalMs / 1000) && (mStatsLastChannelId != null && mStatsLastChannelId.equals(mChannelId))) {
                        JSONObject statsReportData = new JSONObject();
                        try {
                            statsReportData.put("Accept", "*");
                            // A leading "900" is removed for "channel_id", so "900123" becomes
                            // "123", while "channel_id_" keeps the full id.
                            String channelId = mChannelId;
                            if (channelId.startsWith("900"))
                                channelId = channelId.substring(3);
                            statsReportData.put("channel_id", channelId);
                            statsReportData.put("channel_id_", mChannelId);
                            statsReportData.put("channel_title", mChannelTitle);
                            if (mTv != null) {
                                statsReportData.put("channel_language", mTv.getLanguageCode());
                                statsReportData.put("channel_country", mTv.getCountryCode());
                            }
                            statsReportData.put("country", country);
                            statsReportData.put("language", phoneLanguage);
                            statsReportData.put("user_pseudo_id", user_pseudo_id[0]);
                            statsReportData.put("country_name", country_name);
                            statsReportData.put("city_name", city_name);
                            statsReportData.put("region_name", region_name);
                            statsReportData.put("isp_name", isp_name);
                            statsReportData.put("ip", ip);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Requests requests = new Requests();
                        requests.getHttpResponse(url, statsReportData, null, null, null);
                        // Updated after the request call returns, whatever the response, so a
                        // failed report still waits a full interval before the next attempt.
                        sLastStatsReportTime = Utils.dateTimeToString(new Date());
                    }
                    mStatsLastChannelId = mChannelId;
                    try {
                        Thread.sleep(minWatchTimeMs);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "stats-report-thread");
        mStatsReportThread.start();
    }

    /**
     * The interrupt wakes the thread from its sleep and ends its loop. The field is only cleared
     * while the thread is alive.
     */
    private void stopStatsReportThread() {
        if (mStatsReportThread != null && mStatsReportThread.isAlive()) {
            mStatsReportThread.interrupt();
            mStatsReportThread = null;
        }
    }

    public void setOrientationUser() {
        Activity a = getActivity();
        if (a != null)
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Devices with the leanback feature get no touch gestures in setViews. The method returns
     * false once the fragment is detached.
     */
    public boolean isDirectToTV() {
        if (mContext != null)
            return (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
        else
            return false;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Re-applies the player layout for the new orientation
        if (mContext != null)
            setSystemUi();
        // The layout is recomputed before the superclass handles the change, and only while the
        // fragment is attached.
        super.onConfigurationChanged(newConfig);
    }

    public void setSystemUi() {
        // After closePlayerFragment's cleanup, the player's release still reports its state.
        if (mContext == null)
            return;
        // With no AndroidPlayer, a WebviewPlayer counts both as playing and as having video.
        boolean isPlaying = (mAndroidPlayer == null) ? (mWebviewPlayer != null) : mAndroidPlayer.isLocalPlayerReady();
        boolean streamHasVideo = (mAndroidPlayer == null) ? (mWebviewPlayer != null) : mAndroidPlayer.streamHasVideo();
        // Portrait heights are only changed once loading is over. Local video fills the width and
        // wraps its content, while audio-only streams, casting, or a player that is not ready get
        // the 16:9 default height.
        if (Utils.isOrientationPortrait(mContext)) {
            if (!isLoading()) {
                if (isPlaying && streamHasVideo && !isCasting()) {
                    setLayoutPortraitScreen(ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    setLayoutPortraitScreen(getPortraitDefaultPlayerHeight());
                }
            }
            Utils.showSystemUi(mView);
            if (mAndroidPlayer != null)
                mAndroidPlayer.setFullScreenButton(true);
        } else {
            // Landscape always restores the full-size window. The player keeps height 0 while
            // loading, so the spinner is not covered.
            Utils.hideSystemUi(mView);
            maximizePlayerScreen();
            if (isLoading())
                setLayoutLandscapeScreen(0);
            else
                setLayoutLandscapeScreen(ViewGroup.LayoutParams.MATCH_PARENT);
            if (mAndroidPlayer != null)
                mAndroidPlayer.setFullScreenButton(false);
        }
    }

    /**
     * Returns a 16:9 height for the display width; for example, 1080 gives 9720 / 16, which is 607
     * after integer division.
     */
    private int getPortraitDefaultPlayerHeight() {
        return (Utils.getDisplayWidth() * 9) / 16;
    }

    /**
     * Two thirds of the default height; for example, 607 gives 404.
     */
    private int getPortraitMinimizedPlayerHeight() {
        return (getPortraitDefaultPlayerHeight() * 2) / 3;
    }

    /**
     * Callers pass 0 to hide the ExoPlayer surface while the other player or the spinner is in
     * use.
     */
    public void setPlayerViewHeight(int height) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPlayerView.getLayoutParams();
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
        layoutParams.width = MATCH_PARENT;
        layoutParams.height = height;
        mPlayerView.setLayoutParams(layoutParams);
    }

    public void setWebViewPlayerViewHeight(int height) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mWebview.getLayoutParams();
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
        layoutParams.width = MATCH_PARENT;
        layoutParams.height = height;
        mWebview.setLayoutParams(layoutParams);
    }

    /**
     * Skipped on TV devices as reported by Utils.isDirectToTV, so the resize mode there stays as
     * the layout sets it.
     */
    public void setPlayerViewResizeMode(int resizeMode) {
        if (!Utils.isDirectToTV())
            mPlayerView.setResizeMode(resizeMode);
    }

    /**
     * Only the active player's surface is resized. The placeholder and info panes get weights of
     * 1.6 and 0.9. The landscape banner variant is chosen by theme, and the channel strip is shown
     * and scrolled to the selected card only when it was hidden before.
     */
    public void setLayoutLandscapeScreen(int height) {
        if (mAndroidPlayer != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPlayerView.getLayoutParams();
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.width = MATCH_PARENT;
            layoutParams.height = height;
            mPlayerView.setLayoutParams(layoutParams);
            mPlayerView.setBackgroundColor(Color.BLACK);
            setPlayerViewResizeMode(mPlayerViewResizeMode);
            mAndroidPlayer.setCloseCaptionButtonView();
        } else if (mWebviewPlayer != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mWebview.getLayoutParams();
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.width = MATCH_PARENT;
            layoutParams.height = height;
            mWebview.setLayoutParams(layoutParams);
            mWebview.setBackgroundColor(Color.BLACK);
        }

        // The weights are changed on the existing LayoutParams objects without calling
        // setLayoutParams, so they take effect on the next layout pass.
        LinearLayout.LayoutParams linearParent = (LinearLayout.LayoutParams) mPlayerViewPlaceHolder.getLayoutParams();
        linearParent.weight = 1.6f;
        linearParent = (LinearLayout.LayoutParams) mPlayerViewInfo.getLayoutParams();
        linearParent.weight = 0.9f;

        if (ThemeManager.isThemeBannerBlack()) {
            mPlayerViewBanner.setVisibility(View.GONE);
            mPlayerViewBannerLandscape.setVisibility(View.GONE);
            mPlayerViewBannerBlack.setVisibility(View.GONE);
            mPlayerViewBannerBlackLandscape.setVisibility(View.VISIBLE);
        } else {
            mPlayerViewBannerBlack.setVisibility(View.GONE);
            mPlayerViewBannerBlackLandscape.setVisibility(View.GONE);
            mPlayerViewBanner.setVisibility(View.GONE);
            mPlayerViewBannerLandscape.setVisibility(View.VISIBLE);
        }

        if (mPlayerControlTvListRow.getVisibility() != View.VISIBLE) {
            mPlayerControlTvListRow.setVisibility(View.VISIBLE);
            loadHorizontalGridViewState();
        }
        setThemeStatusBarColor();
    }

    /**
     * When not minimized, the top margin clears the status bar; the minimized window sits at the
     * bottom of the screen, so it gets no top margin. The bottom margin always clears the
     * navigation bar. The placeholder and info panes get weights of 1.5 and 1, and the channel
     * strip is hidden.
     */
    public void setLayoutPortraitScreen(int height) {
        if (mAndroidPlayer != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPlayerView.getLayoutParams();
            layoutParams.topMargin = isPlayerMinimized() ? 0 : Utils.getStatusBarHeight(mContext);
            layoutParams.bottomMargin = Utils.getNavigationBarHeight(mContext);
            layoutParams.width = MATCH_PARENT;
            layoutParams.height = height;
            mPlayerView.setLayoutParams(layoutParams);
            mPlayerView.setBackgroundColor(Color.BLACK);
            setPlayerViewResizeMode(RESIZE_MODE_FIT);
            mAndroidPlayer.setCloseCaptionButtonView();
        } else if (mWebviewPlayer != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mWebview.getLayoutParams();
            layoutParams.topMargin = isPlayerMinimized() ? 0 : Utils.getStatusBarHeight(mContext);
            layoutParams.bottomMargin = Utils.getNavigationBarHeight(mContext);
            layoutParams.width = MATCH_PARENT;
            // For the WebView player, WRAP_CONTENT is replaced by an explicit height: the 16:9
            // default, or when minimized, the minimized height less the navigation bar. For
            // example, 404 − 48 gives 356 if the navigation bar is 48 px tall.
            if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                height = getPortraitDefaultPlayerHeight();
                int portraitMinimizedPlayerHeight = getPortraitMinimizedPlayerHeight();
                if (isPlayerMinimized())
                    height = portraitMinimizedPlayerHeight - Utils.getNavigationBarHeight(mContext);
            }
            layoutParams.height = height;
            mWebview.setLayoutParams(layoutParams);
            mWebview.setBackgroundColor(Color.parseColor("#303030"));
        }

        LinearLayout.LayoutParams linearParent = (LinearLayout.LayoutParams) mPlayerViewPlaceHolder.getLayoutParams();
        linearParent.weight = 1.5f;
        linearParent = (LinearLayout.LayoutParams) mPlayerViewInfo.getLayoutParams();
        linearParent.weight = 1;

        if (ThemeManager.isThemeBannerBlack()) {
            mPlayerViewBannerLandscape.setVisibility(View.GONE);
            mPlayerViewBanner.setVisibility(View.GONE);
            mPlayerViewBannerBlackLandscape.setVisibility(View.GONE);
            mPlayerViewBannerBlack.setVisibility(View.VISIBLE);
        } else {
            mPlayerViewBannerBlackLandscape.setVisibility(View.GONE);
            mPlayerViewBannerBlack.setVisibility(View.GONE);
            mPlayerViewBannerLandscape.setVisibility(View.GONE);
            mPlayerViewBanner.setVisibility(View.VISIBLE);
        }

        mPlayerControlTvListRow.setVisibility(View.GONE);

        setDarkStatusBarColor();
    }

    /**
     * Swipe down minimizes when allowed, otherwise collapses an expanded channel strip, otherwise
     * closes the player. Swipe up restores a minimized portrait window, or expands the strip in
     * landscape. Left and right swipes close a minimized window, or else zap to the next or
     * previous channel.
     */
    private void setSwipeScaleTouchListener(final Context context, View view, boolean isWebView) {
        final OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(context, isWebView) {
            @Override
            public void onSwipeBottom() {
                if (!isPlayerMinimized() && shouldMinimizePlayerWindow())
                    minimizePlayerScreen();
                else if (isPlayerControlTvListVisible() && mPlayerControlTvListRow.isShown())
                    setPlayerControlTvListRowView(false);
                else
                    closePlayerFragment();
            }

            @Override
            public void onSwipeTop() {
                if (Utils.isOrientationPortrait(mContext) && isPlayerMinimized()) {
                    maximizePlayerScreen();
                    setSystemUi();
                } else if (!Utils.isOrientationPortrait(mContext) && mPlayerControlTvListRow.isShown()) {
                    setPlayerControlTvListRowView(true);
                }
            }

            @Override
            public void onSwipeLeft() {
                if (isPlayerMinimized())
                    closePlayerFragment();
                else
                    onChannelUpKey();
            }

            @Override
            public void onSwipeRight() {
                if (isPlayerMinimized())
                    closePlayerFragment();
                else
                    onChannelDownKey();
            }

            @Override
            public void onTouchDoubleTap() {
                if (!Utils.isOrientationPortrait(mContext)) {
                    mPlayerView.hideController();
                    // Each double tap in landscape moves to the next mode in the cycle FIT, FILL,
                    // ZOOM and back to FIT. The mode is kept in mPlayerViewResizeMode so that
                    // landscape layout can reapply it.
                    if (mPlayerViewResizeMode == RESIZE_MODE_FIT)
                        mPlayerViewResizeMode = RESIZE_MODE_FILL;
                    else if (mPlayerViewResizeMode == RESIZE_MODE_FILL)
                        mPlayerViewResizeMode = RESIZE_MODE_ZOOM;
                    else if (mPlayerViewResizeMode == RESIZE_MODE_ZOOM)
                        mPlayerViewResizeMode = RESIZE_MODE_FIT;
                    setPlayerViewResizeMode(mPlayerViewResizeMode);
                }
            }
        };

        // The wrapper's return value decides whether the view consumes each touch, as reported by
        // OnSwipeTouchListener.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return onSwipeTouchListener.onTouch(view, motionEvent);
            }
        });
    }

    /**
     * INVISIBLE keeps the strip's layout space while hiding it, and the collapse also resets the
     * strip's visible flag.
     */
    public void hidePlayerController() {
        if (mPlayerView != null)
            mPlayerView.hideController();
        mPlayerControlTvListRow.setVisibility(View.INVISIBLE);
        setPlayerControlTvListRowView(false);
    }

    public void setPlayerControlAutoShow(boolean show) {
        if (mPlayerView != null)
            mPlayerView.setControllerAutoShow(show);
    }

    public void setPlayerLayoutClickable(boolean clickable) {
        mPlayerLayout.setClickable(clickable);
    }

    public void resumePlay() {
        if (mAndroidPlayer != null)
            mAndroidPlayer.setPlayWhenReady(true);
    }

    public void pausePlay() {
        if (mAndroidPlayer != null)
            mAndroidPlayer.setPlayWhenReady(false);
    }

    /**
     * Shrinks the whole fragment view to the minimized height, pinned to the bottom of its
     * RelativeLayout parent. The minimized flag is set before setLayoutPortraitScreen because that
     * method reads it to choose margins and the WebView height.
     */
    private void minimizePlayerScreen() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mView.getLayoutParams();
        layoutParams.width = MATCH_PARENT;
        layoutParams.height = getPortraitMinimizedPlayerHeight();
        layoutParams.topMargin = 0;
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        mView.setLayoutParams(layoutParams);
        mView.setBackgroundColor(Color.BLACK);
        mPlayerView.hideController();
        if (mAndroidPlayer != null) {
            mAndroidPlayer.dismissAlertDialog();
            mAndroidPlayer.setPlayerControlMinimizedView(true);
        }
        mPlayerMinimized = true;
        setLayoutPortraitScreen(ViewGroup.LayoutParams.WRAP_CONTENT);
        setThemeStatusBarColor();
    }

    /**
     * Gives the fragment view the full parent height again. setTheme replaces the black background
     * that minimizePlayerScreen applied.
     */
    private void maximizePlayerScreen() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mView.getLayoutParams();
        layoutParams.width = WRAP_CONTENT;
        layoutParams.height = MATCH_PARENT;
        layoutParams.topMargin = 0;
        mView.setLayoutParams(layoutParams);
        if (mAndroidPlayer != null)
            mAndroidPlayer.setPlayerControlMinimizedView(false);
        mPlayerMinimized = false;
        setTheme(mView);
    }

    public void setThemeStatusBarColor() {
        Utils.setStatusBarColor(ThemeManager.getStatusBarColor(), ThemeManager.getStatusBarVisibility());
    }

    public void setDarkStatusBarColor() {
        // Requires Utils.getMainActivity() to be non-null, because its color resource is read
        // directly.
        Utils.setStatusBarColor(Utils.getMainActivity().getColor(R.color.night_mode_background), View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Shown sets a 5 dp bottom margin and removes the dim foreground. Hidden sets a -122 dp bottom
     * margin and a translucent dark foreground. The flag is only updated while attached, so it
     * keeps the state actually applied.
     */
    public void setPlayerControlTvListRowView(boolean shown) {
        if (mPlayerControlTvListRow != null && mContext != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mPlayerControlTvListRow.getLayoutParams();
            float bottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shown ? 5 : -122, mContext.getResources().getDisplayMetrics());
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, Math.round(bottomMargin));
            mPlayerControlTvListRow.setForeground(new ColorDrawable(shown ? Color.TRANSPARENT : Color.parseColor("#55000000")));
            mPlayerControlTvListVisible = shown;
        }
    }

    public void setPlayerControlTvListPosition(int pos) {
        // Animates the strip to the given adapter position without changing the adapter's selected
        // index.
        mHorizontalGridView.smoothScrollToPosition(pos);
    }

    public boolean isPlayerMinimized() {
        return mPlayerMinimized;
    }

    public boolean isPipScreenModeEnabled() {
        return mPipScreenModeEnabled;
    }

    public void setPipScreenModeEnabled(boolean enabled) {
        mPipScreenModeEnabled = enabled;
    }

    public boolean isPlayerControlTvListVisible() {
        return mPlayerControlTvListVisible;
    }

    /**
     * Forwarded to the UI thread. The player is checked again when the runnable runs, since it may
     * have been released in between.
     */
    public void onStorageWritePermissionGranted(int requestCode) {
        if (mAndroidPlayer != null && mAndroidPlayer instanceof AndroidPlayer) {
            Activity a = Utils.getMainActivity();
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAndroidPlayer != null)
                            mAndroidPlayer.onStorageWritePermissionGranted(requestCode);
                    }
                });
            }
        }
    }

    /**
     * When set, detach cleanup asks RemoteManager to refetch the user's recordings.
     */
    public void setUpdateUserRecordings(boolean update) {
        mUpdateUserRecordings = update;
    }

    /**
     * Cleanup runs first and clears mContext, which is why setSystemUi returns early when called
     * later by the player's release. The back stack is popped before the registered sInstance
     * fragment is removed, and any exception is printed and swallowed.
     */
    public void closePlayerFragment() {
        try {
            onDetachCleanup();
            FragmentActivity a = getActivity();
            if (a != null) {
                a.getSupportFragmentManager().popBackStack();
                a.getSupportFragmentManager().beginTransaction().remove(PlayerFragment.getInstance()).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
