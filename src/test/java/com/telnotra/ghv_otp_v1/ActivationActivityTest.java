/*
 * Robolectric tests of ActivationActivity through the Bank helper. Before each test, NUMBER is
 * registered through AuthenticationActivity, the test waits until that screen has started the next
 * one, and a fresh ActivationActivity is built. The tests cover a correct code opening
 * CreatePasswordActivity and setting IsActive, and a wrong code being counted without leaving the
 * screen. They also cover a resend adding both a code and a counter, the five-in-two-hours request
 * limit, and a two-minute clock gap that sends nothing.
 */
package com.telnotra.ghv_otp_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.core.common.helper.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {

    private static final String NUMBER = "09120000002";
    private ActivationActivity activity;

    @Before
    public void registerAndOpen() throws Exception {
        AuthenticationActivity registration = Bank.register(NUMBER);
        Bank.waitFor(() -> Bank.nextStarted(registration) != null);
        // Pops the started intent so that the registration activity's queue is left empty.
        shadowOf(registration).getNextStartedActivity();
        activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
    }

    /**
     * Returns Counter from the first row of the named table, or 0 when it has no rows. The table
     * name is concatenated into the SQL, so it must be a literal.
     */
    private int counter(String table) {
        Cursor cursor = AppUtils.getDatabase(activity).rawQuery("SELECT Counter FROM " + table, null);
        int counter = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return counter;
    }

    @Test
    public void theLoggedCodeActivatesAndOpensCreatePassword() throws Exception {
        List<String> codes = Bank.codes(NUMBER);
        ((EditText) activity.findViewById(R.id.txt_activitioncode)).setText(codes.get(codes.size() - 1));
        // No button is pressed: setting the text alone is what sends the code here.
        Bank.waitFor(() -> Bank.nextStarted(activity) != null);
        assertEquals(CreatePasswordActivity.class.getName(), Bank.nextStarted(activity).getComponent().getClassName());
        assertEquals("true", AppUtils.getString("IsActive"));
    }

    @Test
    public void aWrongCodeIsCountedAndTheScreenStays() throws Exception {
        // The last issued code selects a surely wrong one below: "1111" if it is "0000", otherwise
        // "0000".
        String code = Bank.codes(NUMBER).get(Bank.codes(NUMBER).size() - 1);
        ((EditText) activity.findViewById(R.id.txt_activitioncode)).setText(code.equals("0000") ? "1111" : "0000");
        Bank.waitFor(() -> counter("WrongActivationCodeRetryCounter") == 1);
        assertEquals("Wrong activation code", ShadowToast.getTextOfLatestToast());
        // No started screen and IsActive still "false" show that a wrong code changes only the
        // counter.
        assertNull(Bank.nextStarted(activity));
        assertEquals("false", AppUtils.getString("IsActive"));
    }

    @Test
    public void resendSendsASecondCodeAndCountsIt() throws Exception {
        int codes = Bank.codes(NUMBER).size();
        // Registration already counted one request, so one resend makes two.
        assertEquals(1, counter("RetryCounter"));
        activity.findViewById(R.id.btn_retry).performClick();
        Bank.waitFor(() -> counter("RetryCounter") == 2);
        assertEquals(codes + 1, Bank.codes(NUMBER).size());
    }

    @Test
    public void fiveRequestsInTwoHoursAreTheLimitUntilTheTwoHoursPass() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date now = new Date();
        String hourAgo = format.format(new Date(now.getTime() - 3600000));
        // With 4 earlier requests an hour ago, another is allowed. At 5 it is refused, and no
        // reset is flagged.
        assertTrue(activity.isRetryAllowed(4, hourAgo, now));
        assertFalse(activity.isRetryAllowed(5, hourAgo, now));
        assertFalse(activity.counterResetDue);
        // A window start 2 h 1 s back allows even 5, sets counterResetDue, and sets
        // counterResetTime to now in the same dd/MM/yyyy HH:mm:ss form.
        assertTrue(activity.isRetryAllowed(5, format.format(new Date(now.getTime() - 2 * 3600000 - 1000)), now));
        assertTrue(activity.counterResetDue);
        assertEquals(format.format(now), activity.counterResetTime);
    }

    @Test
    public void aServerClockTwoMinutesOffAsksToSetTheClockAndSendsNothing() throws Exception {
        int lines = Bank.log().size();
        ((EditText) activity.findViewById(R.id.txt_activitioncode)).setText("12");
        // A server time 120000 ms ahead of the device is passed in directly, so the typed code
        // must never reach the log.
        activity.checkTimeDifference(new Date(System.currentTimeMillis() + 120000), 1);
        assertEquals("لطفا ساعت و تاریخ گوشی را به روز رسانی کنید", ShadowToast.getTextOfLatestToast());
        // The sleep gives any stray request time to be logged before the log size is compared.
        Thread.sleep(300);
        assertEquals(lines, Bank.log().size());
    }
}
