/*
 * Timer task that posts the adapter's refreshTask to its handler, moving each refresh off the
 * Timer thread.
 */
package app.otp;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {

    public final CardListAdapter adapter;

    @Override
    public void run() {
        adapter.handler.post(adapter.refreshTask);
    }

    public RefreshTask(CardListAdapter adapter) {
        this.adapter = adapter;
    }
}
