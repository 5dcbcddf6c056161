/*
 * Boots MainActivity under Robolectric as a device would and gives tests short paths to its
 * WebView, WebView client and bridge. start registers a WebView package with the chosen major
 * version, clears FileProvider's cached roots, builds the activity through setup and drains the
 * main looper. WithSettings overrides keys of the sathi-app.json asset from a static JSON object
 * that must be set before the activity is built. request and visit drive the client callbacks
 * directly, and loaded idles before reading the last loaded URL.
 */
package in.telsaza.b2b;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Robolectric as Android: starts the app from its manifest, with the WebView package it lacks. */
final class Host {
    private Host() {}

    /** The launcher intent, or for a link the VIEW intent that the manifest's filters resolve. */
    static Intent intent(String link) {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // A null link gives the launcher intent, as the home screen would send.
        if (link == null) return pm.getLaunchIntentForPackage(app.getPackageName());
        // BROWSABLE limits the match to filters that accept links from outside, as a tapped link
        // would.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo found = pm.resolveActivity(view, 0);
        // A link no manifest filter accepts fails the test here instead of starting nothing.
        if (found == null) throw new IllegalArgumentException("No activity opens " + link);
        return view.setClassName(found.activityInfo.packageName, found.activityInfo.name);
    }

    /** Starts the activity through create, start and resume with a WebView of the given major version. */
    static <T extends MainActivity> ActivityController<T> start(Class<T> activity, Intent intent, int webViewMajor) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = webViewMajor + ".0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Robolectric gives each test new app folders; FileProvider keeps the first ones per process.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test outright rather than leaving stale roots in place.
            throw new AssertionError(e);
        }
        // setup runs the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        // Work the activity posted during startup runs before the test looks at it.
        idle();
        return controller;
    }

    static ActivityController<MainActivity> start(String link) {
        // Plain starts use WebView major 140.
        return start(MainActivity.class, intent(link), 140);
    }

    /** MainActivity with some sathi-app.json settings replaced, through its asset(String). */
    public static class WithSettings extends MainActivity {
        /**
         * Static and shared by every instance; start(String, String, int) sets it before building,
         * so the last call wins.
         */
        static JSONObject settings;

        @Override
        String asset(String name) {
            String raw = super.asset(name);
            // Every other asset is returned unchanged.
            if (!"sathi-app.json".equals(name)) return raw;
            try {
                JSONObject app = new JSONObject(raw);
                // Each top-level key replaces or adds the same key: {"edgeBottom": true} changes
                // only that one and keeps the rest of the file.
                for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    app.put(key, settings.get(key));
                }
                return app.toString();
            } catch (Exception e) {
                // Settings or asset that are not valid JSON fail the test.
                throw new AssertionError(e);
            }
        }
    }

    static ActivityController<WithSettings> start(String settings, String link, int webViewMajor) {
        try {
            WithSettings.settings = new JSONObject(settings);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return start(WithSettings.class, intent(link), webViewMajor);
    }

    static WebView web(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String loaded(MainActivity activity) {
        // Loads may be posted, so the looper is drained before asking for the last URL.
        idle();
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    /** The WebView's client noting a page the WebView went to. */
    static void visit(MainActivity activity, String url) {
        // Reported as a new visit, not a reload.
        client(activity).doUpdateVisitedHistory(web(activity), url, false);
    }

    /** Hands a link the page follows to the WebView's client, as a tap on it would. */
    static boolean follow(MainActivity activity, String url) {
        return client(activity).shouldOverrideUrlLoading(web(activity), request(url, true));
    }

    static SathiBridge sathi(MainActivity activity) {
        // The bridge is registered under the name SathiNative; the shadow returns it as Object,
        // hence the cast.
        return (SathiBridge) shadowOf(web(activity)).getJavascriptInterface("SathiNative");
    }

    /** A GET request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // GET with a gesture, no redirect and no headers; only the URL and the main-frame flag
        // vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
