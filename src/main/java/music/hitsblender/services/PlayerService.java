/*
 * Runs music playback as an Android service around one static AudioPlayer and bridges it to
 * downloads, system events and bound clients. TrackInfoReceiver reports matched tracks, which are
 * handed to TrackDownloadManager; download callbacks then send local PLAYLIST_CHANGED broadcasts.
 * Player callbacks rebuild the status-bar notification on a background thread. Connectivity,
 * headset, call, audio-focus, notification and media-button events pause, toggle or skip playback
 * through the same player. When no client is bound and nothing plays, the service stops at once,
 * or sets mStopOnAllDownloadsComplete so onAllDownloadsComplete stops it once the remaining
 * downloads finish.
 */
package music.hitsblender.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import music.hitsblender.HitsBlender;
import music.hitsblender.audio.AudioPlayer;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.Track;
import music.hitsblender.network.Connectivity;
import music.hitsblender.network.trackdownloader.TrackDownloadManager;
import music.hitsblender.network.trackdownloader.TrackDownloadTask;
import music.hitsblender.network.trackdownloader.TrackInfoReceiver;
import music.hitsblender.notifications.NotificationHelper;

public class PlayerService extends Service implements TrackDownloadManager.OnDownloadStateChangedListener, AudioPlayer.PlayerStateListener {

    /**
     * Static so the static RemoteControlReceiver and mAudioSwitcher can reach the player created
     * in onCreate; each onCreate replaces it.
     */
    private static AudioPlayer mAudioPlayer;
    /**
     * Single thread, so toggles submitted from the binder and from the notification run one at a
     * time in submission order.
     */
    private static ExecutorService mPlayerSwitcherExecutor;
    private ExecutorService mCacheCleanerExecutor;
    /**
     * Set when the service should stop but downloads are still running; any bind or rebind clears
     * it, and while set, connectivity changes do not restart receiving.
     */
    private boolean mStopOnAllDownloadsComplete = false;
    private Track mCurrentTrack;
    private LocalBroadcastManager mBroadcastManager;
    private NotificationHelper mNotificationManager;
    /**
     * True between a bind or rebind and the next unbind; the notification dismiss action only
     * shuts things down while it is false.
     */
    private boolean mActivityBind = false;
    /**
     * Lets onDestroy skip the receiver unregistration that onTaskRemoved already did.
     */
    private boolean mTaskRemoved = false;
    private TrackInfoReceiver mTrackInfoReceiver;
    private final IBinder mBinder = new AudioServiceBinder();
    /**
     * Counts headset-hook presses inside the 500 ms window opened by the first press;
     * mAudioSwitcher resets it to zero.
     */
    private static int mHeadsetClicksCount = 0;
    private AudioManager mAudioManager;
    private ComponentName mRemoteControlResponder;
    private PhoneListener mPhoneListener;

    /**
     * Toggles play and pause unless two or more headset presses arrived in the window. One press:
     * count 1, toggle after 500 ms, count back to 0. Two presses: the second press already skipped
     * to the next track, so this run only resets the count. Callers other than the headset path
     * leave the count at 0, so they always get a toggle.
     */
    private static Runnable mAudioSwitcher = new Runnable() {
        @Override
        public void run() {
             if (mHeadsetClicksCount < 2) {
                 if (mAudioPlayer.isPlaying()) {
                     mAudioPlayer.pause();
                 } else {
                     mAudioPlayer.play();
                 }
             }
             mHeadsetClicksCount = 0;
        }
    };

    /**
     * Tells local listeners about connectivity; IS_ONLINE carries the value computed by
     * mConnectionChangedReceiver.
     */
    private void broadcastNetworkStateChanged(boolean isConnected) {
        Intent networkStateIntent = new Intent("ru.whitecode.hitsblender.ACTION.NETWORK_STATE_CHANGED");
        networkStateIntent.putExtra("IS_ONLINE", isConnected);
        LocalBroadcastManager.getInstance(this).sendBroadcast(networkStateIntent);
    }

    @Override
    public void onAllDownloadsComplete() {
        HitsBlender.log("PlayerService: onAllDownloadsComplete");

        // Only set when the last client unbound or the notification was dismissed while downloads
        // were still pending.
        if (mStopOnAllDownloadsComplete) {
            stopSelf();
        }
    }

    @Override
    public void onDownloadComplete(TrackDownloadTask track) {
        HitsBlender.log("PlayerService: onDownloadComplete " + track.getTrack().getTitle() + " remains:" + TrackDownloadManager.getCurrentDownloadsCount());

        // Marks the track as fully downloaded before the broadcast, so listeners that reload the
        // playlist see the new state.
        track.getTrack().setFullDownloaded();
        sendBroadcastPlaylistChanged(null);
    }

