/*
 * Shows a paged list of artists fetched as JSON over HTTP and lets the user subscribe to,
 * unsubscribe from or unblock each one. onViewCreated starts ArtistsLoader, which fetches the
 * first page. On success it installs an ArtistsAdapter and the click handler; otherwise it shows
 * the no-internet panel, whose retry link restarts that first load. Reaching the bottom of the
 * list starts ArtistsMoreLoader, using the number of loaded rows as the offset. Its rows are
 * appended to the adapter, and an empty page removes the footer spinner, which ends paging.
 * mArtistsMoreLoader is the shared marker for a page request in flight.
 */
package music.hitsblender.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.RemoveSubscriptionTask;
import music.hitsblender.data.Subscription;
import music.hitsblender.network.Connectivity;
import music.hitsblender.network.JsonHelper;
import music.hitsblender.ui.ArtistsAdapter;
import music.hitsblender.ui.activities.MainActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

public class ArtistsFragment extends Fragment{
    /**
     * Page size sent as the count parameter by both loaders; offsets advance by the rows actually
     * loaded, not by this constant.
     */
    private static final int DYNAMIC_LOAD_COUNT = 50;
    private ProgressBar mProgressBar;
    private ProgressBar mFooter;
    private ListView mListView;
    private View mEmptyView;
    /**
     * Set by onAttach; the cast requires the host activity to be a MainActivity, or attaching
     * throws ClassCastException.
     */
    private MainActivity mActivity;
    private ArtistsLoader mArtistsLoader;
    private ArtistsMoreLoader mArtistsMoreLoader;
    private ArtistsAdapter mAdapter;
    /**
     * Read by ArtistsLoader.onPreExecute: while it is false, each first-page load shows the
     * spinner and hides the list and the empty panel.
     */
    private boolean mUIPrepared = false;

    public ArtistsFragment(){
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Kept for the Wi-Fi dialog, the subscription-delete callback, resources and the
        // connectivity check used by the listeners below.
        mActivity = (MainActivity)activity;
    }

