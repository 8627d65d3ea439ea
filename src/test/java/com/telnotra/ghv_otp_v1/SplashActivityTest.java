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
import org.robolectric.shadows.ShadowLooper;

import app.core.common.helper.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Class<?> routeAfterSplash() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName().equals(AuthenticationActivity.class.getName()) ? AuthenticationActivity.class
                : next.getComponent().getClassName().equals(LoginActivity.class.getName()) ? LoginActivity.class
                : next.getComponent().getClassName().equals(CreatePasswordActivity.class.getName()) ? CreatePasswordActivity.class
                : ActivationActivity.class;
    }

    @Test
    public void freshInstallCopiesTheDatabaseAndGoesToAuthentication() {
        assertTrue(new File(Global.appContext.getDatabasePath("giotp.sqlite").getPath()).exists());
        assertEquals(AuthenticationActivity.class, routeAfterSplash());
    }

    @Test
    public void storedStateChoosesTheRoute() {
        AppUtils.putString("MobileNo", "ABCDEF");
        assertEquals(ActivationActivity.class, routeAfterSplash());
        AppUtils.putString("IsActive", "true");
        assertEquals(CreatePasswordActivity.class, routeAfterSplash());
        AppUtils.putString("Password", "secret");
        assertEquals(LoginActivity.class, routeAfterSplash());
    }
}
