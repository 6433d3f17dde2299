/*
 * Tests the playlist screen in MainActivity. It covers the subscription rows, their popup and
 * multi-select removal, blend-all, clearing the cache, search, and a broadcast that arrives before
 * the service connects. It also tests the database and Playlist rules behind them. The static
 * helpers (seed, subscribe, launch, rows, tap, menu, search, confirm, settle, removeChecked, gone)
 * drive the UI through Robolectric and are shared with other tests. Most waits poll through
 * Host.runUntil, while idle first drains the main looper so that posted layout and dialog work has
 * run. Host.start precedes every test and Host.stop follows it.
 */
package music.hitsblender;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import music.hitsblender.audio.AudioPlayer;
import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.TopSubscription;
import music.hitsblender.data.Track;
import music.hitsblender.ui.activities.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playlist screen (SubscriptionsFragment), the HelperDB/Playlist rules it rests on, and the helpers the subscription tracks, favourites and block list tests share. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The playlist ListView id, the default list for the helpers in this class.
     */
    private static final int LIST = R.id.fragment_playlist_listview;
    /**
     * Set only by seedAndLaunch or directly by a test.
     */
    private ArtistSubscription mA, mB, mC;
    private Track mA1, mA2, mB1;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        HitsBlender.saveBufferingState(false);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** A feed message stored as the service stores it: audio bytes on disk, linked to its matched subscriptions. */
    static Track seed(String id, String artistId, String artist, String title) throws Exception {
        // 4096 bytes is enough for a stored file. The content does not matter to these tests.
        return Host.seed(id, artistId, artist, title, new byte[4096]);
    }

    static ArtistSubscription subscribe(String id, String title) {
        ArtistSubscription subscription = new ArtistSubscription(id, title, null);
        // selected(true) must report success, or the tests that follow would run with no
        // subscription.
        assertTrue(subscription.selected(true));
        return subscription;
    }

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list counts as ready once every adapter item has a laid-out child row, so row(i)
        // later finds a view.
        assertTrue(Host.runUntil(activity, () -> list(activity, LIST) != null && list(activity, LIST).getAdapter() != null
                && list(activity, LIST).getChildCount() == list(activity, LIST).getCount(), 20000));
        return activity;
    }

    /** Waits until the list shows this many rows (headers included), letting layout follow a data change first. */
    static ListView rows(MainActivity activity, int listId, int rows) {
        // Draining first lets a pending data change lay out before the child count is polled.
        idle();
        assertTrue(Host.runUntil(activity, () -> list(activity, listId) != null && list(activity, listId).isShown()
                && list(activity, listId).getChildCount() == rows, 10000));
        return list(activity, listId);
    }

    static ListView list(MainActivity activity, int listId) {
        return (ListView) activity.findViewById(listId);
    }

    static View row(MainActivity activity, int listId, int position) {
        // getChildAt takes a child index, so the adapter position is offset by the first visible
        // position.
        return list(activity, listId).getChildAt(position - list(activity, listId).getFirstVisiblePosition());
    }

    static void tap(MainActivity activity, int listId, int position) {
        // The position is passed as the id too, as the list's listener receives both.
        list(activity, listId).performItemClick(row(activity, listId, position), position, position);
    }

    /** Runs what is due on the main looper (layout after a data change, dialog clicks) before Host.runUntil draws. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void menu(MainActivity activity, int id) {
        // 200 ms gives the toolbar time to inflate its menu before the action is looked up.
        Host.run(activity, 200);
        assertTrue(((Toolbar) activity.findViewById(R.id.activity_main_toolbar)).getMenu().performIdentifierAction(id, 0));
    }

    static void search(MainActivity activity, String text) {
        Host.run(activity, 200);
        MenuItem item = ((Toolbar) activity.findViewById(R.id.activity_main_toolbar)).getMenu().findItem(R.id.search);
        // The query is set without submitting, so any search happens on text change.
        assertTrue(item.expandActionView());
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(text, false);
    }

    static void confirm(MainActivity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Clicking the positive button then draining the looper runs the dialog's handler before
        // returning.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits until a track has played out and nothing plays; repeat goes off, as a seeded track lasts milliseconds. */
    static void settle(MainActivity activity) {
        // Repeat must be OFF, or the short seeded track would loop and never stop. The wait also
        // needs a saved "upc" value above 0.
        activity.getServiceBinder().repeatState(AudioPlayer.RepeatState.OFF);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(Host.runUntil(activity, () -> prefs.getInt("upc", 0) > 0 && !activity.getServiceBinder().isPlaying(), 10000));
    }

    /** Long-press the first row (action mode), tap the others to check them, then press the mode's remove item. */
    static void removeChecked(MainActivity activity, int listId, int... positions) {
        // The long press must return true, showing that the action mode started with that row
        // checked.
        assertTrue(row(activity, listId, positions[0]).performLongClick());
        for (int i = 1; i < positions.length; i++) tap(activity, listId, positions[i]);
        Host.run(activity, 200);
        // Pressing the action-mode item directly, then idling, shows any confirmation dialog
        // before return.
        assertTrue(activity.findViewById(R.id.menu_playlist_remove_track).performClick());
        idle();
    }

    /** Off the playlist, the database and the disk. */
    static boolean gone(Track track) {
        // All three checks are required: file removed, not in the in-memory playlist, and not in
        // the database.
        return !((File) track.getFile()).exists() && Playlist.getTrack(track.getId()) == null
                && !HitsBlender.getHelperDb().queryTracks().contains(track);
    }

    /**
     * Alpha gets two tracks, Beta one and Gamma none, which the tests below rely on by row
     * position 0, 1 and 2.
     */
    private void seedAndLaunch() throws Exception {
        mA = subscribe("801", "Alpha");
        mB = subscribe("802", "Beta");
        mC = subscribe("803", "Gamma");
        mA1 = seed("a1", "801", "Alpha", "Sunrise");
        mA2 = seed("a2", "801", "Alpha", "Moon");
        mB1 = seed("b1", "802", "Beta", "Solar wind");
        mActivity = launch();
    }

    private void popup(int position, int item) {
        // Each row has its own menu button. The popup it opens is taken from Robolectric and its
        // item chosen through the listener.
        row(mActivity, LIST, position).findViewById(R.id.playlist_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    static boolean playing(MainActivity activity, Track track) {
        return track.equals(activity.getServiceBinder().getCurrentTrack());
    }

    @Test
    public void listsSubscriptionsAndPlaysBlendsRemovesFromPopup() throws Exception {
        seedAndLaunch();
        for (int i = 0; i < 3; i++) {
            // Rows follow subscription order with track counts 2, 1 and 0.
            assertEquals("Tracks: " + (2 - i), ((TextView) row(mActivity, LIST, i).findViewById(R.id.playlist_info)).getText().toString());
        }
        // The Gamma row, with no tracks, shows its clock view.
        assertEquals(View.VISIBLE, row(mActivity, LIST, 2).findViewById(R.id.playlist_clock).getVisibility());

        popup(0, R.id.menu_subscription_play);
        assertTrue(Host.runUntil(mActivity, () -> mA.getTracks().contains(mActivity.getServiceBinder().getCurrentTrack()), 10000));
        assertEquals(mA, Playlist.getPlayingSubscription());

        // Blend on Beta plays its only track, b1, and turns on both shuffle and repeat ON.
        popup(1, R.id.menu_subscription_blend);
        assertTrue(Host.runUntil(mActivity, () -> playing(mActivity, mB1), 10000));
        assertEquals(mB, Playlist.getPlayingSubscription());
        assertTrue(mActivity.getServiceBinder().shuffleOn());
        assertEquals(AudioPlayer.RepeatState.ON, mActivity.getServiceBinder().repeatState());
        settle(mActivity);

        // Beta holds one exclusive track: removed at once, and its current track is reset.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        popup(1, R.id.menu_subscription_remove);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(mActivity.getServiceBinder().getCurrentTrack());
        assertTrue(Host.runUntil(mActivity, () -> gone(mB1), 10000));

        // Alpha has two tracks, so removing it asks for confirmation first. After that only Gamma
        // stays, in memory and in the database.
        popup(0, R.id.menu_subscription_remove);
        confirm(mActivity);
        assertTrue(Host.runUntil(mActivity, () -> gone(mA1) && gone(mA2), 10000));
        assertEquals(Arrays.asList(mC), Subscription.getSelectedSubscriptions());
        assertEquals(Arrays.asList(mC), HitsBlender.getHelperDb().querySubscriptions());
    }

    @Test
    public void multiSelectRemovesCheckedAfterConfirm() throws Exception {
        seedAndLaunch();
        // Checks rows 0 and 2, Alpha and Gamma: 2 + 0 = 2 downloaded tracks, the number in the
        // message.
        removeChecked(mActivity, LIST, 0, 2);
        assertEquals("Selected subscriptions will be removed together with 2 downloaded tracks. Continue?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm(mActivity);
        assertTrue(Host.runUntil(mActivity, () -> gone(mA1) && gone(mA2), 10000));
        assertEquals(Arrays.asList(mB), Subscription.getSelectedSubscriptions());
        assertEquals(Arrays.asList(mB), HitsBlender.getHelperDb().querySubscriptions());
        assertEquals(1, list(mActivity, LIST).getCount());
        // Beta and its track are untouched.
        assertFalse(gone(mB1));
    }

    @Test
    public void blendsAllThenRemovesAllButFavourites() throws Exception {
        seedAndLaunch();
        // Blend all takes all three tracks into one ALL list with shuffle on and repeat ON.
        menu(mActivity, R.id.blend_all);
        assertTrue(Host.runUntil(mActivity, () -> mActivity.getServiceBinder().getCurrentTrack() != null, 10000));
        assertEquals(Playlist.PlaylistType.ALL, Playlist.getPlaylistType());
        assertEquals(3, Playlist.getPlaylist(true).size());
        assertTrue(mActivity.getServiceBinder().shuffleOn());
        assertEquals(AudioPlayer.RepeatState.ON, mActivity.getServiceBinder().repeatState());
        settle(mActivity);

        // Marking a2 as favourite before clearing the cache is what keeps it, with its file, while
        // every subscription goes.
        mA2.setIsFavorite(true);
        menu(mActivity, R.id.clear_tracks_cache);
        confirm(mActivity);
        assertTrue(Host.runUntil(mActivity, () -> gone(mA1) && gone(mB1), 10000));
        assertEquals(Arrays.asList(mA2), Playlist.getAllTracks());
        assertTrue(((File) mA2.getFile()).exists());
        assertTrue(Subscription.getSelectedSubscriptions().isEmpty());
        assertTrue(HitsBlender.getHelperDb().querySubscriptions().isEmpty());
        assertEquals(0, list(mActivity, LIST).getCount());
    }

    @Test
    public void searchFindsTitleOrArtistFromTwoLettersAndPlaysResult() throws Exception {
        seedAndLaunch();
        // One letter does not open the results, so the search layout stays GONE.
        search(mActivity, "A");
        Host.run(mActivity, 200);
        assertEquals(View.GONE, mActivity.findViewById(R.id.fragment_playlist_search_layout).getVisibility());
        ListView results = list(mActivity, R.id.fragment_playlist_search_list_view);
        // The match ignores case and looks in title and artist. "Al" is in "Alpha", so a1 and a2
        // match. "lA" is in neither "Alpha" nor a1's or a2's titles, but is in "Solar wind", so
        // only b1 matches.
        search(mActivity, "Al");
        assertTrue(Host.runUntil(mActivity, () -> results.getAdapter() != null && results.getCount() == 2, 5000));
        assertEquals(Arrays.asList(mA1, mA2), Arrays.asList(results.getItemAtPosition(0), results.getItemAtPosition(1)));
        search(mActivity, "lA");
        rows(mActivity, R.id.fragment_playlist_search_list_view, 1);
        assertEquals(mB1, results.getItemAtPosition(0));
        // Tapping a result plays it, with the search results as the playing list.
        tap(mActivity, R.id.fragment_playlist_search_list_view, 0);
        assertTrue(Host.runUntil(mActivity, () -> playing(mActivity, mB1), 10000));
        assertEquals(Playlist.PlaylistType.SEARCH_RESULTS, Playlist.getPlaylistType());
        // Shuffle on then off keeps the results, in their found order.
        search(mActivity, "Al");
        rows(mActivity, R.id.fragment_playlist_search_list_view, 2);
        tap(mActivity, R.id.fragment_playlist_search_list_view, 0);
        // After shuffle on then off, next and previous walk the results in found order, a1 then
        // a2.
        mActivity.getServiceBinder().shuffleOn(true);
        mActivity.getServiceBinder().shuffleOn(false);
        assertTrue(mActivity.getServiceBinder().playNext());
        assertTrue(playing(mActivity, mA2));
        assertTrue(mActivity.getServiceBinder().playPrevious());
        assertTrue(playing(mActivity, mA1));
    }

    /** A failed download's notice (PLAYLIST_CHANGED with DELETED_TRACK) that comes after onStart, before the service connects. */
    @Test
    public void deletedTrackNoticeBeforeTheServiceConnects() throws Exception {
        mA = subscribe("801", "Alpha");
        // create().start() runs onStart but not resume, so the binder is still null when the
        // broadcast arrives.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        assertNull(controller.get().getServiceBinder());
        // sendBroadcastSync delivers at once, on this thread, to the receivers registered so far.
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcastSync(
                new Intent("ru.whitecode.hitsblender.ACTION.PLAYLIST_CHANGED").putExtra("DELETED_TRACK", "a1"));
        mActivity = controller.postCreate(null).resume().visible().get();
        // The Alpha row still shows once the lifecycle completes, so the early notice left the
        // screen usable.
        rows(mActivity, LIST, 1);
    }

    /** HelperDB.deleteSubscription(s, false): tracks another subscription links, and favourites, stay (deleteAllSubscriptions: above). */
    @Test
    public void deselectKeepsSharedAndFavouriteTracks() throws Exception {
        ArtistSubscription artist = subscribe("801", "Alpha");
        TopSubscription top = new TopSubscription("uk40", "UK Top 40", null);
        // The top expects "shared", so that track is linked to both the artist and the top.
        top.setExpectedTrackIds(new HashSet<>(Arrays.asList("shared")));
        assertTrue(top.selected(true));
        Track shared = seed("shared", "801", "Alpha", "Shared");
        Track favourite = seed("fav", "801", "Alpha", "Favourite");
        Track own = seed("own", "801", "Alpha", "Own");
        favourite.setIsFavorite(true);
        // Deselecting the artist removes only "own". "shared" is still linked to the top and "fav"
        // is a favourite, so both stay in the database, in seeding order, with their files.
        artist.selected(false);
        assertTrue(gone(own));
        assertEquals(Arrays.asList(shared, favourite), HitsBlender.getHelperDb().queryTracks());
        assertTrue(((File) shared.getFile()).exists() && ((File) favourite.getFile()).exists());
        assertEquals(Arrays.asList(top), HitsBlender.getHelperDb().querySubscriptions());
    }

    /** Playlist.checkTrackPosition: first LEFT, last RIGHT, inner or absent MIDDLE, a single track ONE. */
    @Test
    public void trackPositionInPlaylist() throws Exception {
        mA = subscribe("801", "Alpha");
        mB = subscribe("802", "Beta");
        Track[] a = {seed("a1", "801", "Alpha", "1"), seed("a2", "801", "Alpha", "2"), seed("a3", "801", "Alpha", "3")};
        mB1 = seed("b1", "802", "Beta", "4");
        // Positions are measured in the playing subscription's list: a1..a3 for Alpha, while b1 is
        // outside it. For Beta, b1 is its only track.
        Playlist.setPlayingSubscription(mA);
        assertEquals(Playlist.TrackPosition.LEFT, Playlist.checkTrackPosition(a[0], false));
        assertEquals(Playlist.TrackPosition.MIDDLE, Playlist.checkTrackPosition(a[1], false));
        assertEquals(Playlist.TrackPosition.RIGHT, Playlist.checkTrackPosition(a[2], false));
        assertEquals(Playlist.TrackPosition.MIDDLE, Playlist.checkTrackPosition(mB1, false));
        Playlist.setPlayingSubscription(mB);
        assertEquals(Playlist.TrackPosition.ONE, Playlist.checkTrackPosition(mB1, false));
    }
}
