/*
 * Exercises the catalogue screen against the stub server. The tests cover subscribing to tops and
 * the subscription limit, artists paged in from the server, and a genre's artists with an offline
 * retry. They also cover search, where a tap unblocks or subscribes. openCatalogue must run first,
 * because the helpers read mActivity and mCatalogue. The helpers find a tab's list by its fragment
 * class and tap rows by title. Others read the icon a row shows, tap the tab strip, and drive
 * paging, including a footer tap while a page is held back. All waiting goes through
 * Host.runUntil, which idles the main looper and draws the activity.
 */
package music.hitsblender;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.Subscription;
import music.hitsblender.ui.activities.MainActivity;
import music.hitsblender.ui.fragments.AddSubscriptionsFragment;
import music.hitsblender.ui.fragments.ArtistFromGenresFragment;
import music.hitsblender.ui.fragments.ArtistsFragment;
import music.hitsblender.ui.fragments.GenresFragment;
import music.hitsblender.ui.fragments.TopsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue opened from the drawer, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * Set by openCatalogue; each test begins by calling it.
     */
    private MainActivity mActivity;
    private AddSubscriptionsFragment mCatalogue;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The main screen, then the drawer's catalogue item, as a user taps it. */
    private void openCatalogue() {
        // setup takes the activity through create, start and resume.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer needs the service connection, which arrives asynchronously through the
        // binding that Host.start registered.
        assertTrue(Host.runUntil(mActivity, () -> mActivity.getServiceBinder() != null, 10000));
        mActivity.findViewById(R.id.activity_main_navigation_drawer_catalogue).performClick();
        assertTrue(Host.runUntil(mActivity, () -> current() instanceof AddSubscriptionsFragment, 5000));
        mCatalogue = (AddSubscriptionsFragment) current();
    }

    private Fragment current() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_frame);
    }

    private ListView list(Class<? extends Fragment> type, int count) {
        // While the catalogue is shown, the tab is found among its child fragments by class. A
        // genre's artist list instead replaces the catalogue, so the current fragment itself is
        // used. If no child matches, findFirst().get() throws.
        Fragment tab = current() instanceof AddSubscriptionsFragment ? mCatalogue.getChildFragmentManager()
                .getFragments().stream().filter(type::isInstance).findFirst().get() : current();
        ListView list = tab.getView().findViewById(R.id.fragment_subscriptions_list_view);
        // Counts only real rows, leaving out the loading footer, and waits until at least one row
        // is laid out. For example, count 50 means the first artist page is in.
        assertTrue(Host.runUntil(mActivity, () -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getFooterViewsCount() == count && list.getChildCount() > 0, 15000));
        return list;
    }

    /** Taps the row whose title is given, scrolled into view first. */
    private View tap(ListView list, String title) {
        // A linear search by title, starting at position 0. It assumes the title is in the list.
        int position = 0;
        while (!title.equals(((Subscription) list.getItemAtPosition(position)).getTitle())) position++;
        // Scrolls the row to the top and lets layout run. The child index is then the position
        // minus the first visible position.
        list.setSelection(position);
        Host.run(mActivity, 100);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Host.run(mActivity, 50);
        return row;
    }

    private static int icon(View row) {
        // The resource the row's icon drawable was created from, so tests can compare it with
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.chose_image)).getDrawable()).getCreatedFromResId();
    }

    private void tapTab(int index) {
        // The sliding tab layout's first child holds one view per tab. The tests use 1 for artists
        // and 2 for genres.
        ViewGroup strip = (ViewGroup) ((ViewGroup) mCatalogue.getView()
                .findViewById(R.id.fragment_add_subscriptions_sliding_tab_layout)).getChildAt(0);
        strip.getChildAt(index).performClick();
    }

    /** Keeps scrolling to the last artist until paging stops (the footer goes); returns the rows then held. */
    private int scrollToEnd(ListView list) {
        // Each poll selects the last real row again, so the next page is requested. Paging has
        // ended when the footer is removed, with up to 30 s allowed.
        assertTrue(Host.runUntil(mActivity, () -> {
            list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
            return list.getFooterViewsCount() == 0;
        }, 30000));
        // Waits 2 s more so that a late page would show up in the returned count. For the artists
        // tab that count is 101.
        Host.run(mActivity, 2000);
        return list.getAdapter().getCount();
    }

    /**
     * A finger's tap on the loading footer while its page is on the way (held back here, as on a
     * slow network): it selects nothing. Then the page arrives and the list holds the given rows.
     */
    private void tapFooter(ListView list, int rows) {
        // Queued AsyncTasks are held instead of run, so the page the footer asks for cannot arrive
        // during the tap.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Selecting the second-to-last item brings the footer, the last item, into view; the wait
        // confirms it is visible.
        list.setSelection(list.getCount() - 2);
        assertTrue(Host.runUntil(mActivity, () -> list.getLastVisiblePosition() == list.getCount() - 1, 5000));
        View footer = list.getChildAt(list.getChildCount() - 1);
        // Aims at the centre of the footer view.
        float x = list.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point and time make a tap, delivered as real touch events
        // rather than performItemClick.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        Host.run(mActivity, 500);
        // The footer tap must not subscribe anything.
        assertTrue(Subscription.getSelectedSubscriptions().isEmpty());
        // The normal executor is restored first, then the held loads run on the thread pool so the
        // page arrives.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        assertTrue(Host.runUntil(mActivity, () -> list.getAdapter().getCount() - list.getFooterViewsCount() == rows, 15000));
    }

    @Test
    public void topsSubscribeUnsubscribeAndLimit() throws Exception {
        openCatalogue();
        // The tops tab holds two rows.
        ListView list = list(TopsFragment.class, 2);
        // Waits until the first row shows a bitmap loaded from the server rather than a resource.
        assertTrue(Host.runUntil(mActivity, () -> Host.showsServerImage(list.getChildAt(0).findViewById(R.id.image)), 10000));
        View row = tap(list, "UK Top 40");
        // The tap stores the subscription both in memory and in the database, and the row switches
        // to the orange icon and half alpha.
        assertEquals("uk40", Subscription.getSelectedSubscriptions().get(0).getId());
        assertEquals("uk40", HitsBlender.getHelperDb().querySubscriptions().get(0).getId());
        assertEquals(R.drawable.ic_added_orange_24dp, icon(row));
        assertEquals(0.5f, row.findViewById(R.id.text).getAlpha(), 0f);
        // Subscribing shows the cellular data warning; its negative button dismisses it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.cellurar_data_warning), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // A second tap unsubscribes. The in-memory list empties at once, but the database write is
        // awaited for up to 5 s.
        tap(list, "UK Top 40");
        assertTrue(Subscription.getSelectedSubscriptions().isEmpty());
        assertTrue(Host.runUntil(mActivity, () -> HitsBlender.getHelperDb().querySubscriptions().isEmpty(), 5000));
        assertEquals(R.drawable.ic_add_grey_24dp, icon(row));
        assertEquals(1f, row.findViewById(R.id.text).getAlpha(), 0f);

        // Thirty selected artists fill the allowed subscriptions. The next tap only shows the
        // limit toast: the database keeps 30 rows and the row stays grey.
        for (int i = 0; i < 30; i++) assertTrue(new ArtistSubscription("a" + i, "A" + i, null).selected(true));
        row = tap(list, "US Top 40");
        assertEquals(mActivity.getString(R.string.subscriptions_limit_exceed_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(30, HitsBlender.getHelperDb().querySubscriptions().size());
        assertEquals(R.drawable.ic_add_grey_24dp, icon(row));
    }

    @Test
    public void artistsLoadPageByPage() {
        openCatalogue();
        tapTab(1);
        // The first page holds 50 artists, with Nova Echo first.
        ListView list = list(ArtistsFragment.class, 50);
        assertEquals("Nova Echo", ((Subscription) list.getItemAtPosition(0)).getTitle());
        // The footer tap brings the second page, 100 rows in all. Paging then stops at 101, with
        // Band 691 last at position 100.
        tapFooter(list, 100);
        assertEquals(101, scrollToEnd(list));
        assertEquals("Band 691", ((Subscription) list.getItemAtPosition(100)).getTitle());
    }

    @Test
    public void genreOpensItsArtistsPageByPage() {
        openCatalogue();
        tapTab(2);
        // Four genres are listed, and the pager has moved to tab 2.
        ListView genres = list(GenresFragment.class, 4);
        assertEquals(2, ((ViewPager) mCatalogue.getView()
                .findViewById(R.id.fragment_add_subscriptions_pager)).getCurrentItem());
        int indie = 0;
        while (!"Indie".equals(((Subscription) genres.getItemAtPosition(indie)).getTitle())) indie++;
        // Clicking a genre opens its artists as a separate fragment titled with the genre's name.
        genres.performItemClick(genres.getChildAt(indie - genres.getFirstVisiblePosition()), indie, 0);
        assertTrue(Host.runUntil(mActivity, () -> current() instanceof ArtistFromGenresFragment, 5000));
        assertEquals("Indie", mActivity.getSupportActionBar().getTitle());
        ListView artists = list(ArtistFromGenresFragment.class, 50);
        assertEquals("Quiet Atlas", ((Subscription) artists.getItemAtPosition(0)).getTitle());
        // The genre's second page brings 50 rows up to 62.
        tapFooter(artists, 62);
        ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, scrolling to the end shows the no-internet view instead of
        // loading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        artists.setSelection(artists.getCount() - 2);
        View noInternet = current().getView().findViewById(R.id.fragment_add_subscriptions_no_internet);
        assertTrue(Host.runUntil(mActivity, () -> noInternet.getVisibility() == View.VISIBLE, 5000));
        // After the network is restored, try again hides the view and shows the list again
        // straight away.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        current().getView().findViewById(R.id.fragment_add_subscriptions_no_internet_try_again).performClick();
        assertEquals(View.GONE, noInternet.getVisibility());
        assertEquals(View.VISIBLE, artists.getVisibility());
        // 62 stays the final count, so the genre has no third page.
        assertEquals(62, scrollToEnd(artists));
        assertEquals("Band 660", ((Subscription) artists.getItemAtPosition(61)).getTitle());
    }

    @Test
    public void searchFindsArtistsUnblocksAndSubscribes() {
        // Blocked before the catalogue opens, so its artists row is drawn as blocked.
        new ArtistSubscription("510", "Neon Pines", null).block();
        openCatalogue();
        ListView artists = list(ArtistsFragment.class, 50);
        // Position 9 is expected to be Neon Pines. After scrolling, its row is the first child and
        // shows the orange block icon.
        artists.setSelection(9);
        Host.run(mActivity, 100);
        assertEquals(R.drawable.ic_block_orange_24dp, icon(artists.getChildAt(0)));
        Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.activity_main_toolbar);
        String hint = mActivity.getString(R.string.search_catalogue_hint);
        // The search item appears once the catalogue's menu is built, which is why this waits
        // until the SearchView carries the catalogue hint.
        assertTrue(Host.runUntil(mActivity, () -> toolbar.getMenu().findItem(R.id.search) != null
                && MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.search)) instanceof SearchView
                && hint.equals(((SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.search)))
                .getQueryHint().toString()), 5000));
        MenuItem item = toolbar.getMenu().findItem(R.id.search);
        MenuItemCompat.expandActionView(item);
        SearchView search = (SearchView) MenuItemCompat.getActionView(item);
        View results = mCatalogue.getView().findViewById(R.id.fragment_add_subscriptions_search_results_layout);
        ListView list = mCatalogue.getView().findViewById(R.id.fragment_add_subscriptions_search_list_view);

        // A single letter does not search: the results stay hidden and no adapter is set, even
        // after 500 ms.
        search.setQuery("n", false);
        Host.run(mActivity, 500);
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(null, list.getAdapter());

        // Two letters show the results layout at once, and two matching artists load.
        search.setQuery("ne", false);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertTrue(Host.runUntil(mActivity, () -> list.getAdapter() != null && list.getChildCount() == 2, 10000));
        // Tapping a blocked result only unblocks it: nothing is blocked or selected afterwards,
        // and the icon turns grey.
        View blocked = tap(list, "Neon Pines");
        assertTrue(Subscription.getBlockedArtists().isEmpty());
        assertTrue(HitsBlender.getHelperDb().queryBlockedArtists().isEmpty());
        assertTrue(Subscription.getSelectedSubscriptions().isEmpty());
        assertEquals(R.drawable.ic_add_grey_24dp, icon(blocked));

        // Tapping an unblocked result subscribes it; 505 is the stored id.
        View row = tap(list, "Juniper Line");
        assertEquals("505", HitsBlender.getHelperDb().querySubscriptions().get(0).getId());
        assertEquals(R.drawable.ic_added_orange_24dp, icon(row));

        // Collapsing the search view hides the results and shows the tab pager again.
        MenuItemCompat.collapseActionView(item);
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, mCatalogue.getView().findViewById(R.id.fragment_add_subscriptions_view_pager_layout).getVisibility());
        tapTab(1);
        // Neon Pines' row, drawn blocked before, shows it unblocked once scrolled away and back.
        artists.setSelection(25);
        Host.run(mActivity, 100);
        // Returning to position 9 rebinds Neon Pines' row with a grey icon and full alpha.
        artists.setSelection(9);
        Host.run(mActivity, 100);
        assertEquals(R.drawable.ic_add_grey_24dp, icon(artists.getChildAt(0)));
        assertEquals(1f, artists.getChildAt(0).findViewById(R.id.text).getAlpha(), 0f);
        // After this tap, Juniper Line keeps the orange icon and remains the only subscription,
        // both in the database and in memory.
        assertEquals(R.drawable.ic_added_orange_24dp, icon(tap(artists, "Juniper Line")));
        assertEquals(1, HitsBlender.getHelperDb().querySubscriptions().size());
        assertEquals(1, Subscription.getSelectedSubscriptions().size());
    }
}
