/*
 * Runs Media3 offline downloads as a foreground Android service and shares one set of download
 * objects across the whole process. Static getters lazily build the HTTP data source factory, the
 * database provider, the download directory and the cache, and combine them into a single
 * DownloadManager. Each getter is synchronized on the class, so concurrent first calls still build
 * only one instance. The service supplies that manager, a job scheduler on newer platforms, and a
 * progress notification built from the shared notification helper, while a nested listener posts
 * separate completion or failure notifications.
 */
package com.aldeto.androidtv.service;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.Util;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;
import androidx.media3.exoplayer.scheduler.Scheduler;

import com.aldeto.androidtv.R;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;
import java.util.concurrent.Executors;

public class StreamDownloadService extends DownloadService {
    private static final int JOB_ID = 1;
    private static final int FOREGROUND_NOTIFICATION_ID = 1;
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";
    /**
     * The same channel id is passed to the superclass and to the notification helper, so progress
     * and terminal notifications share one channel.
     */
    private static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "download_channel";

    /**
     * Shared by all service instances and by callers of the public getters; each is created on
     * first use and then kept for the life of the process.
     */
    private static DataSource.Factory httpDataSourceFactory;
    private static DatabaseProvider databaseProvider;
    private static File downloadDirectory;
    private static Cache downloadCache;
    private static DownloadManager downloadManager;

    private static DownloadNotificationHelper downloadNotificationHelper;

    /**
     * Progress notifications use id 1 and are refreshed at the library's default interval; a
     * description resource of 0 creates the channel without a description.
     */
    public StreamDownloadService() {
        super(
                FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                DOWNLOAD_NOTIFICATION_CHANNEL_ID,
                R.string.exo_download_notification_channel_name,
                /* channelDescriptionResourceId= */ 0);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        // Returns the process-wide manager rather than a new one, so downloads queued elsewhere
        // through the static getter are the ones this service runs.
        DownloadManager downloadManager = StreamDownloadService.getDownloadManager(/* context= */ this);
        DownloadNotificationHelper downloadNotificationHelper =
                StreamDownloadService.getDownloadNotificationHelper(/* context= */ this);
        // Terminal notification ids start at FOREGROUND_NOTIFICATION_ID + 1, that is 2, so they
        // never replace the ongoing progress notification with id 1.
        downloadManager.addListener(
                new TerminalStateNotificationHelper(
                        /* context= */ this, downloadNotificationHelper, FOREGROUND_NOTIFICATION_ID + 1));
        return downloadManager;
    }

    @Override
    protected Scheduler getScheduler() {
        // PlatformScheduler is built on JobScheduler, which arrived in Lollipop; below that level
        // no scheduler is returned and the service runs without one.
        return Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PlatformScheduler(this, JOB_ID) : null;
    }

    @Override
    protected Notification getForegroundNotification(
            List<Download> downloads, int notMetRequirements) {
        // Rebuilt on each progress update from the current download list; notMetRequirements is
        // passed on so the helper can reflect unmet conditions, and no tap action or message is
        // set.
        return getDownloadNotificationHelper(/* context= */ this)
                .buildProgressNotification(
                        /* context= */ this,
                        R.drawable.manoto,
                        /* contentIntent= */ null,
                        /* message= */ null,
                        downloads,
                        notMetRequirements);
    }

    public static synchronized DownloadNotificationHelper getDownloadNotificationHelper(
            Context context) {
        if (downloadNotificationHelper == null) {
            downloadNotificationHelper =
                    new DownloadNotificationHelper(context, DOWNLOAD_NOTIFICATION_CHANNEL_ID);
        }
        return downloadNotificationHelper;
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        // Wires the shared database provider, which also backs the cache index, together with the
        // cache and the HTTP factory; downloads run on a pool of six threads.
        if (downloadManager == null) {
            downloadManager =
                    new DownloadManager(
                            context,
                            getDatabaseProvider(context),
                            getDownloadCache(context),
                            getHttpDataSourceFactory(context),
                            Executors.newFixedThreadPool(/* nThreads= */ 6));
        }
        return downloadManager;
    }

    private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new StandaloneDatabaseProvider(context);
        }
        return databaseProvider;
    }

    private static synchronized Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            // SimpleCache allows only one instance per directory in a process, which is why it
            // lives in a static field. NoOpCacheEvictor never removes content, so downloaded media
            // stays until it is removed through the manager.
            File downloadContentDirectory =
                    new File(getDownloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY);
            downloadCache =
                    new SimpleCache(
                            downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    private static synchronized File getDownloadDirectory(Context context) {
        if (downloadDirectory == null) {
            // getExternalFilesDir returns null when shared storage is unavailable, and app-private
            // internal storage is used instead; the result is fixed after the first call.
            downloadDirectory = context.getExternalFilesDir(/* type= */ null);
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }

    public static synchronized DataSource.Factory getHttpDataSourceFactory(Context context) {
        if (httpDataSourceFactory == null) {
            // The first call replaces the process-wide default CookieHandler, which
            // HttpURLConnection-based requests such as DefaultHttpDataSource consult; cookies are
            // accepted only from the server that set them.
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
            httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        }
        return httpDataSourceFactory;
    }

    /**
     * Posts one notification per download that reaches a completed or failed state; every other
     * state change returns without posting.
     */
    private static final class TerminalStateNotificationHelper implements DownloadManager.Listener {
        private final Context context;
        private final DownloadNotificationHelper notificationHelper;

        /**
         * Incremented after each posted notification so each gets its own id: the first completion
         * gets 2, a later failure 3, and so on.
         */
        private int nextNotificationId;

        public TerminalStateNotificationHelper(
                Context context, DownloadNotificationHelper notificationHelper, int firstNotificationId) {
            // Keeps the application context so the listener does not hold on to the service.
            this.context = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            nextNotificationId = firstNotificationId;
        }

        @Override
        public void onDownloadChanged(
                DownloadManager downloadManager, Download download, Exception finalException) {
            Notification notification;
            // The notification text is request.data decoded as UTF-8, so whoever queues the
            // download decides what is shown.
            if (download.state == Download.STATE_COMPLETED) {
                notification =
                        notificationHelper.buildDownloadCompletedNotification(
                                context,
                                R.drawable.manoto,
                                /* contentIntent= */ null,
                                Util.fromUtf8Bytes(download.request.data));
            } else if (download.state == Download.STATE_FAILED) {
                notification =
                        notificationHelper.buildDownloadFailedNotification(
                                context,
                                R.drawable.iran_international,
                                /* contentIntent= */ null,
                                Util.fromUtf8Bytes(download.request.data));
            } else {
                return;
            }
            NotificationUtil.setNotification(context, nextNotificationId++, notification);
        }
    }
}
