/*
 * Runs MainActivity with its player panel against the real PlayerService, and checks both the
 * service state through the binder and the icons, alpha and preferences the UI shows.
 * launchAndPlay must run first in each test: it sets activity and binder, starts the given track,
 * and expands the panel so the buttons and the menu can be pressed. click and choose let the
 * activity run briefly after each action, so the assertions that follow see the result without
 * polling. Host.start and Host.stop bracket every test.
 */
package music.hitsblender;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.TopSubscription;
import music.hitsblender.data.Track;
import music.hitsblender.services.PlayerService;
import music.hitsblender.ui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player in the main screen's sliding panel, driven through its buttons and menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class PlayerTest {

    /**
     * Set by launchAndPlay, and used by the helpers below, so they need it called first.
     */
    private MainActivity activity;
    private PlayerService.AudioServiceBinder binder;

    @Before
    public void setUp() throws Exception {
        // Buffering off, as the logo switches it: no feed tracks join the seeded ones, no mobile-data dialog.
        HitsBlender.saveBufferingState(false);
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** About ten seconds of sound, so a track keeps playing while the test acts. */
    static byte[] audio() {
        // Random bytes, so the content is never silent or repeating. Only the length matters for
        // how long playback lasts.
        byte[] audio = new byte[960000];
        new Random().nextBytes(audio);
        return audio;
    }

    /**
     * The binder arrives asynchronously once the service connects, hence the wait before using it.
     */
    private void launchAndPlay(Track track) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.runUntil(activity, () -> activity.getServiceBinder() != null, 20000));
        binder = activity.getServiceBinder();
        activity.playTrack(track);
        // Waits until the service has the track playing, the player view is visible, and the big
        // button shows the pause icon, so later icon checks start from a known state.
        assertTrue(Host.runUntil(activity, () -> track.equals(binder.getCurrentTrack()) && binder.isPlaying()
                && activity.playerVisible() && icon(R.id.player_fragment_play_pause_button_big) == R.drawable.btn_pause_act, 20000));
        ((SlidingUpPanelLayout) activity.findViewById(R.id.activity_main_sliding_player_layout))
                .setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        // The menu button becomes visible only once the panel is expanded, so this confirms the
        // expansion finished.
        assertTrue(Host.runUntil(activity, () -> activity.findViewById(R.id.player_fragment_menu).getVisibility() == View.VISIBLE, 10000));
    }

    private int icon(int button) {
        // Robolectric's shadow records which resource id the drawable came from, which lets icons
        // be compared as R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    private void click(int button) {
        activity.findViewById(button).performClick();
        // 100 ms lets the click's effects on service and views show up before the next assertion.
        Host.run(activity, 100);
    }

    /** The player dims a button once the new track is announced. */
    private boolean dimmed(int button) {
        // 0.6 is the alpha the player gives a button that cannot move further. It is polled
        // because it changes only after the new track is announced.
        return Host.runUntil(activity, () -> activity.findViewById(button).getAlpha() == 0.6f, 5000);
    }

    private String current() {
        // Throws NullPointerException if nothing is current.
        return binder.getCurrentTrack().getId();
    }

    /** The track as the database holds it, or null. */
    static Track stored(String id) {
        // Reads the database directly rather than the in-memory Track objects, so it checks what
        // was stored. It is a linear scan.
        for (Track track : HitsBlender.getHelperDb().queryTracks()) {
            if (track.getId().equals(id)) return track;
        }
        return null;
    }

    @Test
    public void buttonsPlayPauseSkipRepeatShuffleAndFavourite() throws Exception {
        new ArtistSubscription("501", "Nova Echo", null).selected(true);
        // Three tracks of one subscribed artist form the playing list [1001, 1002, 1003].
        Track first = Host.seed("1001", "501", "Nova Echo", "Song 1001", audio());
        Host.seed("1002", "501", "Nova Echo", "Song 1002", audio());
        Host.seed("1003", "501", "Nova Echo", "Song 1003", audio());
        launchAndPlay(first);
        // The cover from the server: both player images, then the drawer header once the drawer moves.
        assertTrue(Host.runUntil(activity, () -> Host.showsServerImage((ImageView) activity.findViewById(R.id.player_fragment_track_image))
                && Host.showsServerImage((ImageView) activity.findViewById(R.id.player_fragment_big_image)), 10000));
        ((DrawerLayout) activity.findViewById(R.id.activity_main_drawer_layout)).openDrawer(GravityCompat.START);
        // The header background only becomes a bitmap after the drawer opens, hence opening it
        // before the check.
        assertTrue(Host.runUntil(activity, () -> activity.findViewById(R.id.activity_main_drawer_header)
                .getBackground() instanceof BitmapDrawable, 5000));
        ((DrawerLayout) activity.findViewById(R.id.activity_main_drawer_layout)).closeDrawers();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Pausing from the big button swaps the icon on both big and small buttons. The service
        // state is polled because it follows the UI.
        click(R.id.player_fragment_play_pause_button_big);
        assertEquals(R.drawable.btn_play_act, icon(R.id.player_fragment_play_pause_button_big));
        assertEquals(R.drawable.btn_play_act, icon(R.id.player_fragment_play_pause_button_small));
        assertTrue(Host.runUntil(activity, () -> !binder.isPlaying(), 5000));
        click(R.id.player_fragment_play_pause_button_small);
        assertEquals(R.drawable.btn_pause_act, icon(R.id.player_fragment_play_pause_button_big));
        assertTrue(Host.runUntil(activity, () -> binder.isPlaying(), 5000));

        // Repeat OFF: no move past either end of [1001, 1002, 1003]; the dimmed buttons show it.
        assertEquals(R.drawable.ic_repeat_orange_24dp, icon(R.id.player_fragment_play_repeat_button));
        // Playback starts at 1001, the first track, so under OFF previous is dimmed and a press
        // leaves 1001.
        assertTrue(dimmed(R.id.player_fragment_prev_button));
        click(R.id.player_fragment_prev_button);
        assertEquals("1001", current());
        // Two presses move 1001 to 1002 to 1003, after which next is dimmed and a third press
        // keeps 1003 still playing.
        click(R.id.player_fragment_next_button);
        click(R.id.player_fragment_next_button);
        assertEquals("1003", current());
        assertTrue(dimmed(R.id.player_fragment_next_button));
        click(R.id.player_fragment_next_button);
        assertEquals("1003", current());
        assertTrue(binder.isPlaying());

        // Repeat ON wraps at both ends.
        click(R.id.player_fragment_play_repeat_button);
        assertEquals(R.drawable.ic_repeat_white_24dp, icon(R.id.player_fragment_play_repeat_button));
        assertEquals(1, prefs.getInt("rs", -1));
        // Under ON, next from 1003 wraps to 1001, previous from 1001 wraps to 1003, and previous
        // again gives 1002.
        click(R.id.player_fragment_next_button);
        assertEquals("1001", current());
        click(R.id.player_fragment_prev_button);
        assertEquals("1003", current());
        click(R.id.player_fragment_prev_button);
        assertEquals("1002", current());

        // Repeat ONE keeps the track.
        click(R.id.player_fragment_play_repeat_button);
        assertEquals(R.drawable.ic_repeat_one_24dp, icon(R.id.player_fragment_play_repeat_button));
        assertEquals(2, prefs.getInt("rs", -1));
        // Under ONE, next then previous both keep 1002.
        click(R.id.player_fragment_next_button);
        click(R.id.player_fragment_prev_button);
        assertEquals("1002", current());
        click(R.id.player_fragment_play_repeat_button);
        assertEquals(R.drawable.ic_repeat_orange_24dp, icon(R.id.player_fragment_play_repeat_button));
        assertEquals(0, prefs.getInt("rs", -1));

        // Shuffle is saved under "shs", and the icon switches white when on and orange when off.
        click(R.id.player_fragment_blend_button);
        assertTrue(binder.shuffleOn());
        assertTrue(prefs.getBoolean("shs", false));
        assertEquals(R.drawable.ic_shuffle_white_24dp, icon(R.id.player_fragment_blend_button));
        click(R.id.player_fragment_blend_button);
        assertFalse(prefs.getBoolean("shs", true));
        assertEquals(R.drawable.ic_shuffle_orange_24dp, icon(R.id.player_fragment_blend_button));

        // The star marks the current track, 1002, and the flag is read back from the database.
        click(R.id.player_fragment_add_to_favorites);
        assertTrue(stored("1002").isFavorite());
        assertEquals(R.drawable.ic_star_white_24dp, icon(R.id.player_fragment_add_to_favorites));
        click(R.id.player_fragment_add_to_favorites);
        assertFalse(stored("1002").isFavorite());
        assertEquals(R.drawable.ic_star_outline_white_24dp, icon(R.id.player_fragment_add_to_favorites));
    }

    private PopupMenu openMenu() {
        click(R.id.player_fragment_menu);
        // Robolectric keeps the last shown popup, so the menu just opened by the click is
        // returned.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void choose(int item) {
        PopupMenu menu = openMenu();
        MenuItem menuItem = menu.getMenu().findItem(item);
        // Calls the popup's listener with the item directly, as a user's choice would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menuItem);
        Host.run(activity, 100);
    }

    @Test
    public void menuDeletesBlocksAndSubscribes() throws Exception {
        new ArtistSubscription("501", "Nova Echo", null).selected(true);
        TopSubscription top = new TopSubscription("uk40", "UK Top 40", null);
        // The top expects 1002, 2001 and 3001, so those tracks belong to it even where their
        // artist is not subscribed.
        top.setExpectedTrackIds(new HashSet<>(Arrays.asList("1002", "2001", "3001")));
        top.selected(true);
        Track favourite = Host.seed("1001", "501", "Nova Echo", "Song 1001", audio());
        favourite.setIsFavorite(true);
        Host.seed("1002", "501", "Nova Echo", "Song 1002", audio());
        Host.seed("2001", "504", "Velvet Orbit", "Song 2001", audio());
        // Song 3001 is by artist 507, who has no subscription, so the player menu offers to
        // subscribe.
        Track last = Host.seed("3001", "507", "Copper Meadow", "Song 3001", audio());
        launchAndPlay(last);

        // Subscribing to the playing artist, then the item is gone.
        choose(R.id.menu_player_subscribe);
        assertEquals(activity.getString(R.string.subscribed_to) + " Copper Meadow", ShadowToast.getTextOfLatestToast());
        assertTrue(Subscription.getSubscription("507") instanceof ArtistSubscription);
        assertTrue(Subscription.getSubscription("507").getTracks().contains(last));
        // Once subscribed, the player's menu no longer contains the subscribe item.
        assertNull(openMenu().getMenu().findItem(R.id.menu_player_subscribe));

        // Delete: the last track goes from list, database and disk; the one before plays.
        choose(R.id.menu_player_delete);
        assertNull(Track.getTrack("3001"));
        assertNull(stored("3001"));
        assertFalse(((File) last.getFile()).exists());
        assertEquals("2001", current());
        assertTrue(binder.isPlaying());

        // Delete and block.
        choose(R.id.menu_player_delete_and_block);
        assertNull(Track.getTrack("2001"));
        assertEquals("2001", HitsBlender.getHelperDb().queryBlockedTracks().get(0).getId());
        assertEquals("1002", current());

        // Blocking the subscribed artist 501 ends its subscription and removes its tracks but the favourite.
        choose(R.id.menu_player_delete_and_block_artist);
        // Blocking artist 501 completes asynchronously, so the test polls until both the track and
        // the subscription are gone.
        assertTrue(Host.runUntil(activity, () -> Track.getTrack("1002") == null && Subscription.getSubscription("501") == null, 10000));
        assertEquals("1001", current());
        assertTrue(Subscription.isBlockedArtist(favourite));
        assertEquals(1, HitsBlender.getHelperDb().queryBlockedArtists().size());
        // Only the favourite 1001 remains of all tracks, and it is now current.
        assertEquals(Arrays.asList(favourite), Playlist.getAllTracks());
    }
}
