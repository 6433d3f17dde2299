/*
 * Adds a multi-selection action mode, started by a long press, to a ListView using the support
 * ActionMode. attachMultiSelectionController builds a Controller, which installs its Callbacks as
 * the long-click listener. A long press on a non-header row queues that row and starts the mode.
 * If the client listener accepts, onCreateActionMode swaps in its own item-click listener,
 * switches the list to CHOICE_MODE_MULTIPLE and checks the queued rows. Item clicks report check
 * changes and end the mode once no row is checked; onDestroyActionMode unchecks rows, restores the
 * old click listener and posts a switch back to CHOICE_MODE_NONE.
 */
package music.hitsblender.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashSet;

public class MultiSelectionUtil {

    /**
     * Adds per-row check notifications to the action mode callbacks; Callbacks forwards the four
     * action mode calls to this listener.
     */
    public interface MultiChoiceModeListener extends ActionMode.Callback {

        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                              boolean checked);
    }

    public static Controller attachMultiSelectionController(ListView listView,
                                                            AppCompatActivity activity,
                                                            MultiChoiceModeListener listener) {
        return new Controller(listView, activity, listener);
    }

    public static class Controller {

        private final ListView mListView;
        private final MultiChoiceModeListener mListener;
        private final AppCompatActivity mActivity;
        private final Callbacks mCallbacks;
        /**
         * The item-click listener that was in place before the action mode began; it is put back
         * when the mode is destroyed.
         */
        private AdapterView.OnItemClickListener mOldItemClickListener;
        private ActionMode mActionMode;
        /**
         * Rows, as position and item id, waiting to be checked when the action mode is created;
         * filled by a long press or by a restore.
         */
        private HashSet<Pair<Integer, Long>> mItemsToCheck;

        /**
         * Posted on destroy instead of run at once, and removed when a new mode is created, so a
         * mode started before the post runs does not get its choice mode reset to none.
         */
        private final Runnable mSetChoiceModeNoneRunnable = new Runnable() {

            @Override
            public void run() {

                mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            }
        };

        private Controller(ListView lv, AppCompatActivity activity,
                           MultiChoiceModeListener listener) {

            this.mListView = lv;
            this.mActivity = activity;
            this.mListener = listener;

            this.mCallbacks = new Callbacks();
            // Only the long-click listener is set here; the item-click listener is replaced just
            // while an action mode is active.
            lv.setOnItemLongClickListener(mCallbacks);
        }

        /**
         * Does nothing when no mode is active; otherwise finishing the mode leads to
         * onDestroyActionMode, which clears the checks.
         */
        public void finish() {

            if (mActionMode != null) {

                mActionMode.finish();
            }
        }

        public void restoreInstanceState(Bundle savedInstanceState) {

            if (savedInstanceState != null) {

                // A missing key gives null, so nothing is restored.
                long[] ids = savedInstanceState.getLongArray(getStateKey());

                if (ids != null && ids.length > 0) {

                    HashSet<Long> idsToCheckOnRestore = new HashSet<Long>();
                    for (long id : ids) {

                        idsToCheckOnRestore.add(id);
                    }
                    tryRestoreInstanceState(idsToCheckOnRestore);
                }
            }
        }

        public void saveInstanceState(Bundle outState) {

            if (mActionMode != null) {

                // Ids are saved only while a mode is active and the adapter has stable ids,
                // because getCheckedItemIds returns no ids for adapters without stable ids.
                if (mListView.getAdapter().hasStableIds()) {

                    outState.putLongArray(getStateKey(), mListView.getCheckedItemIds());
                }
            }
        }

        private String getStateKey() {

            // Including the list's view id keeps two lists in one activity from sharing a key; for
            // a list with id 5 the key is MultiSelectionUtil_5.
            return MultiSelectionUtil.class.getSimpleName() + "_"
                    + mListView.getId();
        }

        private void tryRestoreInstanceState(HashSet<Long> idsToCheckOnRestore) {

            // Saved ids are matched against the current adapter, so each match is stored with its
            // present position and ids no longer found are dropped. For example, saved ids {7, 9}
            // with an adapter whose position 2 has id 9 and no row with id 7 queue only (2, 9).
            if (idsToCheckOnRestore != null && mListView.getAdapter() != null) {

                boolean startActionMode = false;

                Adapter adapter = mListView.getAdapter();
                for (int i = adapter.getCount() - 1; i >= 0; i--) {

                    if (idsToCheckOnRestore.contains(adapter.getItemId(i))) {

                        startActionMode = true;

                        // Matches are added to any set left from before rather than replacing it.
                        if (mItemsToCheck == null) {

                            mItemsToCheck = new HashSet<Pair<Integer, Long>>();
                        }
                        mItemsToCheck.add(new Pair<Integer, Long>(i, adapter.getItemId(i)));
                    }
                }
                if (startActionMode) {

                    // Starting the mode calls back into onCreateActionMode, which checks the
                    // queued rows.
                    mActionMode = mActivity.startSupportActionMode(mCallbacks);
                }
            }
        }

        final class Callbacks implements android.support.v7.view.ActionMode.Callback,
                AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

            @Override
            public final boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {

                boolean shouldItemsBeChecked = false;
                // If the client declines, no listener or choice mode is changed, and returning
                // false cancels the mode.
                if (mListener.onCreateActionMode(mode, menu)) {

                    mActionMode = mode;
                    mOldItemClickListener = mListView.getOnItemClickListener();
                    mListView.setOnItemClickListener(this);
                    mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                    mListView.removeCallbacks(mSetChoiceModeNoneRunnable);
                    shouldItemsBeChecked = true;
                }
                if (shouldItemsBeChecked && mItemsToCheck != null) {

                    for (Pair<Integer, Long> posAndId : mItemsToCheck) {

                        // Each queued row is checked on the list and reported to the client, so
                        // the client sees the same selection as the list.
                        mListView.setItemChecked(posAndId.first, true);
                        mListener.onItemCheckedStateChanged(mActionMode, posAndId.first,
                                posAndId.second, true);
                    }
                }
                return shouldItemsBeChecked;
            }

            @Override
            public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {

                return mListener.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {

                return mListener.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {

                mListener.onDestroyActionMode(mode);

                // Every position held in the list's check states is unchecked before the choice
                // mode is dropped.
                SparseBooleanArray checkedItemPositions = mListView
                        .getCheckedItemPositions();

                if (checkedItemPositions != null) {

                    for (int i = 0; i < checkedItemPositions.size(); i++) {

                        mListView.setItemChecked(checkedItemPositions.keyAt(i), false);
                    }
                }

                mListView.setOnItemClickListener(mOldItemClickListener);
                mActionMode = null;
                mListView.post(mSetChoiceModeNoneRunnable);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Header rows take positions 0 to headerCount-1, so with two headers only
                // positions 2 and above are handled.
                if (position > mListView.getHeaderViewsCount() - 1) {

                    // In CHOICE_MODE_MULTIPLE the list toggles the row before calling this
                    // listener, so this reads the row's new state.
                    boolean checked = mListView.isItemChecked(position);
                    mListener.onItemCheckedStateChanged(mActionMode, position, id, checked);

                    // Unchecking a row starts a scan for any other checked row, and the mode ends
                    // only when none is left; with rows 1 and 3 checked, clicking row 3 leaves row
                    // 1 checked, so the mode stays open.
                    boolean hasCheckedItems = checked;
                    if (!hasCheckedItems) {

                        SparseBooleanArray checkedItemPositions = mListView
                                .getCheckedItemPositions();
                        if (checkedItemPositions != null) {

                            for (int i = 0; !hasCheckedItems && i < checkedItemPositions.size(); i++) {

                                hasCheckedItems = checkedItemPositions.valueAt(i);
                            }
                        }
                    }
                    if (!hasCheckedItems) {

                        mActionMode.finish();
                    }
                }
            }

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                boolean wasLongClickHandled = false;

                // A long press while a mode is already active returns false and is left
                // unconsumed.
                if (mActionMode == null) {

                    if (position > mListView.getHeaderViewsCount() - 1) {

                        // A fresh set replaces any earlier queue, so only the long-pressed row is
                        // checked when the mode is created.
                        mItemsToCheck = new HashSet<Pair<Integer, Long>>();
                        mItemsToCheck.add(new Pair<Integer, Long>(position, id));
                        mActionMode = mActivity.startSupportActionMode(this);
                        wasLongClickHandled = true;
                    }
                }
                return wasLongClickHandled;
            }
        }
    }
}
