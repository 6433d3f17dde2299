/*
 * Shows blocked artists and blocked tracks in one list inside MainActivity and lets the user
 * unblock them in three ways: with the button on a row, with a multi-select action mode, or by
 * clearing the whole list after a confirmation dialog, which runs in the background.
 * getBlockedItems builds the list (artists first, then tracks), and the adapter serves it;
 * onResume and notifyDataSetChanged replace it with a fresh copy. When unblocking empties the
 * list, control goes back to the subscriptions screen through mActivity.showSubscriptions.
 * onAttach has to run before onCreateView, because onCreateView uses mActivity to set the action
 * bar title.
 */
package music.hitsblender.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import music.hitsblender.HitsBlender;
import music.hitsblender.R;
import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.Track;
import music.hitsblender.ui.MultiSelectionUtil;
import music.hitsblender.ui.activities.MainActivity;

public class BlockedTracksFragment extends Fragment {

    private ListView mListView;
    private BlockedTracksAdapter mAdapter;
    private MultiSelectionUtil.Controller mMultiSelectController;
    private MenuItem mRemoveItem;
    /**
     * Holds the last clear task started, so a second confirmation can cancel it before starting
     * another.
     */
    private ClearBlockListTask mClearBlockListTask;
    private MainActivity mActivity;

    /**
     * mMultiSelectController is only assigned in onCreateView, so calling this before the view
     * exists throws a NullPointerException.
     */
    public void cancelActionMode() {
        mMultiSelectController.finish();
    }

    /**
     * Each BlockedItem wraps exactly one of a track or an artist subscription; getView and
     * onActionItemClicked tell which by testing getTrack for null.
     */
    private ArrayList<BlockedItem> getBlockedItems() {
        ArrayList<BlockedItem> result = new ArrayList<>();
        for (ArtistSubscription subscription : Subscription.getBlockedArtists()) {
            result.add(new BlockedItem(subscription));
        }
        for (Track track : Track.getBlockedTracks()) {
            result.add(new BlockedItem(track));
        }

        return result;
    }

    /**
     * Replaces the adapter's list with a freshly built one, so it depends on onCreateView having
     * created mAdapter.
     */
    public void notifyDataSetChanged() {
        mAdapter.refresh(getBlockedItems());
    }

    @Override
    public void onResume() {
        // Skipped while there is no adapter yet; otherwise it re-reads the blocked lists so that
        // changes made elsewhere while paused show up.
        if (mAdapter != null)
            mAdapter.refresh(getBlockedItems());

        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main_block_list, menu);
        // Kept so that onPrepareOptionsMenu can hide the clear action when nothing is listed.
        mRemoveItem = menu.findItem(R.id.clear_block_list);
        // The shared menu resource also contains a search item, which this screen drops.
        menu.removeItem(R.id.search);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The clear action is visible only when at least one item is listed; a count of 0 hides
        // it.
        if (mAdapter != null) {
            mRemoveItem.setVisible(
                (mAdapter.getCount() > 0)
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_block_list, container, false);
        mListView = (ListView) result.findViewById(R.id.fragment_block_list_list_view);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);

