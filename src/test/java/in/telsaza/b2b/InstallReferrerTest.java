/*
 * Checks that the first launch reads the install referrer through the installreferrer library,
 * takes its sathi_route value, stores the shop part of it in the "sathi_app" preferences under
 * remembered_route and opens that shop. GetInstallReferrerService.install sets the referrer the
 * service returns. The tests also cover a route that does not match, a launch that already has a
 * link, a service that cannot be bound, and a referrer read only once.
 */
package in.telsaza.b2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.List;

/** The Play install referrer, through the real installreferrer library and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sathi_app", Context.MODE_PRIVATE);
    }

    @Test
    public void firstLaunchStoresAndOpensTheReferredShop() {
        GetInstallReferrerService.install("utm_source=x&sathi_route=/shop/abc/cart");
        // The route "/shop/abc/cart" is cut to "/shop/abc", both for the page opened and the value
        // stored.
        assertEquals("https://shop.example.com/shop/abc", Host.loaded(Host.start(null).get()));
        assertEquals("/shop/abc", prefs().getString("remembered_route", null));
    }

    @Test
    public void unmatchedRouteOrUsedPageIsNotMoved() {
        // A route with anything before "/shop/" is ignored: the start URL loads and nothing is
        // stored.
        GetInstallReferrerService.install("sathi_route=/x/shop/abc");
        assertEquals("https://shop.example.com/", Host.loaded(Host.start(null).get()));
        assertNull(prefs().getString("remembered_route", null));

        prefs().edit().clear().apply();
        GetInstallReferrerService.install("sathi_route=/shop/abc");
        // With preferences cleared, a launch by link still opens its own link rather than the
        // referred shop.
        MainActivity used = Host.start("https://shop.example.com/orders").get();
        assertEquals("https://shop.example.com/orders", Host.loaded(used));
    }

    @Test
    public void readOnceAndUnavailableServiceTriedAgain() {
        GetInstallReferrerService.install("sathi_route=/shop/abc");
        List<String> unbindable = shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions();
        // Binding the referrer service fails, so the start URL loads and nothing is stored.
        unbindable.add("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE");
        assertEquals("https://shop.example.com/", Host.loaded(Host.start(null).get()));
        assertNull(prefs().getString("remembered_route", null));

        unbindable.clear();
        // Once binding works the next launch reads the referrer, so a failed attempt is not
        // counted as a read.
        assertEquals("https://shop.example.com/shop/abc", Host.loaded(Host.start(null).get()));

        prefs().edit().remove("remembered_route").apply();
        // After a successful read, removing the stored route and setting a new referrer changes
        // nothing: the referrer is read only once.
        GetInstallReferrerService.install("sathi_route=/shop/other");
        assertEquals("https://shop.example.com/", Host.loaded(Host.start(null).get()));
    }
}
