/*
 * Hosts a Capacitor bridge WebView as the app's shell, set up from a JSON asset read once in
 * onCreate: the start URL, extra own hosts, route patterns, a lock route, colours and edge-to-edge
 * switches. onCreate wires a custom WebViewClient, back handling and a script shim, then picks a
 * landing URL through launchUrl. Each page change passes through noteUrl, which records whether
 * the page is on an own https host, toggles edge-to-edge, and remembers, forgets or enforces a
 * route in shared preferences. Non-web and intent: links leave the WebView through openExternal
 * and openIntentUrl, and a same-package intent link can start a location-permission flow whose
 * return URL survives a trip to a settings screen through locationReturnUrl and inSettings. Window
 * insets and a custom background drawable paint the system bars in theme colours, and an install
 * referrer read once may steer a first launch onto a referred route.
 */
package in.telsaza.b2b;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Sathi Capacitor shell. Its configuration is read from the bundled
 * sathi-app.json asset.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Name of the private preferences file; the three keys below live in it.
     */
    private static final String PREFS = "sathi_app";
    /**
     * Key for the last path segment matched by rememberRoute, reused by launchUrl on a later cold
     * start.
     */
    private static final String ROUTE = "remembered_route";
    /**
     * Set once a location permission request has been made; together with mayAskAgain it tells
     * "never asked" apart from "denied for good", since the rationale check is false in both
     * cases.
     */
    private static final String ASKED = "location_asked";
    private static final String REFERRER_READ = "install_referrer_read";
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Request code that onRequestPermissionsResult matches to recognise answers to this activity's
     * location requests.
     */
    private static final int ASK_LOCATION = 4101;

    /**
     * Lowest WebView major version for which updateEdge allows edge-to-edge drawing.
     */
    private static final int EDGE_WEBVIEW = 140;

    /** Loaded in onCreate, used everywhere after it. */
    JSONObject app = new JSONObject();

    private SharedPreferences prefs;
    /**
     * Parsed start URL; origin() builds every lock, remembered and referred URL from its scheme
     * and host.
     */
    private Uri start;
    private String startUrl = "";
    /**
     * Lower-cased hosts counted as the app's own site by isOwn; the start URL's host plus any
     * listed under ownHosts in the config.
     */
    private final Set<String> ownHosts = new HashSet<>();
    /**
     * Null when the config entry is empty or fails to compile, which switches off remembering,
     * locking checks and the install-referrer route.
     */
    private Pattern rememberRoute;
    private Pattern forgetRoute;
    private String errorUrl = "";
    /**
     * Path prefix the app is confined to, or null when the config gives none or a value not
     * starting with a slash.
     */
    private String lockRoute = null;

    private int webViewMajor = 0;
    /**
     * Current edge-to-edge state, read by the insets listener in fitBars and changed only by
     * updateEdge.
     */
    private boolean edgeNow = false;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the splash keep-on-screen condition, the delayed fallback and the
     * WebViewClient callbacks read or write it.
     */
    private volatile boolean pageShown = false;
    /**
     * True while the current page is on an own https host; gates edge-to-edge, late script
     * injection and route handling.
     */
    volatile boolean onOwnSite = false;

    /**
     * Main-frame URL of the last failure, so retry reloads the page that failed rather than the
     * error page; null falls back to startUrl.
     */
    private String lastFailedUrl = null;
    /**
     * "document-start" once the shim is registered for own origins, otherwise null, which makes
     * onCreate keep a late copy to inject per page.
     */
    private String injectedFor = null;
    private int themeTop = 0;
    private int themeBottom = 0;
    private boolean hasTheme = false;
    private final BarsBackground barsBackground = new BarsBackground();
    private SathiBridge sathi;
    /**
     * URL to reload once a location request started from a web link is answered; cleared when that
     * reload happens.
     */
    private String locationReturnUrl = null;
    /**
     * Set when a settings screen was opened, so the next onResume returns to locationReturnUrl
     * instead of checking for a retry.
     */
    private boolean inSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash stays until a page becomes visible; the delayed post below lifts it after
        // 8000 ms even if no page ever commits.
        SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(() -> !pageShown);
        ui.postDelayed(() -> pageShown = true, 8000);

        super.onCreate(savedInstanceState);
        // Without a bridge WebView nothing else is set up, but the splash timeout posted above
        // still releases the screen.
        if (bridge == null || bridge.getWebView() == null) return;

        app = readApp();
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        // The config "url" wins; when absent the bridge's server URL becomes the start URL.
        start = Uri.parse(startUrl = app.optString("url", bridge.getServerUrl()));
        if (start.getHost() != null) ownHosts.add(start.getHost().toLowerCase());
        JSONArray extra = app.optJSONArray("ownHosts");
        for (int i = 0; extra != null && i < extra.length(); i++) {
            ownHosts.add(extra.optString(i).toLowerCase());
        }

        rememberRoute = pattern(app.optString("rememberRoute", ""));
        forgetRoute = pattern(app.optString("forgetRoute", ""));
        errorUrl = bridge.getErrorUrl() == null ? "" : bridge.getErrorUrl();
        String lock = app.optString("lockRoute", "");
        // A lock value such as "/s/abc" is kept; "s/abc" or an empty string leaves the app
        // unlocked.
        lockRoute = lock.startsWith("/") ? lock : null;

        webViewMajor = webViewMajor();
        int boot = colour(app.optString("background", "#ffffff"), Color.WHITE);
        fitBars();
        // Both bars start in the config background colour (white if missing or unparsable) until
        // applyTheme is called again.
        applyTheme(boot, boot);

        WebView web = bridge.getWebView();
        WebSettings s = web.getSettings();
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportMultipleWindows(false);
        // Appends the version name and flavour from the config so the site can tell it runs inside
        // this shell.
        s.setUserAgentString(s.getUserAgentString() + " SathiApp/"
                + app.optString("versionName", "") + " (" + app.optString("flavour", "") + ")");

        // Exposes the bridge object to page scripts under the name SathiNative; the field is also
        // used by the download listener below.
        web.addJavascriptInterface(sathi = new SathiBridge(this, web), "SathiNative");

        String shim = asset("sathi-bridge.js");
        // Document-start injection needs both the asset and WebView support; otherwise injectedFor
        // stays null and late injection is used.
        if (shim != null && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                Set<String> origins = new HashSet<>();
                // Origin rules are https only, matching the https-only test in isOwn.
                for (String h : ownHosts) origins.add("https://" + h);
                WebViewCompat.addDocumentStartJavaScript(web, shim, origins);
                injectedFor = "document-start";
            } catch (IllegalArgumentException e) {
                injectedFor = null; // late injection covers it
            }
        }
        // Non-null only when the shim exists and document-start injection was not set up, so a
        // page never gets both forms.
        final String lateShim = injectedFor == null ? shim : null;

        web.setDownloadListener((url, agent, disposition, type, length) ->
                sathi.download(url, agent, disposition, type));

        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl();
                // A missing scheme becomes an empty string, which falls through to openExternal
                // below.
                String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();

                // intent: links are always consumed here; openIntentUrl decides whether anything
                // opens.
                if (scheme.equals("intent")) return openIntentUrl(uri.toString());
                // Any scheme outside this web-like set, for example upi, is handed to another app
                // and the WebView load is cancelled by returning true.
                if (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals("blob")
                        && !scheme.equals("data") && !scheme.equals("about") && !scheme.equals("javascript")) {
                    openExternal(uri.toString());
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, req);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                noteUrl(url);
                // Injected at page start and again when the page becomes visible, only on own
                // hosts, when document-start injection is not in place.
                if (lateShim != null && onOwnSite) view.evaluateJavascript(lateShim, null);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // First visible page releases the splash screen.
                pageShown = true;
                if (lateShim != null && onOwnSite) view.evaluateJavascript(lateShim, null);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Also tracks same-document history changes, so route remembering follows
                // client-side navigation that fires no page start.
                noteUrl(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of the error page itself are not recorded, so retry never reloads the
                // error page.
                if (request.isForMainFrame() && !request.getUrl().toString().equals(errorUrl)) {
                    lastFailedUrl = request.getUrl().toString();
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only main-frame 5xx responses are recorded and passed to the bridge's handling;
                // 4xx and sub-resource errors go no further.
                if (request.isForMainFrame() && errorResponse != null && errorResponse.getStatusCode() >= 500) {
                    lastFailedUrl = request.getUrl().toString();
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView w = bridge.getWebView();
                String u = w.getUrl() == null ? "" : w.getUrl();
                // On the error page back does not go through history; it falls through to default
                // handling like an empty history.
                if (!u.equals(errorUrl) && w.canGoBack()) {
                    w.goBack();
                } else {
                    // Disabling this callback before re-dispatching lets the next handler, or the
                    // default finish, run; it is re-enabled for the next press.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        String landing = launchUrl(getIntent());
        // Stops any load in progress so the chosen landing URL is the one that proceeds.
        web.stopLoading();
        web.loadUrl(landing);

        // Only on a fresh start, so a recreated activity does not ask again.
        if (app.optBoolean("askLocationAtLaunch", false) && savedInstanceState == null) {
            askLocationAtLaunch();
        }
        // The referrer is read on fresh starts only; readInstallReferrer then limits itself to
        // once per install.
        if (savedInstanceState == null) readInstallReferrer();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bridge == null || intent == null) return;
        Uri uri = intent.getData();
        // Only own https links that a launch would land on are loaded (under a lock, those inside
        // lockRoute); other links are ignored.
        if (uri != null && isOwn(uri) && launchUrl(intent).equals(uri.toString())) {
            bridge.getWebView().loadUrl(uri.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bridge == null) return;
        // Back from a settings screen: put the page back where the location ask came from.
        if (inSettings) {
            inSettings = false;
            String back = locationReturnUrl;
            locationReturnUrl = null;
            if (back != null) bridge.getWebView().loadUrl(back);
            return;
        }
        String current = bridge.getWebView().getUrl();
        if (current != null && current.equals(errorUrl) && online()) retry();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (hasTheme) applyTheme(themeTop, themeBottom);
        updateEdge();
    }

    /** The first URL to load: a locked route, an own deep link, the remembered route or the start URL. */
    private String launchUrl(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (lockRoute != null) {
            if (uri != null && isOwn(uri) && uri.getPath() != null && uri.getPath().startsWith(lockRoute)) {
                return uri.toString();
            }
            return origin() + lockRoute;
        }
        if (uri != null && isOwn(uri)) return uri.toString();
        if (rememberRoute != null) {
            String remembered = prefs.getString(ROUTE, null);
            if (remembered != null && rememberRoute.matcher(remembered).find()) {
                return origin() + remembered;
            }
        }
        return startUrl;
    }

    private String origin() {
        // Scheme and host only; any port or path of the start URL is dropped.
        return start.getScheme() + "://" + start.getHost();
    }

    private void noteUrl(String url) {
        if (url == null) return;
        Uri uri = Uri.parse(url);
        // Updated on every page start and history change, then updateEdge re-evaluates
        // edge-to-edge for the new page.
        onOwnSite = isOwn(uri);
        updateEdge();
        if (!onOwnSite || rememberRoute == null) return;

        String path = uri.getPath() == null ? "" : uri.getPath();
        if (lockRoute != null) {
            Matcher m = rememberRoute.matcher(path);
            // Under a lock a path whose remembered segment differs from lockRoute counts as
            // outside; with lock "/s/abc", a match "/s/xyz" sends the page back to origin plus
            // "/s/abc".
            boolean outside = m.find() && !m.group().equals(lockRoute);
            boolean logout = forgetRoute != null && forgetRoute.matcher(path).find();
            if (outside || logout) {
                // Posted rather than loaded inline so the redirect runs after the current
                // WebViewClient callback returns.
                ui.post(() -> bridge.getWebView().loadUrl(origin() + lockRoute));
            }
            return;
        }

        Matcher m = rememberRoute.matcher(path);
        if (m.find()) {
            // Stores only the matched part, so a visit to a deeper page under a shop remembers the
            // shop segment the pattern finds.
            prefs.edit().putString(ROUTE, m.group()).apply();
            return;
        }
        // A forget match, such as a logout path, clears the remembered route; a path matching both
        // patterns is remembered, since that check comes first.
        if (forgetRoute != null && forgetRoute.matcher(path).find()) {
            prefs.edit().remove(ROUTE).apply();
        }
    }

    boolean isOwn(Uri uri) {
        // Host comparison ignores case, and http links to an own host do not count as own.
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null && ownHosts.contains(uri.getHost().toLowerCase());
    }

    void retry() {
        String url = lastFailedUrl == null ? startUrl : lastFailedUrl;
        // The URL is captured before posting, so a later change to lastFailedUrl does not affect
        // this retry.
        ui.post(() -> bridge.getWebView().loadUrl(url));
    }

    private boolean online() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // A missing service counts as online, as does any exception below; no active network
            // gives null capabilities, which counts as offline.
            if (cm == null) return true;
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return true; // unreadable counts as online
        }
    }

    void openExternal(String url) {
        // Posted to the main thread so it can be called from WebView callbacks and other threads
        // alike.
        ui.post(() -> {
            try {
                Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                open.addCategory(Intent.CATEGORY_BROWSABLE);
                // NEW_TASK keeps the external app out of this activity's task.
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(open);
            } catch (ActivityNotFoundException e) {
                // A missing handler for a upi link gets its own message; any other missing handler
                // gets the generic one.
                Toast.makeText(this, "upi".equalsIgnoreCase(Uri.parse(url).getScheme())
                        ? "No UPI app on this phone" : "No app on this phone can open this", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "Could not open this link", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean openIntentUrl(String url) {
        Intent intent;
        try {
            // An unparsable intent: link is swallowed by returning true, so the WebView shows
            // nothing for it.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (Exception e) {
            return true;
        }
        Uri data = intent.getData();
        // A link aimed at this package never starts an activity; it can only load an own https
        // page or start the location flow.
        if (getPackageName().equals(intent.getPackage())) {
            // A query parameter sm-ask=location on an own URL asks for location first and loads
            // that URL afterwards.
            if (data != null && "location".equals(data.getQueryParameter("sm-ask")) && isOwn(data)) {
                askLocationFromStore(data.toString());
                return true;
            }
            if (data != null && isOwn(data)) bridge.getWebView().loadUrl(data.toString());
            return true;
        }
        try {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector and adding BROWSABLE means the link can only reach
            // activities that accept browsable links by data and action.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // On no handler, a browser_fallback_url extra is loaded in place if own, opened
            // externally otherwise; without one, a store details link for the target package is
            // tried.
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (fallback != null) {
                if (isOwn(Uri.parse(fallback))) bridge.getWebView().loadUrl(fallback);
                else openExternal(fallback);
            } else if (intent.getPackage() != null) {
                openExternal("market://details?id=" + intent.getPackage());
            }
        }
        return true;
    }

    private boolean hasLocation() {
        // Coarse alone is enough; either grant counts as having location.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean mayAskAgain() {
        return shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean locationOn() {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // A missing service or an exception counts as location on, so the flow never sends the
            // user to settings on a guess.
            if (lm == null) return true;
            // From API 28 the single system switch is read; before that, GPS or network provider
            // being enabled counts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return lm.isLocationEnabled();
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return true;
        }
    }

    private void askLocationAtLaunch() {
        if (hasLocation()) return;
        // Asked before and no rationale means the user chose not to be asked again, so launch
        // stays silent.
        if (prefs.getBoolean(ASKED, false) && !mayAskAgain()) return;
        // Marked before requesting so the answer is recognised on the next launch even if the
        // activity dies meanwhile.
        prefs.edit().putBoolean(ASKED, true).apply();
        requestPermissions(LOCATION, ASK_LOCATION);
    }

    private void askLocationFromStore(String returnUrl) {
        locationReturnUrl = returnUrl;
        // Already granted goes straight to the location-services check and reload.
        if (hasLocation()) {
            afterLocationAnswer();
            return;
        }
        if (prefs.getBoolean(ASKED, false) && !mayAskAgain()) {
            // Permanently denied opens this app's settings page; if that cannot open, the return
            // URL loads without permission.
            if (!openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) afterLocationAnswer();
            return;
        }
        prefs.edit().putBoolean(ASKED, true).apply();
        requestPermissions(LOCATION, ASK_LOCATION);
    }

    private void afterLocationAnswer() {
        String returnUrl = locationReturnUrl;
        if (returnUrl == null) return;
        // Granted but with location switched off opens the location settings and keeps
        // locationReturnUrl, which onResume then loads on return.
        if (hasLocation() && !locationOn() && openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
            return;
        }
        locationReturnUrl = null;
        // Reached with permission granted and on, or without permission; the page handles either.
        bridge.getWebView().loadUrl(returnUrl);
    }

    private boolean openSettings(String action) {
        try {
            Intent settings = new Intent(action);
            if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(action)) {
                // The package URI points the details screen at this app.
                settings.setData(Uri.fromParts("package", getPackageName(), null));
            }
            startActivity(settings);
            // Set only after startActivity succeeds, so a failed launch leaves onResume behaviour
            // unchanged.
            inSettings = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Launch-time requests leave locationReturnUrl null, so only asks started from a web link
        // continue here.
        if (code == ASK_LOCATION && locationReturnUrl != null) {
            // Granted, or denied but askable again, goes on at once; a fresh permanent denial
            // tries the app settings first and continues here only if they cannot open.
            if (hasLocation() || mayAskAgain() || !openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
                afterLocationAnswer();
            }
        }
    }

    // Draws behind transparent system bars and pads the decor view by hand.
    private void fitBars() {
        // Content draws under the bars; the insets listener below pads the decor view instead.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // From API 35 bar colours set this way have no effect, so they are set only below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
            getWindow().setStatusBarContrastEnforced(false);
        }

        View root = getWindow().getDecorView();
        root.setBackground(barsBackground);

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, in) -> {
            int types = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
            Insets bars = in.getInsets(types);
            Insets keyboard = in.getInsets(WindowInsetsCompat.Type.ime());
            boolean shown = in.isVisible(WindowInsetsCompat.Type.ime());
            boolean bottomToo = edgeNow && app.optBoolean("edgeBottom", false) && !shown;

            // With the keyboard up the bottom padding is whichever is taller, keyboard or nav bar;
            // for example with a 48 px bar and 900 px keyboard it is 900.
            int below = shown ? Math.max(keyboard.bottom, bars.bottom) : (bottomToo ? 0 : bars.bottom);
            // Top padding drops to zero in edge-to-edge so the page draws under the status bar.
            v.setPadding(bars.left, edgeNow ? 0 : bars.top, bars.right, below);

            // The bottom colour strip is drawn only when the nav bar area is padded and not
            // covered by the keyboard or page.
            barsBackground.setBottomHeight(shown || bottomToo ? 0 : bars.bottom);

            // Pass on only the insets the page itself must keep clear of.
            Insets edge = Insets.of(0, edgeNow ? bars.top : 0, 0, bottomToo ? bars.bottom : 0);
            return new WindowInsetsCompat.Builder(in)
                    .setInsets(types, edge)
                    .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                    .build();
        });
    }

    /** Edge-to-edge only on the own site, with a recent WebView, on screens narrower than 900dp. */
    private void updateEdge() {
        boolean now = onOwnSite && webViewMajor >= EDGE_WEBVIEW
                && app.optBoolean("edgeToEdge", true)
                && getResources().getConfiguration().screenWidthDp < 900;
        // Unchanged state skips the inset request.
        if (now == edgeNow) return;
        edgeNow = now;
        // Requesting insets reruns the listener in fitBars with the new edgeNow.
        ui.post(() -> ViewCompat.requestApplyInsets(getWindow().getDecorView()));
    }

    private int webViewMajor() {
        try {
            PackageInfo pkg = WebViewCompat.getCurrentWebViewPackage(this);
            if (pkg == null || pkg.versionName == null) return 0;
            // The major version is the part before the first dot; "120.0.6099.43" gives 120, below
            // the 140 needed for edge-to-edge, and any unparsable name gives 0.
            return Integer.parseInt(pkg.versionName.split("\\.")[0]);
        } catch (Exception e) {
            return 0;
        }
    }

    void applyTheme(int top, int bottom) {
        // Stored so onConfigurationChanged can reapply the same colours.
        themeTop = top;
        themeBottom = bottom;
        hasTheme = true;
        // The drawable and bar appearance change on the main thread, so callers on any thread can
        // use this.
        ui.post(() -> {
            barsBackground.set(top, bottom);
            View root = getWindow().getDecorView();
            // Re-attaches the drawable if something replaced the decor background.
            if (root.getBackground() != barsBackground) root.setBackground(barsBackground);
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            // Light backgrounds get dark bar icons; white gives luma 1.0 and counts as light.
            c.setAppearanceLightStatusBars(light(top));
            c.setAppearanceLightNavigationBars(light(bottom));
        });
    }

    static int colour(String value, int fallback) {
        try {
            // Null or unparsable input throws and yields the fallback; surrounding spaces are
            // trimmed first.
            return Color.parseColor(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static boolean light(int argb) {
        // Weighted luma scaled to 0..1; mid grey 128,128,128 gives about 0.50, which is not light.
        double luma = (0.299 * Color.red(argb) + 0.587 * Color.green(argb) + 0.114 * Color.blue(argb)) / 255;
        return luma > 0.6;
    }

    private void readInstallReferrer() {
        // A referred route needs remembering switched on and makes no sense under a lock.
        if (rememberRoute == null || lockRoute != null) return;
        if (prefs.getBoolean(REFERRER_READ, false)) return;
        try {
            InstallReferrerClient client = InstallReferrerClient.newBuilder(this).build();
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    String route = null;
                    // Only an OK response yields a referrer; other codes leave route null.
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            route = referredRoute(client.getInstallReferrer().getInstallReferrer());
                        } catch (Exception ignored) {
                        }
                    }
                    // An unavailable service is tried again on a later launch.
                    if (responseCode != InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE) {
                        // Every answer except an unavailable service marks the referrer as read,
                        // so a missing route is not retried.
                        prefs.edit().putBoolean(REFERRER_READ, true).apply();
                    }
                    try {
                        client.endConnection();
                    } catch (Exception ignored) {
                    }
                    if (route != null) {
                        final String shop = route;
                        // The callback may run off the main thread, so the WebView work is posted.
                        ui.post(() -> openReferredShop(shop));
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Throwable ignored) {
            // Without the referrer, first launch stands as it is.
        }
    }

    /** The route named by the install tag, only when it is one this shell would remember. */
    String referredRoute(String referrer) {
        if (referrer == null || referrer.isEmpty() || rememberRoute == null) return null;
        // The referrer is parsed as a query string and its sathi_route parameter taken.
        String route = Uri.parse("https://x/?" + referrer).getQueryParameter("sathi_route");
        // Only site-relative paths pass; a leading double slash would name another host.
        if (route == null || !route.startsWith("/") || route.startsWith("//")) return null;
        Matcher m = rememberRoute.matcher(route);
        // The pattern must match from the first character, and only the matched part is kept; with
        // a pattern /s/[^/]+, "/s/abc/x" gives "/s/abc" while "/x/s/abc" gives null.
        if (m.find() && m.start() == 0) return m.group();
        return null;
    }

    private void openReferredShop(String route) {
        // A shop someone already chose never loses to the install tag.
        if (prefs.getString(ROUTE, null) == null) {
            prefs.edit().putString(ROUTE, route).apply();
        }
        // Only a page that has not been used yet may be moved onto the referred shop.
        WebView web = bridge.getWebView();
        String current = web.getUrl();
        Uri uri = current == null ? null : Uri.parse(current);
        String path = uri == null || uri.getPath() == null ? "" : uri.getPath();
        // Untouched means no page yet, the start URL, or the error page.
        boolean untouched = current == null || current.equals(startUrl) || current.equals(errorUrl);
        boolean logout = forgetRoute != null && forgetRoute.matcher(path).find();
        // A used page is left alone unless it is a logout path or exactly the start URL's path,
        // with "/" when that path is null.
        if (!untouched && !logout && !path.equals(start.getPath() == null ? "/" : start.getPath())) {
            return;
        }
        // A page already on a remembered-style path is not moved, even if it is a different shop.
        if (!rememberRoute.matcher(path).find()) {
            web.loadUrl(origin() + route);
        }
    }

    private static Pattern pattern(String source) {
        // An empty or invalid pattern gives null, which switches its feature off.
        if (source == null || source.isEmpty()) return null;
        try {
            return Pattern.compile(source);
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject readApp() {
        String raw = asset("sathi-app.json");
        try {
            // A missing or malformed asset gives an empty config, so every opt lookup uses its
            // default.
            return raw == null ? new JSONObject() : new JSONObject(raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    String asset(String name) {
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // Missing or unreadable assets give null; callers treat that as absent.
            return null;
        }
    }

    /**
     * Paints the top colour over the window and the bottom colour in a strip of
     * the navigation bar's height, redrawn only when either changes.
     */
    private static class BarsBackground extends Drawable {
        private final Paint paint = new Paint();
        private int top = Color.WHITE;
        private int bottom = Color.WHITE;
        /**
         * Pixel height of the bottom strip, set by the insets listener; zero paints the whole area
         * in the top colour.
         */
        private int bottomHeight = 0;

        void set(int top, int bottom) {
            this.top = top;
            this.bottom = bottom;
            invalidateSelf();
        }

        void setBottomHeight(int height) {
            // Skips redraw when the height is unchanged, since the listener runs on every inset
            // dispatch.
            if (height == bottomHeight) return;
            bottomHeight = height;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            paint.setColor(top);
            // The top colour fills everything above the bottom strip.
            canvas.drawRect(b.left, b.top, b.right, b.bottom - bottomHeight, paint);
            if (bottomHeight > 0) {
                paint.setColor(bottom);
                canvas.drawRect(b.left, b.bottom - bottomHeight, b.right, b.bottom, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Both colours are painted fully, so the drawable reports itself opaque; alpha and
            // colour filters are not applied.
            return PixelFormat.OPAQUE;
        }
    }
}
