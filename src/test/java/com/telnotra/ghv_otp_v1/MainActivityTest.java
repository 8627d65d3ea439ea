/*
 * Exercises the main card screen. Cards are written straight into the database in the encrypted
 * form the app reads. MainActivity is opened through openMain, and the passwords on screen are
 * compared with values recomputed by HotpGenerator for the current time step. Every opened
 * controller is recorded in a shared static list and torn down after each test; SettingsTest also
 * uses this list. Some tests sleep in real time to cross a period boundary, so they take seconds.
 */
package com.telnotra.ghv_otp_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.otp.CardListAdapter;
import app.otp.crypto.HotpGenerator;
import app.otp.storage.CardDao;
import app.otp.storage.model.CardItem;
import otp.crypto.DesCipher;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Hex keys, given unchanged both to HotpGenerator in expected and, encrypted, to the stored
     * cards.
     */
    static final String KEY1 = "3132333435363738393031323334353637383930";
    static final String KEY2 = "0102030405060708090A0B0C0D0E0F1011121314";

    /**
     * Static so that SettingsTest, which calls openMain, records its controllers here as well;
     * closeMain empties the list after destroying them.
     */
    static final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    // MainActivity keeps its fragments in static fields: each test's activity is destroyed, as on a phone
    static MainActivity openMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void closeMain() {
        for (ActivityController<MainActivity> controller : opened) {
            // Steps each activity through pause, stop and destroy, the order a real teardown
            // follows.
            controller.pause().stop().destroy();
        }
        opened.clear();
    }

    static void addCard(String cardNo, String key1, int duration1, String key2, int duration2) {
        CardItem card = new CardItem();
        // The number and keys are stored as base64 from DesCipher. A 16-digit number and a
        // 40-character key each fill whole 8-byte blocks, whereas PublicCallsTest shows that a
        // partial block gives "". The title takes the digits from index 12 on, so
        // "6037991234567890" gives "Card 7890". A null key is stored as null.
        card.cardNo = DesCipher.encryptBase64("CHANGEME", cardNo);
        card.cardTitle = "Card " + cardNo.substring(12);
        card.tokenPassword1 = key1 == null ? null : DesCipher.encryptBase64("CHANGEME", key1);
        card.tokenPassword2 = key2 == null ? null : DesCipher.encryptBase64("CHANGEME", key2);
        card.otpDuration1 = duration1;
        card.otpDuration2 = duration2;
        new CardDao(Global.appContext).insert(card);
    }

    static String expected(String key, int duration, int digits) throws Exception {
        // The time step is the epoch seconds divided by the duration, and the code is zero-padded
        // to the given number of digits. For example, at 1,000,003 s with duration 5 the step is
        // 200,000, and a code of 42 with 4 digits becomes "0042".
        int code = new HotpGenerator().generate(System.currentTimeMillis() / 1000 / duration, digits, key);
        return String.format("%0" + digits + "d", code);
    }

    static View firstCard(MainActivity activity) {
        ListView list = activity.findViewById(R.id.lvItems);
        // Without a measure and layout pass the ListView creates no child rows, and getChildAt(0)
        // would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(0);
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    static void sleepUntil(long millisIntoPeriod, long period) throws InterruptedException {
        long now = System.currentTimeMillis();
        // Sleeps until the current time modulo period equals millisIntoPeriod. Adding period
        // before the last modulo keeps the result non-negative. For example, with period 5000,
        // target 100 and now mod 5000 = 4800, it sleeps (100 - 4800 + 5000) % 5000 = 300 ms.
        Thread.sleep((millisIntoPeriod - now % period + period) % period);
    }

    @Test
    public void aCardShowsThePasswordsOfThePeriodAndTheNextOnesAfterIt() throws Exception {
        addCard("6037991234567890", KEY1, 5, KEY2, 5);
        // Starting 100 ms into a 5-second step leaves time to open the screen and read the row
        // before the step changes; the assert below confirms that it did not change.
        sleepUntil(100, 5000);
        long period = System.currentTimeMillis() / 5000;
        MainActivity activity = openMain();
        View card = firstCard(activity);
        assertEquals("عنوان کارت: Card 7890", text(card, R.id.txt_card_title));
        assertEquals("6037991234567890", text(card, R.id.txt_card_no));
        // The first password is read with 4 digits and the second with 7, matching what the row
        // shows for each key.
        String before = expected(KEY1, 5, 4);
        assertEquals(period, System.currentTimeMillis() / 5000);
        assertEquals("رمز اول: " + before, text(card, R.id.txt_pass1));
        assertEquals("رمز دوم: " + expected(KEY2, 5, 7), text(card, R.id.txt_pass2));

        // Sleeps until 1.5 s into the next 5-second step, then idles so the refresh updates the
        // row. The assertFalse confirms the expected code really moved on, so the next checks show
        // an update rather than an old value.
        Thread.sleep((period + 1) * 5000 + 1500 - System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(before.equals(expected(KEY1, 5, 4)));
        assertEquals("رمز اول: " + expected(KEY1, 5, 4), text(card, R.id.txt_pass1));
        assertEquals("رمز دوم: " + expected(KEY2, 5, 7), text(card, R.id.txt_pass2));

        card.findViewById(R.id.button_copy1).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first copy button must place the current first password on the clipboard.
        assertEquals(expected(KEY1, 5, 4), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aCardWithOneKeyShowsOnlyItWhileTheRefreshRuns() throws Exception {
        addCard("6219860000111122", KEY1, 60, null, 0);
        MainActivity activity = openMain();
        View card = firstCard(activity);
        // Gives the running refresh time to fire before the looper is idled, so the visibility
        // checks see a refreshed row.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, card.findViewById(R.id.txt_pass1).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.txt_pass2).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.button_copy2).getVisibility());
        assertEquals("رمز اول: " + expected(KEY1, 60, 4), text(card, R.id.txt_pass1));

        // the list hands the row on to a card that has both keys
        addCard("6037991234567890", KEY1, 60, KEY2, 30);
        ListView list = activity.findViewById(R.id.lvItems);
        // Builds a separate adapter over every stored card. Position 0's row is passed as the
        // convertView for position 1, which checks that the views hidden for the one-key card are
        // shown again for the two-key card.
        CardListAdapter adapter = new CardListAdapter(activity, new CardDao(activity).getAll());
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_pass2).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_copy2).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.txt_otp_key2).getVisibility());
        assertEquals("رمز دوم: " + expected(KEY2, 30, 7), text(row, R.id.txt_pass2));
        // This adapter starts its own timer, which is cancelled here so it does not keep running
        // after the test.
        adapter.timer.cancel();
    }

    @Test
    public void theNavigationShowsTheChosenFragment() throws Exception {
        // Snapshots the live threads before opening the screen. The new thread whose name starts
        // with "Timer-", the naming java.util.Timer uses, is then the card list's refresh.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainActivity activity = openMain();
        Thread refresh = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_add_card);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.addCardFragment.isVisible());
        assertFalse(MainActivity.cardsFragment.isVisible());
        navigation.setSelectedItemId(R.id.navigation_settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.settingsFragment.isVisible());
        assertFalse(MainActivity.addCardFragment.isVisible());
        navigation.setSelectedItemId(R.id.navigation_cards);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.cardsFragment.isVisible());
        // the card list's new view has its own refresh; the old one's stops
        refresh.join(2000);
        assertFalse(refresh.isAlive());
    }

    @Test
    public void aRecreatedScreenHoldsEachFragmentOnce() {
        openMain();
        opened.get(0).recreate();
        // After recreation the fragment manager must hold exactly three fragments, with no copies
        // added on top of the restored ones.
        assertEquals(3, opened.get(0).get().getSupportFragmentManager().getFragments().size());
        assertTrue(MainActivity.cardsFragment.isVisible());
    }

    @Test
    public void backTwiceOpensTheExitDialogAndAPauseNotResumedClosesAfterThreeMinutes() {
        MainActivity activity = openMain();
        // A single back press must show no dialog; only the second one opens the exit dialog.
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // A 100 s pause followed by a resume must not close the screen. The next pause is checked
        // at 179 s, where the screen is still open, and at 181 s, where it is past three minutes
        // and the activity is finishing.
        opened.get(0).pause();
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
        opened.get(0).resume();
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        opened.get(0).pause();
        ShadowLooper.idleMainLooper(179, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }
}
