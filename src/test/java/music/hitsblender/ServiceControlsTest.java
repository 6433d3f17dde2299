/*
 * Exercises PlayerService's own control paths through Robolectric system services: notification
 * actions, media-button broadcasts, headset unplug, call state, audio focus, connectivity changes
 * and removal of old stored tracks at start. setUp starts Host and calls onBind on the service
 * held in Host.sService. Each test then drives the service through that binder, through broadcasts
 * sent on the application, or through shadows of the notification, telephony, audio and
 * connectivity managers. The service reacts asynchronously, so checks poll with until, which runs
 * Host for up to 10000 ms until the condition holds. Tracks come from Host.seed as stored files of
 * one artist, whose subscription is selected before playback.
 */
package music.hitsblender;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import de.tavendo.autobahn.WebSocketConnection;
import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Track;
import music.hitsblender.notifications.NotificationHelper;
import music.hitsblender.services.PlayerService;
import music.hitsblender.settings.AutoRemovePreference;
import music.hitsblender.settings.TracksStorePeriodPreference;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service's own controls: notification actions, media buttons, interruptions, network, cleaner. */
@RunWith(RobolectricTestRunner.class)
public class ServiceControlsTest {

    /**
     * Broadcasts in these tests are sent on this application object.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private PlayerService.AudioServiceBinder mBinder;
    private Track mFirst, mSecond;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Calling onBind directly on the running service gives the tests its binder without going
        // through bindService.
        mBinder = (PlayerService.AudioServiceBinder) Host.sService.get().onBind(new Intent());
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** A stored track of artist 510 (on no station, so the live feed adds nothing), as the feed saves it. */
    private static Track seed(String id) throws Exception {
        // 2 << 20 gives each stored track a 2097152-byte (2 MiB) body.
        return Host.seed(id, "510", "Neon Pines", "Song " + id, new byte[2 << 20]);
    }

    private void playTwoTracks() throws Exception {
        // With artist 510 selected, the tests below expect next from mFirst to reach mSecond and
        // previous to come back to mFirst.
        new ArtistSubscription("510", "Neon Pines", null).selected(true);
        mFirst = seed("4001");
        mSecond = seed("4002");
        mBinder.playTrack(mFirst);
        assertTrue(until(() -> mBinder.isPlaying()));
    }

    private static boolean until(BooleanSupplier condition) {
        // A null activity is passed to Host.runUntil. The condition is polled for up to 10000 ms,
        // and the result is false if it never held.
        return Host.runUntil(null, condition, 10000);
    }

    private boolean playing(Track track) {
        // Uses ==, so the binder must report the very same Track instance, not an equal copy.
        return until(() -> mBinder.isPlaying() && mBinder.getCurrentTrack() == track);
    }

    private boolean paused() {
        return until(() -> !mBinder.isPlaying());
    }

