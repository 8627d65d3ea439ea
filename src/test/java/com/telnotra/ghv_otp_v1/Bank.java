/*
 * Drives phone-number registration and activation through the app's own screens under Robolectric,
 * then reads the activation codes back from the lines in stubs/bank.log. waitFor polls a condition
 * and drains the main looper between checks, so callbacks posted to the main thread can run.
 * register enters the number and presses send. registerAndActivate then waits for the next screen,
 * builds ActivationActivity, types the newest logged code and waits for the screen after that.
 * Each wait consumes the started-activity intent it saw, so the next wait only sees an intent
 * started later.
 */
package com.telnotra.ghv_otp_v1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.keystore.AndroidKeyStoreProvider;

/** Test helpers for the flows that talk to the bank stand-in (stubs/start) and chrony. */
final class Bank {

    /**
     * Checks the condition every 50 ms and idles the main looper on each pass. It fails the test
     * with "timed out" once 20 seconds have passed. An interrupt is rethrown as an unchecked
     * exception.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static List<String> log() throws Exception {
        return Files.readAllLines(Path.of("stubs/bank.log"));
    }

    /** The activation codes the stand-in has sent to the number, oldest first. */
    static List<String> codes(String number) throws Exception {
        // Keeps lines that start with "SMS to <number>:" and takes their last four characters, so
        // it relies on each such line ending with the code. For example, a line ending "code 0427"
        // gives "0427". The list keeps the file's order.
        return log().stream().filter(l -> l.startsWith("SMS to " + number + ":")).map(l -> l.substring(l.length() - 4)).toList();
    }

    static Intent nextStarted(Activity activity) {
        // Peeks without consuming the intent, so waitFor can call this repeatedly without losing
        // the intent it is waiting for.
        return shadowOf(activity).peekNextStartedActivity();
    }

    /** Registers the number through AuthenticationActivity; returns the activity. */
    static AuthenticationActivity register(String number) {
        // The keystore provider and the READ_PHONE_STATE grant are both set before the activity is
        // built and set up, so both are in place when its setup code runs.
        AndroidKeyStoreProvider.register();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txt_mobile)).setText(number);
        activity.findViewById(R.id.btn_send).performClick();
        return activity;
    }

    /** Registers the number and activates it with the code the stand-in logged. */
    static void registerAndActivate(String number) throws Exception {
        AuthenticationActivity registration = register(number);
        waitFor(() -> nextStarted(registration) != null);
        // Pops the intent so that the state of the registration screen no longer holds it once
        // activation begins.
        shadowOf(registration).getNextStartedActivity();
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        List<String> codes = codes(number);
        ((EditText) activation.findViewById(R.id.txt_activitioncode)).setText(codes.get(codes.size() - 1));
        waitFor(() -> nextStarted(activation) != null);
        shadowOf(activation).getNextStartedActivity();
    }
}
