/*
 * Drives the block list screen under Robolectric. Each test blocks two tracks and one artist,
 * launches the main activity, then opens the list from the drawer. The tests check the row order,
 * the multi-select action mode, unblocking from a row's button, the dismissable header and
 * clearing everything. Results are checked both in the in-memory lists (Track.getBlockedTracks,
 * Subscription.getBlockedArtists) and in the helper database, so the two must stay in step.
 */
package music.hitsblender;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.Track;
import music.hitsblender.ui.activities.MainActivity;
import music.hitsblender.ui.fragments.SubscriptionsFragment;

import static music.hitsblender.PlaylistTest.*;
import static org.junit.Assert.*;

/** The block list (BlockedTracksFragment, opened from the drawer). */
@RunWith(RobolectricTestRunner.class)
public class BlockListTest {

    /**
     * The block list's ListView id, shared by every helper below.
     */
    private static final int LIST = R.id.fragment_block_list_list_view;
    private MainActivity mActivity;
    /**
     * Kept because this second blocked track is the one that must remain after the first track row
     * is unblocked.
     */
    private Track mTrack2;

    @Before
    public void setUp() throws Exception {
        // Must run before any blocking: Host.start resets the static caches, including the blocked
        // lists, so blocks made earlier would be lost.
        Host.start();
        // Blocked in this order: track 1001, track 2001, artist 507. The list shows them as header
        // at 0, artist at 1, then the tracks at 2 and 3.
        Track.fromJson("{\"data\":{\"track_id\":\"1001\",\"track_title\":\"Song One\",\"artist_id\":\"501\",\"artist_title\":\"Artist One\"}}").block();
        mTrack2 = Track.fromJson("{\"data\":{\"track_id\":\"2001\",\"track_title\":\"Song Two\",\"artist_id\":\"504\",\"artist_title\":\"Artist Four\"}}");
        mTrack2.block();
        new ArtistSubscription("507", "Artist Seven", null).block();
        // Launched only after the blocks exist, so the screen has entries to show.
        mActivity = launch();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * The expected row count includes the header while it is shown. For example, 4 means header,
     * one artist and two tracks.
     */
    private ListView open(int rows) {
        mActivity.findViewById(R.id.activity_main_navigation_drawer_blocked).performClick();
        return rows(mActivity, LIST, rows);
    }

    private String text(int position, int id) {
        return ((TextView) row(mActivity, LIST, position).findViewById(id)).getText().toString();
    }

    /**
     * Taps the row's choose_favourite button, which here unblocks the row, then waits for the list
     * to shrink to rowsLeft.
     */
    private void unblock(int position, int rowsLeft) {
        row(mActivity, LIST, position).findViewById(R.id.choose_favourite).performClick();
        rows(mActivity, LIST, rowsLeft);
    }

    @Test
    public void listsArtistsFirstAndUnblocksFromTheRowButton() throws Exception {
        // One header, because the got-it choice has not been stored yet in a fresh test.
        assertEquals(1, open(4).getHeaderViewsCount());
        assertEquals("Artist Seven", text(1, R.id.track_title));
        // Artist rows hide the artist_title view; only track rows fill both lines.
        assertEquals(View.GONE, row(mActivity, LIST, 1).findViewById(R.id.artist_title).getVisibility());
        assertEquals(Arrays.asList("Song One", "Artist One", "Song Two"),
                Arrays.asList(text(2, R.id.track_title), text(2, R.id.artist_title), text(3, R.id.track_title)));
        // Unticking one of two ticked rows keeps the action mode and the other tick; unticking the last ends it.
        assertTrue(row(mActivity, LIST, 2).performLongClick());
        // Tapping row 3 twice ticks it and then unticks it, while row 2 stays ticked.
        tap(mActivity, LIST, 3);
        tap(mActivity, LIST, 3);
        assertTrue(list(mActivity, LIST).isItemChecked(2));
        tap(mActivity, LIST, 2);
        assertFalse(list(mActivity, LIST).isItemChecked(2));
        // Lets the action mode finish ending before the unblock taps.
        idle();

        // Unblocking Song One at position 2 leaves 3 rows. Only mTrack2 stays blocked, both in
        // memory and in the database.
        unblock(2, 3);
        assertEquals(Arrays.asList(mTrack2), Track.getBlockedTracks());
        assertEquals(Arrays.asList(mTrack2), HitsBlender.getHelperDb().queryBlockedTracks());
        // The artist at position 1 goes next, leaving the header and Song Two.
        unblock(1, 2);
        assertTrue(Subscription.getBlockedArtists().isEmpty());
        assertTrue(HitsBlender.getHelperDb().queryBlockedArtists().isEmpty());
    }

    @Test
    public void gotItHeaderIsRemembered() throws Exception {
        // The got-it tap removes the header, so 4 rows become 3.
        open(4).findViewById(R.id.block_list_got_it).performClick();
        rows(mActivity, LIST, 3);
        assertTrue(HitsBlender.readBlockListGotIt());
        mActivity.findViewById(R.id.activity_main_navigation_drawer_playlist).performClick();
        // Gives the playlist screen 300 ms to replace the block list before the drawer reopens it.
        Host.run(mActivity, 300);
        // The stored choice keeps the header away, so the list opens with 3 rows and no header.
        assertEquals(0, open(3).getHeaderViewsCount());
    }

    @Test
    public void clearEmptiesBothListsAfterConfirm() throws Exception {
        open(4);
        menu(mActivity, R.id.clear_block_list);
        confirm(mActivity);
        // Clearing is asynchronous, so this polls for up to 5 s. It waits until both lists are
        // empty in memory and in the database, and the content frame has switched to
        // SubscriptionsFragment.
        assertTrue(Host.runUntil(mActivity, () -> Track.getBlockedTracks().isEmpty() && Subscription.getBlockedArtists().isEmpty()
                && HitsBlender.getHelperDb().queryBlockedTracks().isEmpty() && HitsBlender.getHelperDb().queryBlockedArtists().isEmpty()
                && mActivity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_frame) instanceof SubscriptionsFragment, 5000));
    }
}
