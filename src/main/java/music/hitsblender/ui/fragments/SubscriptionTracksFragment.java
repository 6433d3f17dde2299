/*
 * Shows the tracks of one subscription in a list and lets the user play them, blend the
 * subscription, delete every track, or delete a checked selection. setSubscriptionId has to run
 * before the view is built, because onCreateView only sets the title and starts a Loader when a
 * subscription is already set. The Loader builds a TracksAdapter in the background, then installs
 * it and wires row clicks to playback. mAdapter is shared by the menu handlers, the delete-all
 * dialog and the multi-select listener. notifyDataSetChanged either refreshes the rows from the
 * subscription or hands control back to the activity's subscription list.
 */
package music.hitsblender.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import music.hitsblender.HitsBlender;
import music.hitsblender.R;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.Track;
import music.hitsblender.ui.MultiSelectionUtil;
import music.hitsblender.ui.TracksAdapter;
import music.hitsblender.ui.activities.MainActivity;

public class SubscriptionTracksFragment extends Fragment {

    private View mEmptyView;
    private TextView mEmptyComment;
    private ListView mListView;
    private MainActivity mActivity;

    private ProgressBar mProgressBar;

    /**
     * Null until setSubscriptionId runs; notifyDataSetChanged reads it only after mAdapter exists,
     * and mAdapter is built from this subscription.
     */
    private Subscription mSubscription;
    /**
     * Assigned by Loader.doInBackground, so it stays null until the first load; several callers
     * check for null because menus or resume can come earlier.
     */
    private TracksAdapter mAdapter;

    private MultiSelectionUtil.Controller mMultiSelectController;
    /**
     * Kept so loadTracks can cancel an earlier load before starting a new one.
     */
    private Loader mLoader;
    private ActionBar mActionBar;
    /**
     * These three items are captured in onCreateOptionsMenu so onPrepareOptionsMenu can toggle
     * their visibility.
     */
    private MenuItem mRemoveItem;
    private MenuItem mBlendItem;
    private MenuItem mPlayItem;
    /**
     * Held so a second delete-all confirmation cancels the earlier background deletion before
     * starting another.
     */
    private ClearSubscriptionTask mClearSubscriptionTask;

    /**
     * Relies on onCreateView having created the controller.
     */
    public void cancelActionMode() {
        mMultiSelectController.finish();
    }

    /**
     * Makes the same choice of hint text as Loader.onPostExecute, but driven by the caller instead
     * of the service binder.
     */
    public void bufferingStateChanged(boolean bufferingState) {
        if (bufferingState)
            mEmptyComment.setText(mActivity.getResources().getString(R.string.empty_subscription_action_wait));
        else {
            mEmptyComment.setText(mActivity.getResources().getString(R.string.empty_subscription_action));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the subscription's tracks each time the fragment returns to the foreground.
        notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; any other activity makes this cast throw
        // ClassCastException.
        this.mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_tracks, container, false);

        mListView = (ListView) view.findViewById(R.id.playlist_tracks_listview);
        mEmptyComment = (TextView) view.findViewById(R.id.fragment_playlist_empty_playlist_text_action);
        mEmptyView = view.findViewById(R.id.playlist_tracks_emptyview);
        // The list shows mEmptyView in its place whenever the adapter reports zero rows.
        mListView.setEmptyView(mEmptyView);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        setHasOptionsMenu(true);
        mMultiSelectController = MultiSelectionUtil.attachMultiSelectionController(mListView, (AppCompatActivity) getActivity(), new ModalChoiceListener());
        // Reapplies any checked-row state saved across recreation.
        mMultiSelectController.restoreInstanceState(savedInstanceState);
        // With no subscription set, the list gets no adapter and the action bar title is left
        // unchanged.
        if (mSubscription != null) {
            mActionBar.setTitle(mSubscription.getTitle());
            loadTracks();
        }
        return view;
    }

