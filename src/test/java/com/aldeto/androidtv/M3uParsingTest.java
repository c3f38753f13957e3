package com.aldeto.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldeto.androidtv.model.Tv;
import com.aldeto.androidtv.remote.RemoteManager;
import com.aldeto.androidtv.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * M3U lists into channels, as RemoteManager reads a user's M3U row and the IP TV list.
 */
@RunWith(RobolectricTestRunner.class)
public class M3uParsingTest {

    /**
     * A user row "title,url" is fetched over HTTP; its channels carry the row as their category,
     * so MainFragment can group them, and keep their ids on a refetch, so favourites hold.
     */
    @Test
    public void userM3uRowIsFetchedIntoChannelsOfThatRow() throws Exception {
        final byte[] playlist = ("#EXTM3U\r\n"
                + "#EXTINF:-1 tvg-id=\"a\" tvg-logo=\"http://img.test/a.png\" group-title=\"News\" tvg-country=\"US-CA;GB\" tvg-language=\"en\",Alpha, Live\r\n"
                + "#EXTVLCOPT:http-user-agent=Player\r\n"
                + "http://stream.test/a.m3u8\r\n"
                + "#EXTINF:-1,Beta\r\n"
                + "http://stream.test/b.m3u8\r\n").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            exchange.sendResponseHeaders(200, playlist.length);
            exchange.getResponseBody().write(playlist);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            String row = "My row," + url;
            RemoteManager remoteManager = RemoteManager.getInstance(RuntimeEnvironment.getApplication());

            List<Tv> channels = remoteManager.getM3UTvList(url, row);

            assertEquals(2, channels.size());
            Tv alpha = channels.get(0);
            assertEquals("Alpha, Live", alpha.getTitle());
            assertEquals("http://stream.test/a.m3u8", alpha.getUrl());
            assertEquals("http://img.test/a.png", alpha.getRemoteThumbnail());
            assertEquals("remote", alpha.getPreferredImageResource());
            assertEquals("US-CA;GB", alpha.getCountryCode());
            assertEquals("en", alpha.getLanguageCode());
            assertEquals(row, alpha.getDescription());
            assertEquals(row, channels.get(1).getDescription());
            assertEquals("http://stream.test/b.m3u8", channels.get(1).getUrl());
            assertEquals(alpha.getId(), remoteManager.getM3UTvList(url, row).get(0).getId());
            // A list that cannot be fetched gives no channels.
            assertTrue(remoteManager.getM3UTvList(url.replace("list.m3u", "missing.m3u"), row).isEmpty());
        } finally {
            server.stop(0);
        }
    }

    /**
     * The IP TV list passes no category: group-title names it, else "General". An entry without a
     * title or without a URL line adds nothing, and its URL goes to no other entry.
     */
    @Test
    public void ipTvListTakesGroupTitlesAndSkipsMalformedEntries() {
        String text = "#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"News, Sports\",Gamma\n"
                + "http://stream.test/g\n"
                + "#EXTINF:-1 group-title=\"\",Delta\n"
                + "http://stream.test/d\n"
                + "#EXTINF:-1 tvg-logo=\"http://img.test/x.png\"\n"
                + "http://stream.test/untitled\n"
                + "http://stream.test/orphan\n"
                + "#EXTINF:-1,Epsilon\n"
                + "\n"
                + "#EXTINF:-1,Zeta\n"
                + "http://stream.test/z\n";

        List<Tv> channels = Utils.parseM3UtoTv(text, 20000, null, null, "General", null);

        List<String> titles = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        for (Tv tv : channels) {
            titles.add(tv.getTitle());
            categories.add(tv.getDescription());
        }
        assertEquals(Arrays.asList("Gamma", "Delta", "Zeta"), titles);
        assertEquals(Arrays.asList("News, Sports", "General", "General"), categories);
        assertEquals("http://stream.test/z", channels.get(2).getUrl());
        assertNull(channels.get(0).getPreferredImageResource());
        assertNull(channels.get(0).getCountryCode());
    }

    /**
     * RemoteManager reads at most 20000 channels of a list.
     */
    @Test
    public void listIsCutAtTheLimit() {
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < 20005; i++) {
            text.append("#EXTINF:-1,Channel ").append(i).append("\nhttp://stream.test/").append(i).append('\n');
        }

        List<Tv> channels = Utils.parseM3UtoTv(text.toString(), 20000, null, null, "General", null);

        assertEquals(20000, channels.size());
        assertEquals("Channel 19999", channels.get(19999).getTitle());
    }
}
