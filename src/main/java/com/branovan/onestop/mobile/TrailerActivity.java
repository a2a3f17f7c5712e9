/*
 * Plays one embedded video trailer in a restricted WebView. onCreate turns the "key" extra into an
 * embed URL through playerUrl and closes at once if it is invalid. It then builds a black vertical
 * layout with a close button above the WebView. The WebViewClient blocks main-frame navigation
 * that playerNavigation rejects and cancels on TLS errors. The lifecycle overrides pause, resume
 * and finally destroy the WebView.
 */
package com.branovan.onestop.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Collections;

public final class TrailerActivity extends Activity {
    private WebView player;

    static String playerUrl(final String key) {
        // The key must be exactly 11 characters from A-Z, a-z, 0-9, '_' or '-'. A null key, "abc"
        // or a 12-character key throws.
        if (key == null || !key.matches("[A-Za-z0-9_-]{11}")) throw new IllegalArgumentException("Invalid trailer");
        return "https://www.youtube-nocookie.com/embed/" + key + "?playsinline=1&rel=0";
    }

    static boolean playerNavigation(final Uri target) {
        // Matches only URLs shaped like playerUrl output: https, that host, no user info, no
        // explicit port, and a path of /embed/ plus an 11-character key. The query is not checked.
        return "https".equals(target.getScheme()) && "www.youtube-nocookie.com".equals(target.getHost()) && target.getUserInfo() == null && target.getPort() == -1 && target.getPath() != null && target.getPath().matches("/embed/[A-Za-z0-9_-]{11}");
    }

    @Override
    public void onCreate(final Bundle saved) {
        super.onCreate(saved);
        final String url;
        try {
            url = playerUrl(getIntent().getStringExtra("key"));
        } catch (final Exception invalid) {
            finish();
            return;
        }
        ScreenCapturePolicy.apply(getWindow(), this, false);
        final var root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        final var close = new Button(this);
        close.setText("Close trailer");
        close.setOnClickListener(button -> finish());
        root.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        player = new WebView(this);
        final var settings = player.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URLs, mixed content, pop-up windows and autoplay without a tap are all
        // disabled below.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(player, false);
        player.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // Cancelling aborts the load instead of continuing past a certificate error.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // Returning true blocks the navigation; only main-frame requests are checked, so
                // frames inside the page load freely.
                return request.isForMainFrame() && !playerNavigation(request.getUrl());
            }
        });
        player.setWebChromeClient(new WebChromeClient());
        // Height 0 with weight 1 gives the WebView all space left below the button.
        root.addView(player, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // The Referer header is sent with this first request only.
        player.loadUrl(url, Collections.singletonMap("Referer", "https://video-hub.example/"));
    }

    @Override
    public void onPause() {
        if (player != null) player.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) player.onResume();
    }

    @Override
    public void onDestroy() {
        // Stops loading, detaches child views and releases the WebView. Nulling the field keeps
        // the null checks in onPause and onResume valid afterwards.
        if (player != null) {
            player.stopLoading();
            player.removeAllViews();
            player.destroy();
            player = null;
        }
        super.onDestroy();
    }
}