    @Override
    public void onDownloadStarted(TrackDownloadTask track) {
        HitsBlender.log("PlayerService: onDownloadStarted");

        sendBroadcastPlaylistChanged(null);
    }

    @Override
    public void onDownloadFailed(TrackDownloadTask track) {
        HitsBlender.log("PlayerService: onDownloadFailed");

        // A failed download deletes the saved track, and its id goes out as DELETED_TRACK so
        // listeners can drop that entry.
        track.getTrack().delete();
        sendBroadcastPlaylistChanged(track.getTrack().getId());
    }

    /**
     * A null id sends the broadcast without the DELETED_TRACK extra, which means the playlist only
     * changed and nothing was removed.
     */
    private void sendBroadcastPlaylistChanged(String deletedTrackId) {
        Intent playListChangedIntent = new Intent("ru.whitecode.hitsblender.ACTION.PLAYLIST_CHANGED");
        if (deletedTrackId != null) {
            playListChangedIntent.putExtra("DELETED_TRACK", deletedTrackId);
        }
        mBroadcastManager.sendBroadcast(playListChangedIntent);
    }

    @Override
    public void onCurrentTrackChanged(final Track track) {
        // Stored first, so onPlayerStateChanged reuses this track instead of asking the player
        // again.
        mCurrentTrack = track;
        if (mNotificationManager == null) {
            mNotificationManager = new NotificationHelper(this);
        }

        // Runs on a new thread because the image loader downloads the cover before the
        // notification is built. The play flag is always true here, since a track change is shown
        // as playing.
        Thread t = new Thread() {
            @Override
            public void run() {
                mNotificationManager.showNotification(mCurrentTrack, true, mAudioPlayer.repeatState() != AudioPlayer.RepeatState.OFF, getRewindButtonsState(), HitsBlender.getImageLoader().download(track.getImageUrl()));
            }
        };
        t.start();
    }

    /**
     * With repeat off, the track's position in the current order, shuffled or not, decides the
     * rewind buttons. Any repeat mode reports MIDDLE, whatever the track's position.
     */
    private Playlist.TrackPosition getRewindButtonsState(){
        return mAudioPlayer.repeatState() == AudioPlayer.RepeatState.OFF? Playlist.checkTrackPosition(mAudioPlayer.getCurrentTrack(), mAudioPlayer.shuffle()) : Playlist.TrackPosition.MIDDLE;
    }


    @Override
    public void onPlayerStateChanged(final boolean playing) {
        // Falls back to the player's track when no change callback has arrived yet. If both are
        // null, no notification is shown.
        if (mCurrentTrack == null) {
            mCurrentTrack = mAudioPlayer.getCurrentTrack();
        }
        if (mCurrentTrack != null) {
            if (mNotificationManager == null) {
                mNotificationManager = new NotificationHelper(this);
            }

            Thread t = new Thread() {
                @Override
                public void run() {
                    // Reads mCurrentTrack when the thread runs, not when it was started, so a
                    // track change in between shows the newer track.
                    mNotificationManager.showNotification(mCurrentTrack, playing, mAudioPlayer.repeatState() != AudioPlayer.RepeatState.OFF, getRewindButtonsState(), HitsBlender.getImageLoader().download(mCurrentTrack.getImageUrl()));
                }
            };
            t.start();
        }
    }




    /**
     * The saved buffering flag lets onBind, onRebind and the connectivity receiver resume
     * receiving later.
     */
    private void startBuffering() {
        HitsBlender.log("startBuffering");

        mTrackInfoReceiver.startReceiving();
        HitsBlender.saveBufferingState(true);
    }

