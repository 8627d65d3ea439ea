/*
 * Startup gate. It stops on a device that DeviceChecker reports as compromised, or on a debuggable
 * build. Otherwise it waits three seconds and routes to a screen based on stored state. An active
 * app goes to LoginActivity when a password is stored, or to CreatePasswordActivity when none is.
 * An inactive app goes to AuthenticationActivity when the stored mobile number is "0", or to
 * ActivationActivity otherwise. A blocked start shows a warning that cannot be cancelled, and its
 * single button goes to the home screen and closes the task.
 */
package com.telnotra.ghv_otp_v1;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;


import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.core.common.helper.util.AppUtils;

import app.otp.storage.CredentialStore;

import otp.crypto.DeviceChecker;

public class SplashActivity extends AppCompatActivity {
    // the warning on screen, shown once however often the activity resumes
    public AlertDialog errorDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        String errorMsg = "";

        Context appContext = getApplicationContext();
        // refuse to run on a disallowed device or as a debuggable build
        if (DeviceChecker.isCompromised())
            errorMsg = "نصب اپلیکیشن بر روی این دستگاه مجاز نمی باشد";
        else if ((appContext.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            errorMsg = "برنامه قابل اشکال زدایی هست و به همین دلیل نصب نمی شود.";

        if (errorMsg.isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Refreshes CredentialStore.isActive from the stored "IsActive" value before
                    // it is read.
                    CredentialStore.isActive = AppUtils.getString("IsActive");
                    String isActive_dec = CredentialStore.isActive;
                    String pass = CredentialStore.getPassword();
                    String mobileNo = CredentialStore.getMobileNo();
                    boolean isPass = true;
                    if (pass.equals("")) {
                        isPass = false;
                    }
                    // Any value that contains "false", or is empty, maps to "1" (inactive).
                    // Anything else, such as "true", maps to "2" (active).
                    if (isActive_dec.contains("false") || isActive_dec.isEmpty())
                        isActive_dec = "1";
                    else
                        isActive_dec = "2";

                    Intent mainIntent = null;
                    if (isActive_dec.equals("2"))
                        if (isPass)
                            mainIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        else
                            mainIntent = new Intent(getApplicationContext(), CreatePasswordActivity.class);
                    else {
                        if (mobileNo.equals("0"))
                            mainIntent = new Intent(getApplicationContext(), AuthenticationActivity.class);
                        else
                            mainIntent = new Intent(getApplicationContext(), ActivationActivity.class);
                    }
                    // start the next activity
                    startActivity(mainIntent);
                    finish();
                }
            }, 3000);
        } else
            showErrorDialog(errorMsg);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the device check is repeated on resume, while the debuggable check runs in onCreate
        // alone. On first launch both onCreate and this method may call showErrorDialog.
        if (DeviceChecker.isCompromised())
            showErrorDialog("نصب اپلیکیشن بر روی این دستگاه مجاز نمی باشد");

    }

    public void showErrorDialog(String msg) {
        // This guard stops a second warning from stacking on one that is already visible, for
        // example when onCreate and onResume both report a problem.
        if (errorDialog != null && errorDialog.isShowing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // title, message and a non-cancelable dialog
        builder.setTitle("هشدار");
        builder.setMessage(msg);
        // Because the dialog cannot be cancelled, back or an outside tap cannot dismiss it, and
        // the button is the only way out.
        builder.setCancelable(false);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Brings the home screen to the front before the task is finished.
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
                // finish the activity
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    finishAffinity();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                }
            }
        };
        // positive button
        builder.setPositiveButton("تأیید", confirmListener);
        errorDialog = builder.create();
        errorDialog.show();
    }
}
