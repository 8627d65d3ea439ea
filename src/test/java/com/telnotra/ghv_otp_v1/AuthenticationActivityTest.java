/*
 * Robolectric tests of AuthenticationActivity through the Bank helper. A valid number starts
 * ActivationActivity, adds one issued code and stores the number encrypted. A 10-digit number
 * shows the validation toast and starts nothing.
 */
package com.telnotra.ghv_otp_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.core.common.helper.util.AppUtils;
import otp.crypto.DesCipher;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {

    @Test
    public void aNumberSentIsStoredAndActivationOpens() throws Exception {
        int before = Bank.codes("09120000001").size();
        AuthenticationActivity activity = Bank.register("09120000001");
        Bank.waitFor(() -> Bank.nextStarted(activity) != null);
        assertEquals(ActivationActivity.class.getName(), Bank.nextStarted(activity).getComponent().getClassName());
        assertEquals(before + 1, Bank.codes("09120000001").size());
        // Decrypting the stored hex gives the number with its five leading zeros.
        assertEquals("0000009120000001", DesCipher.decryptHex("CHANGEME", AppUtils.getString("MobileNo")));
    }

    @Test
    public void aShortNumberGetsAMessageAndNoRequest() throws Exception {
        int lines = Bank.log().size();
        AuthenticationActivity activity = Bank.register("0912000000");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("لطفا شماره موبایل را درست وارد نمائید", ShadowToast.getTextOfLatestToast());
        assertNull(Bank.nextStarted(activity));
        // MobileNo keeps its earlier value "0", because putString runs only on a successful reply.
        assertEquals("0", AppUtils.getString("MobileNo"));
        // An unchanged log size shows that no request was sent.
        assertEquals(lines, Bank.log().size());
    }
}
