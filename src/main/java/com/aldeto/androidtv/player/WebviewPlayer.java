/*
 * Shows a video page or inline HTML in a WebView that belongs to a player fragment. The
 * constructor stores the view and the fragment, and asks the main fragment, if one exists, to
 * reapply its language setting. play sets the view up for scripted, autoplaying media and passes
 * page-finished and load-error events back to the fragment. It then loads either the URL or the
 * HTML. releasePlayer stops the view and clears it afterwards.
 */
package com.aldeto.androidtv.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.fragment.PlayerFragment;

import java.nio.charset.StandardCharsets;

public class WebviewPlayer {

    private final PlayerFragment mPlayerFragment;
    private Context mContext;
    private WebView mWebView;
    private Uri currUri;

    public WebviewPlayer(Context context, WebView webView, PlayerFragment playerFragment) {
        this.mContext = context;
        this.mWebView = webView;
        this.mPlayerFragment = playerFragment;
        // getInstance can return null, and in that case the language step is skipped.
        if(MainFragment.getInstance() != null) {
            MainFragment.getInstance().setupLanguageOnResume();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    public void play(String videoPathOrHtml) {
        mPlayerFragment.setSystemUi();

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webviewSettings = mWebView.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webviewSettings.setMediaPlaybackRequiresUserGesture(false);
        webviewSettings.setDomStorageEnabled(true);
        webviewSettings.setDatabaseEnabled(true);
        webviewSettings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webviewSettings.setForceDark(WebSettings.FORCE_DARK_ON);
        }

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every finished page load clears the fragment's error state, including errors
                // reported earlier during the same load.
                mPlayerFragment.resetPlayerErrors();

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This overload fires when any resource the page loads fails, not only the main
                // document, so one failing script or image also reports a player error.
                mPlayerFragment.playerErrorCallback(false, 0, 0);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The superclass returns null, which lets the WebView fetch every request itself.
                return super.shouldInterceptRequest(view, request);
            }
        });

        // setOnClickListener below marks the view clickable again, and its empty listener then
        // takes clicks without acting on them.
        mWebView.setFocusableInTouchMode(false);
        mWebView.setFocusable(false);
        mWebView.setClickable(false);
        mWebView.getSettings().setUserAgentString("1");
        mWebView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // CookieManager is shared by every WebView in the process, so the general cookie setting
        // affects those views too.
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        CookieManager.getInstance().setAcceptCookie(true);

        // A URL is loaded directly, anything else is treated as inline HTML
        if(videoPathOrHtml.toLowerCase().startsWith("http")) {
            mWebView.loadUrl(videoPathOrHtml);
        } else {
            // Base64 keeps "#", "%" and "?" in the HTML from being read as URL syntax.
            mWebView.loadData(Base64.encodeToString(videoPathOrHtml.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
        }
    }

    /**
     * setAcceptFileSchemeCookies is static and applies to the whole process, enabling cookies for
     * file: URLs.
     */
    private void setAcceptCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        cookieManager.setAcceptCookie(true);
    }

    /**
     * Stops loading and clears the back history and the cache, including disk files. It then loads
     * about:blank so the previous page and its media stop running.
     */
    public void releasePlayer() {
        mWebView.removeAllViews();
        mWebView.stopLoading();
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.loadUrl("about:blank");
    }

}
