/*
 * Takes a password and its repeat, and requires 7 to 16 characters and an exact match. It then
 * encrypts the F-padded password with DesCipher.encryptBase64, passes it to
 * CredentialStore.setPassword and moves on to LoginActivity. Each failed check shows its own toast
 * and leaves the screen as it is.
 */
package com.telnotra.ghv_otp_v1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import app.core.common.helper.util.AppUtils;
import app.otp.storage.CredentialStore;
import otp.crypto.DesCipher;

/**
 * Sets the login password, stored in the form LoginActivity checks.
 */
public class CreatePasswordActivity extends AppCompatActivity {

    public EditText passwordInput;
    public EditText repeatInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_password);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        AppUtils.applyFont(this, "SERIF", "fonts/BYekan.ttf");

        passwordInput = findViewById(R.id.txt_pass);
        repeatInput = findViewById(R.id.txt_pass_repeat);
        AppCompatButton saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePassword();
            }
        });
    }

    public void savePassword() {
        String password = passwordInput.getText().toString();
        // Both bounds are inclusive. The upper bound of 16 also keeps the substring call below in
        // range.
        if (password.length() < 7 || password.length() > 16) {
            Toast.makeText(this, "رمز عبور باید بین 7 تا 16 کاراکتر باشد", Toast.LENGTH_LONG).show();
        } else if (!password.equals(repeatInput.getText().toString())) {
            Toast.makeText(this, "رمز عبور و تکرار آن یکسان نیستند", Toast.LENGTH_LONG).show();
        } else {
            // left-padded with 'F' to 16 characters, as LoginActivity compares it
            String padded = "FFFFFFFFFFFFFFFF".substring(password.length()) + password;
            // For a 10-character password, substring(10) keeps six F's, so the text passed to
            // encryption always has 16 characters.
            CredentialStore.setPassword(DesCipher.encryptBase64("rvfnaped", padded));
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            // finish drops this screen, so Back does not return to password creation.
            finish();
        }
    }
}
