package com.aldeto.androidtv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

import com.aldeto.androidtv.service.StreamDownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * StreamDownloadService, started by its host with a download request, downloads the stand-in's
 * HLS stream into its cache.
 */
public class StreamDownloadServiceTest extends AppTestBase {

    @Test
    public void downloadsTheStreamIntoItsCache() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The device's network is up and validated, which the service's default requirement asks.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        DownloadRequest request = new DownloadRequest.Builder("persian1", Uri.parse("https://cdn.stub.test/hls/persian1/master.m3u8"))
                .setMimeType(MimeTypes.APPLICATION_M3U8).build();
        DownloadService.sendAddDownload(app, StreamDownloadService.class, request, false);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(StreamDownloadService.class, intent).create().startCommand(0, 1);

        waitFor(() -> download() != null && download().state == Download.STATE_COMPLETED, 20000);
        assertTrue(download().getBytesDownloaded() > 0);
        File cache = new File(app.getExternalFilesDir(null), "downloads");
        try (Stream<Path> files = Files.walk(cache.toPath())) {
            assertTrue(files.anyMatch(file -> file.toString().endsWith(".exo") && file.toFile().length() > 0));
        }
        assertTrue(sServer.getRequests().stream().anyMatch(r -> r.contains("/hls/") && r.endsWith(".ts")));
        // The finished download's own notification, beside the progress one.
        waitFor(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2) != null, 2000);
    }

    private static Download download() {
        try {
            return StreamDownloadService.getDownloadManager(RuntimeEnvironment.getApplication()).getDownloadIndex().getDownload("persian1");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
