/*
 * Drives CreatePasswordActivity and LoginActivity by typing into fields and clicking buttons. It
 * reads each outcome from the latest toast, the next started activity and CredentialStore. A saved
 * password leads to LoginActivity, and a correct login leads to MainActivity. Mismatched, short or
 * wrong entries show a toast and start nothing. The forgot dialog either keeps the stored password
 * or clears it together with the Card table and then opens password creation.
 */
package com.telnotra.ghv_otp_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.common.helper.util.AppUtils;
import app.otp.storage.CredentialStore;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started, so tests can assert that a screen stayed put.
        // getNextStartedActivity consumes the intent.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static CreatePasswordActivity create(String password, String repeat) {
        CreatePasswordActivity create = Robolectric.buildActivity(CreatePasswordActivity.class).setup().get();
        type(create, R.id.txt_pass, password);
        type(create, R.id.txt_pass_repeat, repeat);
        create.findViewById(R.id.btn_save).performClick();
        return create;
    }

    private static LoginActivity logIn(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.txt_pass, password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void aCreatedPasswordLogsIn() {
        // An 8-character password, inside the 7 to 16 range that the length toast states.
        assertEquals(".LoginActivity", next(create("secret12", "secret12")));
        assertEquals(".MainActivity", next(logIn("secret12")));
    }

    @Test
    public void mismatchedOrShortEntriesStoreNothing() {
        CreatePasswordActivity create = create("secret12", "secret13");
        assertEquals("رمز عبور و تکرار آن یکسان نیستند", ShadowToast.getTextOfLatestToast());
        // "secret" has 6 characters, one below the minimum, so this is rejected on length even
        // though both entries match.
        create("secret", "secret");
        assertEquals("رمز عبور باید بین 7 تا 16 کاراکتر باشد", ShadowToast.getTextOfLatestToast());
        // With nothing stored, the getter gives an empty string rather than null.
        assertEquals("", CredentialStore.getPassword());
        // Only the activity with mismatched entries is checked for a started screen; the one for
        // the short entry is not.
        assertNull(next(create));
    }

    @Test
    public void aWrongOrShortPasswordStaysOnTheScreen() {
        next(create("secret12", "secret12"));
        LoginActivity login = logIn("secret13");
        assertEquals("رمز ورود اشتباه است", ShadowToast.getTextOfLatestToast());
        assertNull(next(login));
        // "short" has 5 characters and gets the enter-password toast rather than the
        // wrong-password one.
        logIn("short");
        assertEquals("لطفا رمز عبور را  وارد نمایید", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotWithYesEmptiesCardsAndPasswordAndNoKeepsThem() {
        // Seeds the "Password" preference, which CredentialStore.getPassword reads back as the
        // assert below shows, and a Card row with only a number and a title.
        AppUtils.putString("Password", "stored");
        AppUtils.getDatabase(Global.appContext).execSQL("INSERT INTO Card (CardNo, CardTitle) VALUES ('x', 'y')");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_forgot).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("stored", CredentialStore.getPassword());
        login.findViewById(R.id.btn_forgot).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", CredentialStore.getPassword());
        // The positive choice empties the Card table and the stored password, then starts password
        // creation.
        assertEquals(0, DatabaseUtils.queryNumEntries(AppUtils.getDatabase(login), "Card"));
        assertEquals(".CreatePasswordActivity", next(login));
    }
}
