/*
 * Login screen that lets the user into MainActivity with a password or a fingerprint, and offers a
 * reset that deletes the saved cards. On the password path, checkPassword checks the length,
 * left-pads the input with 'F' to 16 characters, decrypts the stored password from CredentialStore
 * with DesCipher and secretKey, and compares the two strings. On the fingerprint path, each press
 * of the button builds a FingerprintPrompt, and the FingerprintCallback methods receive the
 * result, handling it the same way FingerPrintActivity does. Confirming the forgot dialog empties
 * the Card table, clears the stored password and opens CreatePasswordActivity.
 */
package com.telnotra.ghv_otp_v1;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.core.common.helper.util.AppUtils;

import app.otp.storage.CredentialStore;
import app.otp.storage.DatabaseHelper;

import otp.crypto.DesCipher;
import app.otp.crypto.biometric.FingerprintCallback;
import app.otp.crypto.biometric.FingerprintPrompt;

public class LoginActivity extends AppCompatActivity implements FingerprintCallback {
    public EditText passwordInput;
    public AppCompatButton loginButton;
    public AppCompatButton fingerprintButton;
    public AppCompatButton forgotButton;
    /**
     * Key passed to DesCipher.decryptBase64. It is assigned in onCreate, so checkPassword depends
     * on onCreate having run first.
     */
    public String secretKey;
    /**
     * Replaced by a new prompt on each press of the fingerprint button, so onCancelled cancels the
     * prompt built most recently.
     */
    public FingerprintPrompt fingerprintPrompt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set the application's layout direction to RTL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // setLayoutDirection exists only from API 17 (JELLY_BEAN_MR1), which is why the
            // version check is needed.
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        AppUtils.applyFont(this,"SERIF","fonts/BYekan.ttf");

        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPassword();
            }
        });
        fingerprintButton = findViewById(R.id.btn_openFingerPage);
        fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Configure the fingerprint prompt texts
                FingerprintPrompt.Builder builder = new FingerprintPrompt.Builder(LoginActivity.this);
                builder.title = LoginActivity.this.getString(R.string.biometric_title);
                builder.subtitle = LoginActivity.this.getString(R.string.biometric_subtitle);
                builder.description = LoginActivity.this.getString(R.string.biometric_description);
                builder.negativeButtonText = LoginActivity.this.getString(R.string.biometric_negative_button_text);
                fingerprintPrompt = new FingerprintPrompt(builder);

                // Start the prompt
                fingerprintPrompt.authenticate(LoginActivity.this);
            }
        });

        forgotButton = findViewById(R.id.btn_forgot);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeactivateDialog();
            }
        });

        passwordInput = findViewById(R.id.txt_pass);
        secretKey = "rvfnaped";
    }

    /**
     * Accepts any input of 7 or more characters. Shorter or empty input shows a toast and returns
     * false, and checkPassword then does nothing more.
     */
    public boolean isPasswordValid(String password) {
        if (password.equals("") || password.length() < 7)
        {
            Toast.makeText(this, "لطفا رمز عبور را  وارد نمایید", Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        else
            return true;
    }

    public void checkPassword(){
        try {
            String inputPassword = passwordInput.getText().toString();

            if(isPasswordValid(inputPassword))
            {
                // left-pad the entered password with 'F' up to 16 characters (a longer one stays as it is)
                String paddedPassword = "FFFFFFFFFFFFFFFF".substring(Math.min(inputPassword.length(), 16)) + inputPassword;

                String DBPassword=CredentialStore.getPassword();
                // An exception while reading or decrypting the stored password falls into the
                // catch below, which shows a general error toast instead of crashing.
                String DBPassword_dec = DesCipher.decryptBase64(secretKey, DBPassword);
                // This is an exact string comparison, so the decrypted stored value must carry the
                // same 'F' padding.
                if(DBPassword_dec.equals(paddedPassword))
                {
                    // Start the Home activity
                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(mainIntent);
                    // Finishing removes the login screen from the back stack, so pressing back in
                    // MainActivity does not return here.
                    finish();
                }
                else
                {
                    Toast.makeText(this, "رمز ورود اشتباه است", Toast.LENGTH_LONG).show();
                }
            }
        }
        catch(Exception ex)
        {
            Toast.makeText(getApplicationContext(),"عملیات با خطا مواجه شد",Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Both dialog buttons share this listener. Only BUTTON_POSITIVE does anything, so the negative
     * button just closes the dialog.
     */
    public final DialogInterface.OnClickListener clearCardsListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                try {
                    Context context = getApplicationContext();
                    SQLiteDatabase db = AppUtils.getDatabase(context);
                    new DatabaseHelper(context);

                    // If any step throws, the remaining steps are skipped, including opening
                    // CreatePasswordActivity, and a general error toast is shown. Rows already
                    // deleted stay deleted.
                    db.execSQL("DELETE FROM Card ");
                    CredentialStore.setPassword("");

                    Intent actForgetPass = new Intent(getApplicationContext(), CreatePasswordActivity.class);
                    // This activity is not finished here, so it stays on the back stack under
                    // CreatePasswordActivity.
                    startActivity(actForgetPass);
                }
                catch(Exception ex)
                {
                    Toast.makeText(getApplicationContext(),"عملیات با خطا مواجه شد",Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Uses a padded 16dp TextView as the dialog content instead of setMessage. Any exception while
     * building the dialog is caught and ignored, and then no dialog appears.
     */
    public void showDeactivateDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);

            TextView myMsg = new TextView(this);
            myMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            myMsg.setPadding(20, 20, 20, 20);

            String msg = "انجام این عملیات باعث پاک شدن کارت های ثبتی شما می شود،آیا مایل به انجام این عمل می باشید؟";
            myMsg.setText(msg);
            // dialog content view
            builder.setView(myMsg);
            // positive and negative buttons share the same listener
            builder.setPositiveButton("بله", clearCardsListener);
            builder.setNegativeButton("خیر", clearCardsListener);
            builder.create().show();
        } catch (Exception e) {
        }
    }
    @Override
    public void onError(int errorCode, CharSequence errString) {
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
        // fingerprintPrompt is assigned only when the fingerprint button is pressed, so this
        // cancels the prompt from the latest press.
        fingerprintPrompt.cancel();
    }

    @Override
    public void onSuccess() {
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    @Override
    public void onPermissionNotGranted() {
        Toast.makeText(getApplicationContext(), this.getString(R.string.biometric_error_permission_not_granted), Toast.LENGTH_LONG).show();
    }
}
