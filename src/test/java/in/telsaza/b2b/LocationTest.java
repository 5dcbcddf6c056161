/*
 * Checks when MainActivity asks for location: once at launch when askLocationAtLaunch is set, and
 * whenever the page follows a link carrying sm-ask=location. After the answer, a permission denied
 * for good or location services turned off, the app comes back to the asking URL, either at once
 * or on the next resume after the matching settings screen. Permission requests are read through
 * the activity shadow with request code 4101.
 */
package in.telsaza.b2b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Asking for location at launch and for a store page. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * ASK is the intent: link the page follows; BACK is the https URL loaded once the question is
     * settled.
     */
    private static final String ASK =
            "intent://shop.example.com/shop/abc?sm-ask=location#Intent;scheme=https;package=in.telsaza.b2b;end";
    private static final String BACK = "https://shop.example.com/shop/abc?sm-ask=location";

    @Test
    public void launchAsksOnceWhenSet() {
        MainActivity activity = Host.start("{\"askLocationAtLaunch\": true}", null, 140).get();
        assertEquals(4101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second launch with the same setting does not ask again, and neither does a plain
        // launch.
        activity = Host.start("{\"askLocationAtLaunch\": true}", null, 140).get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity = Host.start(null).get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void storeAskReturnsToItsUrlAfterTheAnswer() {
        ActivityController<MainActivity> controller = Host.start(null);
        MainActivity activity = controller.get();
        Host.follow(activity, ASK);
        assertEquals(4101, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Two permissions were requested and both are refused here.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // A first denial: the system would show the dialog again, so the page comes back now.
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        activity.onRequestPermissionsResult(4101, asked, denied);
        assertEquals(BACK, Host.loaded(activity));

        // Denied for good: app settings open, and the page comes back on resume.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);

        // Moving the page away first shows that a permanent denial does not reload the asking URL
        // at once.
        Host.web(activity).loadUrl("https://shop.example.com/");
        Host.follow(activity, ASK);
        // Settings for the app open while the page stays where it was; the resume below brings
        // back the asking URL.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("https://shop.example.com/", Host.loaded(activity));
        controller.pause().resume();
        assertEquals(BACK, Host.loaded(activity));
    }

    @Test
    public void locationServicesOffOpenLocationSettings() {
        ActivityController<MainActivity> controller = Host.start(null);
        MainActivity activity = controller.get();
        // Permission granted but location turned off: location settings open, and resuming returns
        // to the asking URL.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        Host.follow(activity, ASK);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertEquals(BACK, Host.loaded(activity));
    }
}
