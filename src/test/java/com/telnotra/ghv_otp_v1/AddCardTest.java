/*
 * Robolectric tests of AddCardFragment, reached through MainActivity's bottom navigation after
 * Bank registers and activates a number. add fills the title, serial and SMS code, clears earlier
 * toasts, presses the request button and waits for a toast. The tests check that a new card is
 * stored encrypted with the issued key and listed, and that a second add for the same serial fills
 * the second token slot. They also check that bad input sends nothing, and that failures are
 * counted up to the limit and restart once their start time is over two hours old.
 */
package com.telnotra.ghv_otp_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.core.common.helper.util.AppUtils;
import app.otp.card.AddCardFragment;
import app.otp.storage.CardDao;
import app.otp.storage.model.CardItem;
import otp.crypto.DesCipher;

@RunWith(RobolectricTestRunner.class)
public class AddCardTest {

    private AddCardFragment fragment;

    @Before
    public void activeUserOnTheAddCardScreen() throws Exception {
        Bank.registerAndActivate("09120000003");
        MainActivity main = MainActivityTest.openMain();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_add_card);
        // Idling the main looper lets the fragment switch run before MainActivity.addCardFragment
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (AddCardFragment) MainActivity.addCardFragment;
    }

    @After
    public void closeMain() {
        // closeMain is an instance method of MainActivityTest, so a throwaway instance runs it
        // after each test.
        new MainActivityTest().closeMain();
    }

    private void add(String title, String serial, String smsCode) {
        ((EditText) fragment.getView().findViewById(R.id.txt_card_title)).setText(title);
        ((EditText) fragment.getView().findViewById(R.id.txt_serial_token)).setText(serial);
        ((EditText) fragment.getView().findViewById(R.id.txt_activition_code_token)).setText(smsCode);
        // Reset first, so the wait below sees only a toast produced by this click.
        ShadowToast.reset();
        fragment.getView().findViewById(R.id.btn_req_otp).performClick();
        Bank.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    private static String issuedKey() throws Exception {
        List<String> log = Bank.log();
        // reduce((a, b) -> b) keeps the last successful OtpGenerate reply. get throws if none was
        // logged.
        String line = log.stream().filter(l -> l.startsWith("/api/OtpGenerate -> {\"ResponseCode\":0")).reduce((a, b) -> b).get();
        // The regex keeps only the hex OtpKey value from the logged JSON, which decryptHex then
        // turns back into the plain key.
        String hex = line.replaceAll(".*\"OtpKey\":\"(\\w+)\".*", "$1");
        return DesCipher.decryptHex("CHANGEME", hex);
    }

    private int counter() {
        // IFNULL(MAX(Counter), 0) gives 0 while the table has no rows.
        return (int) DatabaseUtils.longForQuery(AppUtils.getDatabase(Global.appContext), "SELECT IFNULL(MAX(Counter), 0) FROM AddCardRetryCounter", null);
    }

    @Test
    public void aCardIsStoredWithTheIssuedKeyAndListed() throws Exception {
        // Output printed during the add is captured so that the loop below can check that no card
        // number or stored secret appears in it.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            add("Salary", "12345678", "87654321");
        } finally {
            System.setOut(out);
        }
        List<CardItem> cards = new CardDao(Global.appContext).getAll();
        // The literal is the card number the server gives for this serial and SMS code, as the
        // decrypt check below confirms.
        for (String secret : new String[]{"6037991234567890", cards.get(0).cardNo, cards.get(0).tokenPassword1}) {
            assertFalse(secret, printed.toString().contains(secret.trim()));
        }
        assertEquals(1, cards.size());
        assertEquals("6037991234567890", DesCipher.decryptBase64("CHANGEME", cards.get(0).cardNo));
        assertEquals(issuedKey(), DesCipher.decryptBase64("CHANGEME", cards.get(0).tokenPassword1));
        // The first token gets a 60 s duration, and the second slot stays null.
        assertEquals(60, cards.get(0).otpDuration1);
        assertNull(cards.get(0).tokenPassword2);
        assertEquals("", ((EditText) fragment.getView().findViewById(R.id.txt_card_title)).getText().toString());
        // Idle again so the cards list refreshes before its adapter is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) MainActivity.cardsFragment.getView().findViewById(R.id.lvItems)).getAdapter().getCount());

        // A second add with the same serial but another SMS code updates the same card: still one
        // row, now with tokenPassword2 and a 30 s duration.
        add("Salary", "12345678", "11223344");
        cards = new CardDao(Global.appContext).getAll();
        assertEquals(1, cards.size());
        assertEquals(issuedKey(), DesCipher.decryptBase64("CHANGEME", cards.get(0).tokenPassword2));
        assertEquals(30, cards.get(0).otpDuration2);
    }

    @Test
    public void badEntriesGetTheirMessagesAndNothingIsSent() throws Exception {
        int lines = Bank.log().size();
        // An empty title, a 7-digit serial and a 7-digit SMS code each get their own message. The
        // unchanged log size shows that none of them was sent.
        add("", "12345678", "87654321");
        assertEquals("لطفا عنوان کارت را وارد نمائید", ShadowToast.getTextOfLatestToast());
        add("Salary", "1234567", "87654321");
        assertEquals("لطفا کد دریافتی از دستگاه را درست وارد نمائید", ShadowToast.getTextOfLatestToast());
        add("Salary", "12345678", "8765432");
        assertEquals("لطفا کد دریافتی از پیامک را درست وارد نمائید", ShadowToast.getTextOfLatestToast());
        assertEquals(lines, Bank.log().size());
    }

    @Test
    public void failuresAreCountedUntilTooManyRequestsAndAgainAfterTwoHours() throws Exception {
        // Five failures raise the counter from 1 to 5. The sixth attempt is refused even with a
        // good code, and no card is stored.
        for (int i = 1; i <= 5; i++) {
            add("Salary", "12345678", "00000000");
            assertEquals("No card for this serial and SMS code", ShadowToast.getTextOfLatestToast());
            assertEquals(i, counter());
        }
        add("Salary", "12345678", "87654321");
        assertEquals("تعداد درخواست های شما بیش از حد مجاز است.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new CardDao(Global.appContext).getAll().size());

        // two hours on, the counting starts again
        String threeHoursAgo = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 3 * 3600000));
        // Moving StartTime three hours back puts it past the two-hour window, so the next failure
        // restarts the count at 1.
        AppUtils.getDatabase(Global.appContext).execSQL("UPDATE AddCardRetryCounter SET StartTime = ?", new Object[]{threeHoursAgo});
        add("Salary", "12345678", "00000000");
        assertEquals("No card for this serial and SMS code", ShadowToast.getTextOfLatestToast());
        assertEquals(1, counter());
    }
}
