/*
 * Shows the user's subscriptions as a list of cards and lets them open, play, blend or remove
 * subscriptions, and search every playlist track by title or artist. The Loader task builds the
 * adapter off the main thread and then attaches it. Every method that touches mAdapter checks for
 * null, because it stays null until that task has run. The search box swaps the subscriptions
 * layout for a results layout. Each query starts a SearchResultsLoader and cancels the one before
 * it. Removals update the adapter at once and tell the activity, while the stored data is changed
 * by background tasks.
 */
package music.hitsblender.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;

import music.hitsblender.Constants;
import music.hitsblender.HitsBlender;
import music.hitsblender.R;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.RemoveSubscriptionTask;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.Track;
import music.hitsblender.ui.MultiSelectionUtil;
import music.hitsblender.ui.TracksAdapter;
import music.hitsblender.ui.activities.MainActivity;

public class SubscriptionsFragment extends Fragment {

    /**
     * Set in onAttach by casting the host, so this fragment can only be hosted by MainActivity;
     * any other host throws ClassCastException there.
     */
    private MainActivity mActivity;

    private View mEmptyView;
    private ProgressBar mProgressBar;
    private ListView mListView;

    private ProgressBar mSearchProgressBar;
    private ListView mSearchListView;
    private FrameLayout mSearchResultsLayout;
    private FrameLayout mSubscriptionsLayout;

    private PlaylistAdapter mAdapter;
    private TracksAdapter mSearchListAdapter;

    /**
     * Created in onCreateView, so cancelActionMode must not be called before the view exists.
     */
    private MultiSelectionUtil.Controller mMultiSelectController;

    /**
     * Last visible window height seen by the layout listener. Starting at 0 means the first layout
     * pass always counts as a change.
     */
    private int mWindowVisibleFrameHeight = 0;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    private TextView mEmptySearchTextView;
    /**
     * Only the newest search is kept here, so a new query can cancel the task still running for
     * the old one.
     */
    private SearchResultsLoader mSearchResultsLoader;

    /**
     * These three are filled in onCreateOptionsMenu and read by onPrepareOptionsMenu and
     * notifyDataSetChanged.
     */
    private MenuItem mRemoveItem;
    private MenuItem mSearchItem;
    private MenuItem mBlendAllItem;

    public SubscriptionsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Ends the multi-selection action mode through the controller.
     */
    public void cancelActionMode() {
        mMultiSelectController.finish();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host activity is a MainActivity.
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscriptions, container, false);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        mListView = (ListView) view.findViewById(R.id.fragment_playlist_listview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_playlist_progress_bar);

        mSubscriptionsLayout = (FrameLayout) view.findViewById(R.id.fragment_playlist_main_layout);

