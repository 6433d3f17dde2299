/*
 * Shows the catalogue screen, where the user can browse three tabbed child pages in a ViewPager or
 * search artists from a SearchView in the action bar. When connected, typing two or more
 * characters hides the pager and starts a background HTTP search whose parsed artists fill a list.
 * Tapping a result row unblocks, selects or deselects that artist's subscription and restyles the
 * row in place. mActivity comes from onAttach and is used by every part, and mBackMode must be set
 * through showingInBackMode before onCreateView for the title and back button to match. A global
 * layout listener resizes the empty-search message whenever the visible window height changes, for
 * example when the soft keyboard opens.
 */
package music.hitsblender.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import music.hitsblender.Constants;
import music.hitsblender.HitsBlender;
import music.hitsblender.R;
import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.RemoveSubscriptionTask;
import music.hitsblender.data.Subscription;
import music.hitsblender.network.Connectivity;
import music.hitsblender.network.JsonHelper;
import music.hitsblender.ui.ArtistsAdapter;
import music.hitsblender.ui.SlidingTabLayout;
import music.hitsblender.ui.activities.MainActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

public class AddSubscriptionsFragment extends Fragment {

    /**
     * Null until a connection is found, either in onCreateView or through the try-again link;
     * onResume checks for null before using it.
     */
    private SubscriptionsPagerAdapter mPagerAdapter;
    private ViewPager mPager;
    private SlidingTabLayout mSlidingTabLayout;
    private LinearLayout mViewPageLayout;
    private FrameLayout mSearchLayout;
    /**
     * Holds the most recent search task so that a newer keystroke can cancel it before starting
     * its own.
     */
    private SearchResultsLoader mSearchResultsLoader;
    private ListView mSearchListView;
    private ProgressBar mSearchProgressBar;
    private ArtistsAdapter mSearchListAdapter;
    /**
     * Set in onAttach by a cast, so hosting this fragment in any activity other than MainActivity
     * throws ClassCastException there.
     */
    private MainActivity mActivity;
    /**
     * Starts at 0 so the first layout pass always counts as a change and triggers a resize.
     */
    private int mWindowVisibleFrameHeight = 0;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private View mNoConnectionsLayout;
    private ActionBar mActionBar;
    /**
     * Read in onCreateView and onPageSelected to pick between the add-music and catalogue titles
     * and to show or hide the back button.
     */
    private Boolean mBackMode = false;
    private TextView mEmptySearchTextView;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View resultView = inflater.inflate(R.layout.fragment_add_subscriptions, container, false);
        mViewPageLayout = (LinearLayout) resultView.findViewById(R.id.fragment_add_subscriptions_view_pager_layout);
        mSearchLayout = (FrameLayout) resultView.findViewById(R.id.fragment_add_subscriptions_search_results_layout);
        mSearchProgressBar = (ProgressBar) resultView.findViewById(R.id.fragment_add_subscriptions_search_progress_bar);
        mSearchListView = (ListView) resultView.findViewById(R.id.fragment_add_subscriptions_search_list_view);

        mEmptySearchTextView = (TextView) resultView.findViewById(R.id.fragment_add_subscriptions_empty_search);
        // ListView shows this view by itself whenever the adapter has no rows, including an
        // adapter built from an empty result.
        mSearchListView.setEmptyView(mEmptySearchTextView);

