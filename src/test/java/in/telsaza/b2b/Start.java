/*
 * Runs the app once under Robolectric as a real launch would and prints the loaded URL and the
 * user agent for a person to read. It asserts nothing, so it passes whatever loads.
 */
package in.telsaza.b2b;

import android.webkit.WebView;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app under Robolectric as Android starts it, from its
 * launcher entry or with a VIEW intent for -Dsathi.link, and prints what the WebView loads.
 * -Dsathi.referrer sets the Play install referrer that the stand-in in stubs/ answers with.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        String referrer = System.getProperty("sathi.referrer");
        // The referrer is installed before the activity starts, so the store service is in place
        // when the launch looks for it.
        if (referrer != null) GetInstallReferrerService.install(referrer);
        // When sathi.link is not set, null is passed, which starts from the launcher entry without
        // a link.
        MainActivity activity = Host.start(System.getProperty("sathi.link")).get();
        WebView web = Host.web(activity);
        System.out.println("Loaded:     " + Host.loaded(activity));
        System.out.println("User agent: " + web.getSettings().getUserAgentString());
    }
}
