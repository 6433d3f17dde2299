/*
 * Shows Track objects in rows inflated from subscription_track_row, each with a title, artist,
 * image and a star button that toggles the track's favorite flag. The superclass is built without
 * the list, so getItem and getCount are overridden to read mTracks, and refresh swaps that list
 * for another. Each bind sets the star icon, attaches a new click listener and colors the title
 * orange when the track equals the service binder's current track. It reloads the image only when
 * the URL changes. A star click flips the flag, notifies the optional listener, resets the
 * playlist when its type is FAVORITES and redraws the list.
 */
package music.hitsblender.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import music.hitsblender.HitsBlender;
import music.hitsblender.R;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Track;
import music.hitsblender.ui.activities.MainActivity;

public class TracksAdapter extends ArrayAdapter<Track> {

    public interface FavoriteStateChangeListener {

        public void onFavoriteStateChange(Track track);
    }

    private MainActivity mActivity;
    private LayoutInflater mInflater;
    private FavoriteStateChangeListener mFavoriteStateChangeListener;
    private ArrayList<Track> mTracks;

    public void setFavoriteStateChangeListener(FavoriteStateChangeListener favoriteStateChangeListener) {

        mFavoriteStateChangeListener = favoriteStateChangeListener;
    }

    public TracksAdapter(Context context, int textViewResourceId,
                         ArrayList<Track> tracks) {
        // The superclass gets no backing list, so its own item store stays empty, and every read
        // here goes through mTracks instead.
        super(context, textViewResourceId);

        mTracks = tracks;
        // The cast requires the adapter to be created from MainActivity; any other context throws
        // ClassCastException.
        mActivity = (MainActivity) context;

       mInflater = (LayoutInflater) mActivity.
               getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Track getItem(int position) {

        return mTracks.get(position);
    }

    @Override
    public int getCount() {

        return mTracks.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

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

        final Track track = mTracks.get(position);

        viewHolder.trackTitle.setText(track.getTitle());
        viewHolder.artistTitle.setText(track.getArtistTitle());

        if (track.isFavorite()) {

            viewHolder.trackChoose.setImageDrawable(mActivity.getResources().
                    getDrawable(R.drawable.ic_star_orange_24dp));
        } else {

            viewHolder.trackChoose.setImageDrawable(mActivity.getResources().
                    getDrawable(R.drawable.ic_star_outline_grey_24dp));
        }
        // Alpha is reset on every bind, so the image and star are always fully opaque whatever
        // alpha a reused view had.
        viewHolder.trackImage.setAlpha(1f);
        viewHolder.trackChoose.setAlpha(1f);

        // A new listener is attached on each bind so that a click acts on the track now shown in
        // this row, not on the track a recycled view showed before.
        viewHolder.trackChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (track.isFavorite()) {

                    track.setIsFavorite(false);

                } else {

                    track.setIsFavorite(true);
                }

                if (mFavoriteStateChangeListener != null) {

                    mFavoriteStateChangeListener.onFavoriteStateChange(track);
                }
                // The playlist is reset only when its type is FAVORITES; other playlist types are
                // left as they are.
                if (Playlist.getPlaylistType() == Playlist.PlaylistType.FAVORITES) {

                    Playlist.resetPlaylist();
                }
                // Redrawing rebinds every visible row, so the star icon picks up the flipped flag.
                notifyDataSetChanged();
            }
        });

        // A fresh holder has a null cached URL, which forces the first load. A view recycled from
        // a track with URL a to one with URL b reloads, while one showing a track with the same
        // URL does not.
        if (viewHolder.ImageUrl == null || !viewHolder.ImageUrl.equals(track.getImageUrl())) {

            HitsBlender.getImageLoader().
                    downloadAsync(track.getImageUrl(), viewHolder.trackImage);

            viewHolder.ImageUrl = track.getImageUrl();
        }

        // The title color is set in both branches so that a reused row loses an earlier orange
        // highlight.
        if (track.equals(mActivity.getServiceBinder().getCurrentTrack())) {

            viewHolder.trackTitle.setTextColor(mActivity.getResources().getColor(R.color.orange));
        } else {

            viewHolder.trackTitle.
                    setTextColor(mActivity.getResources().getColorStateList(R.color.item_state_color_primary));
        }

        return convertView;
    }

    /**
     * Removes the track from the backing list without notifying, so the list view does not change
     * until a later notifyDataSetChanged.
     */
    public void delete(Track track) {

        mTracks.remove(track);
    }

    /**
     * Returns the live list held by the adapter, so changes made through it bypass notification.
     */
    public ArrayList<Track> getTracks() {

        return mTracks;
    }

    public void deleteAll() {

        mTracks.clear();
        notifyDataSetChanged();
    }

    public boolean contains(Track track) {
        
        return mTracks.contains(track);
    }

    /**
     * Replaces the held reference, so later edits to the previous list no longer reach this
     * adapter, while edits to the new list do.
     */
    public void refresh(ArrayList<Track> tracks) {

        mTracks = tracks;
        notifyDataSetChanged();
    }

    private class ViewHolder {

        protected TextView trackTitle;
        protected TextView artistTitle;
        protected ImageView trackImage;
        protected ImageButton trackChoose;
        protected LinearLayout layout;
        protected String ImageUrl;
    }
}