        // The hint header is added until the user taps it once, and the saved flag keeps it out of
        // later views. While present it shifts list positions by one, which onActionItemClicked
        // makes up for with getHeaderViewsCount.
        if (!HitsBlender.readBlockListGotIt()) {
            final View header = inflater.inflate(R.layout.block_list_got_it_section, null);
            TextView gotIt = (TextView)header.findViewById(R.id.block_list_got_it);
            gotIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ends any multi-select first, so that no selection made while the header was
                    // present survives its removal.
                    mMultiSelectController.finish();
                    mListView.removeHeaderView(header);
                    HitsBlender.saveBlockListGotItState(true);
                }
            });
            mListView.addHeaderView(header);
        }

        // The adapter receives the hosting activity and casts it to MainActivity for resources and
        // navigation.
        mAdapter = new BlockedTracksAdapter(getActivity(), R.layout.subscription_track_row, getBlockedItems());
        mListView.setAdapter(mAdapter);
        mActivity.getSupportActionBar().setTitle(getResources().getString(R.string.block_list));

        mMultiSelectController = MultiSelectionUtil.attachMultiSelectionController(
                mListView,
                (AppCompatActivity)getActivity(),
                new ModalChoiceListener()
        );

        mMultiSelectController.restoreInstanceState(savedInstanceState);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // clear_block_list only opens a confirmation dialog; every other id is passed to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.clear_block_list:
                clearBlockList();
                handled = true;
            break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Both buttons share one listener, which acts only on the positive button; the negative button
     * just dismisses the dialog.
     */
    private void clearBlockList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(getResources().getString(R.string.confirm_clear_block_list))
                .setPositiveButton(getResources().getString(R.string.clear), clearDialogClickListener)
                .setNegativeButton(getResources().getString(R.string.cancel), clearDialogClickListener).show();
    }

    private DialogInterface.OnClickListener clearDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // On confirm, any earlier task is cancelled with interruption and a new one is
            // started. The screen switches to subscriptions at once, without waiting for the
            // background clear to finish.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE :
                    if (mClearBlockListTask != null)
                        mClearBlockListTask.cancel(true);

                    mClearBlockListTask = new ClearBlockListTask();
                    mClearBlockListTask.execute();
                    mActivity.showSubscriptions();
                break;
            }
        }
    };

    /**
     * Keeps the action-mode title in step with the number of checked rows; the count is reset each
     * time the mode is created.
     */
    private class ModalChoiceListener implements MultiSelectionUtil.MultiChoiceModeListener {

        private int mCheckedItemsCount = 0;
        private String mSelectedString;


        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            HitsBlender.log("onItemCheckedStateChanged: " + position);
            if (checked) {
                mCheckedItemsCount++;
            } else {
                mCheckedItemsCount--;
            }

            // For example, checking three rows and then unchecking one sets the title to
            // mSelectedString followed by ": 2".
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
                case R.id.menu_playlist_remove_track :
                    SparseBooleanArray checkedPositions = mListView.getCheckedItemPositions();
                    // All the items are unchecked, nothing to do
                    if (checkedPositions.size() == 0)
                        break;

                    ArrayList<BlockedItem> itemsToUnblock = new ArrayList<>();

                    // Walks ListView positions from the first row after the headers to the last
                    // adapter row. With one header and three items, i runs from 1 to 3 and maps to
                    // adapter indexes 0 to 2. Items are collected first and removed only
                    // afterwards, so deleting does not shift indexes during the scan.
                    for (int i = mListView.getHeaderViewsCount(); i < mAdapter.getCount() + mListView.getHeaderViewsCount(); i++) {
                        HitsBlender.log("i = " + i);
                        if (checkedPositions.get(i)) {
                            HitsBlender.log("i = " + i + " checked");
                            int indexInAdapter = i - mListView.getHeaderViewsCount();
                            itemsToUnblock.add(mAdapter.getItem(indexInAdapter));
                        }
                    }

                    // Track items unblock the track and all others unblock the artist
                    // subscription; each is then removed from the adapter by BlockedItem.equals.
                    for (BlockedItem blockedItem : itemsToUnblock) {
                        if (blockedItem.getTrack() != null) {
                            blockedItem.getTrack().unblock();
                        } else {
                            blockedItem.getArtistSubscription().unblock();
                        }
                        mAdapter.delete(blockedItem);
                    }

                    // An empty list returns to subscriptions. Otherwise choices are cleared,
                    // because the old checked positions would now point at different rows, and the
                    // list is redrawn.
                    if (mAdapter.getCount() == 0) {
                        mActivity.showSubscriptions();
                        mode.finish();
                    } else {
                        mListView.clearChoices();
                        mAdapter.notifyDataSetChanged();
                        mode.finish();
                    }

                    handled = true;
                    break;
            }
            return handled;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) { }


    }

    /**
     * getItem and getCount read mItems, which is the list the rows come from; refresh swaps that
     * list as a whole and delete removes single entries.
     */
    private class BlockedTracksAdapter extends ArrayAdapter<BlockedItem> {

        private ArrayList<BlockedItem> mItems;
        private MainActivity mActivity;
        private LayoutInflater mInflater;

        public BlockedTracksAdapter(Context context, int resource, ArrayList<BlockedItem> items) {
            super(context, resource);
            mItems = items;
            mActivity = (MainActivity) context;
            mInflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public BlockedItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A row is inflated only when no recycled view is given; its child views are looked up
            // once and cached in a ViewHolder stored as the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.subscription_track_row, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.trackTitle = (TextView) convertView.findViewById(R.id.track_title);
                viewHolder.artistTitle = (TextView) convertView.findViewById(R.id.artist_title);
                viewHolder.trackImage = (ImageView) convertView.findViewById(R.id.track_image);
                viewHolder.trackChoose = (ImageButton) convertView.findViewById(R.id.choose_favourite);
                viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.linear_layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final BlockedItem item = mItems.get(position);

            if (item.getTrack() != null) {
                // It's a track
                viewHolder.trackTitle.setText(item.getTrack().getTitle());
                viewHolder.artistTitle.setVisibility(View.VISIBLE);
                viewHolder.artistTitle.setText(item.getTrack().getArtistTitle());
                viewHolder.trackChoose.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_block_orange_24dp));
                // The listener is set again on every bind and captures the final item, so a
                // recycled row acts on the item it currently shows, not on an earlier one.
                viewHolder.trackChoose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.getTrack().unblock();
                        mItems.remove(item);
                        notifyDataSetChanged();
                        if (mItems.size() == 0)
                            mActivity.showSubscriptions();
                    }
                });

                // ImageUrl records the last URL requested for this row view. Rebinding the same
                // item skips a new download, while a recycled row showing a different image URL
                // starts one.
                if (viewHolder.ImageUrl == null || !viewHolder.ImageUrl.equals(item.getTrack().getImageUrl())) {
                    HitsBlender.getImageLoader().downloadAsync(item.getTrack().getImageUrl(), viewHolder.trackImage);
                    viewHolder.ImageUrl = item.getTrack().getImageUrl();
                }
            } else {
                // Artist
                viewHolder.trackTitle.setText(item.getArtistSubscription().getTitle());
                // GONE rather than INVISIBLE, so that artist rows, which have no second line,
                // don't keep an empty gap.
                viewHolder.artistTitle.setVisibility(View.GONE);
                viewHolder.trackChoose.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_block_orange_24dp));
                viewHolder.trackChoose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.getArtistSubscription().unblock();
                        mItems.remove(item);
                        notifyDataSetChanged();
                        if (mItems.size() == 0)
                            mActivity.showSubscriptions();
                    }
                });

                if (viewHolder.ImageUrl == null || !viewHolder.ImageUrl.equals(item.getArtistSubscription().getImageUrl())) {
                    HitsBlender.getImageLoader().downloadAsync(item.getArtistSubscription().getImageUrl(), viewHolder.trackImage);
                    viewHolder.ImageUrl = item.getArtistSubscription().getImageUrl();
                }
            }

            return convertView;
        }

        /**
         * Caches a row's child views plus the image URL last requested for it.
         */
        private class ViewHolder {
            protected TextView trackTitle;
            protected TextView artistTitle;
            protected ImageView trackImage;
            protected ImageButton trackChoose;
            protected LinearLayout layout;
            protected String ImageUrl;
        }

        /**
         * Removes by equals and does not notify, so the caller must call notifyDataSetChanged
         * afterwards.
         */
        public void delete(BlockedItem item) { mItems.remove(item); }

        public boolean contains(BlockedItem item) {
            return mItems.contains(item);
        }

        /**
         * Keeps the given list itself, not a copy, and redraws.
         */
        public void refresh(ArrayList<BlockedItem> items) {
            mItems = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Exactly one of the two fields is set, depending on which constructor was used.
     */
    private class BlockedItem {
        private Track mTrack;
        private ArtistSubscription mSubscription;

        public BlockedItem(Track track) { mTrack = track; }
        public BlockedItem(ArtistSubscription subscription) { mSubscription = subscription; }

        public Track getTrack() { return mTrack; }
        public ArtistSubscription getArtistSubscription() { return mSubscription; }

        /**
         * Two items are equal when the other's artist subscription is non-null and equal to this
         * one's, or the other's track is non-null and equal to this one's. The result therefore
         * rests on the equals methods of Track and ArtistSubscription, and delete and contains
         * depend on it.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof BlockedItem)) return false;

            if (((BlockedItem)obj).getArtistSubscription() != null) {
                if (((BlockedItem)obj).getArtistSubscription().equals(mSubscription))
                    return true;
            }
            if (((BlockedItem)obj).getTrack() != null) {
                if (((BlockedItem)obj).getTrack().equals(mTrack))
                    return true;
            }

            return false;
        }
    }

    /**
     * Clears the in-memory blocked tracks and their database table, then the same for artists, off
     * the main thread; nothing is reported back to the UI when it finishes.
     */
    private class ClearBlockListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Track.clearBlockedTracks();
            HitsBlender.getHelperDb().clearBlockedTracks();
            ArtistSubscription.clearBlockedArtists();
            HitsBlender.getHelperDb().clearBlockedArtists();
            return null;
        }
    }
}
