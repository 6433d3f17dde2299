/*
 * Shows the genre catalogue as a list fetched over HTTP once the view exists, switching between a
 * progress bar, the list and a no-internet view with a try-again link. loadGenres cancels any
 * running GenresLoader and starts a new one. The loader's main-thread callbacks set the views'
 * visibility around its background request. The response is parsed by JsonHelper into
 * GenreSubscription items, which GenresAdapter binds to rows, loading each genre image through the
 * app's shared image loader.
 */
package music.hitsblender.ui.fragments;

import android.app.Activity;
import android.content.Context;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import music.hitsblender.HitsBlender;
import music.hitsblender.R;
import music.hitsblender.data.GenreSubscription;
import music.hitsblender.network.JsonHelper;
import music.hitsblender.ui.activities.MainActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

/**
 * Catalogue tab that lists the genres. A tapped genre opens its artists.
 */
public class GenresFragment extends Fragment {
    /**
     * Set in onAttach; used to build the adapter and to hand a tapped genre to the host.
     */
    private MainActivity mActivity;
    private ListView mListView;
    private View mEmptyView;
    private ProgressBar mProgressBar;
    /**
     * Null until a load returns items; the click listener checks it, so taps before then do
     * nothing.
     */
    private GenresAdapter mAdapter;
    /**
     * The most recent loader, kept so the next load can cancel it.
     */
    private GenresLoader mGenresLoader;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a MainActivity.
        mActivity = (MainActivity) activity;
    }

    private void loadGenres() {
        // An older response must not fill the list after a newer load began.
        if (mGenresLoader != null) {
            // cancel(true) may interrupt the running request, and a cancelled AsyncTask delivers
            // to onCancelled instead of onPostExecute, so its result never reaches the views.
            mGenresLoader.cancel(true);
        }

        mGenresLoader = new GenresLoader();
        mGenresLoader.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_subscriptions_items_progress_bar);
        mListView = (ListView) view.findViewById(R.id.fragment_subscriptions_list_view);
        // The no-internet view; the visibility of these three views is set only by GenresLoader.
        mEmptyView = view.findViewById(R.id.fragment_add_subscriptions_no_internet);

        TextView tryAgainTextView = (TextView) view.findViewById(R.id.fragment_add_subscriptions_no_internet_try_again);
        tryAgainTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying goes through loadGenres, so a request still in flight is cancelled
                // first.
                loadGenres();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter != null) {
                    // mAdapter is the adapter set on the list, so position maps straight to its
                    // items.
                    mActivity.showArtistsFromGenre(mAdapter.getItem(position));
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The loader sets the visibility of the views, so it starts once they exist.
        loadGenres();
    }

    /**
     * Fetches the genres, each with its first artists, off the main thread.
     */
    private class GenresLoader extends AsyncTask<Void, Void, ArrayList<GenreSubscription>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the list and the no-internet view while loading, also on a retry after a
            // failure.
            mListView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<GenreSubscription> doInBackground(Void... params) {

            String url = "http://api.tunes-service.example/2.0/genres.php";
            // A null client means nothing is fetched and the task returns null, which shows the
            // no-internet view.
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance(null);
            if (httpClient != null) {
                String responseString = null;
                ByteArrayOutputStream out = null;
                try {
                    HttpResponse response = httpClient.execute(new HttpGet(url));
                    StatusLine statusLine = response.getStatusLine();
                    // Only a 200 response body is read; otherwise null goes to the parser.
                    if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                        out = new ByteArrayOutputStream();
                        // writeTo copies the whole body into memory before it is turned into text.
                        response.getEntity().writeTo(out);
                        // toString decodes the bytes with the platform default charset.
                        responseString = out.toString();
                    } else {
                        // Closes the connection.
                        response.getEntity().getContent().close();
                    }
                } catch (IOException e) {
                    HitsBlender.log(e);
                    // A network error returns null directly and skips the parser; the client is
                    // still closed in finally.
                    return null;
                } finally {
                    httpClient.close();
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Parsing runs after the client is closed, still on the background thread.
                return JsonHelper.jsonToGenres(responseString);
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<GenreSubscription> result) {
            if (!isCancelled()) {
                mProgressBar.setVisibility(View.GONE);
                // A failed load and an empty list both show the no-internet view with its
                // try-again action.
                if (result != null && result.size() > 0) {
                    // Each successful load gets a new adapter that replaces the old one, so a
                    // retry shows only the latest result.
                    mAdapter = new GenresAdapter(mActivity, result);
                    mListView.setAdapter(mAdapter);
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Rows show the genre title and image. A genre is opened, never selected, so the add icon is
     * hidden.
     */
    private class GenresAdapter extends ArrayAdapter<GenreSubscription> {
        /**
         * Kept so each new row is inflated without looking up the inflater again.
         */
        private LayoutInflater mInflater;

        public GenresAdapter(Context context, ArrayList<GenreSubscription> items) {
            super(context, R.layout.item_row, items);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder viewHolder;

            // A recycled row already holds its ViewHolder in its tag, so the view lookups and
            // hiding the add icon happen once per inflated row.
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.item_row, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.itemName = (TextView) rowView.findViewById(R.id.text);
                viewHolder.imageView = (ImageView) rowView.findViewById(R.id.image);
                rowView.findViewById(R.id.chose_image).setVisibility(View.GONE);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            GenreSubscription genre = getItem(position);
            viewHolder.itemName.setText(genre.getTitle());
            // downloadAsync records this URL against the row's ImageView, so a recycled row's
            // earlier image request is dropped rather than shown in the wrong row.
            HitsBlender.getImageLoader().downloadAsync(genre.getImageUrl(), viewHolder.imageView);

            return rowView;
        }

        /**
         * Caches the row's child views so rebinding a recycled row avoids findViewById.
         */
        private class ViewHolder {
            protected TextView itemName;
            protected ImageView imageView;
        }
    }
}
