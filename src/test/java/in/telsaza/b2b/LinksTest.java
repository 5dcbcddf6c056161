/*
 * Checks where links the page follows end up: intent: URLs naming this package load in the WebView
 * when they point at the own site, intent: URLs for other apps start those apps as browsable VIEW
 * intents or fall back to their browser_fallback_url, and other schemes open outside with a toast
 * when nothing can take them. Links are fed through Host.follow, whose result is the client's
 * shouldOverrideUrlLoading answer.
 */
package in.telsaza.b2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Link routing: intent: URLs and non-web schemes that the page follows. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Test
    public void intentUrlForThisPackageStaysInTheApp() {
        MainActivity activity = Host.start(null).get();
        // The app handles it (true) and loads the https form of the URL itself.
        assertTrue(Host.follow(activity, "intent://shop.example.com/shop/x#Intent;scheme=https;package=in.telsaza.b2b;end"));
        assertEquals("https://shop.example.com/shop/x", Host.loaded(activity));
        // Same package but a host that is not the own site: handled, yet nothing loads and nothing
        // starts.
        assertTrue(Host.follow(activity, "intent://other.example.org/#Intent;scheme=https;package=in.telsaza.b2b;end"));
        assertEquals("https://shop.example.com/shop/x", Host.loaded(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void intentUrlForAnotherAppOpensItBrowsableOrFallsBack() {
        MainActivity activity = Host.start(null).get();
        // The component named in the URL is dropped and no selector kept, so the system picks the
        // target by filter, with CATEGORY_BROWSABLE added.
        assertTrue(Host.follow(activity, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;"
                + "component=com.example.scan/.Hidden;end"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing://scan/", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
        assertNull(started.getSelector());

        // checkActivities makes starting fail when no activity matches, so the
        // browser_fallback_url (URL-encoded in the S. extra) is loaded instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Host.follow(activity, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;"
                + "S.browser_fallback_url=https%3A%2F%2Fshop.example.com%2Fscan;end");
        assertEquals("https://shop.example.com/scan", Host.loaded(activity));
    }

    @Test
    public void otherSchemesOpenOutsideWithAToastWhenNoAppCan() {
        MainActivity activity = Host.start(null).get();
        // tel: is handled and sent outside as a VIEW intent.
        assertTrue(Host.follow(activity, "tel:+911234567890"));
        Host.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:+911234567890", started.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // No app takes upi:, so the UPI-specific toast shows; mailto: with no app gets the general
        // one.
        Host.follow(activity, "upi://pay?pa=shop@bank");
        Host.idle();
        assertEquals("No UPI app on this phone", ShadowToast.getTextOfLatestToast());
        Host.follow(activity, "mailto:shop@example.com");
        Host.idle();
        assertEquals("No app on this phone can open this", ShadowToast.getTextOfLatestToast());
    }
}
