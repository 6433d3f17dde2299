/*
 * Walks MainActivity's navigation drawer and settings screen. It checks that each drawer item
 * shows its fragment and highlights itself, and that each preference change is what the
 * HitsBlender read methods then return. setUp starts Host and waits until SubscriptionsFragment is
 * the visible content, and navigate clicks a drawer item and waits for the wanted fragment in the
 * content frame. On the settings screen the fragment's ListView is kept in mList. click and pick
 * find a preference by key and tap its row, and for dialog preferences pick also sets a
 * NumberPicker and presses a button. A short Host.run after each tap lets the click and dialog
 * work finish before values are read.
 */
package music.hitsblender;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import music.hitsblender.data.Track;
import music.hitsblender.ui.activities.MainActivity;
import music.hitsblender.ui.fragments.AddSubscriptionsFragment;
import music.hitsblender.ui.fragments.BlockedTracksFragment;
import music.hitsblender.ui.fragments.FavoritesFragment;
import music.hitsblender.ui.fragments.SettingsFragment;
import music.hitsblender.ui.fragments.SubscriptionsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer navigation and settings: each preference persists and is read where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application mApp;
    private MainActivity mActivity;
    /**
     * Set only once a test opens the settings screen, and position, click and pick all depend on
     * it.
     */
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        Host.start();
        mApp = RuntimeEnvironment.getApplication();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 20000 ms for the starting screen, the subscriptions fragment, before any
        // test begins.
        assertTrue(Host.runUntil(mActivity, () -> content() instanceof SubscriptionsFragment && content().isVisible(), 20000));
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private Fragment content() {
        // Returns null until a fragment sits in the content frame, and fragment.isInstance(null)
        // is false, so navigate keeps waiting.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_frame);
    }

    private void navigate(int item, Class<? extends Fragment> fragment) {
        mActivity.findViewById(item).performClick();
        assertTrue(Host.runUntil(mActivity, () -> fragment.isInstance(content()) && content().isVisible(), 20000));
    }

    /**
     * Items that are not a Preference are skipped, and a key that matches no row fails the test.
     */
    private int position(String key) {
        for (int i = 0; i < mList.getCount(); i++) {
            Object item = mList.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) return i;
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps the preference's row in the list. */
    private Preference click(String key) {
        int i = position(key);
        // getChildAt takes an index among the visible rows, so the list position is shifted by the
        // first visible position. For example, position 12 with row 10 first visible is child 2.
        mList.performItemClick(mList.getChildAt(i - mList.getFirstVisiblePosition()), i, mList.getItemIdAtPosition(i));
        Host.run(mActivity, 50);
        // The preference is read back from the list after the 50 ms run, so callers get the row
        // object whose summary and enabled state they check.
        return (Preference) mList.getItemAtPosition(i);
    }

    /** Opens the preference's dialog, sets its picker and presses the button. */
    private DialogPreference pick(String key, int picker, int value, int button) {
        DialogPreference preference = (DialogPreference) click(key);
        // getDialog is non-null only because the click above has just shown the dialog.
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        ((NumberPicker) dialog.findViewById(picker)).setValue(value);
        dialog.getButton(button).performClick();
        Host.run(mActivity, 50);
        // Both buttons must close the dialog.
        assertFalse(dialog.isShowing());
        return preference;
    }

    @Test
    public void drawerItemsShowTheirScreenAndTheBlockListOnlyWhenSomethingIsBlocked() {
        int[] items = {R.id.activity_main_navigation_drawer_favourites, R.id.activity_main_navigation_drawer_catalogue,
                R.id.activity_main_navigation_drawer_blocked, R.id.activity_main_navigation_drawer_settings,
                R.id.activity_main_navigation_drawer_playlist};
        Class<?>[] fragments = {FavoritesFragment.class, AddSubscriptionsFragment.class, BlockedTracksFragment.class,
                SettingsFragment.class, SubscriptionsFragment.class};
        for (int i = 0; i < items.length; i++) {
            // asSubclass checks that each class is a Fragment before navigate uses it.
            navigate(items[i], fragments[i].asSubclass(Fragment.class));
            for (int j = 0; j < items.length; j++) {
                // Only the selected item turns orange, and every other item keeps the primary text
                // color.
                assertEquals(ContextCompat.getColor(mApp, j == i ? R.color.orange : R.color.app_text_color_primary),
                        ((TextView) mActivity.findViewById(items[j])).getCurrentTextColor());
            }
        }

        DrawerLayout drawer = (DrawerLayout) mActivity.findViewById(R.id.activity_main_drawer_layout);
        View blocked = mActivity.findViewById(R.id.activity_main_navigation_drawer_blocked);
        // Blocking a track makes the blocked item visible once the drawer opens, and unblocking
        // hides it again after the drawer closes.
        Track track = new Track("1001", "Artist 501", "Track 1001", "http://img.stub-images.example/track/1001.png");
        track.block();
        drawer.openDrawer(GravityCompat.START);
        assertTrue(Host.runUntil(mActivity, () -> blocked.getVisibility() == View.VISIBLE, 5000));
        assertTrue(Host.runUntil(mActivity, () -> drawer.isDrawerOpen(GravityCompat.START), 5000));
        track.unblock();
        drawer.closeDrawers();
        assertTrue(Host.runUntil(mActivity, () -> blocked.getVisibility() == View.GONE, 5000));
    }

    @Test
    public void preferencesPersistAndAreReadByTheApp() {
        navigate(R.id.activity_main_navigation_drawer_settings, SettingsFragment.class);
        mList = (ListView) content().getView();
        // Robolectric's network is mobile data: the cell count is the one read.
        Preference cell = pick("sdc", R.id.dialog_subscriptions_limit_numberPicker, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, HitsBlender.readTaskCountLimit());
        assertEquals(mApp.getString(R.string.simultaneous_downloads_summary_one), cell.getSummary());
        // The Wi-Fi count of 7 is read back only at the end, after the network is switched to
        // Wi-Fi.
        Preference wifi = pick("sdw", R.id.dialog_subscriptions_limit_numberPicker, 7, DialogInterface.BUTTON_POSITIVE);
        assertEquals(mApp.getString(R.string.simultaneous_downloads_wifi_summary, 7), wifi.getSummary());

        // The picker holds an index into the caps; cancel keeps the stored cap.
        assertEquals(1000, HitsBlender.readTracksLimit());
        pick("mcs", R.id.dialog_subscriptions_limit_numberPicker, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1000, HitsBlender.readTracksLimit());
        Preference cap = pick("mcs", R.id.dialog_subscriptions_limit_numberPicker, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(100, HitsBlender.readTracksLimit());
        assertEquals(String.format(mApp.getString(R.string.tracks_limit_summary), 100), cap.getSummary());

        assertFalse(HitsBlender.readHdOnly());
        // Clicking a two-state row flips it, so hd goes from false to true.
        click("hd");
        assertTrue(HitsBlender.readHdOnly());

        // Wi-Fi only turns the mobile-data count off.
        assertFalse(HitsBlender.readWifiOnly());
        click("wfo");
        assertTrue(HitsBlender.readWifiOnly());
        // cell is the sdc preference picked at the start of this test.
        assertFalse(cell.isEnabled());

        // The store period is editable only with auto-remove on.
        Preference period = (Preference) mList.getItemAtPosition(position("tsp"));
        assertFalse(period.isEnabled());
        assertFalse(HitsBlender.readAutoDelete());
        click("ar");
        assertTrue(HitsBlender.readAutoDelete());
        assertTrue(period.isEnabled());
        // Index 0 of the store-period picker gives 86400000 ms (24 × 60 × 60 × 1000, one day), and
        // the summary becomes the first store_periods entry.
        pick("tsp", R.id.dialog_store_time_numberPicker, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(86400000L, HitsBlender.readTrackStorePeriod());
        assertEquals(mApp.getResources().getStringArray(R.array.store_periods)[0], period.getSummary());

        // On Wi-Fi the Wi-Fi count is the one read.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // The Wi-Fi count of 7 picked earlier is now returned in place of the cell count of 1.
        assertEquals(7, HitsBlender.readTaskCountLimit());
    }
}
