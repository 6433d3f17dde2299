/*
 * Shows the favorite tracks from Playlist.getFavorites() in a list, plays a tapped track through
 * the host MainActivity, and lets the user remove favorites one at a time through the adapter's
 * callback, several at once in a multi-select action mode, or all at once after a confirm dialog.
 * A search action view hides the favorites layout, shows a results layout, and filters favorites
 * by title or artist in an AsyncTask, cancelling any earlier search. When a removal touches the
 * track the service is playing, the fragment moves playback or calls resetPlaying. onAttach must
 * run first because mActivity is used everywhere, and onCreateView creates mAdapter, which several
 * methods check for null.
 */
package music.hitsblender.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import music.hitsblender.Constants;
import music.hitsblender.HitsBlender;
import music.hitsblender.R;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Track;
import music.hitsblender.ui.MultiSelectionUtil;
import music.hitsblender.ui.TracksAdapter;
import music.hitsblender.ui.activities.MainActivity;

public class FavoritesFragment extends Fragment implements
        TracksAdapter.FavoriteStateChangeListener {
    /**
     * Set in onAttach by a cast, so the host activity must be a MainActivity or attaching throws
     * ClassCastException.
     */
    private MainActivity mActivity;
    private ListView mListView;
    private FrameLayout mFavoritesLayout;
    private MenuItem mRemoveItem;
    private MenuItem mSearchItem;
    /**
     * Holds the favorites list shown in mListView; the removal paths update it directly.
     */
    private TracksAdapter mAdapter;
    /**
     * Replaced by a new adapter each time a search finishes.
     */
    private TracksAdapter mSearchListAdapter;
    private Track mCurrentTrack;
    /**
     * Last visible window frame height seen by the layout listener; it starts at 0, so the first
     * non-zero frame always counts as a change.
     */
    private int mWindowVisibleFrameHeight = 0;
    /**
     * Kept in a field so onDestroyView can unregister the same instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private LinearLayout mEmptyView;
    private ProgressBar mSearchProgressBar;
    private FrameLayout mSearchResultsLayout;
    private ListView mSearchListView;
    /**
     * At most one search is tracked; each new query cancels the previous one before starting.
     */
    private SearchResultsLoader mSearchResultsLoader;
    private TextView mEmptySearchTextView;
    private ClearFavoritesTask mClearFavoritesTask;
    private MultiSelectionUtil.Controller mMultiSelectController;

    /**
     * Both dialog buttons share this listener, but only the positive button acts; the negative
     * button falls through the switch and the dialog just closes.
     */
    private DialogInterface.OnClickListener deleteAllDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // A clear task still running from an earlier confirm is cancelled before a new
                    // one starts.
                    if (mClearFavoritesTask != null) {
                        mClearFavoritesTask.cancel(true);
                    }
                    // This check must come before deleteAll, because afterwards the adapter no
                    // longer contains any track and playback would not be reset.
                    if (mAdapter.contains(mActivity.getServiceBinder().getCurrentTrack())) {
                        mActivity.resetPlaying();
                    }
                    // Storage deletion runs in the background while the adapter is emptied at
                    // once, so the list goes blank immediately; search is hidden because nothing
                    // is left to search.
                    mClearFavoritesTask = new ClearFavoritesTask();
                    mClearFavoritesTask.execute();
                    mAdapter.deleteAll();
                    mSearchItem.setVisible(false);
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        // Reloads favorites on every resume so changes made elsewhere in the app appear here.
        updateFavorites();
        mCurrentTrack = mActivity.getServiceBinder().getCurrentTrack();
        super.onResume();
    }

    /**
     * Relies on mMultiSelectController, which is only set in onCreateView.
     */
    public void cancelActionMode() {
        mMultiSelectController.finish();
    }

    /**
     * Does nothing before onCreateView creates mAdapter. The menu item is checked separately
     * because the options menu may not exist yet.
     */
    public void updateFavorites() {
        if (mAdapter != null) {
            mAdapter.refresh(Playlist.getFavorites());
            if (mSearchItem != null) {
                mSearchItem.setVisible(mAdapter.getCount() > 0);
            }
        }
    }

    /**
     * Called by the adapter when a track's favorite state changes. Playback is only touched when
     * the favorites playlist is playing and the changed track is the current one. With more than
     * one counted track, the next track is tried, and if playNext reports false, the previous one
     * is played. Otherwise playback is reset.
     */
    @Override
    public void onFavoriteStateChange(Track track) {
        /*
        * if currently playing was deleted, change current track to next
        * if removed track was last in the list - stop player and reset views
        * */
        if (Playlist.getPlaylistType() == Playlist.PlaylistType.FAVORITES &&
                track.equals(mActivity.getServiceBinder().getCurrentTrack())) {

            HitsBlender.log("onFavoriteStateChange remain:" +
                    mAdapter.getCount());

            if (mAdapter.getCount() > 1) {
                if (!mActivity.getServiceBinder().playNext()) {
                    mActivity.getServiceBinder().playPrevious();
                }
            } else {
                mActivity.resetPlaying();
            }
        }

        // The list is refreshed first, then Playlist is reset so it reflects the updated
        // favorites.
        updateFavorites();
        Playlist.resetPlaylist();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item is looked up in the menu as passed in, before this fragment's own menu
        // is inflated below, so the setup relies on an item with R.id.search already being
        // present.
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = new SearchView(getActivity());
        // The collapse flag makes the search view fold back into an icon, which fires the collapse
        // listener below.
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, searchView);
        searchView.setQueryHint(getResources()
                .getString(R.string.search_favorites_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                HitsBlender.log("Favorites search query submit");
                // Returning false leaves submit handling to the SearchView default.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Queries shorter than two characters start no search, so "a" is ignored and "ab"
                // searches; clearing the text does not bring the favorites back, only collapsing
                // does.
                if (newText.length() > 1) {
                    mFavoritesLayout.setVisibility(View.GONE);
                    mSearchResultsLayout.setVisibility(View.VISIBLE);
                    // Cancelling stops an older, slower search from overwriting newer results,
                    // since onPostExecute checks isCancelled.
                    if (mSearchResultsLoader != null)
                        mSearchResultsLoader.cancel(true);
                    mSearchResultsLoader = new SearchResultsLoader();
                    mSearchResultsLoader.execute(newText);
                }
                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        // Returning true lets the item expand.
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        // Collapsing swaps the layouts back, redraws favorite rows in case
                        // playback changed during the search, and re-evaluates whether search is
                        // still offered.
                        mSearchResultsLayout.setVisibility(View.GONE);
                        mFavoritesLayout.setVisibility(View.VISIBLE);
                        mAdapter.notifyDataSetChanged();
                        mSearchItem.setVisible(mAdapter.getCount() > 0);
                        return true;
                    }
                });

        inflater.inflate(R.menu.menu_main_favorites, menu);
        mRemoveItem = menu.findItem(R.id.clear_favorites);
        // Stored so onPrepareOptionsMenu, the dialog and the action mode can toggle their
        // visibility later.
        mSearchItem = menu.findItem(R.id.search);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both items are shown only when at least one favorite exists; this is skipped before the
        // view and adapter exist.
        super.onPrepareOptionsMenu(menu);
        if (mAdapter != null) {
            mRemoveItem.setVisible(mAdapter.getCount() > 0);
            mSearchItem.setVisible(mAdapter.getCount() > 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourites, container, false);

        mListView = (ListView) view.findViewById(R.id.fragment_favorites_favourites_list_view);
        mFavoritesLayout = (FrameLayout) view.findViewById(R.id.fragment_favorites_main_layout);
        mSearchResultsLayout = (FrameLayout) view.findViewById(R.id.fragment_favorites_search_layout);
        mSearchProgressBar = (ProgressBar) view.findViewById(R.id.fragment_favorites_search_progress_bar);
        mSearchListView = (ListView) view.findViewById(R.id.fragment_favorites_search_list_view);
        mEmptySearchTextView = (TextView) view.findViewById(R.id.fragment_favorites_empty_search);

        // The search list shows mEmptySearchTextView when a search returns no tracks.
        mSearchListView.setEmptyView(mEmptySearchTextView);

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        String emptyPlaylistAction = getString(R.string.empty_favourites_action);
        SpannableString span = new SpannableString(emptyPlaylistAction);
        String colorText = getResources().getString(R.string.star_icon);
        // Colors the star substring orange. indexOf must find colorText inside the action string;
        // if it returns -1, the span range is invalid and setSpan throws.
        span.setSpan(new ForegroundColorSpan(Constants.Color.ORANGE), emptyPlaylistAction.indexOf(colorText),
                emptyPlaylistAction.indexOf(colorText) + colorText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView t = (TextView) view.findViewById(R.id.fragment_favorites_empty_favourites_action);
        t.setText(span);

        mEmptyView = (LinearLayout) view.findViewById(R.id.fragment_favorites_empty_playlist);
        // Hidden initially; after setEmptyView, the ListView shows or hides it depending on
        // whether the adapter is empty.
        mEmptyView.setVisibility(View.GONE);

        mListView.setEmptyView(mEmptyView);

        mAdapter = new TracksAdapter(getActivity(), R.layout.subscription_track_row,
                Playlist.getFavorites());

        // Registers this fragment so removals made from a row reach onFavoriteStateChange.
        mAdapter.setFavoriteStateChangeListener(this);
        mListView.setAdapter(mAdapter);

        mActivity.getSupportActionBar().setTitle(getResources().getString(R.string.favourites));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Playback goes through the activity; notifyDataSetChanged redraws rows that
                // depend on the playing track.
                mCurrentTrack = mAdapter.getItem(position);
                mActivity.playFavourite(mCurrentTrack);
                mAdapter.notifyDataSetChanged();
            }
        });

        //Multi-selection support
        mMultiSelectController = MultiSelectionUtil.attachMultiSelectionController(mListView,
                (AppCompatActivity)getActivity(), new ModalChoiceListener());

        // Restores the checked rows and action mode after the fragment is recreated.
        mMultiSelectController.restoreInstanceState(savedInstanceState);

        // The listener watches the whole window, not just this fragment's view, so it sees the
        // frame shrink when the soft keyboard opens.
        final View activityRootView = view.getRootView();
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // getResources would throw if this ran while the fragment is not
                        // attached.
                        if (!isAdded()) return;
                        Rect r = new Rect();
                        activityRootView.getWindowVisibleDisplayFrame(r);
                        // Example: with a visible frame 1100 px tall, a 112 px action bar and a 48
                        // px status bar, the empty-search text gets 1100 − 112 − 48 = 940 px,
                        // minus the little player's size when the player is visible.
                        int newFrameHeight = r.bottom - r.top;
                        if (mWindowVisibleFrameHeight != newFrameHeight) {
                            mWindowVisibleFrameHeight = newFrameHeight;
                            HitsBlender.log("FavoritesFragment onGlobalLayout mWindowVisibleFrameHeight=" + mWindowVisibleFrameHeight);
                            // Only the "no results" text is resized, and only while it is on
                            // screen; a frame height equal to the last one seen is ignored.
                            if (mEmptySearchTextView.getVisibility() == View.VISIBLE) {
                                int emptyViewHeight = mWindowVisibleFrameHeight - mActivity.getActionBarSizePixels() - mActivity.getStatusBarHeight();
                                if (mActivity.playerVisible()) {
                                    emptyViewHeight -= getResources().getDimensionPixelSize(R.dimen.little_player_size);
                                }
                                mEmptySearchTextView.setLayoutParams(new FrameLayout.LayoutParams(activityRootView.getWidth(), emptyViewHeight));
                            }
                        }
                    }
                });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The layout listener sits on the window's observer, which outlives this view.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only clear_favorites is handled here; every other item goes to the superclass.
        switch (item.getItemId()){
            case R.id.clear_favorites:
                deleteAllFavorites();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only shows the confirmation; deletion happens in deleteAllDialogClickListener when the
     * positive button is pressed.
     */
    private void deleteAllFavorites() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(getResources().getString(R.string.confirm_delete_all_favorites))
                .setPositiveButton(getResources().getString(R.string.delete), deleteAllDialogClickListener)
                .setNegativeButton(getResources().getString(R.string.cancel), deleteAllDialogClickListener)
                .show();
    }

    /**
     * onPreExecute shows the progress bar and hides the list and empty text, doInBackground
     * filters the favorites, and onPostExecute shows the matches in a new adapter.
     */
    private class SearchResultsLoader extends AsyncTask<String, Void, ArrayList<Track>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSearchProgressBar.setVisibility(View.VISIBLE);
            mSearchListView.setVisibility(View.GONE);
            mEmptySearchTextView.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<Track> doInBackground(String... params) {
            // Matching is a case-insensitive substring test on title or artist, using the default
            // locale: query "BE" becomes "be" and matches a title "Maybe".
            String query = params[0].toLowerCase();
            ArrayList<Track> result = new ArrayList<>();
            for (Track track : Playlist.getFavorites()) {
                if (track.getTitle().toLowerCase().contains(query) ||
                        track.getArtistTitle().toLowerCase().contains(query)) {
                    result.add(track);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final ArrayList<Track> result) {
            // A cancelled search shows nothing, so the layout stays as the newer search left it.
            if (!isCancelled()) {
                HitsBlender.log("SearchResultsLoader onPostExecute: " + result.size());

                mSearchListView.setVisibility(View.VISIBLE);
                mSearchProgressBar.setVisibility(View.GONE);
                // No favorite-state listener is attached to this adapter, so onFavoriteStateChange
                // only hears from the main list.
                mSearchListAdapter = new TracksAdapter(mActivity,
                        R.layout.subscription_track_row, result);
                mSearchListView.setAdapter(mSearchListAdapter);
                mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Results are set as the playing list before playback starts, so next and
                        // previous stay within the search results.
                        Playlist.setPlayingSearchResults(mSearchListAdapter.getTracks());
                        mActivity.playTrack(mSearchListAdapter.getItem(position));
                        mSearchListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Deletes every favorite track from storage off the main thread; it has no UI callbacks
     * because the dialog listener has already emptied the adapter.
     */
    private class ClearFavoritesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            for (Track track : Playlist.getFavorites()) {
                track.delete();
            }
            return null;
        }
    }

    /**
     * Keeps its own count of checked rows for the action mode title and deletes the checked tracks
     * when the remove action is pressed.
     */
    private class ModalChoiceListener implements MultiSelectionUtil.MultiChoiceModeListener {

        private int mCheckedItemsCount = 0;
        private String mSelectedString;

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            if (checked) {
                // Example: checking three rows and unchecking one gives the title mSelectedString
                // + ": 2".
                mCheckedItemsCount++;
            } else {
                mCheckedItemsCount--;
            }
            mode.setTitle(mSelectedString + ": " + mCheckedItemsCount);
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // The count restarts at zero for each new action mode, and the label is loaded once
            // per mode.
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
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean result = false;
            switch(menuItem.getItemId()) {
                case R.id.menu_playlist_remove_track:
                    // The array can hold false entries for rows that were unchecked, so this size
                    // check only catches the case where no row was ever touched; the loop below
                    // still tests each position with get(i).
                    SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
                    if (checkedItems.size() == 0) {
                        break;
                    }

                    // Tracks are collected before any deletion because removing from the adapter
                    // shifts the positions that checkedItems refers to.
                    ArrayList<Track> toDelete = new ArrayList<>();
                    for (int i = 0 ; i < mAdapter.getCount(); i++) {
                        if (checkedItems.get(i)) {
                            toDelete.add(mAdapter.getItem(i));
                        }
                    }

                    /*
                    * if the currently playing track is removed - stop player and reset views
                    * */
                    if (toDelete.contains(mActivity.getServiceBinder().getCurrentTrack())) {
                        mActivity.resetPlaying();
                    }

                    for (Track track : toDelete) {
                        track.delete();
                        mAdapter.delete(track);
                    }
                    // Clears the checked positions, which would otherwise mark the rows that moved
                    // into the deleted rows' places.
                    mListView.clearChoices();

                    mAdapter.notifyDataSetChanged();
                    mSearchItem.setVisible(mAdapter.getCount() > 0);

                    // Finishing ends the action mode, and returning true marks the click as
                    // handled.
                    actionMode.finish();
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
        }
    }

}
