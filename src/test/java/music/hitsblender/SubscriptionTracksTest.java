/*
 * The tests use helpers imported statically from PlaylistTest, such as subscribe, seed, launch,
 * tap, rows, menu and confirm. setUp subscribes to two artists, stores three tracks for Alpha and
 * one for Beta, and launches the main screen. It then taps the first playlist row to open Alpha's
 * track list. The tests cover playing a track and deleting all of them, multi-select removal, the
 * Blend and Play menu items before the track load has run, and the rate prompt.
 */
package music.hitsblender;

import android.app.AlertDialog;
import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Track;
import music.hitsblender.ui.activities.MainActivity;

import static music.hitsblender.PlaylistTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Tracks of one subscription (SubscriptionTracksFragment via a playlist row) and the rate prompt it triggers. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTracksTest {

    private static final int LIST = R.id.playlist_tracks_listview;
    private ArtistSubscription mA;
    private Track[] mTracks;
    private Track mB1;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        HitsBlender.saveBufferingState(false);
        mA = subscribe("801", "Alpha");
        subscribe("802", "Beta");
        mTracks = new Track[]{seed("a1", "801", "Alpha", "One"), seed("a2", "801", "Alpha", "Two"), seed("a3", "801", "Alpha", "Three")};
        mB1 = seed("b1", "802", "Beta", "Four");
        mActivity = launch();
        // Row 0 opens Alpha: three rows, not Beta's one, and Alpha as the action bar title.
        tap(mActivity, R.id.fragment_playlist_listview, 0);
        rows(mActivity, LIST, 3);
        assertEquals("Alpha", mActivity.getSupportActionBar().getTitle());
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void playsTappedTrackThenDeletesAllAfterConfirm() throws Exception {
        // Row 2 is "Three"; playing from this list makes Alpha the playing subscription.
        tap(mActivity, LIST, 2);
        assertTrue(Host.runUntil(mActivity, () -> mTracks[2].equals(mActivity.getServiceBinder().getCurrentTrack()), 10000));
        assertEquals(mA, Playlist.getPlayingSubscription());
        settle(mActivity);

        menu(mActivity, R.id.menu_subscription_tracks_delete_all_tracks);
        // The confirm message names the subscription.
        assertEquals("Delete all tracks from Alpha?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm(mActivity);
        // The list empties and the current track clears as soon as the confirm is tapped, while
        // the stored tracks are polled for because they go later.
        assertEquals(0, list(mActivity, LIST).getCount());
        assertNull(mActivity.getServiceBinder().getCurrentTrack());
        assertTrue(Host.runUntil(mActivity, () -> gone(mTracks[0]) && gone(mTracks[1]) && gone(mTracks[2]), 10000));
        assertTrue(mA.getTracks().isEmpty());
        // Beta's track must survive a delete-all on Alpha.
        assertFalse(gone(mB1));
    }

    @Test
    public void multiSelectRemovesCheckedTracks() throws Exception {
        // Checks rows 0 and 2, so only "Two" is left in the subscription and in the list.
        removeChecked(mActivity, LIST, 0, 2);
        assertTrue(gone(mTracks[0]) && gone(mTracks[2]));
        assertFalse(gone(mTracks[1]));
        assertEquals(Arrays.asList(mTracks[1]), mA.getTracks());
        rows(mActivity, LIST, 1);
    }

    /** Blend and play tapped on a first opening, while its track load is still on the way (held back here, as on a slow phone). */
    @Test
    public void blendAndPlayBeforeTheTracksHaveLoaded() throws Exception {
        // A fresh activity, so its track list has not been loaded before the taps below.
        MainActivity activity = launch();
        List<Runnable> held = new ArrayList<>();
        // The collecting executor holds back the list's load, so both menu items are tapped before
        // it runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tap(activity, R.id.fragment_playlist_listview, 0);
        menu(activity, R.id.menu_subscription_tracks_blend);
        menu(activity, R.id.menu_subscription_tracks_play);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Restores the default executor and then runs the held tasks in order, so the load
        // finishes after the taps.
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        rows(activity, LIST, 3);
        // Any Alpha track is accepted, because the blend sets the order.
        assertTrue(Host.runUntil(activity, () -> mA.getTracks().contains(activity.getServiceBinder().getCurrentTrack()), 10000));
        assertEquals(mA, Playlist.getPlayingSubscription());
    }

    /** The rate prompt's only trigger: a track tapped here once 100 plays are counted (the rule itself: RateDialogTest). */
    @Test
    public void rowTapAtHundredPlaysShowsRateDialog() throws Exception {
        // 100 plays are counted first; the row tap below is what shows the prompt.
        for (int i = 0; i < 100; i++) HitsBlender.registerPlay();
        tap(mActivity, LIST, 0);
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // star1 tells the rate dialog apart from other alert dialogs.
        assertNotNull(rate.findViewById(R.id.star1));
    }
}
