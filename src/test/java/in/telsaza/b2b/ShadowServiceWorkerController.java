/*
 * Makes ServiceWorkerController.getInstance return a controller that does nothing, so the app's
 * WebView setup can finish under Robolectric.
 */
package in.telsaza.b2b;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host side: Robolectric has no WebView, and its ServiceWorkerController.getInstance throws. This
 * gives Capacitor's Bridge a controller that takes the client it sets; no service worker ever runs.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Each call builds a new controller, so nothing set on one is seen through another.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Any caller that asks for service-worker settings gets null and has nothing to
                // configure.
                return null;
            }

            // The client is dropped, and since no worker runs it is never called.
            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
