/*
 * Dialog click listener that requests AuthenticationActivity.REQUIRED_PERMISSIONS on behalf of the
 * activity's currentActivity.
 */
package app.otp.card;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.telnotra.ghv_otp_v1.AuthenticationActivity;

/**
 * Listener class for the permission alert dialog.
 */
public class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final AuthenticationActivity activity;

    public PermissionDialogListener(AuthenticationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button starts the request, because which is ignored. The result returns to that
        // activity's permission callback with request code 100.
        ActivityCompat.requestPermissions(activity.currentActivity, AuthenticationActivity.REQUIRED_PERMISSIONS, 100);
    }

}