        mNoConnectionsLayout = resultView.findViewById(R.id.fragment_add_subscriptions_no_internet);
        TextView tryAgainTextView = (TextView) resultView.findViewById(R.id.fragment_add_subscriptions_no_internet_try_again);
        // Repeats the same pager and tab setup as the connected branch below. mPager and
        // mSlidingTabLayout are assigned later in this method, but before any click can arrive.
        tryAgainTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Connectivity.isConnected(mActivity)) {
                    mNoConnectionsLayout.setVisibility(View.GONE);
                    mPagerAdapter = new SubscriptionsPagerAdapter(getChildFragmentManager(), getActivity());
                    // With three tabs, a limit of 2 keeps every other page alive from any
                    // position, so the child fragments are not torn down while switching tabs.
                    mPager.setOffscreenPageLimit(2);
                    mPager.setAdapter(mPagerAdapter);

                    mSlidingTabLayout.setCustomTabView(R.layout.tab, android.R.id.text1);
                    mSlidingTabLayout.setDistributeEvenly(true);
                    mSlidingTabLayout.setBackgroundColor(Constants.Color.ORANGE);
                    mSlidingTabLayout.setSelectedIndicatorColors(Color.WHITE);
                    // The adapter doubles as the page listener so that the action bar title
                    // follows the selected tab.
                    mSlidingTabLayout.setOnPageChangeListener(mPagerAdapter);
                    mSlidingTabLayout.setViewPager(mPager);
                } else {
                    mNoConnectionsLayout.setVisibility(View.GONE);
                    mNoConnectionsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (mBackMode) {
            mActionBar.setTitle(R.string.add_music);
        } else {
            mActionBar.setTitle(R.string.catalogue);
        }

        mPager = (ViewPager) resultView.findViewById(R.id.fragment_add_subscriptions_pager);
        mSlidingTabLayout = (SlidingTabLayout) resultView.findViewById(R.id.fragment_add_subscriptions_sliding_tab_layout);

        // Offline, the pager gets no adapter and stays empty behind the no-internet view until
        // try-again succeeds.
        if (Connectivity.isConnected(mActivity)) {
            mPagerAdapter = new SubscriptionsPagerAdapter(getChildFragmentManager(), getActivity());
            mPager.setOffscreenPageLimit(2);
            mPager.setAdapter(mPagerAdapter);

            mSlidingTabLayout.setCustomTabView(R.layout.tab, android.R.id.text1);
            mSlidingTabLayout.setDistributeEvenly(true);
            mSlidingTabLayout.setBackgroundColor(Constants.Color.ORANGE);
            mSlidingTabLayout.setSelectedIndicatorColors(Color.WHITE);
            mSlidingTabLayout.setOnPageChangeListener(mPagerAdapter);
            mSlidingTabLayout.setViewPager(mPager);
        } else {
            mNoConnectionsLayout.setVisibility(View.VISIBLE);
        }

        // Uses the window's root view because the soft keyboard changes the visible frame of the
        // whole window, not just this fragment's view.
        final View activityRootView = resultView.getRootView();
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // getResources would throw IllegalStateException if a layout callback
                        // arrived while the fragment is detached.
                        if (isAdded()) {
                            Rect r = new Rect();
                            activityRootView.getWindowVisibleDisplayFrame(r);
                            int visibleFrameHeight = r.bottom - r.top;
                            // Setting layout params below starts another layout pass; this guard
                            // stops that pass from recomputing once the height is unchanged, which
                            // prevents a loop.
                            if (mWindowVisibleFrameHeight != visibleFrameHeight) {
                                mWindowVisibleFrameHeight = visibleFrameHeight;
                                // Only resizes while the empty-search message is showing, because
                                // that is the only view whose height is set here.
                                if (mEmptySearchTextView.getVisibility() == View.VISIBLE) {
                                    // Example: a visible frame of 1200 px minus a 112 px action
                                    // bar and a 48 px status bar gives 1040 px, reduced further by
                                    // the little player's height when the player is visible.
                                    int height = mWindowVisibleFrameHeight - mActivity.getActionBarSizePixels() - mActivity.getStatusBarHeight();
                                    if (mActivity.playerVisible()) {
                                        height -= getResources().getDimensionPixelSize(R.dimen.little_player_size);
                                    }
                                    mEmptySearchTextView.setLayoutParams(new FrameLayout.LayoutParams(activityRootView.getWidth(), height));
                                }
                            }
                        }
                    }
                });

        setHasOptionsMenu(true);

        return resultView;
    }

    @Override
    public void onDestroyView() {
        // The layout listener sits on the window's observer, which outlives this view.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Makes the pager query its count and pages again each time the fragment returns to the
        // foreground.
        if (mPagerAdapter != null)
            mPagerAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The search item is looked up in the menu the host has already inflated, since this
        // method inflates no menu of its own.
        final MenuItem searchItem = menu.findItem(R.id.search);
        // Wrapping the activity in the app theme gives the SearchView built here the same styling
        // as the rest of the toolbar.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_HitsBlenderTheme);
        SearchView searchView = new SearchView(contextThemeWrapper);
        // The collapse-action-view flag lets the item expand into the SearchView, which is what
        // fires the expand and collapse callbacks below.
        MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, searchView);
        searchView.setQueryHint(getResources().getString(R.string.search_catalogue_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra because the search already runs on each text
                // change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                HitsBlender.log("onQueryTextChange: " + newText);
                // Example: "a" is ignored and "ab" starts a search. When offline, typing leaves
                // whatever view is showing unchanged.
                if (newText.length() > 1 && Connectivity.isConnected(mActivity)) {
                    mViewPageLayout.setVisibility(View.GONE);
                    mSearchLayout.setVisibility(View.VISIBLE);
                    // Cancels the previous request so that only the task for the latest text can
                    // fill the list.
                    if (mSearchResultsLoader != null)
                        mSearchResultsLoader.cancel(true);
                    mSearchResultsLoader = new SearchResultsLoader();
                    mSearchResultsLoader.execute(newText);
                }
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true allows the search item to expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search swaps the tabbed pager back in for the search results.
                mSearchLayout.setVisibility(View.GONE);
                mViewPageLayout.setVisibility(View.VISIBLE);
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Must be called before onCreateView, which reads the flag to pick the initial title.
     */
    public void showingInBackMode(boolean backMode) {
        mBackMode = backMode;
    }

    /**
     * onPreExecute shows the spinner on the UI thread, doInBackground fetches and parses the
     * artists off it, and onPostExecute binds them to the list and wires up row taps.
     */
    private class SearchResultsLoader extends AsyncTask<String, Void, ArrayList<Subscription>> {
        /**
         * Filled only when the server answers 200. On any other status it stays null when passed
         * to the parser.
         */
        private String mResponseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSearchProgressBar.setVisibility(View.VISIBLE);
            mSearchListView.setVisibility(View.GONE);
            mEmptySearchTextView.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<Subscription> doInBackground(String... params) {
            String query = params[0];
            ArrayList<Subscription> result = null;

            HttpResponse response;
            // The query is URL-encoded so that spaces and symbols typed by the user survive in the
            // query string. The filter parameter limits results to artists.
            String url = "http://api.tune-mixer.example/2.0/search.php?q=" + URLEncoder.encode(query) + "&filter=artists";

            // A new client is created for every request and closed in the finally block below.
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance(null);
            if (httpClient != null) {
                ByteArrayOutputStream outputStream = null;
                try {
                    HttpGet request = new HttpGet(url);
                    response = httpClient.execute(request);
                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();

                    if (statusCode == HttpStatus.SC_OK) {
                        outputStream = new ByteArrayOutputStream();
                        response.getEntity().writeTo(outputStream);
                        mResponseString = outputStream.toString();
                    } else {
                        // For a non-200 answer, closing the content stream releases the connection
                        // without reading the body.
                        response.getEntity().getContent().close();
                    }

                } catch (IOException e) {
                    HitsBlender.log(e);
                    // On an IO error the task returns null; the finally block still runs first and
                    // closes the client and the buffer.
                    return result;
                } finally {
                    httpClient.close();
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                HitsBlender.log("SearchResultsLoader response: " + mResponseString);
                // Parsing happens after the finally block, so the network resources are already
                // released.
                result = JsonHelper.searchResultsToArtists(mResponseString);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Subscription> result) {
            // Skips the UI update for a cancelled task, so an older query cannot overwrite the
            // results of a newer one.
            if (!isCancelled()) {
                mSearchListView.setVisibility(View.VISIBLE);
                mSearchProgressBar.setVisibility(View.GONE);

                // A new adapter is built for every finished search, replacing the previous
                // results.
                mSearchListAdapter = new ArtistsAdapter(mActivity, result);
                mSearchListView.setAdapter(mSearchListAdapter);

                mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
                        if (mSearchListAdapter != null) {
                            final Subscription loadedSubscription = mSearchListAdapter.getItem(position);
                            // The tap asks for the opposite of the row's current selection state.
                            boolean chose = !loadedSubscription.selected();

                            final ImageView choseImage = (ImageView) view.findViewById(R.id.chose_image);
                            final TextView choseTitle = (TextView) view.findViewById(R.id.text);
                            final ImageView subscriptionImage = (ImageView) view.findViewById(R.id.image);

                            // Blocked artists are handled first: a tap only unblocks them and
                            // restores the row's "add" look, whatever their selection. The cast
                            // assumes every blocked entry is an ArtistSubscription.
                            if (Subscription.getBlockedArtists().contains(loadedSubscription)) {
                                ((ArtistSubscription) loadedSubscription).unblock();
                                choseImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_add_grey_24dp));
                                subscriptionImage.setAlpha(1.0f);
                                choseTitle.setAlpha(1.0f);
                            } else if (chose) {
                                // A false return from selected(true) is treated as the
                                // subscription limit being reached; the row keeps its "add" look
                                // and a toast explains why.
                                if (!loadedSubscription.selected(true)) {
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.subscriptions_limit_exceed_toast), Toast.LENGTH_LONG).show();
                                } else {
                                    choseImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_added_orange_24dp));
                                    choseTitle.setAlpha(0.5f);
                                    subscriptionImage.setAlpha(0.5f);
                                    // The WiFi dialog is offered only when this selection makes
                                    // the selected set reach exactly one, i.e. the first
                                    // subscription.
                                    if (Subscription.getSelectedSubscriptions().size() == 1) {
                                        mActivity.showWiFiDialogIfNeeded();
                                    }
                                }
                            } else {
                                // Deselecting works on the stored selected subscription, found by
                                // id, because that object carries the exclusive track count used
                                // below.
                                final Subscription subscription = Subscription.getSelectedSubscription(loadedSubscription.getId());
                                Integer tracksCount = subscription.getExclusiveTrackCount();
                                // Example: 5 exclusive tracks ask for confirmation first, while 0
                                // or 1 removes the subscription at once.
                                if (tracksCount > 1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                    DialogInterface.OnClickListener deleteSubscription =
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Both dialog buttons share this listener; only the
                                                    // positive button deletes, and cancel falls through
                                                    // to the default branch.
                                                    switch (which) {
                                                        case AlertDialog.BUTTON_POSITIVE:
                                                            // Steps in order: tell the activity, remove the
                                                            // subscription in the background, clear the list
                                                            // item's selection, then restore the row to its
                                                            // unselected look.
                                                            mActivity.onSubscriptionDelete(subscription);
                                                            new RemoveSubscriptionTask().execute(subscription);
                                                            loadedSubscription.selected(false);
                                                            choseImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_add_grey_24dp));
                                                            choseTitle.setAlpha(1.0f);
                                                            subscriptionImage.setAlpha(1.0f);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            };

                                    // The message is the subscription title followed by the delete
                                    // alert string formatted with the track count.
                                    builder.setMessage(subscription.getTitle() + " " + mActivity.getResources().getString(R.string.subscription_delete_alert, tracksCount))
                                            .setPositiveButton(getResources().getString(R.string.delete), deleteSubscription)
                                            .setNegativeButton(getResources().getString(R.string.cancel), deleteSubscription)
                                            .show();
                                } else {
                                    mActivity.onSubscriptionDelete(subscription);
                                    new RemoveSubscriptionTask().execute(subscription);
                                    loadedSubscription.selected(false);
                                    choseImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_add_grey_24dp));
                                    choseTitle.setAlpha(1.0f);
                                    subscriptionImage.setAlpha(1.0f);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates its three child fragments once and returns the same instances for the fixed
     * positions: tops, artists and genres.
     */
    private class SubscriptionsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private String[] mTabTitles;
        private ArtistsFragment mArtistsFragment;
        private TopsFragment mTopsFragment;
        private GenresFragment mGenresFragment;
        private int mSelectedPosition;

        public SubscriptionsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            HitsBlender.log("ItemsPagerAdapter");
            // The tab titles array sets the page count, so it must list three titles for every
            // page to get a fragment from getItem.
            mTabTitles = context.getResources().getStringArray(R.array.choose_fragment_tabs);

            mTopsFragment = new TopsFragment();
            mArtistsFragment = new ArtistsFragment();
            mGenresFragment = new GenresFragment();
        }

        @Override
        public Fragment getItem(int position) {
            // Any position outside 0 to 2 leaves this null.
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = mTopsFragment;
                    break;
                case 1:
                    fragment = mArtistsFragment;
                    break;
                case 2:
                    fragment = mGenresFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mTabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            mSelectedPosition = position;
            // Only pages 0 and 1 reset the title and back button; page 2 leaves them as they are.
            if (mSelectedPosition != 2) {
                if (mBackMode) {
                    mActionBar.setTitle(R.string.add_music);
                } else {
                    mActionBar.setTitle(R.string.catalogue);

                }
                // Shows the back button only in back mode, matching the title chosen just above.
                mActivity.showBackButton(mBackMode);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