    private Notification notification() {
        // Notification id 1 is the one read throughout, and null means it is not currently posted.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private boolean ongoing() {
        Notification notification = notification();
        // FLAG_ONGOING_EVENT tells the playing state apart from the paused one, in which the
        // notification stays posted without the flag.
        return notification != null && (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    private void press(int keyCode) {
        // A full press is sent as a down event and then an up event, each in its own media-button
        // broadcast.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass would throw NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void notificationShowsTheTrackAndItsActionsDriveThePlayer() throws Exception {
        playTwoTracks();
        assertTrue(until(this::ongoing));
        // Inflates the notification's RemoteViews against the application so its title text and
        // image view can be read.
        View view = notification().contentView.apply(mApp, null);
        assertEquals("Song 4001", ((TextView) view.findViewById(R.id.notification_song_title)).getText().toString());
        assertTrue(Host.showsServerImage(view.findViewById(R.id.notification_image)));
        Host.run(null, 500);

        mApp.sendBroadcast(new Intent(NotificationHelper.ACTION_NEXT));
        assertTrue(playing(mSecond));
        mApp.sendBroadcast(new Intent(NotificationHelper.ACTION_PREV));
        assertTrue(playing(mFirst));
        Host.run(null, 500);
        mApp.sendBroadcast(new Intent(NotificationHelper.ACTION_PLAY_PAUSE));
        // A pause leaves the notification posted but no longer ongoing.
        assertTrue(until(() -> !mBinder.isPlaying() && notification() != null && !ongoing()));
        mApp.sendBroadcast(new Intent(NotificationHelper.ACTION_PLAY_PAUSE));
        assertTrue(until(this::ongoing));

        // Sending the delete intent, as dismissing the notification would, makes the notification
        // go away.
        notification().deleteIntent.send();
        assertTrue(until(() -> notification() == null));
    }

    @Test
    public void mediaButtonsToggleSkipAndCountHeadsetClicks() throws Exception {
        playTwoTracks();
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(paused());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(playing(mFirst));
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(playing(mSecond));
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(playing(mFirst));

        // A single headset-hook click pauses, and two clicks in a row skip to mSecond. The 1000 ms
        // run afterwards checks that the pair did not also toggle play or pause.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(paused());
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(playing(mSecond));
        Host.run(null, 1000);
        assertTrue(mBinder.isPlaying());
    }

    @Test
    public void unplugCallAndFocusLossPause() throws Exception {
        playTwoTracks();
        // A state of 0 in ACTION_HEADSET_PLUG means the headset was unplugged.
        mApp.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(paused());

        mBinder.playPause();
        assertTrue(playing(mFirst));
        TelephonyManager telephony = (TelephonyManager) Host.sService.get().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback, and returning to idle resumes the same track.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(paused());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(playing(mFirst));

        AudioManager audio = (AudioManager) Host.sService.get().getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener of the last focus request directly with AUDIOFOCUS_LOSS. Playback
        // pauses, and the test resumes it with playPause afterwards.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(paused());

        // A call that ends after the service is gone resumes nothing.
        mBinder.playPause();
        assertTrue(playing(mFirst));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(paused());
        // Host is stopped while the phone is ringing, so the idle state arrives after the service
        // is gone, and the old binder must still report not playing.
        Host.stop();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(mBinder.isPlaying());
    }

    @Test
    public void connectivityLossStopsTheFeedAndItsReturnResumesIt() throws Exception {
        // Reads the private mConnection of the service's mTrackInfoReceiver by reflection, so the
        // live feed's WebSocketConnection can be watched.
        WebSocketConnection feed = (WebSocketConnection) field(field(Host.sService.get(), "mTrackInfoReceiver"), "mConnection");
        assertTrue(feed.isConnected());
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Clearing the active network and broadcasting EXTRA_NO_CONNECTIVITY makes the feed
        // disconnect.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertTrue(until(() -> !feed.isConnected()));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the network and broadcasting the change without the no-connectivity extra
        // makes the feed reconnect.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(until(feed::isConnected));

        // The feed server goes away; stopping buffering before the reconnect is due keeps the feed closed.
        StubServer.stop();
        assertTrue(until(() -> !feed.isConnected()));
        mBinder.stopBuffering();
        StubServer.start();
        assertFalse(Host.runUntil(null, feed::isConnected, 8000));
        // Removing the task unregisters the receivers; the destroy that follows leaves them alone.
        Host.sService.get().onTaskRemoved(new Intent());
        Host.stop();
    }

    @Test
    public void autoRemoveDeletesTracksOlderThanTheStorePeriodAtServiceStart() throws Exception {
        new ArtistSubscription("510", "Neon Pines", null).selected(true);
        Track old = seed("4001");
        // With the 3000 ms store period set below, track 4001 is over 3000 ms old at restart after
        // this 4000 ms wait, and 4002, seeded after the wait, is not.
        Host.run(null, 4000);
        Track recent = seed("4002");
        // commit writes synchronously, so the new service sees auto-remove on and the 3000 ms
        // period when it is created.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(AutoRemovePreference.KEY, true)
                .putLong(TracksStorePeriodPreference.KEY, 3000).commit();

        Host.stop();
        // A freshly created service, stored back in Host.sService, does the removal at creation
        // with no further call.
        Host.sService = Robolectric.buildService(PlayerService.class).create();
        assertTrue(until(() -> !((File) old.getFile()).exists()));
        // Only 4002 remains in the playlist and on disk, while 4001's file has been deleted.
        assertEquals(1, Playlist.getAllTracks().size());
        assertEquals("4002", Playlist.getAllTracks().get(0).getId());
        assertTrue(((File) recent.getFile()).exists());
    }
}
