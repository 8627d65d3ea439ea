/*
 * Copies a row's second code to the system clipboard and shows a toast.
 */
package app.otp;

import android.content.ClipData;
import android.view.View;
import android.widget.Toast;

public class CopySecondClickListener implements View.OnClickListener {

    public final CardListAdapter.CardViewHolder holder;

    public CopySecondClickListener(CardListAdapter.CardViewHolder holder) {

        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The label contains one colon, so element 1, trimmed, is the code after it.
        String[] fg = holder.passView2.getText().toString().split(":");
        holder.adapter.clipData = ClipData.newPlainText("text", fg[1].trim());
        holder.adapter.clipboardManager.setPrimaryClip(holder.adapter.clipData);
        Toast.makeText(holder.adapter.getContext(), "رمز دوم کپی شد", Toast.LENGTH_LONG).show();
    }
}
