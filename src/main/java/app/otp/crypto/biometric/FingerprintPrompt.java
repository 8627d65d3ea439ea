/*
 * Shows an AlertDialog built from a Builder's texts while FingerprintManager listens for a finger,
 * and forwards each outcome to a FingerprintCallback. authenticate checks, in order, the SDK
 * level, the hardware, the USE_FINGERPRINT permission and enrolled fingerprints. It stops at the
 * first check that fails, reports it through one callback and shows nothing. The dialog and the
 * CancellationSignal are kept in fields so that cancel can stop a running scan and close the
 * dialog from outside.
 */
package app.otp.crypto.biometric;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.appcompat.app.AlertDialog;

/**
 * A fingerprint dialog on the platform's FingerprintManager.
 */
public class FingerprintPrompt {

    public static class Builder {
        public final Context context;
        public String title;
        public String subtitle;
        public String description;
        public String negativeButtonText;

        public Builder(Context context) {
            this.context = context;
        }
    }

    public final Builder builder;
    public CancellationSignal cancellationSignal;
    public AlertDialog dialog;

    public FingerprintPrompt(Builder builder) {
        this.builder = builder;
    }

    @SuppressWarnings("deprecation")
    public void authenticate(final FingerprintCallback callback) {
        Context context = builder.context;
        // FingerprintManager exists only from API 23, so this check must come before
        // getSystemService and the cast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onSdkNotSupported();
            return;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected()) {
            callback.onHardwareNotSupported();
            return;
        }
        if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionNotGranted();
            return;
        }
        if (!manager.hasEnrolledFingerprints()) {
            callback.onNotAvailable();
            return;
        }
        // Subtitle and description are joined by string concatenation, so a null one appears in
        // the message as the text "null".
        dialog = new AlertDialog.Builder(context)
                .setTitle(builder.title)
                .setMessage(builder.subtitle + "\n" + builder.description)
                .setNegativeButton(builder.negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The button only reports cancellation. The scan started below keeps
                        // running unless the caller also calls cancel.
                        callback.onCancelled();
                    }
                })
                .create();
        dialog.show();
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dialog.dismiss();
                callback.onSuccess();
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that does not match keeps the dialog open and the scan running. Only
                // success and errors dismiss the dialog.
                callback.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // An error ends the scan, so the dialog is closed before the caller is told.
                dialog.dismiss();
                callback.onError(errorCode, errString);
            }
        }, null);
    }

    public void cancel() {
        // Either field may still be null if authenticate stopped at an early check or was never
        // called.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
