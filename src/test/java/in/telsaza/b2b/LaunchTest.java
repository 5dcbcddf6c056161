/*
 * Checks that a launcher start loads the start URL and that the WebView user agent ends with the
 * app tag naming the b2b flavour.
 */
package in.telsaza.b2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherLandsOnStartUrlWithAppUserAgent() {
        MainActivity activity = Host.start(null).get();
        assertEquals("https://shop.example.com/", Host.loaded(activity));
        assertTrue(Host.web(activity).getSettings().getUserAgentString().endsWith(" SathiApp/1.0 (b2b)"));
    }
}
