/*
 * Drives MainActivity under Robolectric through the Host helpers and checks how the app reacts to
 * the pages it visits, reading the result from the URL the WebView loads and from the sathi_app
 * preferences. The tests cover remembering and forgetting a shop route, holding a locked shop,
 * accepting incoming VIEW links and injecting the bridge script. A later Host.start in the same
 * test sees preferences written earlier, so a cold launch can be checked against what a previous
 * activity stored.
 */
package in.telsaza.b2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** What each page the WebView shows does in the app. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @Test
    public void rememberedRouteIsStoredForgottenAndLandedOn() {
        MainActivity activity = Host.start(null).get();
        // This is the same preference file the app writes to, so reading it directly shows what
        // the next launch will find.
        SharedPreferences prefs = activity.getSharedPreferences("sathi_app", Context.MODE_PRIVATE);
        // A cart page inside a shop stores only the /shop/abc prefix, not the full path.
        Host.visit(activity, "https://shop.example.com/shop/abc/cart");
        assertEquals("/shop/abc", prefs.getString("remembered_route", null));
        // Neither a foreign host nor plain http to the own host may overwrite the stored route, so
        // it still reads /shop/abc after both visits.
        Host.visit(activity, "https://other.example.org/shop/zzz");
        Host.visit(activity, "http://shop.example.com/shop/zzz");
        assertEquals("/shop/abc", prefs.getString("remembered_route", null));
        // A fresh launch with no link lands on the remembered shop rather than the site root.
        assertEquals("https://shop.example.com/shop/abc", Host.loaded(Host.start(null).get()));

        // Visiting /logout clears the stored route, so the next cold start falls back to the root
        // URL.
        Host.visit(activity, "https://shop.example.com/logout");
        assertNull(prefs.getString("remembered_route", null));
        assertEquals("https://shop.example.com/", Host.loaded(Host.start(null).get()));
    }

    @Test
    public void lockRouteHoldsThePageInTheLockedShop() {
        String lock = "{\"lockRoute\": \"/shop/abc\"}";
        // Started with a link into another shop, the locked app loads the locked shop's root
        // instead.
        MainActivity activity = Host.start(lock, "https://shop.example.com/shop/xyz", 140).get();
        assertEquals("https://shop.example.com/shop/abc", Host.loaded(activity));
        WebView web = Host.web(activity);
        // Paths under the locked route pass through unchanged.
        web.loadUrl("https://shop.example.com/shop/abc/cart");
        Host.visit(activity, "https://shop.example.com/shop/abc/cart");
        assertEquals("https://shop.example.com/shop/abc/cart", Host.loaded(activity));
        // A visit to another shop is turned back to the locked shop's root.
        Host.visit(activity, "https://shop.example.com/shop/xyz");
        assertEquals("https://shop.example.com/shop/abc", Host.loaded(activity));
        // Even logout is held, and the page returns to the locked shop instead of leaving it.
        web.loadUrl("https://shop.example.com/logout");
        Host.visit(activity, "https://shop.example.com/logout");
        assertEquals("https://shop.example.com/shop/abc", Host.loaded(activity));

        // A start link that is already inside the locked shop is kept as given, deeper path
        // included.
        activity = Host.start(lock, "https://shop.example.com/shop/abc/orders", 140).get();
        assertEquals("https://shop.example.com/shop/abc/orders", Host.loaded(activity));
    }

    @Test
    public void newIntentLoadsOnlyOwnHttpsLinks() {
        // One controller receives all three links in turn. Only the https link on the own host is
        // loaded, and the later http and foreign links leave it in place.
        ActivityController<MainActivity> controller = Host.start(null);
        for (String link : new String[]{"https://shop.example.com/shop/b", "http://shop.example.com/shop/a",
                "https://other.example.org/shop/a"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        assertEquals("https://shop.example.com/shop/b", Host.loaded(controller.get()));
    }

    @Test
    public void bridgeScriptIsInjectedOnlyIntoTheOwnSite() {
        MainActivity activity = Host.start(null).get();
        WebView web = Host.web(activity);
        // Both page callbacks for a foreign site must leave no evaluated JavaScript at all.
        Host.client(activity).onPageStarted(web, "https://other.example.org/", null);
        Host.client(activity).onPageCommitVisible(web, "https://other.example.org/");
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        Host.client(activity).onPageStarted(web, "https://shop.example.com/", null);
        // For the own site, the evaluated script is exactly the bundled sathi-bridge.js asset,
        // already at onPageStarted.
        assertEquals(activity.asset("sathi-bridge.js"), shadowOf(web).getLastEvaluatedJavascript());
    }
}
