package com.google.android.finsky.externalreferrer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the Play Store's install-referrer service, an app-store host that is not rebuilt.
 * Under Robolectric it is found as the installreferrer library looks for it: the package
 * com.android.vending at a version the library accepts, a service for its bind action, and a binder
 * answering with the referrer string that its caller set (a test's own call, or the start command's
 * -Dsathi.referrer).
 */
public class GetInstallReferrerService extends IGetInstallReferrerService.Stub {

    public static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", GetInstallReferrerService.class.getName());

    private final String referrer;

    private GetInstallReferrerService(String referrer) {
        this.referrer = referrer;
    }

    /** Answers the library's request with the referrer of the package it names. */
    @Override
    public Bundle c(Bundle request) {
        // The request is never read, so every caller gets the same referrer, and only
        // install_referrer is set, with no timestamps. The Play Store instead answers for the
        // package that asks.
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        return details;
    }

    /** Installs the store and its service, answering every app with this referrer. */
    public static void install(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = COMPONENT.getPackageName();
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.versionCode = 80837300; // the oldest Play Store the library binds to
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(store);
        pm.addServiceIfNotPresent(COMPONENT);
        pm.addIntentFilterForService(COMPONENT,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, new GetInstallReferrerService(referrer));
    }
}
