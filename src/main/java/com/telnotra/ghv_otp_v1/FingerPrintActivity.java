/*
 * Runs a fingerprint check as soon as the activity is created and opens MainActivity when it
 * succeeds. onCreate fills a FingerprintPrompt.Builder with title, subtitle, description and
 * negative-button text from string resources, builds the prompt and starts it with this activity
 * as the callback, so the FingerprintCallback methods below receive the outcome. Every outcome
 * other than success shows a long toast and leaves the activity open, and a cancellation also
 * cancels the prompt.
 */
package com.telnotra.ghv_otp_v1;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.otp.crypto.biometric.FingerprintCallback;
import app.otp.crypto.biometric.FingerprintPrompt;

public class FingerPrintActivity extends AppCompatActivity implements FingerprintCallback {
    /**
     * Kept as a field so that onCancelled can reach the same prompt that onCreate built and
     * started.
     */
    public FingerprintPrompt fingerprintPrompt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure the fingerprint prompt texts
        FingerprintPrompt.Builder builder = new FingerprintPrompt.Builder(this);
        builder.title = this.getString(R.string.biometric_title);
        builder.subtitle = this.getString(R.string.biometric_subtitle);
        builder.description = this.getString(R.string.biometric_description);
        builder.negativeButtonText = this.getString(R.string.biometric_negative_button_text);
        fingerprintPrompt = new FingerprintPrompt(builder);

        // Start the prompt
        fingerprintPrompt.authenticate(this);
    }

    @Override
    public void onError(int errorCode, CharSequence errString) {
        // errString is passed to the toast exactly as the prompt reported it.
        Toast.makeText(getApplicationContext(), errString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailed(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onHelp(int helpCode, CharSequence helpString) {
        Toast.makeText(getApplicationContext(), helpString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNotAvailable() {
        Toast.makeText(getApplicationContext(), this.getString(R.string.biometric_error_fingerprint_not_available), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onHardwareNotSupported() {
        Toast.makeText(getApplicationContext(), this.getString(R.string.biometric_error_hardware_not_supported), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationFailed() {
        Toast.makeText(getApplicationContext(), this.getString(R.string.biometric_failure), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSdkNotSupported() {
        Toast.makeText(getApplicationContext(), this.getString(R.string.biometric_error_sdk_not_supported), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancelled() {
        Toast.makeText(getApplicationContext(), this.getString(R.string.biometric_cancelled), Toast.LENGTH_LONG).show();
        // Shows the toast, then cancels the prompt that onCreate stored in fingerprintPrompt.
        fingerprintPrompt.cancel();
    }

    @Override
    public void onSuccess() {
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(mainIntent);
        // Finishing after starting MainActivity takes this screen off the back stack, so pressing
        // back in MainActivity does not return to the fingerprint check.
        finish();
    }

    @Override
    public void onPermissionNotGranted() {
        Toast.makeText(getApplicationContext(), this.getString(R.string.biometric_error_permission_not_granted), Toast.LENGTH_LONG).show();
    }
}
