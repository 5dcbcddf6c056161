/*
 * Covers how MainActivity reacts to failed main-frame loads: it loads a local error page served by
 * the bridge's local server, retries the failed URL from that page, leaves it on resume once the
 * network is back, and changes what Back does. Failures are fired by calling the WebView client's
 * error callbacks directly, and Host.loaded reads the last URL the WebView was told to load.
 */
package in.telsaza.b2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/** Back, the error page and retry. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPageTest {

    private static final String ERROR_PAGE = "https://localhost/error.html";

    /**
     * Error handed to onReceivedError to simulate a device with no connection.
     */
    private static final WebResourceError OFFLINE = new WebResourceError() {
        @Override public int getErrorCode() { return -2; }
        @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
    };

    private static void fail(MainActivity activity, String url) {
        Host.client(activity).onReceivedError(Host.web(activity), Host.request(url, true), OFFLINE);
    }

    @Test
    public void failedLoadShowsErrorPageAndRetryLoadsIt() throws Exception {
        MainActivity activity = Host.start(null).get();
        // Retry before any failure loads the start URL.
        Host.sathi(activity).retry();
        assertEquals("https://shop.example.com/", Host.loaded(activity));

        fail(activity, "https://shop.example.com/shop/abc");
        assertEquals(ERROR_PAGE, Host.loaded(activity));
        // The error page comes from the local server through shouldInterceptRequest, and its
        // button calls SathiNative.retry.
        WebResourceResponse page = activity.getBridge().getLocalServer()
                .shouldInterceptRequest(Host.request(ERROR_PAGE, true));
        try (InputStream in = page.getData()) {
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            in.transferTo(html);
            assertTrue(html.toString("UTF-8").contains("onclick=\"SathiNative.retry()\""));
        }
        // The error page failing too must not replace the remembered URL: retry still goes back to
        // the page that first failed.
        fail(activity, ERROR_PAGE);
        Host.sathi(activity).retry();
        assertEquals("https://shop.example.com/shop/abc", Host.loaded(activity));
    }

    @Test
    public void onlyMainFrameServerErrorsShowTheErrorPage() {
        MainActivity activity = Host.start(null).get();
        WebView web = Host.web(activity);
        // A 404 on the main frame does not show the error page, nor does a 500 for a stylesheet;
        // the 503 on the main frame below does.
        Host.client(activity).onReceivedHttpError(web, Host.request("https://shop.example.com/a", true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", new HashMap<>(), null));
        Host.client(activity).onReceivedHttpError(web, Host.request("https://shop.example.com/b.css", false),
                new WebResourceResponse("text/css", "utf-8", 500, "Error", new HashMap<>(), null));
        assertEquals("https://shop.example.com/", Host.loaded(activity));
        Host.client(activity).onReceivedHttpError(web, Host.request("https://shop.example.com/c", true),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", new HashMap<>(), null));
        assertEquals(ERROR_PAGE, Host.loaded(activity));
        Host.sathi(activity).retry();
        assertEquals("https://shop.example.com/c", Host.loaded(activity));
    }

    @Test
    public void errorPageLeavesOnResumeOnlyWhenOnline() {
        ActivityController<MainActivity> controller = Host.start(null);
        MainActivity activity = controller.get();
        fail(activity, "https://shop.example.com/shop/abc");
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Capabilities without INTERNET count as offline, so resuming stays on the error page.
        NetworkCapabilities none = ShadowNetworkCapabilities.newInstance();
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), none);
        controller.pause().resume();
        assertEquals(ERROR_PAGE, Host.loaded(activity));

        // Adding INTERNET to the same capabilities object makes the next resume reload the failed
        // URL.
        shadowOf(none).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        controller.pause().resume();
        assertEquals("https://shop.example.com/shop/abc", Host.loaded(activity));
    }

    @Test
    public void backGoesThroughHistoryButLeavesFromTheErrorPage() {
        MainActivity activity = Host.start(null).get();
        // With history, Back calls goBack once and the activity stays open.
        shadowOf(Host.web(activity)).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(Host.web(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        fail(activity, "https://shop.example.com/shop/abc");
        // On the error page Back finishes the activity without another goBack: the count stays 1.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(Host.web(activity)).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
