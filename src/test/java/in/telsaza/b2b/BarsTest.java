/*
 * Checks how MainActivity lays out its page under the system bars: whether the decor view pads
 * itself by the bar insets or lets the page draw beneath them, and how theme colours reach the
 * bars. Each test starts an activity through Host, reports a page visit, then dispatches made-up
 * insets (24 at the top, 48 at the bottom) to the decor view. It then reads back the decor view's
 * padding and the insets it passes on to its children. Edge-to-edge depends on the page being on
 * the own site, the WebView major version, the screen width and the edgeToEdge setting.
 */
package in.telsaza.b2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Edge-to-edge, inset padding, bar colours and icons. */
@RunWith(RobolectricTestRunner.class)
public class BarsTest {

    private static final String OWN = "https://shop.example.com/shop/abc";
    /**
     * System bars and cutout share one mask, so a single Insets value describes all the page must
     * avoid, and lookups use the same mask that the dispatch filled.
     */
    private static final int BARS = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
    private static final WindowInsetsCompat STATUS_24_NAV_48 = new WindowInsetsCompat.Builder()
            .setInsets(BARS, Insets.of(0, 24, 0, 48)).build();

    /** Shows a page, hands the decor view the bars' insets and returns the insets it passes on. */
    private static WindowInsetsCompat show(MainActivity activity, String url, WindowInsetsCompat in) {
        // The visit comes first so the activity knows whether the current page is its own site
        // when it handles the insets; idle then runs anything it posted.
        Host.visit(activity, url);
        Host.idle();
        View decor = activity.getWindow().getDecorView();
        // The result is what the decor view left for its children: any side it kept as padding
        // shows as 0 here.
        return WindowInsetsCompat.toWindowInsetsCompat(decor.dispatchApplyWindowInsets(in.toWindowInsets()), decor);
    }

    private static int top(MainActivity activity) {
        return activity.getWindow().getDecorView().getPaddingTop();
    }

    @Test
    public void edgeToEdgeNeedsOwnSiteNewWebViewNarrowScreenAndSetting() {
        ActivityController<MainActivity> controller = Host.start(null);
        MainActivity activity = controller.get();
        // Own site on a new WebView: the top 24 goes on to the page with no top padding, while the
        // bottom 48 becomes padding and is removed from what is passed on.
        assertEquals(Insets.of(0, 24, 0, 0), show(activity, OWN, STATUS_24_NAV_48).getInsets(BARS));
        assertEquals(0, top(activity));
        assertEquals(48, activity.getWindow().getDecorView().getPaddingBottom());
        // Another site gets the status bar back as padding: top 24.
        show(activity, "https://other.example.org/", STATUS_24_NAV_48);
        assertEquals(24, top(activity));

        show(activity, OWN, STATUS_24_NAV_48);
        // At 900dp width the same own-site page is padded again, so edge-to-edge holds only on the
        // narrow screen here.
        RuntimeEnvironment.setQualifiers("w900dp");
        controller.configurationChange();
        show(activity, OWN, STATUS_24_NAV_48);
        assertEquals(24, top(activity));

        // WebView major 139 with default settings: every bar inset is consumed and nothing reaches
        // the page.
        activity = Host.start("{}", null, 139).get();
        assertEquals(Insets.NONE, show(activity, OWN, STATUS_24_NAV_48).getInsets(BARS));
        // WebView 140 but edgeToEdge turned off keeps the top padding.
        activity = Host.start("{\"edgeToEdge\": false}", null, 140).get();
        show(activity, OWN, STATUS_24_NAV_48);
        assertEquals(24, top(activity));
    }

    @Test
    public void edgeBottomLetsThePageUnderTheNavigationBarUntilTheKeyboardShows() {
        // edgeBottom also passes the 48 navigation bar inset to the page and leaves no bottom
        // padding.
        MainActivity activity = Host.start("{\"edgeBottom\": true}", null, 140).get();
        View decor = activity.getWindow().getDecorView();
        assertEquals(Insets.of(0, 24, 0, 48), show(activity, OWN, STATUS_24_NAV_48).getInsets(BARS));
        assertEquals(0, decor.getPaddingBottom());

        // The same bars plus a visible 300 px keyboard.
        WindowInsetsCompat keyboard = new WindowInsetsCompat.Builder(STATUS_24_NAV_48)
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsetsCompat.Type.ime(), true).build();
        // With the keyboard up the decor view pads 300 at the bottom and passes on only the top 24
        // and no ime inset, so the page sees no bottom inset at all.
        WindowInsetsCompat passed = show(activity, OWN, keyboard);
        assertEquals(300, decor.getPaddingBottom());
        assertEquals(Insets.of(0, 24, 0, 0), passed.getInsets(BARS));
        assertEquals(Insets.NONE, passed.getInsets(WindowInsetsCompat.Type.ime()));
    }

    /**
     * Native graphics make the bar drawable really paint pixels into the bitmap read below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setThemeColoursTheBarsWithReadableIconsAndSurvivesConfigurationChange() {
        ActivityController<MainActivity> controller = Host.start(null);
        MainActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        show(activity, OWN, STATUS_24_NAV_48);
        // The first theme is set on the own site; the second call comes from another site, and the
        // background is cleared before a configuration change.
        Host.sathi(activity).setTheme("#0d47a1", "#ffffff");
        show(activity, "https://other.example.org/", STATUS_24_NAV_48);
        Host.sathi(activity).setTheme("#ffffff", "");
        decor.setBackground(null);
        controller.configurationChange();
        Host.idle();

        WindowInsetsControllerCompat icons = WindowCompat.getInsetsController(activity.getWindow(), decor);
        // Asserts show the own-site colours won: dark blue status bar gets light icons (not light
        // appearance), white navigation bar gets dark ones, and the other site's call left no
        // trace.
        assertFalse(icons.isAppearanceLightStatusBars());
        assertTrue(icons.isAppearanceLightNavigationBars());
        Drawable bars = decor.getBackground();
        // A 10 by 100 bitmap: a pixel near the top shows the status colour, the last row shows the
        // navigation colour.
        Bitmap drawn = Bitmap.createBitmap(10, 100, Bitmap.Config.ARGB_8888);
        bars.setBounds(0, 0, 10, 100);
        bars.draw(new Canvas(drawn));
        assertEquals(0xff0d47a1, drawn.getPixel(5, 5));
        assertEquals(0xffffffff, drawn.getPixel(5, 99));
    }
}
