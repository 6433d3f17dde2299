/*
 * Covers buffering and the live track feed. The first test goes through the UI: it subscribes an
 * artist, starts buffering from the menu, and waits for a track from the stub feed to download. It
 * then checks the file, the artist link and the playlist info line, and stops buffering. The
 * second test calls the feed's WebSocketHandler directly with crafted messages, changing blocks
 * and preferences between them. It then checks which ids reached the playlist. Both tests reach
 * the service's private receiver through reflection, which depends on the service that Host.start
 * creates.
 */
package music.hitsblender;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.stream.Collectors;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketHandler;
import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Track;
import music.hitsblender.settings.HDPreference;
import music.hitsblender.settings.MaxCacheSizePreference;
import music.hitsblender.settings.WifiPreference;
import music.hitsblender.ui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buffering on/off and the track feed: match, download, save, and the rules that refuse a message. */
@RunWith(RobolectricTestRunner.class)
public class BufferingTest {

    /**
     * The Robolectric application of the current test, used for preferences and the connectivity
     * service.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Reads the private mTrackInfoReceiver of the running PlayerService, then one of its fields.
     * Host.sService is only set after Host.start, so this works only inside a test.
     */
    private static Object receiverField(String name) throws Exception {
        Object receiver = field(Host.sService.get(), "mTrackInfoReceiver");
        return field(receiver, name);
    }

    /**
     * getDeclaredField searches the runtime class alone, so a field declared in a superclass is
     * not found here.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The id also names the title ("Song a1" for id a1). kbps becomes the bitrate number, and
     * every message carries the same loopback stream_url.
     */
    private static String message(String id, String artistId, int kbps) {
        return "{\"data\":{\"track_id\":\"" + id + "\",\"track_title\":\"Song " + id + "\",\"artist_id\":\"" + artistId
                + "\",\"artist_title\":\"Artist\",\"stream_url\":\"http://127.0.0.1:9/closed\",\"bitrate\":" + kbps + "}}";
    }

    @Test
    public void bufferingSavesTheSubscribedArtistsTracksFromTheLiveFeed() throws Exception {
        ArtistSubscription artist = new ArtistSubscription("501", "Nova Echo", null);
        // Selected before the activity exists, so feed tracks by artist 501 have a subscription to
        // match.
        artist.selected(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebSocketConnection feed = (WebSocketConnection) receiverField("mConnection");
        View logo = activity.findViewById(R.id.activity_main_drawer_icon_internal);
        // The logo gets its click listener some time after creation, so this waits up to 10 s
        // before clicking it.
        assertTrue(Host.runUntil(activity, logo::hasOnClickListeners, 10000));

        logo.performClick();
        // Buffering starts off, and the feed connection is only opened by the start_buffering menu
        // item.
        assertFalse(HitsBlender.readBufferingState());
        assertFalse(feed.isConnected());
        shadowOf(activity).clickMenuItem(R.id.start_buffering);
        assertTrue(HitsBlender.readBufferingState());
        assertTrue(feed.isConnected());

        // A real download from the stub feed can take long, so this allows up to two minutes for
        // any fully downloaded track.
        assertTrue(Host.runUntil(activity, () -> Playlist.getAllTracks().stream().anyMatch(Track::isFullDownloaded), 120000));
        Track track = Playlist.getAllTracks().stream().filter(Track::isFullDownloaded).findFirst().get();
        assertEquals("501", track.getArtistId());
        // Either of the stub feed's two tracks may finish first.
        assertTrue(Arrays.asList("1001", "1002").contains(track.getId()));
        assertTrue(((File) track.getFile()).length() > 0);
        assertTrue(artist.getTracks().contains(track));
        TextView info = (TextView) activity.findViewById(R.id.playlist_info);
        // The info line counts the artist's tracks; one saved track gives "Tracks: 1".
        assertTrue(Host.runUntil(activity, () -> info.getText().toString().equals("Tracks: " + artist.getTracks().size()), 5000));

        shadowOf(activity).clickMenuItem(R.id.stop_buffering);
        assertFalse(HitsBlender.readBufferingState());
        assertFalse(feed.isConnected());
    }

    @Test
    public void feedMessagesTheRulesRefuseAreNotSaved() throws Exception {
        new ArtistSubscription("501", "Nova Echo", null).selected(true);
        new ArtistSubscription("507", "Copper Meadow", null).selected(true);
        WebSocketHandler feed = (WebSocketHandler) receiverField("mWebSocketHandler");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);

        // Only the first a1 is saved; the second copy of the same id is not added again.
        feed.onTextMessage(message("a1", "501", 128));
        feed.onTextMessage(message("a1", "501", 128));
        // Artist 504 has no subscription, so a2 is expected to be dropped. a3 at 64 kbps is
        // expected to be refused as well.
        feed.onTextMessage(message("a2", "504", 320));
        feed.onTextMessage(message("a3", "507", 64));
        // Blocking track a4 before its message arrives keeps it out of the playlist.
        Track.fromJson(message("a4", "501", 128)).block();
        feed.onTextMessage(message("a4", "501", 128));
        // Blocking artist 507 after the subscription also refuses a5.
        new ArtistSubscription("507", "Copper Meadow", null).block();
        feed.onTextMessage(message("a5", "507", 128));
        // commit writes synchronously, so the very next message sees the new limit. A cache size
        // of 1 refuses a6.
        prefs.edit().putInt(MaxCacheSizePreference.KEY, 1).commit();
        feed.onTextMessage(message("a6", "501", 128));
        // With HD only set, the 128 kbps a7 is refused and the 320 kbps a8 is saved.
        prefs.edit().putInt(MaxCacheSizePreference.KEY, 1000).putBoolean(HDPreference.KEY, true).commit();
        feed.onTextMessage(message("a7", "501", 128));
        feed.onTextMessage(message("a8", "501", 320));
        // Wi-Fi only with no active Wi-Fi network refuses a9.
        prefs.edit().putBoolean(HDPreference.KEY, false).putBoolean(WifiPreference.KEY, true).commit();
        feed.onTextMessage(message("a9", "501", 128));
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network lets a10 through under the same setting.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        feed.onTextMessage(message("a10", "501", 128));

        // Of the eleven messages, only a1, a8 and a10 were saved, in that order.
        assertEquals(Arrays.asList("a1", "a8", "a10"),
                Playlist.getAllTracks().stream().map(Track::getId).collect(Collectors.toList()));
        // A track id of "." or "../x" makes fromJson return null, while a plain name such as "x"
        // is accepted.
        assertNull(Track.fromJson(message(".", "501", 128)));
        assertNull(Track.fromJson(message("../x", "501", 128)));
        assertNotNull(Track.fromJson(message("x", "501", 128)));
    }
}
