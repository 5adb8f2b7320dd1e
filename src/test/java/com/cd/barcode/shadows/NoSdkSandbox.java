/*
 * Replaces the framework's sandbox-activity check with one that always answers false. As a result,
 * the tab host starts each embedded activity the ordinary way under Robolectric.
 */
package com.cd.barcode.shadows;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host configuration: the tabs' LocalActivityManager asks this; no intent here is a sandbox one. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class NoSdkSandbox {

    /**
     * Static, with the framework's parameter list, so Robolectric can match it to the hidden class
     * named in className.
     */
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
