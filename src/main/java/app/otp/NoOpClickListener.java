/*
 * Dialog click listener whose onClick does nothing.
 */
package app.otp;

import android.content.DialogInterface;

public class NoOpClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
