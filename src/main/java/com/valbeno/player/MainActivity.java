/*
 * Hosts a full-screen WebView that loads a bundled web page served by a WebViewAssetLoader and
 * reaches native code through a JsBridge registered as "JSNative". A PlaybackHost holding an
 * ExoPlayer shares the same root FrameLayout. Remote and media keys become JSON messages, which
 * MainTask posts on the UI thread. onCreate must run first, because it assigns web, player and
 * requestRouter. onStop only pauses the engine, while onDestroy stops the host's update task,
 * releases the engine and destroys the WebView.
 */
package com.valbeno.player;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.webkit.WebViewAssetLoader;

import kotlin.jvm.internal.Intrinsics;

import app.webview.AssetHandler;
import app.webview.AssetWebViewClient;
import app.webview.JsBridge;
import app.webview.MainTask;
import app.webview.PlaybackHost;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    /**
     * Stays null until onCreate builds it; its only route serves assets under the "/app/" path.
     */
    public WebViewAssetLoader requestRouter;
    public WebView web;

    public PlaybackHost player;

    /**
     * Throws through the Kotlin intrinsic if this is called before onCreate assigns web; the
     * following throw null is never reached because that intrinsic always throws.
     */
    public final WebView getWebView() {
        WebView webView = this.web;
        if (webView != null) {
            return webView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("web");
        throw null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 30 the compat call draws content edge to edge; older versions get the same
        // layout from the legacy system UI flags.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        } else {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
        // Reading the attributes returns a copy to change, so setAttributes must be called for
        // short-edges cutout mode to take effect.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(getWindow().getAttributes());
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#050806"));
        player = new PlaybackHost(this, root);
        web = new WebView(this);
        getWebView().setBackgroundColor(Color.parseColor("#050806"));
        // Both -1 values are MATCH_PARENT, so the WebView fills the root.
        root.addView(getWebView(), new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Hidden bars come back briefly on a swipe; onWindowFocusChanged hides them again whenever
        // focus returns.
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        // Bundled assets are served under the "/app/" path
        WebViewAssetLoader.AssetsPathHandler assets = new WebViewAssetLoader.AssetsPathHandler(this);
        requestRouter = new WebViewAssetLoader.Builder().addPathHandler("/app/", new AssetHandler(assets)).build();

        // Remote WebView debugging is enabled only in builds marked debuggable.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings settings = getWebView().getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start media without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Appends a fixed token to the default user agent, keeping the platform string in front of
        // it.
        settings.setUserAgentString(settings.getUserAgentString() + " ValbeNoPlayer/1.1.6");
        getWebView().setFocusable(true);
        getWebView().setFocusableInTouchMode(true);
        getWebView().addJavascriptInterface(new JsBridge(this), "JSNative");
        getWebView().setWebChromeClient(new WebChromeClient());
        getWebView().setWebViewClient(new AssetWebViewClient(this));

        // A fresh start loads index.html from the asset host, and the loader maps the "/app/"
        // prefix to bundled assets. After a recreation the WebView instead restores the state
        // saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            getWebView().loadUrl("https://appassets.androidplatform.net/app/index.html");
        } else {
            getWebView().restoreState(savedInstanceState);
        }
        getWebView().requestFocus();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getWebView().saveState(outState);
    }

    @Override
    public final void onStop() {
        super.onStop();
        PlaybackHost host = player;
        if (host == null) {
            Intrinsics.throwUninitializedPropertyAccessException("player");
            throw null;
        }
        // The engine may still be null here, so the null check keeps onStop from failing before
        // playback ever starts.
        ExoPlayer engine = host.exoPlayer;
        if (engine != null) {
            // onStop only calls setPlayWhenReady(false) and keeps the engine; it is released in
            // onDestroy.
            engine.setPlayWhenReady(false);
        }
    }

    @Override
    public final void onDestroy() {
        PlaybackHost host = player;
        if (host == null) {
            Intrinsics.throwUninitializedPropertyAccessException("player");
            throw null;
        }
        // The update task is removed before release so no pending run reaches a released engine.
        // exoPlayer is then set to null so later checks see that no engine exists.
        host.handler.removeCallbacks(host.updateTask);
        ExoPlayer engine = host.exoPlayer;
        if (engine != null) {
            engine.release();
        }
        host.exoPlayer = null;
        // The WebView is destroyed before super.onDestroy so it is torn down while the activity is
        // still valid.
        getWebView().destroy();
        super.onDestroy();
    }

    /**
     * Ignore long-press repeats of the Back key.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Every key code below maps to an action name; two codes each give "ff", "rw" and
        // "playpause", and two give "info". Keys left unmapped go to the default dispatch.
        int keyCode = event.getKeyCode();
        String action = null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = "play";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case 79:
                action = "playpause";
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                action = "ff";
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                action = "rw";
                break;
            case 166:
                action = "chup";
                break;
            case 167:
                action = "chdown";
                break;
            case 183:
                action = "red";
                break;
            case 184:
                action = "green";
                break;
            case 185:
                action = "yellow";
                break;
            case 186:
                action = "blue";
                break;
            case 272:
                action = "ff";
                break;
            case 273:
                action = "rw";
                break;
            case 165:
            case 172:
                action = "info";
                break;
            default:
                if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                    action = "stop";
                } else if (keyCode == 82) {
                    action = "menu";
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    action = "back";
                }
                break;
        }
        if (action != null) {
            // Only ACTION_DOWN sends a message. Holding a mapped key such as fast-forward sends
            // {"type":"key","action":"ff"} again on each repeat. The matching ACTION_UP is
            // consumed without sending anything.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                boolean isBack = "back".equals(action);
                if (!isBack || event.getRepeatCount() == 0) {
                    String json;
                    try {
                        // Back sends the bare {"type":"back"}; every other key sends type "key"
                        // along with its action name.
                        json = isBack
                            ? "{\"type\":\"back\"}"
                            : new JSONObject().put("type", "key").put("action", action).toString();
                    } catch (JSONException e) {
                        // Converts the checked JSONException into an unchecked one.
                        throw new RuntimeException(e);
                    }
                    // Posting through runOnUiThread keeps delivery to the WebView on the main
                    // thread.
                    runOnUiThread(new MainTask(this, json, 0));
                }
            }
            // Предотвращаем стандартную обработку только для наших управляющих клавиш
            return true;
        }
        // Only keys with no mapped action get the default handling, so a mapped Back never
        // finishes the activity on its own.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on each regain of focus, because dialogs or swipes can make the system bars visible
        // again.
        if (hasFocus) {
            Window window = getWindow();
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }
}
