/*
 * Calls selected(false) on each subscription passed to execute, on the AsyncTask background
 * thread; nothing runs afterward on the main thread.
 */
package music.hitsblender.data;

import android.os.AsyncTask;

public class RemoveSubscriptionTask extends AsyncTask<Subscription, Void, Void> {

    @Override
    protected Void doInBackground(Subscription... params) {
        for (Subscription subscription : params) {
            subscription.selected(false);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }
}