    private void stopBuffering(){
        HitsBlender.log("stopBuffering");

        mTrackInfoReceiver.stopReceiving();
        HitsBlender.saveBufferingState(false);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The AudioManager has to exist before the player is built, because both the player and
        // the audio-focus code below use it.
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mAudioPlayer = new AudioPlayer(getApplicationContext(), this, mAudioManager);
        // Download callbacks go to this instance through a static setter, so the latest created
        // service receives them.
        TrackDownloadManager.setOnDownloadStateChangedListener(this);
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        mPlayerSwitcherExecutor = Executors.newSingleThreadExecutor();
        mCacheCleanerExecutor = Executors.newSingleThreadExecutor();

        // A matched track is saved with its subscriptions and announced only when startDownload
        // accepts it, so rejected matches leave no stored track.
        mTrackInfoReceiver = new TrackInfoReceiver(new TrackInfoReceiver.TrackMatchedListener() {
            @Override
            public void onTrackMatched(ArrayList<Subscription> subscriptions, Track track) {
                HitsBlender.log("onTrackMatched: title=" + track.getTitle());
                if (TrackDownloadManager.startDownload(track)) {
                    track.save(subscriptions);
                    sendBroadcastPlaylistChanged(null);
                }
            }
        });

        IntentFilter connectionIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectionChangedReceiver, connectionIntentFilter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ru.whitecode.hitsblender.STATUSBAR_PLAY_PAUSE");
        intentFilter.addAction("ru.whitecode.hitsblender.STATUSBAR_NEXT");
        intentFilter.addAction("ru.whitecode.hitsblender.STATUSBAR_PREV");
        intentFilter.addAction("ru.whitecode.hitsblender.STATUSBAR_DELETE");
        registerReceiver(mNotificationActionReceiver, intentFilter);

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        this.registerReceiver(mHeadsetPlugReceiver, filter);

        // The listener is kept in a field so onDestroy can detach it with LISTEN_NONE.
        TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneListener = new PhoneListener();
        TelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Old tracks are deleted off the main thread, and only when auto-delete is turned on.
        if (HitsBlender.readAutoDelete()) {
            mCacheCleanerExecutor.submit(mCacheCleaner);
        }

        // The media-button receiver is registered only if focus is granted now; a later
        // AUDIOFOCUS_GAIN registers it in the focus listener.
        int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        mRemoteControlResponder = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
            HitsBlender.log("AUDIOFOCUS_REQUEST_GRANTED");
        }
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Set before the receivers are unregistered, so onDestroy does not unregister them a
        // second time.
        mTaskRemoved = true;
        mTrackInfoReceiver.stopReceiving();
        // Unlike onDestroy, this path also cancels every running download.
        TrackDownloadManager.cancelAllCurrentDownloads();
        mAudioPlayer.release();

