/*
 * Subscription whose membership is a fixed set of expected track ids. The four-argument
 * constructor starts a background request for the top list. When the request finishes, the set of
 * ids parsed for this subscription's id replaces the expected set on the main thread. Until then,
 * matches() checks the current set, which starts empty.
 */
package music.hitsblender.data;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import music.hitsblender.HitsBlender;
import music.hitsblender.network.JsonHelper;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

public class TopSubscription extends Subscription {

	/**
	 * May become null after a failed load; matches() treats null as matching nothing.
	 */
	private HashSet<String> mExpectedTrackIds;
	
	public TopSubscription(String id, String title, String imageUrl) {
		super(id, title, imageUrl);
		mExpectedTrackIds = new HashSet<String>();
	}
	
	public TopSubscription(String id, String title, String imageUrl, ArrayList<Track> matchedTracks) {
		super(id, title, imageUrl, matchedTracks);
		mExpectedTrackIds = new HashSet<String>();
		// The load runs on the shared thread-pool executor, so several subscriptions can load
		// their tops at the same time.
		new TopsLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
	}
	
    public void setExpectedTrackIds(HashSet<String> expectedTrackIds) {
		mExpectedTrackIds = expectedTrackIds;
	}

	@Override
	public boolean matches(Track receivedTrack) {
		return mExpectedTrackIds != null && mExpectedTrackIds.contains(receivedTrack.getId());
	}
	
	public HashSet<String> getExpectedTrackIds() {
		return mExpectedTrackIds;
	}
	
	/**
	 * Accepts only TopSubscription, so from this side a subscription of another subclass with the
	 * same id is not equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TopSubscription) {
			return obj == this || getId().equals(((TopSubscription)obj).getId());
		} else {
			return false;
		}
	}
	
	/**
	 * Inner, non-static class, so onPostExecute can write the enclosing subscription's expected
	 * ids.
	 */
	private class TopsLoader extends AsyncTask<String, Void, HashSet<String>> {
		
		private String mResponseString;
		private String mUrl = "http://api.tops-service.example/2.0/tops.php";
		
		@Override
		protected HashSet<String> doInBackground(String... params) {
			HashSet<String> result = null;
			ByteArrayOutputStream byteArrayOutputStream = null;
			String topId = params[0];
			
			AndroidHttpClient httpClient = AndroidHttpClient.newInstance(null);
			
			try {
				HttpGet httpGetRequest = new HttpGet(mUrl);
				
				HttpResponse httpResponse = httpClient.execute(httpGetRequest);
				
				StatusLine statusLine = httpResponse.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

					byteArrayOutputStream = new ByteArrayOutputStream();
					httpResponse.getEntity().writeTo(byteArrayOutputStream);
					mResponseString = byteArrayOutputStream.toString();
					
				} else{
					// On a non-OK status the body is closed so the connection is released, and
					// mResponseString stays null.
					httpResponse.getEntity().getContent().close();
				}
			} catch (IOException e) {
				HitsBlender.log(e);
				// Returning null here means onPostExecute sets the expected ids to null.
				return result;
			} finally {
				// Runs on every path, so the client is closed whether or not the request
				// succeeded.
				httpClient.close();
				if (byteArrayOutputStream != null) {
					try {
						byteArrayOutputStream.close();
					} catch (Exception ignored) {}
				}
			}
			
			// The top id picks this subscription's entry from the whole response.
			return JsonHelper.jsonToExpectedTopIds(mResponseString, topId);
		}
		
		@Override
		protected void onPostExecute(HashSet<String> result) {
			// A cancelled load leaves the current expected set unchanged.
			if (!isCancelled()) {
				mExpectedTrackIds = result;
			}
		}
		
	}
	
}
