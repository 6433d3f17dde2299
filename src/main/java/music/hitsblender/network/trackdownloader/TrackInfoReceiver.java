package music.hitsblender.network.trackdownloader;

import android.os.Handler;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.util.ArrayList;

import music.hitsblender.HitsBlender;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.Track;
import music.hitsblender.network.Connectivity;
import music.hitsblender.settings.HDPreference;

/**
 * Listens on a websocket for track announcements and passes matches to the listener. It reconnects
 * after closes it did not request.
 */
public class TrackInfoReceiver {

    private final WebSocketConnection mConnection = new WebSocketConnection();
    private TrackMatchedListener mListener;
    private boolean mStopReceiving = false;
    /**
     * Bound to the looper of the thread creating the receiver; delayed restarts run there.
     */
    private Handler mHandler = new Handler();
    private Runnable mRestartRunnable = new Runnable() {
        @Override
        public void run() {
            startReceiving();
        }
    };
    /**
     * A websocket handler instance
     */
    private WebSocketHandler mWebSocketHandler = new WebSocketHandler() {

        // Each text message is one track in JSON. The limit and wifi checks come before parsing,
        // so rejected messages are not parsed.
        @Override
        public void onTextMessage(String payload) {

            //dont download new tracks if the tracks limit is reached
            if (Playlist.getAllTracks().size() >= HitsBlender.readTracksLimit()){
                return;
            }

            //do not download tracks if the wifi is not connected and the WiFiOnly setting is set
            if (HitsBlender.readWifiOnly() && !Connectivity.isConnectedWifi(HitsBlender.getAppContext())){
                return;
            }

            Track receivedTrack = Track.fromJson(payload);

            // Accepted only if the bitrate is at least 96, and at least the HD threshold when
            // HD-only is set. It must also be absent from the playlist and blocked list, and its
            // artist not blocked; both contains checks use Track.equals.
            if (receivedTrack != null &&
                    receivedTrack.getBitrate() >= 96 &&
                    (receivedTrack.getBitrate() >= HDPreference.THRESHOLD || !HitsBlender.readHdOnly()) &&
                    receivedTrack != null &&
                    !Playlist.getAllTracks().contains(receivedTrack) &&
                    !Track.getBlockedTracks().contains(receivedTrack) &&
                    !Subscription.isBlockedArtist(receivedTrack)
                    ) {
                //search the parsed track object through artists and labels of each subscription including genres
                ArrayList<Subscription> matchedSubscriptions = Track.getMatchedSubscriptions(receivedTrack);
                //notify the listener if there are any track artist - subscription match
                if (matchedSubscriptions != null && matchedSubscriptions.size() > 0) {
                    // The listener is called without a null check, so it must be passed to the
                    // constructor.
                    mListener.onTrackMatched(matchedSubscriptions, receivedTrack);
                }
            }
        }

        @Override
        public void onClose(int code, String reason) {
            HitsBlender.log("WebSocketHandler onClose: " + code + " : " + reason);
            super.onClose(code, reason);

            // Reconnects after 5 seconds only when stopReceiving did not cause the close and
            // buffering is on. A requested close resets the flag for the next session.
            if (!mStopReceiving && HitsBlender.readBufferingState()) {
                mHandler.postDelayed(mRestartRunnable, 5000);
            } else {
                mStopReceiving = false;
            }
        }
    };

    public TrackInfoReceiver(TrackMatchedListener listener) {
        mListener = listener;
    }

    /**
     * This method starts downloading and parsing of the track information data
     */
    public void startReceiving() {
        HitsBlender.log("startReceiving");
        // Skipped when already connected, so repeated restarts never open a second connection.
        if (!mConnection.isConnected()) {
            try {
                mConnection.connect("ws://ws.trackfeed.example/playlist", mWebSocketHandler);
            } catch (WebSocketException ex) {
                HitsBlender.log(ex);
            }
        }
    }

    /**
     * This method stops downloading and parsing of the track information data
     */
    public void stopReceiving() {
        HitsBlender.log("stopReceiving");
        // A reconnect still waiting after an unrequested close is dropped as well.
        mHandler.removeCallbacks(mRestartRunnable);
        if (mConnection.isConnected()) {
            // The flag must be set before disconnect so onClose sees it. Clearing the queue drops
            // waiting downloads, while running ones continue.
            mStopReceiving = true;
            mConnection.disconnect();
            TrackDownloadManager.clearQueue();
        }
    }

    public interface TrackMatchedListener {

        public void onTrackMatched(ArrayList<Subscription> matchedSubscriptions, Track track);
    }
}
