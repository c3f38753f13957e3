/*
 * Builds Media3 media sources for a URI, choosing both the network stack and the container type
 * from the URI itself. buildMediaSource and buildMediaSourceFactory use a file reader for non-HTTP
 * schemes, and otherwise an OkHttp or HttpURLConnection reader. They then pick progressive, DASH
 * or HLS from the last path segment. build2 uses OkHttp only and, when asked, first sends the
 * request through a second client routed via a fixed HTTP proxy. The HTTP readers send a fixed
 * desktop browser user agent plus any caller headers, and a timeout of zero or less keeps the
 * library default.
 */
package com.aldeto.androidtv.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.DefaultDashChunkSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import com.aldeto.androidtv.util.CustomSslSocketFactory;
import com.aldeto.androidtv.util.DelegatingSocketFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MediaSourceBuilder {

    public MediaSource buildMediaSource(Uri uri, boolean ignoreTlsErrors, int connectionTimeout, int readTimeout, int reconnectDelay,
                                        Map<String, String> httpHeaders, boolean useOkHttp) {
        return buildMediaSourceFactory(uri, ignoreTlsErrors, connectionTimeout, readTimeout, reconnectDelay, httpHeaders, useOkHttp).createMediaSource(MediaItem.fromUri(uri));
    }

    public MediaSource.Factory buildMediaSourceFactory(Uri uri, boolean ignoreTlsErrors, int connectionTimeout, int readTimeout, int reconnectDelay,
                                                    Map<String, String> httpHeaders, boolean useOkHttp) {
        String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/109.0.0.0 Safari/537.36";
        DataSource.Factory dataSourceFactory;
        String scheme = uri.getScheme();
        // A missing scheme is treated as HTTP, and the prefix test also matches https.
        if (scheme == null || scheme.toLowerCase().startsWith("http")) {
            if(useOkHttp) {
                dataSourceFactory =
                        buildOkHttpDataSourceFactory(userAgent, ignoreTlsErrors, connectionTimeout, readTimeout,
                                httpHeaders);
            } else {
                dataSourceFactory =
                        buildDefaultDataSourceFactory(userAgent, ignoreTlsErrors, connectionTimeout, readTimeout,
                                httpHeaders);
            }
        } else {
            dataSourceFactory = new FileDataSource.Factory();
        }

        // getLastPathSegment excludes the query, which is why the mp3 query form is tested on the
        // whole URI string. All tests are substring matches, so a segment such as a.mp4.m3u8 is
        // handled as progressive.
        String path = uri.getLastPathSegment();
        if ((scheme != null && !scheme.toLowerCase().startsWith("http")) || (path != null &&
                (path.contains("mp3") || uri.toString().contains("?type=mp3") || path.contains("mp4") || path.contains("mkv")))) {
            return new ProgressiveMediaSource.Factory(dataSourceFactory);
        } else if(path != null && path.contains("mpd")) {
            DefaultDashChunkSource.Factory dash = new DefaultDashChunkSource.Factory(dataSourceFactory);
            return new DashMediaSource.Factory(dash, dataSourceFactory);
        } else {
            // The int passed to DefaultLoadErrorHandlingPolicy is its minimum retry count for
            // failed loads, so reconnectDelay sets how many times a failing playlist or segment
            // load is retried.
            DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(reconnectDelay);
            // Chunkless preparation lets HLS prepare from the multivariant playlist without first
            // downloading segments, provided the playlist declares enough format data.
            return new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        }
    }

    /**
     * Creates a new OkHttpClient on every call. The client follows redirects and, when
     * ignoreTlsErrors is set, uses a verifier whose verify returns true for every hostname;
     * certificate trust keeps the client defaults.
     */
    public OkHttpDataSource.Factory buildOkHttpDataSourceFactory(String userAgent, boolean ignoreTlsErrors, int connectionTimeout, int readTimeout,
                                                                 Map<String, String> httpHeaders) {
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        if (connectionTimeout > 0) {
            okBuilder.connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS);
        }
        if (readTimeout > 0) {
            okBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        }
        okBuilder.followRedirects(true);
        if (ignoreTlsErrors) {
            okBuilder.hostnameVerifier(createAllHostNamesVerifier());
        }
        OkHttpClient okHttpClient = okBuilder.build();
        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(okHttpClient);
        dataSourceFactory.setUserAgent(userAgent);
        if (httpHeaders != null) {
            dataSourceFactory.setDefaultRequestProperties(httpHeaders);
        }
        return dataSourceFactory;
    }

    public DefaultHttpDataSource.Factory buildDefaultDataSourceFactory(String userAgent, boolean ignoreTlsErrors, int connectionTimeout, int readTimeout,
                                                                       Map<String, String> httpHeaders) {
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        factory.setUserAgent(userAgent);
        // Cross-protocol redirects are allowed, so a redirect from http to https, or from https to
        // http, is followed.
        factory.setAllowCrossProtocolRedirects(true);
        if (httpHeaders != null) {
            factory.setDefaultRequestProperties(httpHeaders);
        }
        if(connectionTimeout > 0) {
            factory.setConnectTimeoutMs(connectionTimeout);
        }
        if(readTimeout > 0) {
            factory.setReadTimeoutMs(readTimeout);
        }
        return factory;
    }

    /**
     * Always returns a built MediaSource and never checks the scheme, so a non-HTTP URI still goes
     * through the OkHttp reader. Apart from that scheme case, the type tests match
     * buildMediaSourceFactory.
     */
    public MediaSource build2(Uri uri, boolean useProxy, int connectionTimeout, int readTimeout, int reconnectDelay,
                                        Map<String, String> httpHeaders) {
        String uriStr = useProxy ? uri.toString() : null;
        String path = uri.getLastPathSegment();
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        if (connectionTimeout > 0) {
            okBuilder.connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS);
        }
        if (readTimeout > 0) {
            okBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        }
        okBuilder.followRedirects(true);
        if (useProxy) {
            okBuilder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        // createDefaultTrustManagers either returns exactly one X509TrustManager or throws, so
        // casting element 0 always succeeds.
        TrustManager[] trustManagers = createDefaultTrustManagers();
        X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
        CustomSslSocketFactory customSslSocketFactory = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            customSslSocketFactory = new CustomSslSocketFactory(sslContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        okBuilder.sslSocketFactory(customSslSocketFactory, trustManager);
        // Keeps at most 10 idle connections, each for up to 5 seconds. The same pool object is
        // given to both clients built below.
        ConnectionPool sslTunnelPool = new ConnectionPool(10, 5L, TimeUnit.SECONDS);
        okBuilder.connectionPool(sslTunnelPool);
        // build copies the builder's current settings, so this client has no proxy, and it is the
        // client the data source uses for playback. Only okSslTunnel, built after the proxy
        // settings are added, goes through the proxy.
        OkHttpClient okHttpClient = okBuilder.build();
        if (useProxy) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("proxy.example", 3129));
            okBuilder.proxy(proxy);
            okBuilder.socketFactory(new DelegatingSocketFactory(customSslSocketFactory));
            okBuilder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        okBuilder.connectionPool(sslTunnelPool);
        OkHttpClient okSslTunnel = okBuilder.build();
        if (useProxy) {
            // Runs only with useProxy, so uriStr is non-null when the request is built.
            sslTunneling(uriStr, httpHeaders, okHttpClient, okSslTunnel);
        }

        String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/109.0.0.0 Safari/537.36";

        OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(okHttpClient);
        dataSourceFactory.setUserAgent(userAgent);
        if (httpHeaders != null) {
            dataSourceFactory.setDefaultRequestProperties(httpHeaders);
        }

        MediaItem mediaItem = MediaItem.fromUri(uri);

        if (path != null && (path.contains("mp3") || uri.toString().contains("?type=mp3") || path.contains("mp4") || path.contains("mkv"))) {
            return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        } else if(path != null && path.contains("mpd")) {
            DefaultDashChunkSource.Factory dash = new DefaultDashChunkSource.Factory(dataSourceFactory);
            return new DashMediaSource.Factory(dash, dataSourceFactory).createMediaSource(mediaItem);
        } else {
            DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(reconnectDelay);
            return new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).createMediaSource(mediaItem);
        }
    }

    private HostnameVerifier createAllHostNamesVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
    }

    /**
     * A null KeyStore loads the platform's default trust anchors. The first X509TrustManager found
     * is returned in a one-element array. A security failure, or finding no such manager, ends in
     * IllegalStateException.
     */
    private TrustManager[] createDefaultTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return new TrustManager[]{tm};
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }



    /**
     * Builds one request for uri with the caller headers plus Connection: Keep-Alive. It executes
     * the request first through okSslTunnel and then through okHttpClient. Each execute blocks
     * until a response or a failure arrives. An IOException from the first call is printed and
     * does not stop the second.
     */
    public void sslTunneling(String uri, Map<String, String> httpHeaders, OkHttpClient okHttpClient, OkHttpClient okSslTunnel) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(uri);

        if (httpHeaders != null) {
            for (String key : httpHeaders.keySet()) {
                requestBuilder.addHeader(key, httpHeaders.get(key));
            }
        }
        requestBuilder.addHeader("Connection", "Keep-Alive");

        Request okRequest = requestBuilder.build();
        try {
            okSslTunnel.newCall(okRequest).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            okHttpClient.newCall(okRequest).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * useExtensionRenderers always returns true, so the mode is PREFER when
     * preferExtensionRenderer is set and ON otherwise. PREFER ranks extension decoders ahead of
     * the platform decoders, and ON ranks them after.
     */
    public static RenderersFactory buildRenderersFactory(
            Context context, boolean preferExtensionRenderer) {
        @DefaultRenderersFactory.ExtensionRendererMode
        int extensionRendererMode =
                useExtensionRenderers()
                        ? (preferExtensionRenderer
                        ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
        return new DefaultRenderersFactory(context.getApplicationContext())
                .setExtensionRendererMode(extensionRendererMode);
    }
    public static boolean useExtensionRenderers() {
        return true;
    }
}