        mSearchResultsLayout = (FrameLayout) view.findViewById(R.id.fragment_playlist_search_layout);
        mSearchProgressBar = (ProgressBar) view.findViewById(R.id.fragment_playlist_search_progress_bar);
        mSearchListView = (ListView) view.findViewById(R.id.fragment_playlist_search_list_view);
        mEmptySearchTextView = (TextView) view.findViewById(R.id.fragment_playlist_empty_search);

        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // The whole result list becomes the playing queue before the tapped track starts, so
              // playback continues through the search results. The redraw afterwards refreshes the
              // rows.
              Playlist.setPlayingSearchResults(mSearchListAdapter.getTracks());
              mActivity.playTrack(mSearchListAdapter.getItem(position));
              mSearchListAdapter.notifyDataSetChanged();
            }
        });
        mSearchListView.setEmptyView(mEmptySearchTextView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subscriptions are passed to the activity by id, not as objects.
                mActivity.showPlaylistTracks(mAdapter.getItem(position).getId());
            }
        });

        FloatingActionButton floatingActionButton = (FloatingActionButton) view
                .findViewById(R.id.fragment_playlist_button_floating_action);
        // Links the floating add button to the list's scrolling.
        floatingActionButton.attachToListView(mListView);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showAddSubscriptionsFragment(true);
            }
        });

        String emptyPlaylistAction = getString(R.string.empty_playlist_action);
        Spannable span = new SpannableString(emptyPlaylistAction);
        // The highlighted range runs from '(' to ')' inclusive, so the string must contain '('
        // before ')'. If either is missing, indexOf returns -1 and setSpan throws.
        span.setSpan(new ForegroundColorSpan(Constants.Color.BLUE), emptyPlaylistAction.indexOf('('),
                emptyPlaylistAction.indexOf(')') + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView emptyPlaylistTextView = (TextView) view
                .findViewById(R.id.fragment_playlist_empty_playlist_text_action);
        emptyPlaylistTextView.setText(span);

        // The title is set through the support action bar, which may be null, so it is skipped
        // when absent.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mActivity.getResources().getString(R.string.playlist));
        }

        mEmptyView = view.findViewById(R.id.fragment_playlist_empty_view);
        mListView.setEmptyView(mEmptyView);
        // Hidden until the Loader has attached an adapter, so it does not show before the
        // subscriptions have loaded. After that, the ListView shows or hides it depending on
        // whether the adapter is empty.
        mEmptyView.setVisibility(View.GONE);

        // Multi-selection drives the action mode handled by ModalChoiceListener. Its checked state
        // is restored from the saved bundle.
        mMultiSelectController = MultiSelectionUtil.attachMultiSelectionController(mListView,
                (AppCompatActivity) getActivity(), new ModalChoiceListener());
        mMultiSelectController.restoreInstanceState(savedInstanceState);

        // The listener sits on the root view until onDestroyView removes it.
        final View activityRootView = view.getRootView();
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // getResources() throws IllegalStateException once the fragment is detached, so
                // nothing runs then.
                if (!SubscriptionsFragment.this.isAdded()) {
                    return;
                }
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                // The visible frame shrinks when the soft keyboard opens, so its height follows
                // the keyboard.
                int visibleFrameHeight = r.bottom - r.top;

                // Resizes only when the height has changed, so repeated layout passes with the
                // same height do nothing.
                if (mWindowVisibleFrameHeight != visibleFrameHeight) {
                    mWindowVisibleFrameHeight = visibleFrameHeight;
                    if (mEmptySearchTextView.getVisibility() == View.VISIBLE) {
                        // The "no results" text is sized to fill the space left under the action
                        // bar and status bar. For example, a 1800 px frame minus a 168 px bar and
                        // a 72 px status bar leaves 1560 px. If the mini player shows, its height
                        // is taken off too, so a 200 px player leaves 1360 px.
                        int searchWindowHeight = mWindowVisibleFrameHeight
                                - mActivity.getActionBarSizePixels()
                                - mActivity.getStatusBarHeight();
                        if (mActivity.playerVisible()) {
                            searchWindowHeight -= getResources().getDimensionPixelSize(R.dimen.little_player_size);
                        }
                        mEmptySearchTextView.setLayoutParams(
                                new FrameLayout.LayoutParams(activityRootView.getWidth(), searchWindowHeight));
                    }
                }
            }
        });

        // Loads the subscriptions asynchronously; the list stays hidden behind the progress bar
        // until the task finishes.
        new Loader().execute();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The layout listener sits on the window's observer, which outlives this view.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebound whenever the fragment comes back, so state read in getView, such as the
        // orange title of the playing subscription, is current.
        notifyDataSetChanged();
    }

    /**
     * Does nothing before the Loader has created the adapter. After that, it also shows the search
     * item only while the playlist holds at least one track.
     */
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            if (mSearchItem != null) {
                mSearchItem.setVisible(Playlist.getAllTracks().size() > 0);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item is looked up in the menu as it stands before this fragment inflates its
        // own menu. mSearchItem is looked up again afterwards.
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = new SearchView(getActivity());
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, searchView);

        searchView.setQueryHint(getResources().getString(R.string.search_playlist_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit action to the SearchView's default handling;
                // results already follow each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Searches only for two or more characters. With one character or an empty box,
                // whichever layout is showing stays as it is.
                if (newText.length() > 1) {
                    mSubscriptionsLayout.setVisibility(View.GONE);
                    mSearchResultsLayout.setVisibility(View.VISIBLE);
                    // Cancelling the older task keeps its results from replacing those of the
                    // newer query.
                    if (mSearchResultsLoader != null) {
                        mSearchResultsLoader.cancel(true);
                    }
                    mSearchResultsLoader = new SearchResultsLoader();
                    mSearchResultsLoader.execute(newText);
                }
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view is the only path here that brings the subscriptions
                // layout back.
                mSearchResultsLayout.setVisibility(View.GONE);
                mSubscriptionsLayout.setVisibility(View.VISIBLE);
                return true;
            }
        });

        // Inflated after the search setup, so the remove, blend-all and search fields are taken
        // from the combined menu.
        inflater.inflate(R.menu.menu_main_playlist, menu);
        mRemoveItem = menu.findItem(R.id.clear_tracks_cache);
        mBlendAllItem = menu.findItem(R.id.blend_all);
        mSearchItem = menu.findItem(R.id.search);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mAdapter != null) {
            // Before the adapter exists, the remove item keeps whatever visibility the menu gave
            // it; afterwards, it shows only when there is at least one subscription.
            mRemoveItem.setVisible(mAdapter.getCount() > 0);
        }
        // Search and blend-all both need tracks, so both hide while the playlist has none.
        mSearchItem.setVisible(Playlist.getAllTracks().size() > 0);
        mBlendAllItem.setVisible(Playlist.getAllTracks().size() > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.clear_tracks_cache:
                deleteAllSubscriptions();
                break;
            case R.id.blend_all:
                new BlendAllTask().execute();
                // This runs right after the task starts, so the list is redrawn before the
                // background blend has finished.
                notifyDataSetChanged();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void deleteAllSubscriptions() {
        // The same listener serves both buttons and tells them apart by the button id.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(getResources().getString(R.string.confirm_delete_all_subscriptions))
                .setPositiveButton(getResources().getString(R.string.delete), deleteAllDialogClickListener)
                .setNegativeButton(getResources().getString(R.string.cancel), deleteAllDialogClickListener).show();
    }

    private DialogInterface.OnClickListener deleteAllDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // The list empties at once, and the stored subscriptions are removed
                    // afterwards by ClearPlaylistTask on a background thread.
                    mAdapter.clear();
                    notifyDataSetChanged();
                    new ClearPlaylistTask().execute();
                    // Playback is reset only when a track is playing and it is not a favorite; a
                    // current favorite keeps playing.
                    if (mActivity.getServiceBinder().getCurrentTrack() != null &&
                            !mActivity.getServiceBinder().getCurrentTrack().isFavorite()) {
                        mActivity.resetPlaying();
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    private class ModalChoiceListener implements MultiSelectionUtil.MultiChoiceModeListener {

        /**
         * Set in onCreateActionMode and used to build the action mode title.
         */
        private String mSelectedString;
        /**
         * Counts checks minus unchecks since the mode was created, and is reset to 0 each time a
         * mode starts.
         */
        private int mCheckedItemsCount = 0;

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if (checked) {
                mCheckedItemsCount++;
            } else {
                mCheckedItemsCount--;
            }
            // The title is the localized "selected" word, a colon and the count, so three checked
            // rows give that word followed by ": 3".
            mode.setTitle(mSelectedString + ": " + mCheckedItemsCount);
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            mCheckedItemsCount = 0;
            actionMode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            mSelectedString = getResources().getString(R.string.selected);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
            boolean result;
            switch (menuItem.getItemId()) {
                case R.id.menu_playlist_remove_track:
                    // The array keeps entries for rows that were unchecked as false, so its size
                    // can be larger than the number of checked rows.
                    SparseBooleanArray checkedPositions = mListView.getCheckedItemPositions();
                    // With no entries at all, nothing is removed and false is returned.
                    if (checkedPositions.size() == 0) {
                        result = false;
                    } else {
                        int selectedSubscriptionsCount = 0;
                        int tracksCount = 0;
                        // Sized to the entry count, which is at least the number of checked rows,
                        // so filling it cannot overflow.
                        Subscription[] subscriptionsToRemoveTemp = new Subscription[checkedPositions.size()];
                        // Walks every adapter row, so entries for positions past the end of the
                        // list are ignored.
                        for (int i = 0; i < mAdapter.getCount(); i++) {
                            if (checkedPositions.get(i)) {
                                Subscription subscription = mAdapter.getItem(i);
                                subscriptionsToRemoveTemp[selectedSubscriptionsCount] = subscription;
                                selectedSubscriptionsCount++;
                                // Adds up each subscription's exclusive tracks to decide whether
                                // removal needs confirming and what number to show.
                                tracksCount += subscription.getExclusiveTrackCount();
                            }
                        }
                        // Cuts off the unused tail. For example, if rows 0 and 2 were checked and
                        // row 2 then unchecked, the size is 2 but only one row is true, so the
                        // copy has length 1.
                        final Subscription[] subscriptionsToRemove = Arrays.copyOfRange(subscriptionsToRemoveTemp, 0,
                                selectedSubscriptionsCount);

                        // Confirms only when more than one exclusive track would go. Subscriptions
                        // with 1 and 0 exclusive tracks give 1 and are removed at once; 1 and 1
                        // give 2 and open the dialog.
                        if (tracksCount > 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            DialogInterface.OnClickListener deleteSubscription = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which){
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    for (Subscription subscription : subscriptionsToRemove) {
                                                        mAdapter.delete(subscription);
                                                        mActivity.onSubscriptionDelete(subscription);
                                                    }
                                                    // Each subscription leaves the list and is reported
                                                    // to the activity first. The stored data is removed
                                                    // afterwards in one background task, and the choices
                                                    // are cleared before the mode ends.
                                                    new RemoveSubscriptionTask().execute(subscriptionsToRemove);
                                                    mListView.clearChoices();
                                                    notifyDataSetChanged();
                                                    actionMode.finish();
                                                    break;

                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    break;
                                            }
                                        }
                                    };
                            String msg;
                            // With several subscriptions selected, the message starts with a
                            // generic phrase; with one, it starts with that subscription's title.
                            if (selectedSubscriptionsCount > 1) {
                                msg = mActivity.getResources().getString(R.string.selected_subscriptions) + " " +
                                        mActivity.getResources().getString(R.string.subscription_delete_alert,
                                                tracksCount);
                            } else {
                                msg = subscriptionsToRemove[0].getTitle() + " " +
                                        mActivity.getResources().getString(R.string.subscription_delete_alert,
                                                tracksCount);
                            }
                            builder.setMessage(msg).setPositiveButton(getResources().getString(R.string.delete),
                                    deleteSubscription)
                                    .setNegativeButton(getResources().getString(R.string.cancel),
                                            deleteSubscription).show();
                        } else {
                            // Same steps as the confirmed path, taken without asking.
                            for (Subscription subscription : subscriptionsToRemove) {
                                mAdapter.delete(subscription);
                                mActivity.onSubscriptionDelete(subscription);
                            }
                            new RemoveSubscriptionTask().execute(subscriptionsToRemove);
                            mListView.clearChoices();
                            notifyDataSetChanged();
                            actionMode.finish();
                        }
                        result = true;
                        // Reached only when rows were removed or the dialog shown; with nothing
                        // checked, control falls into the default branch, which also yields false.
                        break;
                    }
                default:
                    result = false;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
        }
    }

    /**
     * Fills mAdapter in the background. The list is only bound to it in onPostExecute, on the main
     * thread.
     */
    private class Loader extends AsyncTask<Void, Void, Void> {

        public Loader() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The adapter wraps the list returned by getSelectedSubscriptions, and removals change
            // that same list.
            mAdapter = new PlaylistAdapter(mActivity, R.layout.added_subscription_row,
                    Subscription.getSelectedSubscriptions());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A cancelled load leaves the progress bar up and the list hidden.
            if (isCancelled()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            mListView.setAdapter(mAdapter);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows one card per subscription and keeps its own reference to the list it was built with,
     * so getCount, getItem and delete all act on that list.
     */
    private class PlaylistAdapter extends ArrayAdapter<Subscription> {

        private ArrayList<Subscription> mSubscriptions;
        private MainActivity mActivity;
        private LayoutInflater mInflater;

        public PlaylistAdapter(Context context, int layout, ArrayList<Subscription> subscriptions) {
            super(context, layout, subscriptions);
            // ArrayAdapter's own remove also acts on the list given to its constructor, so remove
            // and delete change the same list.
            mSubscriptions = subscriptions;
            mActivity = (MainActivity) context;
            mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Removes by equality without notifying; callers call notifyDataSetChanged themselves.
         */
        public void delete(Subscription subscription) {
            mSubscriptions.remove(subscription);
        }

        @Override
        public int getCount() {
            return mSubscriptions.size();
        }

        @Override
        public Subscription getItem(int i) {
            return mSubscriptions.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so an id is not stable once earlier rows are
            // removed.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            final Subscription subscription = getItem(i);

            // Rows are recycled. A new row gets its child views found once and cached in a
            // ViewHolder stored as the view's tag.
            if (view == null) {
                view = mInflater.inflate(R.layout.added_subscription_row, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.Card = view.findViewById(R.id.playlist_card);
                viewHolder.Text = (TextView) view.findViewById(R.id.playlist_title);
                viewHolder.Image = (ImageView) view.findViewById(R.id.playlist_image);
                viewHolder.Clock = (ImageView) view.findViewById(R.id.playlist_clock);
                viewHolder.Info = (TextView) view.findViewById(R.id.playlist_info);
                viewHolder.MenuButton = (ImageButton) view.findViewById(R.id.playlist_menu_button);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.Text.setText(subscription.getTitle());

            // A recycled row already showing the same image URL skips the download, so scrolling
            // does not reload images. Any different or first URL starts one.
            if (viewHolder.ImageUrl == null || !viewHolder.ImageUrl.equals(subscription.getImageUrl())) {
                HitsBlender.getImageLoader().downloadAsync(subscription.getImageUrl(), viewHolder.Image);
                viewHolder.ImageUrl = subscription.getImageUrl();
            }

            final int addedTracksCount = subscription.getTracks().size();
            viewHolder.Info.setText(String.format(getResources().getString(R.string.added), addedTracksCount));
            // A subscription counts as ready only with at least one added track. Until then, a
            // clock icon shows, the image is half transparent and the card is disabled.
            boolean readyToPlay = addedTracksCount > 0;
            if (!readyToPlay) {
                viewHolder.Clock.setVisibility(View.VISIBLE);
                viewHolder.Image.setAlpha(0.5f);
            } else {
                viewHolder.Clock.setVisibility(View.GONE);
                viewHolder.Image.setAlpha(1f);
            }
            viewHolder.Card.setEnabled(readyToPlay);
            viewHolder.Image.setEnabled(readyToPlay);
            viewHolder.Info.setEnabled(readyToPlay);

            // Position and readiness are stored on the button at bind time, so the shared click
            // listener knows which row and which menu to use.
            viewHolder.MenuButton.setOnClickListener(mOnMenuClickListener);
            MenuInfo info = new MenuInfo();
            info.position = i;
            info.readyToPlay = readyToPlay;
            viewHolder.MenuButton.setTag(info);

            // Compares with the playing subscription using equals, so only the row of the current
            // subscription turns orange.
            if (subscription.equals(Playlist.getPlayingSubscription())) {
                viewHolder.Text.setTextColor(getResources().getColor(R.color.orange));
            } else {
                viewHolder.Text.setTextColor(getResources().getColorStateList(R.color.item_state_color_primary));
            }

            return view;
        }

        private View.OnClickListener mOnMenuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final MenuInfo info = (MenuInfo) view.getTag();
                PopupMenu Popup = new PopupMenu(mActivity, view);
                // Ready rows get the full menu; rows without tracks get a menu whose item click
                // always removes the subscription.
                if (info.readyToPlay) {
                    Popup.inflate(R.menu.menu_popup_subscription);
                    Popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // The row is looked up again by its bound position at click time, not
                            // when the popup opened.
                            final Subscription subscription = mSubscriptions.get(info.position);
                            Intent intent = new Intent();
                            switch (menuItem.getItemId()) {
                                case R.id.menu_subscription_play:
                                    mActivity.playSubscription(subscription);
                                    PlaylistAdapter.this.notifyDataSetChanged();
                                    break;
                                case R.id.menu_subscription_blend:
                                    mActivity.blendSubscription(subscription);
                                    PlaylistAdapter.this.notifyDataSetChanged();
                                    break;
                                case R.id.menu_subscription_remove:
                                    // Same rule as multi-selection: more than one exclusive track
                                    // asks for confirmation first.
                                    int tracksCount = subscription.getExclusiveTrackCount();
                                    if (tracksCount > 1) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                        DialogInterface.OnClickListener deleteSubscription = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which){
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        mActivity.onSubscriptionDelete(subscription);
                                                        new RemoveSubscriptionTask().
                                                                execute(subscription);
                                                        // Removes through ArrayAdapter.remove on the shared
                                                        // list, then redraws the rows.
                                                        mAdapter.remove(subscription);
                                                        PlaylistAdapter.this.notifyDataSetChanged();
                                                        break;

                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        break;
                                                }
                                            }
                                        };
                                        builder.setMessage(subscription.getTitle() + " " +
                                                mActivity.getResources().getString(R.string.subscription_delete_alert,
                                                tracksCount)).setPositiveButton(
                                                getResources().getString(R.string.delete), deleteSubscription)
                                                .setNegativeButton(getResources().getString(R.string.cancel),
                                                        deleteSubscription).show();
                                    } else {
                                        mActivity.onSubscriptionDelete(subscription);
                                        new RemoveSubscriptionTask().execute(subscription);
                                        mAdapter.remove(subscription);
                                        PlaylistAdapter.this.notifyDataSetChanged();
                                    }
                                    break;
                            }
                            // Sent after any choice in this menu, including play and blend, with
                            // an intent that has no action set.
                            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
                            return false;
                        }
                    });
                } else {
                    Popup.inflate(R.menu.menu_popup_subscription_disabled);
                    Popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Removes right away, with no track count or confirmation, since a
                            // subscription that is not ready has no added tracks.
                            final Subscription subscription = mSubscriptions.get(info.position);
                            mActivity.onSubscriptionDelete(subscription);
                            new RemoveSubscriptionTask().execute(subscription);
                            mAdapter.remove(subscription);
                            PlaylistAdapter.this.notifyDataSetChanged();
                            Intent intent = new Intent();
                            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
                            return false;
                        }
                    });
                }
                Popup.show();
            }
        };

        /**
         * Child views of one row, plus the image URL last loaded into it for the skip check in
         * getView.
         */
        private class ViewHolder {
            protected String ImageUrl;
            protected View Card;
            protected TextView Text;
            protected ImageView Image;
            protected ImageView Clock;
            protected TextView Info;
            protected ImageButton MenuButton;
        }

        /**
         * Tag for a row's menu button, captured when the row is bound.
         */
        private class MenuInfo {
            int position;
            boolean readyToPlay;
        }
    }

    /**
     * Removes all stored subscriptions off the main thread after the adapter has already been
     * emptied.
     */
    private class ClearPlaylistTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Subscription.removeAllSubscriptions();
            return null;
        }
    }

    private class BlendAllTask extends AsyncTask<Subscription, Void, Void> {

        @Override
        protected Void doInBackground(Subscription... subscriptions) {
            // Runs the service binder's blendAll on a background thread; nothing updates the UI
            // when it finishes.
            mActivity.getServiceBinder().blendAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Filters all playlist tracks for a query off the main thread, then replaces the search list's
     * adapter with the matches.
     */
    private class SearchResultsLoader extends AsyncTask<String, Void, ArrayList<Track>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar replaces both the results and the "no results" text while a query
            // runs.
            mEmptySearchTextView.setVisibility(View.GONE);
            mSearchListView.setVisibility(View.GONE);
            mSearchProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Track> doInBackground(String... queryParam) {
            // Both sides are lowercased, so the match ignores case. For example, "be" matches a
            // title containing "Beat".
            String query = queryParam[0].toLowerCase();
            ArrayList<Track> result = new ArrayList<>();
            // A track matches if its title or its artist title contains the query; each track is
            // added at most once.
            for (Track track : Playlist.getAllTracks()) {
                if (track.getTitle().toLowerCase().contains(query) ||
                        track.getArtistTitle().toLowerCase().contains(query)) {
                    result.add(track);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Track> tracks) {
            // A task cancelled by a newer query never touches the views.
            if (isCancelled()) {
                return;
            }
            HitsBlender.log("SearchResultsLoader onPostExecute: " + tracks.size());
            mSearchProgressBar.setVisibility(View.GONE);
            mSearchListView.setVisibility(View.VISIBLE);
            // A new adapter is made for each result set. An empty result lets the ListView show
            // its empty view.
            mSearchListAdapter = new TracksAdapter(mActivity, R.layout.subscription_track_row, tracks);
            mSearchListView.setAdapter(mSearchListAdapter);
        }
    }
}