    private void loadTracks() {
        // Only the newest loader should install its adapter, so any earlier one is cancelled
        // first.
        if (mLoader != null)
            mLoader.cancel(true);
        mLoader = new Loader();
        mLoader.execute();
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            // If the subscription is no longer selected, the activity is asked to show the
            // subscription list instead of redrawing stale rows.
            if (mSubscription.selected()) {
                // The adapter gets its own copy of the track collection rather than sharing the
                // subscription's.
                mAdapter.refresh(new ArrayList<>(mSubscription.getTracks()));
                mAdapter.notifyDataSetChanged();
            } else {
                mActivity.showSubscriptions();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_subscription_tracks, menu);

        mRemoveItem = menu.findItem(R.id.menu_subscription_tracks_delete_all_tracks);
        mBlendItem = menu.findItem(R.id.menu_subscription_tracks_blend);
        mPlayItem = menu.findItem(R.id.menu_subscription_tracks_play);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

            case R.id.menu_subscription_tracks_delete_all_tracks:
                handled = true;
                deleteAllTracks();
                break;

            case R.id.menu_subscription_tracks_blend:
                mActivity.blendSubscription(mSubscription);
                handled = true;
                // The null check covers menu use before the Loader has built the adapter; the
                // redraw follows the activity's action on the subscription.
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                break;

            case R.id.menu_subscription_tracks_play:
                mActivity.playSubscription(mSubscription);
                handled = true;
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void deleteAllTracks() {
        AlertDialog.Builder simpleAlert = new AlertDialog.Builder(mActivity);
        // The message is the confirmation text, a space, the subscription title and a question
        // mark. Both buttons share one listener, and only the positive button acts.
        simpleAlert.setMessage(getResources().getString(R.string.confirm_delete_all_tracks_from) + " " + mSubscription.getTitle() + "?").setPositiveButton(getResources().getString(R.string.delete), deleteAllDialogClickListener)
                .setNegativeButton(getResources().getString(R.string.cancel), deleteAllDialogClickListener).show();
    }

    private DialogInterface.OnClickListener deleteAllDialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (mClearSubscriptionTask != null)
                        mClearSubscriptionTask.cancel(true);
                    // Playback is reset first when the current track is one of the rows about to
                    // be removed.
                    if (mAdapter.contains(mActivity.getServiceBinder().getCurrentTrack()))
                        mActivity.resetPlaying();
                    mClearSubscriptionTask = new ClearSubscriptionTask();
                    // Copying the rows into an array before deleteAll empties the adapter gives
                    // the background task its own list. For example, 5 rows yield an array of
                    // length 5.
                    Track[] tracksToDelete = new Track[mAdapter.getCount()];
                    mAdapter.getTracks().toArray(tracksToDelete);
                    mClearSubscriptionTask.execute(tracksToDelete);
                    mAdapter.deleteAll();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    break;
            }
        }
    };

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.search);
        // The search item is hidden on every menu preparation on this screen.
        item.setVisible(false);
        super.onPrepareOptionsMenu(menu);

        if (mAdapter != null) {
            // All three actions hide when the list is empty. While the adapter is still null,
            // their visibility is left as it was.
            mRemoveItem.setVisible(mAdapter.getCount() > 0);
            mPlayItem.setVisible(mAdapter.getCount() > 0);
            mBlendItem.setVisible(mAdapter.getCount() > 0);
        }
    }

    /**
     * The progress bar is shown while the adapter is built off the main thread, then the list is
     * shown again.
     */
    private class Loader extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Publishes the new adapter through the shared field as soon as it is built, before
            // onPostExecute installs it.
            mAdapter = new TracksAdapter(
                    mActivity,
                    R.layout.subscription_track_row,
                    new ArrayList<Track>(mSubscription.getTracks())
            );
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A cancelled load leaves the list, progress bar and listeners untouched.
            if (isCancelled())
                return;
            mListView.setAdapter(mAdapter);
            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // The empty-list hint depends on whether the playback service is currently buffering.
            if (mActivity.getServiceBinder().getBufferingState())
                mEmptyComment.setText(mActivity.getResources().getString(R.string.empty_subscription_action_wait));
            else
                mEmptyComment.setText(mActivity.getResources().getString(R.string.empty_subscription_action));
            // Both scroll callbacks are empty, so scrolling triggers nothing here.
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Records this subscription as the playing source before starting the tapped
                    // track, then redraws the rows. The rate dialog appears only when HitsBlender
                    // reports it is needed.
                    Playlist.setPlayingSubscription(mSubscription);
                    mActivity.playTrack(mAdapter.getItem(position));
                    mAdapter.notifyDataSetChanged();
                    if (HitsBlender.needToShowRateDialog()) {
                        HitsBlender.showRateDialog(getActivity());
                    }
                }
            });

        }
    }

    /**
     * Counts checked rows to title the action mode and removes the checked tracks when the remove
     * action is chosen.
     */
    private class ModalChoiceListener implements MultiSelectionUtil.MultiChoiceModeListener {

        /**
         * Reset whenever a new action mode starts. For example, checking three rows and unchecking
         * one gives a title ending in ": 2".
         */
        private int mCheckedItemsCount = 0;
        private String mSelectedString;
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                              boolean checked) {
            if (checked)
                mCheckedItemsCount++;
            else
                mCheckedItemsCount--;
            mode.setTitle(mSelectedString + ": " + mCheckedItemsCount);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mCheckedItemsCount = 0;
            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            mSelectedString = getResources().getString(R.string.selected);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {

                case R.id.menu_playlist_remove_track:
                    SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
                    // With nothing checked, the action is left unhandled and the mode stays open.
                    if (checkedItemPositions.size() == 0) {
                        break;
                    }

                    ArrayList<Track> trackList = new ArrayList<>();
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        // Every adapter position is tested, and positions never checked read as
                        // false.
                        if (checkedItemPositions.get(i))
                            trackList.add(mAdapter.getItem(i));
                    }
                    if (trackList.contains(mActivity.getServiceBinder().getCurrentTrack()))
                        mActivity.resetPlaying();
                    // Each checked track is deleted on the calling thread, unlike delete-all,
                    // which uses ClearSubscriptionTask.
                    for (Track track : trackList) {
                        track.delete();
                        mAdapter.delete(track);
                    }
                    // Clearing choices before finishing keeps old checked positions from applying
                    // to rows that shifted after removal.
                    mListView.clearChoices();
                    mAdapter.notifyDataSetChanged();
                    mode.finish();
                    handled= true;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }

    /**
     * Deletes each track it is given in the background; the adapter was already emptied before the
     * task ran.
     */
    private class ClearSubscriptionTask extends AsyncTask<Track, Void, Void> {

        @Override
        protected Void doInBackground(Track... params) {
            for (Track track : params) {
                track.delete();
            }
            return null;
        }
    }

    /**
     * Must be called before onCreateView for the tracks to load when the view is created.
     */
    public void setSubscriptionId(String subId) {
        mSubscription = Subscription.getSubscription(subId);
    }
}
