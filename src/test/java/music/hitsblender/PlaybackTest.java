/*
 * Drives PlayerService's binder without any activity. It records two things: every AudioTrack's
 * written bytes, through a Robolectric listener, and every broadcast of the current track or the
 * player state, as a string. From these it checks that seeded track bytes reach the output
 * unchanged and in order, how next and previous behave under each repeat mode, and that a reset
 * releases the output. setUp needs Host.start before onBind, and the artist subscription must be
 * selected so that seeded tracks of artist 501 join a playable list.
 */
package music.hitsblender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import music.hitsblender.audio.AudioPlayer;
import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.Track;
import music.hitsblender.services.PlayerService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Stored tracks decoded by AudioPlayer to the audio output, and its next/previous rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * A LinkedHashMap keyed by AudioTrack keeps outputs in creation order, so index 0 is the first
     * track's output. One stream gathers all writes to one output.
     */
    private final Map<AudioTrack, ByteArrayOutputStream> mOutput = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * The listener may run off the test thread. Locking mOutput makes the lookup-or-create and the
     * write a single step, which the synchronized map alone would not.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener mRecorder = (track, data, format) -> {
        synchronized (mOutput) {
            mOutput.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(data, 0, data.length);
        }
    };
    /**
     * Holds a track id for each current-track broadcast and "true" or "false" for each
     * player-state broadcast. This yields one flat sequence to compare.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mEvents.add(intent.hasExtra("track_id") ? intent.getStringExtra("track_id")
                    : String.valueOf(intent.getBooleanExtra("player_state", false)));
        }
    };
    /**
     * Taken straight from the running service's onBind, so every call goes to the service with no
     * activity bound.
     */
    private PlayerService.AudioServiceBinder binder;

    @Before
    public void setUp() throws Exception {
        // Buffering off: no feed tracks join the seeded ones.
        HitsBlender.saveBufferingState(false);
        Host.start();
        ShadowAudioTrack.addAudioDataListener(mRecorder);
        Context app = RuntimeEnvironment.getApplication();
        binder = (PlayerService.AudioServiceBinder) Host.sService.get().onBind(new Intent(app, PlayerService.class));
        // Both actions are registered with the local broadcast manager. Broadcasts sent through
        // the global context would not reach mReceiver.
        IntentFilter filter = new IntentFilter("ru.whitecode.hitsblender.ACTION.CURRENT_TRACK_INFO");
        filter.addAction("ru.whitecode.hitsblender.ACTION.PLAYER_STATE");
        LocalBroadcastManager.getInstance(app).registerReceiver(mReceiver, filter);
        new ArtistSubscription("501", "Nova Echo", null).selected(true);
    }

    @After
    public void tearDown() {
        // Stops the host before unhooking the recorder, so any late writes still land in mOutput.
        Host.stop();
        ShadowAudioTrack.removeAudioDataListener(mRecorder);
    }

    @Test
    public void downloadedTrackPlaysToTheOutputAndMovesOnAtItsEnd() throws Exception {
        // These are random bytes of known length (19200 and 9600). Whatever the decoder passes
        // through must equal them byte for byte.
        byte[] first = new byte[19200];
        byte[] second = new byte[9600];
        new Random().nextBytes(first);
        new Random().nextBytes(second);
        Track track = Host.seed("1001", "501", "Nova Echo", "Song 1001", first);
        Host.seed("1002", "501", "Nova Echo", "Song 1002", second);

        binder.playTrack(track);
        // "false" is the player state sent once playback stops, so this waits until both tracks
        // have played out.
        assertTrue(Host.runUntil(null, () -> mEvents.contains("false"), 30000));

        // The trace runs: 1001 announced, playing; at its end 1002 announced, playing; at 1002's
        // end the player stops. It does not wrap back to 1001.
        assertEquals(Arrays.asList("1001", "true", "1002", "true", "false"), mEvents);
        assertEquals("1002", binder.getCurrentTrack().getId());
        assertFalse(binder.isPlaying());
        List<ByteArrayOutputStream> written = new ArrayList<>(mOutput.values());
        // One AudioTrack per played track, so two outputs in order, each holding exactly its
        // file's bytes.
        assertEquals(2, written.size());
        assertArrayEquals(first, written.get(0).toByteArray());
        assertArrayEquals(second, written.get(1).toByteArray());
    }

    /** The cases the player's buttons do not reach: a one-track list and a track outside the list. */
    @Test
    public void nextAndPreviousFollowTheRepeatRules() throws Exception {
        // Selecting artist 502 as well makes Song 1003 belong to a second, one-track list.
        new ArtistSubscription("502", "Silver Lanterns", null).selected(true);
        Track first = Host.seed("1001", "501", "Nova Echo", "Song 1001", PlayerTest.audio());
        Host.seed("1002", "501", "Nova Echo", "Song 1002", PlayerTest.audio());
        Track outside = Host.seed("1003", "502", "Silver Lanterns", "Song 1003", PlayerTest.audio());

        // Repeat ON with a one-track list keeps the current track.
        binder.repeatState(AudioPlayer.RepeatState.ON);
        // The playing list is 502's [1003], while the current track is 1001, which lies outside
        // it.
        binder.playSubscription(Subscription.getSubscription("502"));
        binder.playTrack(first);
        // playNext reports true but leaves 1001 current, and playPrevious below does the same.
        assertTrue(binder.playNext());
        assertEquals(first, binder.getCurrentTrack());
        assertTrue(binder.playPrevious());
        assertEquals(first, binder.getCurrentTrack());

        // From a track outside [1001, 1002]: previous gives the last under ON, nothing under OFF; next the first.
        binder.playSubscription(Subscription.getSubscription("501"));
        // The list is now [1001, 1002], and 1003 lies outside it.
        binder.playTrack(outside);
        assertTrue(binder.playPrevious());
        assertEquals("1002", binder.getCurrentTrack().getId());
        binder.repeatState(AudioPlayer.RepeatState.OFF);
        // Under OFF, playPrevious from outside the list returns false and changes nothing, while
        // playNext still moves to the list's first track and plays it.
        binder.playTrack(outside);
        assertFalse(binder.playPrevious());
        assertEquals(outside, binder.getCurrentTrack());
        assertTrue(binder.playNext());
        assertEquals("1001", binder.getCurrentTrack().getId());
        assertTrue(binder.isPlaying());

        // Under ONE, a track whose file cannot be opened is deleted and the next one plays, not it again.
        binder.repeatState(AudioPlayer.RepeatState.ONE);
        ((File) first.getFile()).delete();
        binder.playTrack(first);
        // The move to 1002 happens after the failure, so it is polled rather than asserted at
        // once.
        assertTrue(Host.runUntil(null, () -> "1002".equals(binder.getCurrentTrack().getId()) && binder.isPlaying(), 10000));
        assertTrue(PlaylistTest.gone(first));
    }

    /** A reset, while playing or while paused, ends the decoder and releases its audio output. */
    @Test
    public void resetReleasesTheAudioOutputWhetherPlayingOrPaused() throws Exception {
        Track first = Host.seed("1001", "501", "Nova Echo", "Song 1001", PlayerTest.audio());
        Track second = Host.seed("1002", "501", "Nova Echo", "Song 1002", PlayerTest.audio());

        binder.playTrack(first);
        // A first output appears only once the decoder has written audio for 1001.
        assertTrue(Host.runUntil(null, () -> mOutput.size() == 1, 10000));
        binder.resetPlaying();
        assertTrue(Host.runUntil(null, () -> released(0), 5000));

        binder.playTrack(second);
        assertTrue(Host.runUntil(null, () -> mOutput.size() == 2, 10000));
        // The second reset comes only after the pause has taken effect, so it tests the paused
        // path and not the playing one.
        binder.playPause();
        assertTrue(Host.runUntil(null, () -> !binder.isPlaying(), 5000));
        binder.resetPlaying();
        assertTrue(Host.runUntil(null, () -> released(1), 5000));
    }

    /**
     * Output index follows creation order in mOutput. An AudioTrack reports STATE_UNINITIALIZED
     * once it has been released.
     */
    private boolean released(int output) {
        synchronized (mOutput) {
            return new ArrayList<>(mOutput.keySet()).get(output).getState() == AudioTrack.STATE_UNINITIALIZED;
        }
    }
}
