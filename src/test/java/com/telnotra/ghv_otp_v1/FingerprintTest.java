/*
 * Covers fingerprint login with Robolectric's shadow of the fingerprint service. Before each test
 * the permission is granted and the hardware is marked present. Each test then sets how many
 * fingers are enrolled, either opens the finger page from LoginActivity or builds
 * FingerPrintActivity directly, and makes the shadow report a successful scan. A match must start
 * MainActivity. With no enrolled finger, only the not-available toast may appear.
 */
package com.telnotra.ghv_otp_v1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private ShadowFingerprintManager fingerprints;

    @Before
    public void device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // The shadow is extracted from the same service object the activities obtain, so the later
        // setDefaultFingerprints and authenticationSucceeds calls reach the manager they use.
        fingerprints = org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
    }

    private static String next(Activity activity) {
        // Idles first so work queued after the successful scan runs before the started intent is
        // read. If nothing was started, getComponent is called on null and the test fails.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void aMatchingFingerLogsIn() {
        fingerprints.setDefaultFingerprints(1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_openFingerPage).performClick();
        // The success reaches the callback that the click's authenticate call registered, so the
        // click has to come first.
        fingerprints.authenticationSucceeds();
        assertEquals(".MainActivity", next(login));
    }

    @Test
    public void noEnrolledFingerGetsTheNotAvailableMessage() {
        fingerprints.setDefaultFingerprints(0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_openFingerPage).performClick();
        assertEquals(login.getString(R.string.biometric_error_fingerprint_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fingerPrintActivityWithAMatchOpensMain() {
        fingerprints.setDefaultFingerprints(1);
        FingerPrintActivity activity = Robolectric.buildActivity(FingerPrintActivity.class).setup().get();
        fingerprints.authenticationSucceeds();
        assertEquals(".MainActivity", next(activity));
    }
}
