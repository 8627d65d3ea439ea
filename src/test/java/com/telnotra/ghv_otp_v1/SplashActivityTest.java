/*
 * Runs SplashActivity, advances the main looper 3 seconds so its delayed step runs, and reads the
 * route from the next started activity. The route follows the stored preferences. With nothing
 * stored it goes to Authentication, with MobileNo to Activation, with IsActive "true" added to
 * CreatePassword, and with Password added to Login. A device whose build tags include test-keys
 * gets a dialog and no route.
 */
package com.telnotra.ghv_otp_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.core.common.helper.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private String routeAfterSplash() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Drops the leading dot of the short class name, so ".LoginActivity" becomes
        // "LoginActivity". It returns null when nothing was started.
        return next == null ? null : next.getComponent().getShortClassName().substring(1);
    }

    @Test
    public void freshInstallCopiesTheDatabaseAndGoesToAuthentication() {
        // The database file is checked before any screen of this test is built, so it must already
        // exist once the application is created.
        assertTrue(new File(Global.appContext.getDatabasePath("giotp.sqlite").getPath()).exists());
        assertEquals("AuthenticationActivity", routeAfterSplash());
    }

    @Test
    public void storedStateChoosesTheRoute() {
        // The preferences accumulate within the test, so each later route is reached with every
        // earlier key still set.
        AppUtils.putString("MobileNo", "ABCDEF");
        assertEquals("ActivationActivity", routeAfterSplash());
        AppUtils.putString("IsActive", "true");
        assertEquals("CreatePasswordActivity", routeAfterSplash());
        AppUtils.putString("Password", "secret");
        assertEquals("LoginActivity", routeAfterSplash());
    }

    @Test
    public void aCompromisedDeviceGetsTheWarningAndNoRoute() {
        // Adding test-keys to the build tags makes the splash screen treat the device as
        // compromised.
        ShadowBuild.setTags("release-keys,test-keys");
        assertNull(routeAfterSplash());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
