/*
 * Shows the artists of one genre, set through setGenre before the view is created, as a paged list
 * in which each row can be selected, deselected or unblocked. The list starts with the genre's own
 * artist list. When the footer spinner scrolls into view, an ArtistsLoader fetches the next page
 * of DYNAMIC_LOAD_COUNT artists over HTTP and appends it through the adapter. Only one loader runs
 * at a time, because mArtistsLoader stays non-null until its onPostExecute. An empty or failed
 * page removes the footer, which ends paging. Offline, the list is swapped for an empty view whose
 * try-again text restarts the load.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import music.hitsblender.data.ArtistSubscription;
import music.hitsblender.data.GenreSubscription;
import music.hitsblender.data.RemoveSubscriptionTask;
import music.hitsblender.data.Subscription;
import music.hitsblender.network.Connectivity;
import music.hitsblender.network.JsonHelper;
import music.hitsblender.ui.activities.MainActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

public class ArtistFromGenresFragment extends Fragment {

    /**
     * Page size sent as the count parameter of each request. It does not decide when paging ends,
     * which happens only on a null or empty page.
     */
    private static final int DYNAMIC_LOAD_COUNT = 50;
    private MainActivity mActivity;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private ProgressBar mFooter;
    private ArtistsAdapter mAdapter;
    private ArtistsLoader mArtistsLoader;
    private View mEmptyView;
    /**
     * Must be set by setGenre before onCreateView, which dereferences it to build the adapter and
     * set the action bar title.
     */
    private GenreSubscription mSelectedGenre;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast makes any host other than MainActivity fail here with a ClassCastException, so
        // the fragment can call its dialog and delete methods.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent. The returned view is attached by the fragment manager.
        View view = inflater.inflate(R.layout.fragment_subscription, null);

        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_subscriptions_items_progress_bar);
        mListView = (ListView) view.findViewById(R.id.fragment_subscriptions_list_view);
        mEmptyView = view.findViewById(R.id.fragment_add_subscriptions_no_internet);
        TextView tryAgainTextView = (TextView) view.findViewById(R.id.fragment_add_subscriptions_no_internet_try_again);

        tryAgainTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back online, the list returns and the page that failed is requested again.
                if (Connectivity.isConnected(mActivity) && mArtistsLoader == null) {
                    mEmptyView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mArtistsLoader = new ArtistsLoader();
                    // The adapter count equals the number of artists already loaded, so it is the
                    // offset of the first missing one, the same value onScroll passes.
                    mArtistsLoader.execute(mAdapter.getCount());
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Subscription loadedSubscription = mAdapter.getItem(position);
                final ImageView choseImage = (ImageView) view.findViewById(R.id.chose_image);
                final TextView choseTitle = (TextView) view.findViewById(R.id.text);
                final ImageView subscriptionImage = (ImageView) view.findViewById(R.id.image);

                boolean chose;
                // A blocked artist is only unblocked on tap. It is neither selected nor deselected
                // in the same tap.
                if (Subscription.getBlockedArtists().contains(loadedSubscription)) {
                    ((ArtistSubscription)loadedSubscription).unblock();
                    choseImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_add_grey_24dp));
                    subscriptionImage.setAlpha(1f);
                    choseTitle.setAlpha(1f);
                } else {
                    chose = !loadedSubscription.selected();
                    if (chose) {
                        // selected(true) returns false when the selection limit is reached. Then
                        // the row keeps its unselected look and a toast explains why.
                        if (!loadedSubscription.selected(true)) {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.subscriptions_limit_exceed_toast), Toast.LENGTH_LONG).show();
                        } else {
                            choseImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_added_orange_24dp));
                            choseTitle.setAlpha(.5f);
                            subscriptionImage.setAlpha(.5f);
                            // Right after the first selection, the activity may ask about Wi-Fi
                            // use.
                            if (Subscription.getSelectedSubscriptions().size() == 1) {
                                mActivity.showWiFiDialogIfNeeded();
                            }
                        }
                    } else {
                        // The selected instance is looked up by id, and its exclusive track count
                        // and title are used for the delete, rather than the list item.
                        final Subscription subscription = Subscription.getSelectedSubscription(loadedSubscription.getId());

                        Integer tracksCount = subscription.getExclusiveTrackCount();

                        // With more than one exclusive track, the user must confirm, and the
                        // message includes the count. With one or none, the subscription is
                        // removed at once.
                        if (tracksCount > 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            DialogInterface.OnClickListener deleteSubscription = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        // The confirmed path runs the same steps as the direct
                                        // path below. The activity is told first, then the
                                        // background removal starts, then the item is unselected
                                        // and the row restyled.
                                        case DialogInterface.BUTTON_POSITIVE:
                                            mActivity.onSubscriptionDelete(subscription);
                                            new RemoveSubscriptionTask().execute(subscription);
                                            loadedSubscription.selected(false);
                                            choseImage.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_add_grey_24dp));
                                            choseTitle.setAlpha(1f);
                                            subscriptionImage.setAlpha(1f);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // Cancel changes nothing. The row keeps its selected
                                            // look.
                                            break;
                                    }
                                }
                            };
                            builder.setMessage(subscription.getTitle() + " " + mActivity.getResources().getString(R.string.subscription_delete_alert, tracksCount))
                                    .setPositiveButton(getResources().getString(R.string.delete), deleteSubscription)
                                    .setNegativeButton(getResources().getString(R.string.cancel), deleteSubscription).show();

                        } else {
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
        });

        mFooter = new ProgressBar(getActivity());
        // The footer spinner stays at the bottom while more pages may exist. It is added before
        // setAdapter, which older ListView versions require. It is not selectable, as it is no
        // artist.
        mListView.addFooterView(mFooter, null, false);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0 && mSelectedGenre != null) {
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    // Only one page load runs at a time. A non-null loader blocks new loads until
                    // onPostExecute clears it. Once the footer is gone, paging has ended.
                    if (lastInScreen == totalItemCount && mArtistsLoader == null
                            && mListView.getFooterViewsCount() > 0) {
                        if (Connectivity.isConnected(mActivity)) {
                            mArtistsLoader = new ArtistsLoader();
                            // totalItemCount includes the footer, so subtracting one gives the
                            // number of artists. For example, 50 artists plus the footer give 51,
                            // and the next page starts at offset 50.
                            mArtistsLoader.execute(totalItemCount - 1);
                        } else {
                            // The loader stays null here, so the try-again handler can start the
                            // load once the device is back online.
                            mListView.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.GONE);
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        // The genre's preloaded artists fill the list at once, so the progress bar is hidden right
        // away instead of waiting for a first request.
        mAdapter = new ArtistsAdapter(mActivity, mSelectedGenre.getArtists());
        mListView.setAdapter(mAdapter);

        mActivity.getSupportActionBar().setTitle(mSelectedGenre.getTitle());

        mProgressBar.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search action is dropped from the options menu this fragment contributes to.
        menu.removeItem(R.id.search);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Sets the genre whose artists are listed and paged. It must be called before the view is
     * created.
     */
    public void setGenre(GenreSubscription genre) {
        mSelectedGenre = genre;
    }

    /**
     * Binds each Subscription to an item_row with its title, image and one of three states:
     * blocked, selected or available. getItem and getCount read mItems directly.
     */
    public class ArtistsAdapter extends ArrayAdapter<Subscription> {
        private ArrayList<Subscription> mItems;
        private LayoutInflater mInflater;
        private MainActivity mActivity;
        private Drawable mAcceptedDrawable;
        private Drawable mAcceptDrawable;


        public ArtistsAdapter(Context context, ArrayList<Subscription> items) {
            super(context, R.layout.item_row, items);
            mItems = items;
            mActivity = (MainActivity) context;
            mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The selected and available icons are loaded once per adapter. The blocked icon is
            // loaded on each bind.
            mAcceptedDrawable = mActivity.getResources().getDrawable(R.drawable.ic_added_orange_24dp);
            mAcceptDrawable = mActivity.getResources().getDrawable(R.drawable.ic_add_grey_24dp);
        }

        @Override
        public Subscription getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list shows only the footer.
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_row, parent, false);

                holder = new ViewHolder();

                holder.itemName = (TextView) convertView.findViewById(R.id.text);
                holder.chooseImage = (ImageView) convertView.findViewById(R.id.chose_image);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Subscription subscription = mItems.get(position);

            // The blocked or selected state is bound on every call, as it changes while the row
            // keeps its subscription.
            if (Subscription.getBlockedArtists().contains(subscription)) {
                holder.chooseImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_block_orange_24dp));
                holder.itemName.setAlpha(.5f);
                holder.imageView.setAlpha(.5f);
            } else if (subscription.selected()) {
                holder.chooseImage.setImageDrawable(mAcceptedDrawable);
                holder.itemName.setAlpha(.5f);
                holder.imageView.setAlpha(.5f);
            } else {
                holder.chooseImage.setImageDrawable(mAcceptDrawable);
                holder.itemName.setAlpha(1f);
                holder.imageView.setAlpha(1f);
            }

            // A recycled row that already shows this subscription keeps its title and image, so
            // its image download is not restarted. The click handler updates the row views
            // directly, as no rebind follows a click.
            if (holder.id == null || !holder.id.equals(subscription.getId())) {
                holder.itemName.setText(subscription.getTitle());

                HitsBlender.getImageLoader().downloadAsync(subscription.getImageUrl(),holder.imageView);

                // Remembering the bound id lets later binds of the same subscription skip the text
                // and image reload.
                holder.id = subscription.getId();
            }

            return convertView;
        }

        private class ViewHolder {
            protected TextView itemName;
            /**
             * Id of the subscription this row last showed, or null before its first bind.
             */
            protected String id;
            protected ImageView imageView;
            protected ImageView chooseImage;
        }
    }

    /**
     * Fetches one page of a genre's artists off the main thread. The offset is the only parameter.
     * On the main thread it appends the page or ends paging.
     */
    private class ArtistsLoader extends AsyncTask<Integer, Void, ArrayList<Subscription>> {

        @Override
        protected ArrayList<Subscription> doInBackground(Integer... params) {

            int offset = params[0];
            // A negative offset or a missing genre yields null, which onPostExecute treats as the
            // end of the list.
            if (offset < 0 || mSelectedGenre == null) {
                return null;
            }

            String url = "http://api.tunes-service.example/2.0/genreArtists.php?genre=" + mSelectedGenre.getId() + "&offset=" + offset + "&count=" + DYNAMIC_LOAD_COUNT;
            // newInstance takes a user agent, here null. The client is closed in the finally block
            // on every path that opens it.
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance(null);

            if (httpClient != null) {
                HttpResponse response = null;
                String responseString = null;

                StatusLine statusLine;
                ByteArrayOutputStream stream = null;

                try {
                    response = httpClient.execute(new HttpGet(url));
                    statusLine = response.getStatusLine();
                    // Only a 200 response body is read into a string. For any other status,
                    // responseString stays null and the entity content is closed so the connection
                    // is released.
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        stream = new ByteArrayOutputStream();
                        response.getEntity().writeTo(stream);
                        responseString = stream.toString();
                    } else {
                        response.getEntity().getContent().close();
                    }
                } catch (IOException e) {
                    HitsBlender.log(e);
                    // On a network error the page is treated like an empty one, so the footer is
                    // removed and scrolling requests no more pages.
                    return null;
                } finally {
                    httpClient.close();
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                // The parser runs whenever a response arrived, even for a non-200 status where
                // responseString is null.
                if (response != null) {
                    return JsonHelper.jsonToArtists(responseString);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Subscription> result) {
            HitsBlender.log("ArtistsLoader: onPostExecute");

            if (!isCancelled()) {
                // A null or empty page removes the footer. onScroll checks the footer count, so no
                // further page is requested after that.
                if (result != null && result.size() > 0) {
                    mAdapter.addAll(result);
                } else {
                    mListView.removeFooterView(mFooter);
                }

                // Clearing the loader lets the next scroll to the bottom or tap on try again start
                // a new page request.
                mArtistsLoader = null;
            }
        }
    }
}
