/*
 * The tests call the subscription and track classes directly, with no activity. Host.start gives
 * each test an empty database and empty caches. The first test builds one artist subscription and
 * one top subscription and stores four tracks through Host.seed. It checks matching, contains
 * results and exclusive counts, and then fills the selection up to the 30 limit. The second test
 * reads a stored top back from the database and waits for its ids from the stub server. The third
 * test swaps in a version-1 database and restarts the app to check that the block tables are
 * added.
 */
package music.hitsblender;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.Subscription.ContainResult;
import music.hitsblender.data.TopSubscription;
import music.hitsblender.data.Track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the catalogue jobs rest on: the 30-subscription limit, exclusive counts, matching. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** A feed track stored as the service stores it: file written, then saved to its matches. */
    private static Track store(String id, String artistId) throws Exception {
        // Artist and song titles are built from the ids; the audio is 16 zero bytes, because only
        // the stored file matters here.
        return Host.seed(id, artistId, "Artist " + artistId, "Song " + id, new byte[16]);
    }

    @Test
    public void limitExclusiveCountsAndMatching() throws Exception {
        ArtistSubscription artist = new ArtistSubscription("501", "Nova Echo", null);
        TopSubscription top = new TopSubscription("uk40", "UK Top 40", null);
        // The top matches by track id: 1002 also belongs to artist 501 and so is shared, while
        // 2001 is the top's alone.
        top.setExpectedTrackIds(new HashSet<>(Arrays.asList("1002", "2001")));
        assertTrue(artist.selected(true));
        assertTrue(top.selected(true));
        Track own = store("1001", "501"), shared = store("1002", "501"), topOnly = store("2001", "504");
        // The track id equals the artist id 501 while its artist is 999, so an artist must match
        // by artist id and never by track id.
        Track namedLikeArtist = store("501", "999");

        assertTrue(artist.matches(own));
        assertFalse(artist.matches(namedLikeArtist));
        assertTrue(top.matches(topOnly));
        assertFalse(top.matches(own));
        // CONTAIN_EXCLUSIVELY when no other selected subscription holds the track, CONTAIN when
        // one does, and NO when this one doesn't hold it.
        assertEquals(ContainResult.CONTAIN_EXCLUSIVELY, artist.contains(own));
        assertEquals(ContainResult.CONTAIN, artist.contains(shared));
        assertEquals(ContainResult.NO, artist.contains(topOnly));
        // Each has one exclusive track out of two: own (1001) for the artist and topOnly (2001)
        // for the top.
        assertEquals(1, artist.getExclusiveTrackCount());
        assertEquals(1, top.getExclusiveTrackCount());

        ArtistSubscription later = new ArtistSubscription("504", "Velvet Orbit", null);
        assertTrue(later.selected(true));
        // A subscription selected after the tracks were stored still picks up the matching stored
        // track 2001.
        assertEquals(Arrays.asList(topOnly), later.getTracks());
        // 2001 is now shared with artist 504 and 1002 with artist 501, so nothing is left
        // exclusive to the top.
        assertEquals(0, top.getExclusiveTrackCount());

        // i runs from 3 to 29, adding 27 subscriptions to the 3 already selected, which makes 30.
        for (int i = 3; i < 30; i++) assertTrue(new ArtistSubscription("a" + i, "A" + i, null).selected(true));
        ArtistSubscription extra = new ArtistSubscription("510", "Neon Pines", null);
        // The 31st select returns false and leaves the subscription unselected, and both the
        // memory list and the database stay at 30.
        assertFalse(extra.selected(true));
        assertFalse(extra.selected());
        assertEquals(30, Subscription.getSelectedSubscriptions().size());
        assertEquals(30, HitsBlender.getHelperDb().querySubscriptions().size());
        // Deselecting one frees a slot, so the rejected subscription can now be selected.
        assertTrue(later.selected(false));
        assertTrue(extra.selected(true));
    }

    /** A stored top, read back as at the next start, refills its expected track ids from the server. */
    @Test
    public void storedTopReloadsItsTracksFromTheServer() throws Exception {
        assertTrue(new TopSubscription("uk40", "UK Top 40", null).selected(true));
        // The database read gives the stored top as a start would load it, without the ids set in
        // memory.
        TopSubscription stored = (TopSubscription) HitsBlender.getHelperDb().querySubscriptions().get(0);
        // Polls for up to 10 s with no activity to draw, because the ids arrive after the read
        // returns.
        assertTrue(Host.runUntil(null, () -> !stored.getExpectedTrackIds().isEmpty(), 10000));
        assertEquals(new HashSet<>(Arrays.asList("1002", "2001", "3001")), stored.getExpectedTrackIds());
    }

    /** An install still at database version 1 (no block tables) gets them at the next start. */
    @Test
    public void startUpgradesAFirstVersionDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The helper is closed before the "db" file is deleted and replaced.
        HitsBlender.getHelperDb().close();
        app.deleteDatabase("db");
        SQLiteDatabase old = app.openOrCreateDatabase("db", 0, null);
        // Only the subscription, track and link tables exist, with no block tables.
        old.execSQL("CREATE TABLE subscription (server_id TEXT,type INTEGER,image_url TEXT,title TEXT )");
        old.execSQL("CREATE TABLE track (server_id TEXT,artist_id TEXT,artist_title TEXT,track_title TEXT,image_url TEXT,fav INTEGER,ts INTEGER )");
        old.execSQL("CREATE TABLE subscription_track (track_id TEXT,subscription_id TEXT )");
        // Version 1 makes the helper upgrade the file when it next opens it.
        old.setVersion(1);
        old.close();
        // Runs the application start again, which reopens the database through the helper.
        app.onCreate();

        // Blocking writes to the block tables, so one row in each shows that the upgrade created
        // them.
        store("1001", "501").block();
        new ArtistSubscription("507", "Artist Seven", null).block();
        assertEquals(1, HitsBlender.getHelperDb().queryBlockedTracks().size());
        assertEquals(1, HitsBlender.getHelperDb().queryBlockedArtists().size());
        // A track stored later under the blocked artist 507 counts as blocked.
        assertTrue(Subscription.isBlockedArtist(store("1002", "507")));
    }
}
