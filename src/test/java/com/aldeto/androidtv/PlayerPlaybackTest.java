package com.aldeto.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.ui.PlayerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.fragment.PlayerFragment;
import com.aldeto.androidtv.model.BaseModel;
import com.aldeto.androidtv.model.LocalData;
import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.remote.RemoteManager;
import com.aldeto.androidtv.url.EmbeddedStreamingUrlManager;
import com.aldeto.androidtv.url.UrlManager;
import com.aldeto.androidtv.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Playback jobs of the player, started from a channel card as the user starts them.
 */
public class PlayerPlaybackTest extends AppTestBase {

    @Before
    public void addDecoders() {
        addDecoder("video/avc");
        addDecoder("audio/mp4a-latm");
    }

    /**
     * A pass-through decoder for the mime type, so the stand-in's H.264 + AAC segments play.
     */
    private static void addDecoder(String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        String name = "stub.decoder." + mime;
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
        if (mime.startsWith("video")) {
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel62;
            capabilities.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                    .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, mime.startsWith("video")
                ? (in, out) -> out.put(in)
                // AAC: one frame of silence in 16-bit PCM per access unit.
                : (in, out) -> { if (in.hasRemaining()) out.put(new byte[4096]); in.position(in.limit()); }));
    }

    private static PlayerFragment play(String rowId, String channelId) {
        MainFragment main = MainFragment.getInstance();
        Tv tv = RemoteManager.getInstance(main.getContext()).getLocalData().getTv(channelId);
        main.handleItemClicked(tv, null, rowId);
        waitFor(() -> PlayerFragment.getInstance() != null && PlayerFragment.getInstance().getView() != null, 15000);
        return PlayerFragment.getInstance();
    }

    /**
     * A direct HLS channel plays, shows its title and description, and its row's channels in the
     * on-player row, where a click switches channel (landscape, where that row shows).
     */
    @Test
    @Config(qualifiers = "land")
    public void directHlsChannelPlaysAndItsRowSwitchesChannel() {
        playAndSwitchFromTheRow(true);
    }

    /**
     * The phone form plays with the Cast stand-in set up; there the first click on the row only
     * raises it.
     */
    @Test
    @Config(qualifiers = "land")
    public void directHlsChannelPlaysOnThePhone() {
        playAndSwitchFromTheRow(false);
    }

    private void playAndSwitchFromTheRow(boolean tv) {
        launch(tv);
        PlayerFragment player = play("1", "101");
        waitFor(player::isLocalPlayerPlaying, 30000);
        assertEquals("Persian One", text(player, R.id.playerViewTitle));
        assertEquals("News", text(player, R.id.playerViewDescription));

        HorizontalGridView row = player.getView().findViewById(R.id.horizontalGridView);
        List<BaseModel> rowItems = MainFragment.getInstance().getRowItems(1, false);
        assertEquals(rowItems.size(), row.getAdapter().getItemCount());
        assertEquals("Persian Two", rowItems.get(1).getTitle());
        if (!tv) {
            row.findViewHolderForAdapterPosition(1).itemView.performClick();
            assertTrue(player.isPlayerControlTvListVisible());
            assertEquals("Persian One", text(player, R.id.playerViewTitle));
        }
        row.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> sServer.getRequests().contains("GET https://cdn.stub.test/hls/persian2/master.m3u8"), 10000);
        assertEquals("Persian Two", text(player, R.id.playerViewTitle));
    }

    /**
     * Each server name resolves its channel's page or API to the stand-in's stream, which the
     * player loads: a YouTube channel page, Sepehr's API with the key from its script, the
     * GlobalNews POST and an embedded page read by regex.
     */
    @Test
    @Config(qualifiers = "land")
    public void serverNamesResolveToTheirStreams() {
        ActivityController<App> app = launch(true);
        String[][] channels = {
                {"5", "501", "https://cdn.stub.test/hls/youtube/stubArabic01/index.m3u8"},
                {"2", "202", "https://cdn.stub.test/hls/sepehr/irinn/index.m3u8"},
                {"1", "103", "https://cdn.stub.test/hls/globalnews/index.m3u8"},
                {"3", "302", "https://cdn.stub.test/hls/kurdish-page/index.m3u8"}};
        for (String[] channel : channels) {
            PlayerFragment player = play(channel[0], channel[1]);
            waitFor(player::isStreamPlaying, 30000);
            assertEquals(channel[1], channel[2], streamUri(player));
            app.get().onBackPressed();
            waitFor(() -> PlayerFragment.getInstance() == null, 5000);
        }
    }

    /**
     * EmbeddedWebView: Robolectric's WebView loads no page, so the test plays the page's part: it
     * finishes the load (the code then clicks "Play Video") and makes the page's requests, an ad
     * (blocked) and the manifest, which the player then plays. When the URL it stored has
     * expired, the page is read again; with a proxy address, a path with escapes is read too.
     */
    @Test
    @Config(qualifiers = "land")
    public void embeddedWebViewPlaysTheManifestItsPageRequests() throws Exception {
        ActivityController<App> app = launch(true);
        String stream = "https://cdn.stub.test/hls/persian-web/index.m3u8";
        PlayerFragment player = playEmbedded("https://ads.stub.test/ad.js");
        assertEquals(stream, streamUri(player));
        app.get().onBackPressed();
        waitFor(() -> PlayerFragment.getInstance() == null, 5000);

        LocalData data = RemoteManager.getInstance(app.get()).getLocalData();
        int index = data.getPersianTv().indexOf(data.getTv("104"));
        JsonObject json = new Gson().toJsonTree(data.getPersianTv().get(index)).getAsJsonObject();
        json.addProperty("streaming_url_expire_time", "60");
        json.addProperty("proxy_address", "https://web.stub.test");
        data.getPersianTv().set(index, new Gson().fromJson(json, Tv.class));
        data.clearTvCache();
        EmbeddedStreamingUrlManager.getObject().setStreamingUrl("104", "https://cdn.stub.test/hls/persian-web/expired.m3u8");
        Field lastUpdates = UrlManager.class.getDeclaredField("mStreamingUrlLastUpdateMap");
        lastUpdates.setAccessible(true);
        ((Map<String, String>) lastUpdates.get(EmbeddedStreamingUrlManager.getObject()))
                .put("104", Utils.dateTimeToString(new Date(System.currentTimeMillis() - 2 * 3600 * 1000)));
        assertEquals(stream, streamUri(playEmbedded("https://web.stub.test/live/player%20v2.js")));
    }

    /**
     * Opens channel 104 and plays its page's part: the page finishes loading, then requests the
     * first URL (blocked when it is an ad) and the manifest.
     */
    private static PlayerFragment playEmbedded(String firstRequest) throws Exception {
        PlayerFragment player = play("1", "104");
        WebView sniffer = player.getEmbeddedUrlRetrievalWebView();
        String page = "https://web.stub.test/live/persian-web.html";
        waitFor(() -> page.equals(shadowOf(sniffer).getLastLoadedUrl()), 10000);
        WebViewClient client = shadowOf(sniffer).getWebViewClient();
        client.onPageFinished(sniffer, page);
        assertTrue(shadowOf(sniffer).getLastLoadedUrl().contains("[title=\"Play Video\"]').click()"));

        WebResourceResponse[] first = new WebResourceResponse[1];
        Thread pageThread = new Thread(() -> {
            first[0] = client.shouldInterceptRequest(sniffer, request(firstRequest));
            client.shouldInterceptRequest(sniffer, request("https://cdn.stub.test/hls/persian-web/index.m3u8"));
        });
        pageThread.start();
        pageThread.join();
        assertEquals(firstRequest.startsWith("https://ads."), first[0] != null);
        waitFor(player::isStreamPlaying, 30000);
        return player;
    }

    /**
     * A YouTube video that is not live resolves to its page, which the WebView player shows.
     */
    @Test
    @Config(qualifiers = "land")
    public void pageUrlPlaysInTheWebViewPlayer() {
        launch(true);
        String page = "https://www.youtube.com/watch?v=stubVod01";
        RemoteManager.getInstance(MainFragment.getInstance().getContext()).getLocalData().getTv("701").setUrl(page);
        PlayerFragment player = play("7", "701");
        WebView webView = player.getView().findViewById(R.id.webView);
        waitFor(() -> page.equals(shadowOf(webView).getLastLoadedUrl()), 15000);
        assertTrue(player.isStreamPlaying());

        // Inline HTML reaches the WebView whole, with its "#", "%" and "?".
        String html = "<body style=\"background:#102030\">50% ?</body>";
        RemoteManager.getInstance(MainFragment.getInstance().getContext()).getLocalData().getTv("701").setUrl(html);
        player.switchTvPlay("701");
        waitFor(() -> shadowOf(webView).getLastLoadData() != null, 15000);
        ShadowWebView.LoadData loaded = shadowOf(webView).getLastLoadData();
        assertEquals(html, new String(Base64.decode(loaded.data, Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("base64", loaded.encoding);
    }

    /**
     * A channel whose stream fails and one whose page can't be read fall back to their backup URL,
     * then to their backup channel, and then close the player with the error message. The backup
     * host is down, so every fallback fails too.
     */
    @Test
    @Config(qualifiers = "land")
    public void failingChannelsFallBackToBackupUrlThenBackupChannelThenClose() {
        sServer.setHostDown("backup.stub.test", true);
        try {
            launch(true);
            String[][] channels = {{"4901", "", "https://cdn.stub.test/hls/offline/index.m3u8"},
                    {"4902", "Embedded", "https://web.stub.test/live/missing.html"}};
            for (String[] channel : channels) {
                LocalData data = RemoteManager.getInstance(MainFragment.getInstance().getContext()).getLocalData();
                data.setTurkishTv(Collections.singletonList(new Gson().fromJson("{\"id\": " + channel[0] + ", \"title\": \"Failing\", \"server_name\": \""
                        + channel[1] + "\", \"channel_name\": \"failing\", \"url\": \"" + channel[2] + "\", \"backup_url\": \"https://backup.stub.test/hls/failing/index.m3u8\","
                        + " \"backup_id\": \"900105\"}", Tv.class)));
                data.clearTvCache();
                int first = sServer.getRequests().size();
                play("4", channel[0]);
                waitFor(() -> PlayerFragment.getInstance() == null, 60000);
                List<String> requests = sServer.getRequests().subList(first, sServer.getRequests().size());
                int backupUrlAt = requests.indexOf("GET https://backup.stub.test/hls/failing/index.m3u8");
                assertTrue(channel[0], requests.indexOf("GET " + channel[2]) >= 0 && backupUrlAt > requests.indexOf("GET " + channel[2]));
                assertTrue(channel[0], requests.indexOf("GET https://backup.stub.test/hls/persian-music/index.m3u8") > backupUrlAt);
                assertEquals(MainFragment.getInstance().getContext().getString(R.string.channel_error_message), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            sServer.setHostDown("backup.stub.test", false);
        }
    }

    /**
     * The channel keys step through the row the player was opened from, and stop at its ends.
     */
    @Test
    @Config(qualifiers = "land")
    public void channelKeysFollowThePlayersRow() {
        App app = launch(true).get();
        PlayerFragment player = play("1", "101");
        int[][] steps = {{KeyEvent.KEYCODE_CHANNEL_UP, 102}, {KeyEvent.KEYCODE_NAVIGATE_NEXT, 103},
                {KeyEvent.KEYCODE_CHANNEL_DOWN, 102}, {KeyEvent.KEYCODE_NAVIGATE_PREVIOUS, 101}, {KeyEvent.KEYCODE_CHANNEL_DOWN, 101}};
        for (int[] step : steps) {
            app.onKeyDown(step[0], new KeyEvent(KeyEvent.ACTION_DOWN, step[0]));
            assertEquals(RemoteManager.getInstance(app).getLocalData().getTv(String.valueOf(step[1])).getTitle(), text(player, R.id.playerViewTitle));
        }
        app.onBackPressed();
        waitFor(() -> PlayerFragment.getInstance() == null, 5000);

        // 101 is the favourites row's only channel.
        player = play("0", "101");
        app.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals("Persian One", text(player, R.id.playerViewTitle));
    }

    /**
     * The quality dialog lists Auto, the master playlist's bitrates (highest first) and Audio
     * Only; a bitrate caps the video, Audio Only drops it (phone form, where the Cast stand-in's
     * player takes the same settings).
     */
    @Test
    @Config(qualifiers = "land")
    public void qualityDialogCapsTheBitrateOrDropsVideo() throws Exception {
        launch(false);
        PlayerFragment player = play("1", "101");
        waitFor(player::isStreamPlaying, 30000);
        List<Integer> bandwidths = new ArrayList<>();
        Matcher matcher = Pattern.compile("BANDWIDTH=(\\d+)").matcher(new String(
                new URL("https://cdn.stub.test/hls/persian1/master.m3u8").openStream().readAllBytes(), StandardCharsets.UTF_8));
        while (matcher.find()) {
            bandwidths.add(Integer.parseInt(matcher.group(1)));
        }
        bandwidths.sort(Collections.reverseOrder());
        List<String> expected = new ArrayList<>();
        expected.add("Auto");
        for (int bandwidth : bandwidths) {
            expected.add(bandwidth / 1000 + " kbps");
        }
        expected.add("Audio only");

        AlertDialog dialog = openQualityDialog(player);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            items.add(dialog.getListView().getItemAtPosition(i).toString());
        }
        assertEquals(expected, items);
        shadowOf(dialog).clickOnItem(2);
        TrackSelectionParameters parameters = ((PlayerView) player.getView().findViewById(R.id.playerView)).getPlayer().getTrackSelectionParameters();
        assertEquals((int) bandwidths.get(1), parameters.maxVideoBitrate);
        assertFalse(parameters.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));

        shadowOf(openQualityDialog(player)).clickOnItem(items.size() - 1);
        parameters = ((PlayerView) player.getView().findViewById(R.id.playerView)).getPlayer().getTrackSelectionParameters();
        assertTrue(parameters.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO));
    }

    private static AlertDialog openQualityDialog(PlayerFragment player) {
        player.getView().findViewById(R.id.exo_settings).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Referer", "https://web.stub.test/"); }
        };
    }

    private static String streamUri(PlayerFragment player) {
        Player exoPlayer = ((PlayerView) player.getView().findViewById(R.id.playerView)).getPlayer();
        return exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static String text(PlayerFragment player, int id) {
        return ((TextView) player.getView().findViewById(id)).getText().toString();
    }
}