        unregisterReceiver(mConnectionChangedReceiver);
        unregisterReceiver(mNotificationActionReceiver);
        unregisterReceiver(mHeadsetPlugReceiver);
        HitsBlender.getImageLoader().flushCache();
        HitsBlender.getImageLoader().closeCache();
        if (mNotificationManager != null) {
            mNotificationManager.cancel();
        }
    }

    @Override
    public void onDestroy() {
         HitsBlender.log("PlayerService: onDestroy");

        // Stopping and releasing again after onTaskRemoved repeats those calls; the receivers are
        // the part that is guarded.
        mTrackInfoReceiver.stopReceiving();
        mAudioPlayer.release();
        // onTaskRemoved has unregistered the receivers already when it ran first.
        if (!mTaskRemoved) {
            unregisterReceiver(mConnectionChangedReceiver);
            unregisterReceiver(mNotificationActionReceiver);
            unregisterReceiver(mHeadsetPlugReceiver);
        }

        HitsBlender.getImageLoader().flushCache();
        HitsBlender.getImageLoader().closeCache();

        if (mNotificationManager != null) {
            mNotificationManager.cancel();
        }

        // Media buttons and audio focus are given back on every destroy, whether or not focus was
        // granted in onCreate.
        mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        // shutdown lets an already submitted toggle or cache clean finish but accepts no new
        // tasks.
        mPlayerSwitcherExecutor.shutdown();
        mCacheCleanerExecutor.shutdown();

        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // A new client cancels any pending stop that waited for downloads to finish.
        mStopOnAllDownloadsComplete = false;
        HitsBlender.log("PlayerService: onBind");

        mActivityBind = true;

        // resume buffering if it was left switched on
        if (HitsBlender.readBufferingState()) {
            mTrackInfoReceiver.startReceiving();
        }
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        HitsBlender.log("PlayerService: onRebind");

        // Same as onBind for a returning client. This runs because onUnbind returns true.
        mStopOnAllDownloadsComplete = false;
        mActivityBind = true;
        if (HitsBlender.readBufferingState()) {
            mTrackInfoReceiver.startReceiving();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mActivityBind = false;

        HitsBlender.log("PlayerService: onUnbind remain: " + TrackDownloadManager.getCurrentDownloadsCount());

        // A playing service keeps running after the last client leaves; otherwise the player is
        // released and receiving stops.
        if(!mAudioPlayer.isPlaying()) {
            mAudioPlayer.release();
            mTrackInfoReceiver.stopReceiving();
            // With no download left the service stops now; otherwise onAllDownloadsComplete stops
            // it later, and the notification is removed meanwhile.
            if ( TrackDownloadManager.getCurrentDownloadsCount() < 1 ) {
                stopSelf();
            } else {
                mStopOnAllDownloadsComplete = true;
                if (mNotificationManager != null) {
                    mNotificationManager.cancel();
                }
            }

        }
        // Returning true asks the system to call onRebind instead of onBind when a client binds
        // again.
        return true;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }



    /**
     * Gives bound clients direct calls into the shared player and the buffering controls; the
     * calls run on the caller's thread, except the play and pause toggle.
     */
    public class AudioServiceBinder extends Binder {
        public boolean playPause() {
            // The state is read before the toggle is queued, so the return value is the state
            // expected after the toggle, not one read afterwards.
            boolean isPlaying = mAudioPlayer.isPlaying();
            mPlayerSwitcherExecutor.submit(mAudioSwitcher);

            return !isPlaying;
        }

        public void stopBuffering(){
            PlayerService.this.stopBuffering();
        }

        public void startBuffering() {
            PlayerService.this.startBuffering();
        }

        public void playTrack(Track track) {
            mAudioPlayer.playTrack(track, false);
        }

        public void blendSubscription(Subscription subscription) {
            mAudioPlayer.blendSubscription(subscription);
        }

        public void playSubscription(Subscription subscription) {
            mAudioPlayer.playSubscription(subscription);
        }

        /**
         * A favourite the player cannot play is deleted, and false is returned.
         */
        public boolean playFavourite(Track track) {
            boolean result = mAudioPlayer.playFavourite(track);
            if (!result) {
                track.delete();
            }
            return result;
        }

        public boolean playNext() {
            return  mAudioPlayer.playNextTrack(false);
        }

        public boolean playPrevious() {
            return mAudioPlayer.playPreviousTrack();
        }

        /**
         * Reports buffering as on only while online, even if the saved flag is set.
         */
        public boolean getBufferingState(){
            return Connectivity.isConnected(PlayerService.this) && HitsBlender.readBufferingState();
        }

        public AudioPlayer.RepeatState repeatState() {
            return mAudioPlayer.repeatState();
        }

        public void repeatState(AudioPlayer.RepeatState state) {
            mAudioPlayer.repeatState(state);
        }

        public Boolean isPlaying() {
            return mAudioPlayer.isPlaying();
        }

        public Track getCurrentTrack() {
            return mAudioPlayer.getCurrentTrack();
        }

        public boolean shuffleOn() {
            return mAudioPlayer.shuffle();
        }

        public void shuffleOn(boolean state) {
            mAudioPlayer.shuffleOn(state);
        }

        public void playAll() {
            mAudioPlayer.playAll();
        }

        /**
         * Removes the notification as well as resetting the player, so no stale track stays in the
         * status bar.
         */
        public void resetPlaying() {
            mAudioPlayer.resetPlaying();
            if (mNotificationManager != null) {
                mNotificationManager.removeNotification();
            }
        }

        public void blendAll() {
            mAudioPlayer.blendAll();
        }

        public boolean selectNext() {
            return mAudioPlayer.selectNext();
        }

        public void hideNotification() {
            if (mNotificationManager != null) {
                mNotificationManager.removeNotification();
            }
        }

        public boolean selectPrevious() {
            return mAudioPlayer.selectPrevious();
        }
    }

    /**
     * Pauses playback during a call and resumes afterwards, only if it was playing when the call
     * began.
     */
    private class PhoneListener extends PhoneStateListener {

        /**
         * Null means no call is in progress. True or false records whether playback was running
         * when the call began.
         */
        Boolean mWasPlayed = null;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    // Only the first ringing or off-hook state records the flag. Example: playing,
                    // then RINGING stores true and pauses; OFFHOOK keeps true although the player
                    // is now paused; IDLE resumes and resets the flag to null.
                    if (mWasPlayed == null) {
                        mWasPlayed = mAudioPlayer.isPlaying();
                        if (mWasPlayed) {
                            mAudioPlayer.pause();
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    if (mWasPlayed != null && mWasPlayed) {
                        mAudioPlayer.play();
                    }
                    mWasPlayed = null;
                    break;
            }

        }
    }

    /**
     * Permanent loss gives up the media buttons and focus and pauses playback. Transient losses
     * and ducking leave playback as it is.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN: {
                    mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
                    break;
                }

                // After pausing, this case falls into the transient cases below and leaves the
                // switch at their break.
                case AudioManager.AUDIOFOCUS_LOSS: {
                    mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
                    mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
                    HitsBlender.log("AUDIOFOCUS_LOSS");
                    mAudioPlayer.pause();
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
            }
        }
    };

    private BroadcastReceiver mNotificationActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Play/pause uses the same single-thread executor as the binder, so toggles stay in
            // order.
            if (intent.getAction().equals("ru.whitecode.hitsblender.STATUSBAR_PLAY_PAUSE")) {
                mPlayerSwitcherExecutor.submit(mAudioSwitcher);
            }

            if (intent.getAction().equals("ru.whitecode.hitsblender.STATUSBAR_NEXT")) {
                mAudioPlayer.playNextTrack(false);
            }

            if (intent.getAction().equals("ru.whitecode.hitsblender.STATUSBAR_PREV")) {
                mAudioPlayer.playPreviousTrack();
            }

            // Dismissing the notification shuts things down only when no client is bound. The
            // service then stops at once or waits for downloads, as in onUnbind.
            if (intent.getAction().equals("ru.whitecode.hitsblender.STATUSBAR_DELETE")) {
                mNotificationManager.cancel();
                HitsBlender.log("PlayerService: NotificationHelper.ACTION_DELETE");
                if (!mActivityBind) {
                    mTrackInfoReceiver.stopReceiving();
                    if (TrackDownloadManager.getCurrentDownloadsCount() < 1) {
                        stopSelf();
                    } else {
                        mStopOnAllDownloadsComplete = true;
                    }
                }

            }
        }
    };

    private BroadcastReceiver mHeadsetPlugReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                HitsBlender.log("ACTION_HEADSET_PLUG");
                // A missing state extra defaults to 1, so only an explicit 0, an unplugged
                // headset, pauses playback.
                int state = intent.getIntExtra("state", 1);
                if (state == 0) {
                    mAudioPlayer.pause();
                }
            }
        }
    };

    private BroadcastReceiver mConnectionChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing EXTRA_NO_CONNECTIVITY defaults to false, so the broadcast counts as
            // connected unless it says otherwise.
            boolean isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (!isConnected) {
                mTrackInfoReceiver.stopReceiving();
                HitsBlender.log("PlayerService: Internet connection failed");

            } else {
                // Receiving restarts only if buffering was left on and no stop is waiting for
                // downloads to end.
                if (HitsBlender.readBufferingState() && !mStopOnAllDownloadsComplete) {
                    mTrackInfoReceiver.startReceiving();
                }

                HitsBlender.log("PlayerService: Internet connection upped");

            }

            broadcastNetworkStateChanged(isConnected);
        }
    };

    private Runnable mCacheCleaner = new Runnable() {
        @Override
        public void run() {
            Track.deleteOldTracks();
        }
    };

    /**
     * Static so it can be named through the ComponentName registered for media buttons; it reaches
     * the player only through the static fields.
     */
    public static class RemoteControlReceiver extends BroadcastReceiver {

        /**
         * Created with the thread this receiver is built on, so posted toggles run on that
         * thread's looper.
         */
        Handler handler = new Handler();

        @Override
        public void onReceive(Context context, Intent intent) {
            HitsBlender.log("RemoteControlReceiver: " + intent.getAction());
            if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
            {

                KeyEvent exevent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                HitsBlender.log("RemoteControlReceiver: "+exevent.getKeyCode());

                if(exevent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (KeyEvent.KEYCODE_HEADSETHOOK == exevent.getKeyCode()) {
                        // a single click toggles playback after a delay, a second click skips to the next track
                        mHeadsetClicksCount++;
                        // Only the first press schedules the delayed toggle, so presses two and up
                        // never add a second toggle.
                        if (mHeadsetClicksCount == 1) {
                            handler.postDelayed(mAudioSwitcher, 500);
                        }
                        if (mHeadsetClicksCount >= 2) {
                            mAudioPlayer.playNextTrack(false);
                        }

                    } else if (KeyEvent.KEYCODE_MEDIA_PAUSE == exevent.getKeyCode()) {
                        handler.post(mAudioSwitcher);
                    } else if (KeyEvent.KEYCODE_MEDIA_PLAY == exevent.getKeyCode()) {
                        handler.post(mAudioSwitcher);
                    } else if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == exevent.getKeyCode()) {
                        handler.post(mAudioSwitcher);
                    } else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == exevent.getKeyCode()) {
                        mAudioPlayer.playPreviousTrack();
                    } else if (KeyEvent.KEYCODE_MEDIA_NEXT == exevent.getKeyCode()) {
                        mAudioPlayer.playNextTrack(false);
                    }
                }
            }
        }
    }
}