    /**
     * Cancels any first-page load still running before starting a new one. onPostExecute checks
     * isCancelled, so a stale task that finishes late leaves the views alone.
     */
    private void loadItems(){
        if (mArtistsLoader != null){
            mArtistsLoader.cancel(true);
        }
        mArtistsLoader = new ArtistsLoader();
        mArtistsLoader.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, null);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_subscriptions_items_progress_bar);
        mListView = (ListView) view.findViewById(R.id.fragment_subscriptions_list_view);
        // The no-internet panel, shown when the first load fails or returns no artists, and when
        // paging is attempted offline.
        mEmptyView = view.findViewById(R.id.fragment_add_subscriptions_no_internet);
        TextView tryAgainTextView = (TextView) view.findViewById(R.id.fragment_add_subscriptions_no_internet_try_again);
        tryAgainTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadItems();
            }
        });
        // Built in code rather than inflated; while it stays attached as a footer, onScroll treats
        // more pages as possible.
        mFooter = new ProgressBar(getActivity());
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0){
                    // Bottom test. For example, first visible 40 plus 11 visible equals a total of
                    // 51 (50 artists plus the footer), so the next page is requested.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        // A non-null mArtistsMoreLoader means a page request is already running;
                        // onScroll fires repeatedly while the list sits at its bottom, so this
                        // check keeps only one request in flight. Once the footer is gone, paging
                        // has ended.
                        if (mArtistsMoreLoader == null && mListView.getFooterViewsCount() > 0) {
                            if (Connectivity.isConnected(mActivity)) {
                                mArtistsMoreLoader = new ArtistsMoreLoader();
                                // the footer view is counted in totalItemCount
                                mArtistsMoreLoader.execute(totalItemCount - 1);
                            }else{
                                // Offline at the bottom swaps the whole list for the retry panel.
                                // Its retry link runs loadItems, which reloads from offset 0 and
                                // replaces the adapter.
                                mListView.setVisibility(View.GONE);
                                mProgressBar.setVisibility(View.GONE);
                                mEmptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });

        // The footer is added here, before onPostExecute sets the adapter, because older ListView
        // versions accept footers only before setAdapter. It is not selectable, as it is no
        // artist.
        mListView.addFooterView(mFooter, null, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The first load starts here, not in onCreate, because onPreExecute touches views that
        // exist only after onCreateView.
        loadItems();
    }

    /**
     * Fetches the first page from offset 0 on a background thread, then, on the UI thread, either
     * fills the list or shows the empty panel.
     */
    private class ArtistsLoader extends AsyncTask<Void, Void, ArrayList<Subscription>> {
        /**
         * Stays null when the server answers with anything but 200, and that null is what reaches
         * JsonHelper.jsonToArtists.
         */
        private String mResponseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!mUIPrepared){
                mProgressBar.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
                mUIPrepared = false;
            }
        }

        @Override
        protected ArrayList<Subscription> doInBackground(Void... params) {
            String url = "http://api.songfeed.example/2.0/" + "artists.php?offset=0&count=" + DYNAMIC_LOAD_COUNT;
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance(null);
            if (httpClient != null){
                ByteArrayOutputStream out = null;
                try {
                    HttpResponse response = httpClient.execute(new HttpGet(url));
                    StatusLine statusLine = response.getStatusLine();

                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        out = new ByteArrayOutputStream();
                        // Buffers the whole body in memory; ByteArrayOutputStream.toString decodes
                        // it with the platform default charset.
                        response.getEntity().writeTo(out);
                        mResponseString = out.toString();
                    } else{
                        // A non-200 body is discarded, but its stream is closed so the connection
                        // is released.
                        response.getEntity().getContent().close();
                    }
                } catch (IOException e){
                    HitsBlender.log(e);
                    // An IOException yields null, which onPostExecute turns into the empty panel.
                    return null;
                } finally {
                    // Runs on every path, including the early return from the catch, so the client
                    // is always closed.
                    httpClient.close();
                    if (out != null){
                        try{
                            out.close();
                        }catch (Exception e){
                            //ignored
                        }

                    }
                }
                return JsonHelper.jsonToArtists(mResponseString);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Subscription> result) {
            if (!isCancelled()){
                // An empty list is handled like a failure: the retry panel is shown rather than an
                // empty list.
                if (result != null && result.size() > 0){
                    mListView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    // A new adapter for each successful first load replaces any earlier one, so a
                    // retry restarts the list from the top.
                    mAdapter = new ArtistsAdapter(mActivity, result);
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                            if (mAdapter != null) {
                                Subscription loadedSubscription = mAdapter.getItem(position);

                                ImageView choseImage = (ImageView) view.findViewById(R.id.chose_image);
                                TextView choseTitle = (TextView) view.findViewById(R.id.text);
                                ImageView subscriptionImage = (ImageView) view.findViewById(R.id.image);

                                // A blocked artist is only unblocked by a click, not selected; the
                                // cast assumes the blocked list holds ArtistSubscription objects.
                                if (Subscription.getBlockedArtists().contains(loadedSubscription)){
                                    ((ArtistSubscription)loadedSubscription).unblock();
                                    choseImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_add_grey_24dp));
                                    subscriptionImage.setAlpha(1f);
                                    choseTitle.setAlpha(1f);
                                } else {
                                    final boolean chose = !loadedSubscription.selected();
                                    if (chose) {
                                        // A false return from selected(true) is reported with the
                                        // limit toast and leaves the row's look unchanged.
                                        if (!loadedSubscription.selected(true)){
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.subscriptions_limit_exceed_toast), Toast.LENGTH_LONG).show();
                                        } else {
                                            choseImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_added_orange_24dp));
                                            choseTitle.setAlpha(0.5f);
                                            subscriptionImage.setAlpha(0.5f);

                                            // A size of exactly 1 means this was the first
                                            // selection, so the Wi-Fi dialog check runs once per
                                            // empty-to-one transition.
                                            if (Subscription.getSelectedSubscriptions().size() == 1) {
                                                mActivity.showWiFiDialogIfNeeded();
                                            }
                                        }
                                    } else {
                                        // The stored selected subscription is looked up by id,
                                        // since it carries the exclusive track count used below.
                                        final Subscription subscription = Subscription.getSelectedSubscription(loadedSubscription.getId());
                                        final Integer tracksCount = subscription.getExclusiveTrackCount();

                                        // With more than one exclusive track the user must
                                        // confirm; with 0 or 1 the subscription is removed at
                                        // once.
                                        if (tracksCount > 1){
                                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                            DialogInterface.OnClickListener deleteSubscription = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    switch (which){
                                                        // Both buttons share this listener; only the
                                                        // positive one deletes, and cancel falls through to
                                                        // default and does nothing.
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                            // Tells the activity first, then starts the
                                                            // background removal, then clears the selection and
                                                            // restores full opacity and the grey add icon on the
                                                            // row.
                                                            mActivity.onSubscriptionDelete(subscription);
                                                            new RemoveSubscriptionTask().execute(subscription);
                                                            loadedSubscription.selected(false);
                                                            choseImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_add_grey_24dp));
                                                            choseTitle.setAlpha(1f);
                                                            subscriptionImage.setAlpha(1f);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            };
                                            // The message is the title followed by the formatted
                                            // delete string with tracksCount filled in.
                                            builder.setMessage(subscription.getTitle() + " " +  mActivity.getResources().getString(R.string.subscription_delete_alert, tracksCount)).setPositiveButton(getResources().getString(R.string.delete), deleteSubscription)
                                                    .setNegativeButton(getResources().getString(R.string.cancel), deleteSubscription)
                                                    .show();
                                        }else{
                                            // Same steps as the confirmed branch, without the
                                            // dialog.
                                            mActivity.onSubscriptionDelete(subscription);
                                            new RemoveSubscriptionTask().execute(subscription);
                                            loadedSubscription.selected(false);
                                            choseImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_add_grey_24dp));
                                            choseTitle.setAlpha(1f);
                                            subscriptionImage.setAlpha(1f);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }else{
                    // Hides both the list and the spinner, so only the retry panel is visible.
                    mListView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Fetches one further page at a given offset and appends it. Clearing mArtistsMoreLoader when
     * done is what lets onScroll request the next page.
     */
    private class ArtistsMoreLoader extends AsyncTask<Integer, Void, ArrayList<Subscription>> {
        @Override
        protected ArrayList<Subscription> doInBackground(Integer... params) {

            int offset = params[0];
            // A negative offset returns null, which keeps the footer and leaves paging open.
            if (offset < 0){
                return null;
            }

            String url = "http://api.songfeed.example/2.0/" + "artists.php?offset=" + offset + "&count=" + DYNAMIC_LOAD_COUNT;
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance(null);
            if (httpClient != null){
                // Kept local, unlike ArtistsLoader's field, so it is null whenever the status is
                // not 200.
                String responseString = null;
                ByteArrayOutputStream out = null;
                try {
                    HttpResponse response = httpClient.execute(new HttpGet(url));
                    StatusLine statusLine = response.getStatusLine();

                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        out = new ByteArrayOutputStream();
                        response.getEntity().writeTo(out);
                        responseString = out.toString();
                    } else{
                        response.getEntity().getContent().close();
                    }
                } catch (IOException e){
                    HitsBlender.log(e);
                    return null;
                } finally {
                    httpClient.close();
                    if (out != null){
                        try{
                            out.close();
                        }catch (Exception e){
                            //ignored
                        }
                    }
                }
                return JsonHelper.jsonToArtists(responseString);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Subscription> artists) {
            if (!isCancelled()){
                if (artists != null && artists.size() > 0){
                    // Appends to the existing adapter, so rows already shown and their positions
                    // stay in place.
                    mAdapter.addAll(artists);
                } else if (artists != null){
                    mListView.removeFooterView(mFooter);
                }
                // Cleared only for a task that was not cancelled; a non-null value blocks onScroll
                // from starting another page.
                mArtistsMoreLoader = null;
            }
        }
    }
}
