/*
 * Shows a list of chart entries fetched over HTTP and lets the user toggle each one as a selected
 * subscription. Once the view exists, loadTops starts a TopsLoader task that downloads a response,
 * turns it into TopSubscription objects through JsonHelper, and back on the UI thread either fills
 * the list through TopsAdapter or shows the no-internet panel with its retry link. Tapping a row
 * flips its selection: selecting can be refused with a limit toast, while deselecting removes the
 * matching stored Subscription, asking for confirmation first when it holds more than one
 * exclusive track. The adapter marks selected rows with the orange icon and half alpha.
 */
package music.hitsblender.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import music.hitsblender.HitsBlender;
import music.hitsblender.R;
import music.hitsblender.data.RemoveSubscriptionTask;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.TopSubscription;
import music.hitsblender.network.JsonHelper;
import music.hitsblender.ui.activities.MainActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

/**
 * Fragment that displays top charts.
 */
public class TopsFragment extends Fragment {
    /**
     * Set in onAttach by casting the host, so this fragment can only be attached to a
     * MainActivity; any other host throws ClassCastException.
     */
    private MainActivity mActivity;
    private ListView mListView;
    private View mEmptyView;
    private ProgressBar mProgressBar;
    private TopsAdapter mAdapter;
    /**
     * Kept so that a new load can cancel a running one before replacing it.
     */
    private TopsLoader mItemsLoader;
    /**
     * Read in onPreExecute; while it is false, each load hides the list and the empty panel and
     * shows the progress bar.
     */
    private boolean mUIPrepared  = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Called from onViewCreated and from the retry link; cancelling the earlier task with
     * interruption means its onPostExecute does not run, so only the newest task updates the
     * views.
     */
    private void loadTops() {
        if (mItemsLoader != null) {
            mItemsLoader.cancel(true);
        }

        mItemsLoader = new TopsLoader();
        mItemsLoader.execute();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, null);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_subscriptions_items_progress_bar);
        mListView = (ListView)view.findViewById(R.id.fragment_subscriptions_list_view);
        // This panel doubles as the failure and empty-result view, and it is the only place the
        // retry link lives.
        mEmptyView = view.findViewById(R.id.fragment_add_subscriptions_no_internet);


        TextView tryAgainTextView = (TextView)view.findViewById(R.id.fragment_add_subscriptions_no_internet_try_again);
        tryAgainTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTops();
            }
        });


        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Loading starts here rather than in onCreate because the task's onPreExecute touches
        // views that are only found in onCreateView.
        loadTops();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker, so
     * only the first and last touch views.
     */
    private class TopsLoader extends AsyncTask<Void, Void, ArrayList<TopSubscription>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!mUIPrepared) {
                mListView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                mUIPrepared = false;
            }
        }


        /**
         * Stays null when the status is not 200, and that null is still passed to
         * JsonHelper.jsonToTops below.
         */
        private String mResponseString;

        @Override
        protected ArrayList<TopSubscription> doInBackground(Void... params) {

            String url = "http://api.music-service.example/2.0/tops.php";
            // A null user agent is passed; the client is closed in the finally block on both the
            // success and the IOException path.
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance(null);
            if (httpClient != null) {
                // fetch the tops list
                ByteArrayOutputStream out = null;
                try {
                    HttpResponse response = httpClient.execute(new HttpGet(url));
                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();
                    // Only a 200 body is read; for any other code the entity stream is closed so
                    // the connection is released.
                    if (statusCode == HttpStatus.SC_OK) {
                        out = new ByteArrayOutputStream();
                        response.getEntity().writeTo(out);
                        // ByteArrayOutputStream.toString decodes the bytes with the platform
                        // default charset.
                        mResponseString = out.toString();
                    } else {
                        // Closes the connection.
                        response.getEntity().getContent().close();
                    }
                } catch (IOException e) {
                    HitsBlender.log(e);
                    // Returning null here leads onPostExecute to show the no-internet panel; the
                    // finally block still runs first.
                    return null;
                } finally {
                    httpClient.close();
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                        }
                    }
                }
                return JsonHelper.jsonToTops(mResponseString);
            }


            // Reached only when the client could not be created, and handled like a network
            // failure.
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<TopSubscription> result) {
            // Extra guard so a cancelled task never overwrites views owned by a newer load.
            if (!isCancelled()) {
                // Null (failure) and an empty list are treated alike: hide progress and list, show
                // the retry panel.
                if (result != null && result.size() > 0) {
                    mAdapter = new TopsAdapter(mActivity, result);
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (mAdapter != null) {
                                final TopSubscription loadedSubscription = mAdapter.getItem(position);
                                // The target state is the opposite of the current flag, so a tap
                                // on an unselected row means select.
                                boolean chose = !loadedSubscription.selected();

                                final ImageView choseImage = (ImageView) view.findViewById(R.id.chose_image);
                                final TextView choseTitle = (TextView) view.findViewById(R.id.text);
                                final ImageView subscriptionImage = (ImageView) view.findViewById(R.id.image);
                                if (chose) {
                                    // selected(true) returning false means the selection was
                                    // refused, shown as the limit toast; the row visuals are then
                                    // left unchanged.
                                    if (!loadedSubscription.selected(true)) {
                                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.subscriptions_limit_exceed_toast), Toast.LENGTH_LONG).show();
                                    } else {
                                        choseImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_added_orange_24dp));
                                        choseTitle.setAlpha(0.5f);
                                        subscriptionImage.setAlpha(0.5f);

                                        // A size of 1 right after a successful select means this
                                        // was the first selection, which is when the activity may
                                        // show its Wi-Fi dialog.
                                        if (Subscription.getSelectedSubscriptions().size() == 1) {
                                            mActivity.showWiFiDialogIfNeeded();
                                        }
                                    }
                                } else {
                                    // If no stored subscription matches the id, nothing happens
                                    // and the row stays marked as selected.
                                    final Subscription subscription = Subscription.getSelectedSubscription(loadedSubscription.getId());
                                    if (subscription != null) {
                                        Integer tracksCount = subscription.getExclusiveTrackCount();
                                        // Example: 5 exclusive tracks opens a dialog whose message
                                        // includes the count; with 0 or 1 the subscription is
                                        // removed immediately.
                                        if (tracksCount > 1) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Only the positive button acts; the negative button
                                                    // just dismisses, leaving the selection as it was.
                                                    switch (which) {
                                                        case DialogInterface.BUTTON_POSITIVE: {
                                                            // The activity is told first, then
                                                            // RemoveSubscriptionTask runs in the background, and
                                                            // only then are the flag and the row visuals reset.
                                                            mActivity.onSubscriptionDelete(subscription);
                                                            new RemoveSubscriptionTask().execute(subscription);

                                                            loadedSubscription.selected(false);
                                                            choseImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_add_grey_24dp));
                                                            choseTitle.setAlpha(1.0f);
                                                            subscriptionImage.setAlpha(1.0f);

                                                            break;
                                                        }
                                                    }
                                                }
                                            };
                                            // The message is the subscription title followed by
                                            // the formatted alert string that takes tracksCount as
                                            // its argument.
                                            builder.setMessage(subscription.getTitle() + " " + mActivity.getResources().getString(R.string.subscription_delete_alert, tracksCount))
                                                    .setPositiveButton(getResources().getString(R.string.delete), listener)
                                                    .setNegativeButton(getResources().getString(R.string.cancel), listener).show();
                                        } else {
                                            // Same steps as the dialog's positive branch, without
                                            // confirmation.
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
                        }
                    });

                    // The empty panel was already hidden in onPreExecute, so only the progress bar
                    // and list change here.
                    mProgressBar.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    mProgressBar.setVisibility(View.GONE);
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Its context must be a MainActivity because the constructor casts it; the list passed in is
     * both the ArrayAdapter's data and the one read by getItem and getCount.
     */
    public class TopsAdapter extends ArrayAdapter<TopSubscription> {
        private LayoutInflater mInflater;
        private Drawable mAcceptDrawable;
        private Drawable mAcceptedDrawable;
        private ArrayList<TopSubscription> mItems;
        private MainActivity mActivity;

        public TopsAdapter(Context context, ArrayList<TopSubscription> items) {
            super(context, R.layout.item_row, items);
            mItems = items;
            mActivity = (MainActivity) context;
            mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Both icons are loaded once and reused for every row instead of being looked up on
            // each bind.
            mAcceptedDrawable = mActivity.getResources().getDrawable(R.drawable.ic_added_orange_24dp);
            mAcceptDrawable = mActivity.getResources().getDrawable(R.drawable.ic_add_grey_24dp);
        }

        @Override
        public TopSubscription getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already carries its ViewHolder in its tag, so findViewById runs only
            // when a new row is inflated.
            View rowView = convertView;
            ViewHolder viewHolder;

            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.item_row, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.itemName = (TextView) rowView.findViewById(R.id.text);
                viewHolder.chooseImage = (ImageView) rowView.findViewById(R.id.chose_image);
                viewHolder.imageView = (ImageView) rowView.findViewById(R.id.image);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // The element is read as a Subscription, which TopSubscription extends, since only
            // title, selection flag and image URL are needed.
            Subscription subscription = mItems.get(position);

            viewHolder.itemName.setText(subscription.getTitle());
            // Both branches set icon and alpha because a recycled row keeps whatever state its
            // previous item left.
            if (subscription.selected()) {
                viewHolder.chooseImage.setImageDrawable(mAcceptedDrawable);
                viewHolder.itemName.setAlpha(0.5f);
                viewHolder.imageView.setAlpha(0.5f);
            } else {
                viewHolder.chooseImage.setImageDrawable(mAcceptDrawable);
                viewHolder.itemName.setAlpha(1.0f);
                viewHolder.imageView.setAlpha(1.0f);
            }

            // The image is loaded asynchronously into this row's ImageView, which may be reused
            // for another position when the row scrolls away.
            HitsBlender.getImageLoader().downloadAsync(subscription.getImageUrl(), viewHolder.imageView);

            return rowView;
        }

        /**
         * Caches the three child views of a row so they are looked up once per inflated row.
         */
        private class ViewHolder {
            protected TextView itemName;
            protected ImageView chooseImage;
            protected ImageView imageView;
        }
    }
}
