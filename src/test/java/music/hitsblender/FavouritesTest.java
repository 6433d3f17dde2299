/*
 * Tests the favourites screen. Setup saves buffering as off, subscribes artist 801 and stores
 * three of its tracks, stars two, then opens favourites and waits for two rows. The first test
 * plays a favourite and un-stars it while it plays. It checks that playback moves on and that the
 * stored track loses its star. It also checks that leaving the screen and returning keeps the
 * window's global layout listener count unchanged. The second test searches favourites, plays the
 * result and clears all favourites, checking that the unstarred track and its file remain.
 */
package music.hitsblender;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import music.hitsblender.data.Playlist;
import music.hitsblender.data.Track;
import music.hitsblender.ui.activities.MainActivity;

import static music.hitsblender.PlaylistTest.*;
import static org.junit.Assert.*;

/** Favourites (FavoritesFragment, opened from the drawer). */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * The favourites ListView id, used by every lookup in this class.
     */
    private static final int LIST = R.id.fragment_favorites_favourites_list_view;
    private Track mSunrise, mSolo, mSolar;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Buffering is saved as off before the activity is launched.
        HitsBlender.saveBufferingState(false);
        subscribe("801", "Alpha");
        mSunrise = seed("a1", "801", "Alpha", "Sunrise");
        mSolo = seed("a2", "801", "Alpha", "Solo");
        mSolar = seed("a3", "801", "Alpha", "Solar wind");
        // Two of the three tracks are starred, so Solo is the one track outside favourites.
        mSunrise.setIsFavorite(true);
        mSolar.setIsFavorite(true);
        mActivity = launch();
        mActivity.findViewById(R.id.activity_main_navigation_drawer_favourites).performClick();
        rows(mActivity, LIST, 2);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void listsPlaysAndUnstarsTheCurrentFavourite() throws Exception {
        ListView list = list(mActivity, LIST);
        // Favourites appear in stored order: Sunrise, then Solar.
        assertEquals(Arrays.asList(mSunrise, mSolar), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
        // Playing from this list switches the playlist type to FAVORITES.
        tap(mActivity, LIST, 1);
        assertTrue(Host.runUntil(mActivity, () -> playing(mActivity, mSolar), 10000));
        assertEquals(Playlist.PlaylistType.FAVORITES, Playlist.getPlaylistType());

        // Un-starring the playing favourite moves playback to the other one.
        row(mActivity, LIST, 1).findViewById(R.id.choose_favourite).performClick();
        // The list drops to one row, and playback moves to Sunrise within 10 s.
        rows(mActivity, LIST, 1);
        assertTrue(Host.runUntil(mActivity, () -> playing(mActivity, mSunrise), 10000));
        assertEquals(Arrays.asList(mSunrise), Playlist.getFavorites());
        // Index 2 of the stored tracks is Solar, the third track seeded. The stored copy no longer
        // carries the favourite flag.
        Track stored = HitsBlender.getHelperDb().queryTracks().get(2);
        assertEquals(mSolar, stored);
        assertFalse(stored.isFavorite());

        // Leaving for the playlist and coming back leaves no layout listener of the old views behind.
        int listeners = layoutListeners();
        mActivity.findViewById(R.id.activity_main_navigation_drawer_playlist).performClick();
        idle();
        mActivity.findViewById(R.id.activity_main_navigation_drawer_favourites).performClick();
        rows(mActivity, LIST, 1);
        assertEquals(listeners, layoutListeners());
    }

    /** The global layout listeners that the window's view tree holds. */
    private int layoutListeners() {
        // ViewTreeObserver keeps its global layout listeners in a private field. The field is read
        // by reflection and its size method called.
        Object listeners = ReflectionHelpers.getField(mActivity.getWindow().getDecorView().getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return ReflectionHelpers.callInstanceMethod(listeners, "size");
    }

    @Test
    public void searchesFavouritesOnlyThenClearsThemWithTheirFiles() throws Exception {
        // "sO" in mixed case also matches Solo. Only starred tracks are searched, so the single
        // result is Solar.
        search(mActivity, "sO");
        ListView results = rows(mActivity, R.id.fragment_favorites_search_list_view, 1);
        assertEquals(mSolar, results.getItemAtPosition(0));
        tap(mActivity, R.id.fragment_favorites_search_list_view, 0);
        assertTrue(Host.runUntil(mActivity, () -> playing(mActivity, mSolar), 10000));
        // Playing a search result switches the playlist type to SEARCH_RESULTS.
        assertEquals(Playlist.PlaylistType.SEARCH_RESULTS, Playlist.getPlaylistType());

        menu(mActivity, R.id.clear_favorites);
        // Once confirmed, the current track is cleared at once. The two favourites are then
        // removed for up to 10 s.
        confirm(mActivity);
        assertNull(mActivity.getServiceBinder().getCurrentTrack());
        assertTrue(Host.runUntil(mActivity, () -> gone(mSunrise) && gone(mSolar), 10000));
        // Only Solo remains in the playlist, and its audio file stays on disk.
        assertEquals(Arrays.asList(mSolo), Playlist.getAllTracks());
        assertTrue(((File) mSolo.getFile()).exists());
        assertEquals(0, list(mActivity, LIST).getCount());
    }
}
