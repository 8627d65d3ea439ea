/*
 * FingerprintPrompt.authenticate reports through these methods: four reasons it cannot start, then
 * success, a non-matching finger, help, errors and the user pressing the negative button.
 */
package app.otp.crypto.biometric;

/**
 * The answers of a FingerprintPrompt.
 */
public interface FingerprintCallback {

    void onSdkNotSupported();

    void onHardwareNotSupported();

    void onPermissionNotGranted();

    void onNotAvailable();

    void onSuccess();

    void onFailed(String message);

    void onAuthenticationFailed();

    void onHelp(int helpCode, CharSequence helpString);

    void onError(int errorCode, CharSequence errString);

    void onCancelled();
}
