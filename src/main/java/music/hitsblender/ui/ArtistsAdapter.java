/*
 * Binds a list of Subscription objects to rows inflated from item_row, each showing the artist's
 * title, image and a state icon. The constructor hands the same list reference to the ArrayAdapter
 * superclass and also keeps it for its own reads. It casts the context to MainActivity, so the
 * adapter must be built from that activity. getView reuses row views through a ViewHolder stored
 * in the view's tag. On every call it sets the icon and alpha from the blocked set and the
 * selection flag, but it reloads the title and image only when the row's artist id changes.
 */
package music.hitsblender.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import music.hitsblender.HitsBlender;
import music.hitsblender.R;
import music.hitsblender.data.Subscription;
import music.hitsblender.ui.activities.MainActivity;

public class ArtistsAdapter extends ArrayAdapter<Subscription> {

    private MainActivity mActivity;
    private LayoutInflater mInflater;
    private Drawable mAcceptedDrawable;
    private Drawable mAcceptDrawable;
    private ArrayList<Subscription> mArtists;

    public ArtistsAdapter(Context context, ArrayList<Subscription> artists) {
        super(context, R.layout.item_row, artists);

        this.mArtists = artists;
        // The cast throws ClassCastException if the adapter is created from any context other than
        // MainActivity.
        this.mActivity = (MainActivity)context;

        this.mInflater = (LayoutInflater) mActivity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The selected and unselected icons are resolved once here, while the blocked icon is
        // looked up again on every bind.
        mAcceptedDrawable = mActivity.getResources().
                getDrawable(R.drawable.ic_added_orange_24dp);
        mAcceptDrawable = mActivity.getResources().
                getDrawable(R.drawable.ic_add_grey_24dp);
    }

    /**
     * Reads the held list directly, so a position outside 0 to size-1 throws
     * IndexOutOfBoundsException.
     */
    public Subscription getItem(int position) {
        return mArtists.get(position);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows.
        return mArtists != null ?  mArtists.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A null convertView means no recycled row is available, so a new row is inflated and its
        // child views are looked up once and cached in the tag.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.item_row, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.itemName = (TextView)convertView.findViewById(R.id.text);
            viewHolder.chooseImage = (ImageView)convertView.findViewById(R.id.chose_image);
            viewHolder.imageView = (ImageView)convertView.findViewById(R.id.image);

            convertView.setTag(viewHolder);
        }else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Subscription artist = mArtists.get(position);

        // The blocked state wins over the selected state. Blocked and selected rows are both
        // dimmed to half alpha; other rows are fully opaque. The state is bound on every call, as
        // selecting or blocking changes it while the row keeps its artist.
        if (Subscription.getBlockedArtists().contains(artist)) {

            viewHolder.chooseImage.
                    setImageDrawable(mActivity.getResources().
                            getDrawable(R.drawable.ic_block_orange_24dp));
            viewHolder.itemName.setAlpha(0.5f);
            viewHolder.imageView.setAlpha(0.5f);
        }else if (artist.selected()) {

            viewHolder.chooseImage.setImageDrawable(mAcceptedDrawable);
            viewHolder.itemName.setAlpha(0.5f);
            viewHolder.imageView.setAlpha(0.5f);
        } else {

            viewHolder.chooseImage.setImageDrawable(mAcceptDrawable);
            viewHolder.itemName.setAlpha(1f);
            viewHolder.imageView.setAlpha(1f);
        }

        // The title and image are rebound only when the view last showed a different artist id. A
        // fresh holder has a null id, so it always binds.
        if (viewHolder.id == null || !viewHolder.id.equals(artist.getId())) {

            viewHolder.itemName.setText(artist.getTitle());

            HitsBlender.getImageLoader().
                    downloadAsync(artist.getImageUrl(), viewHolder.imageView);

            // Recording the id lets a recycled row that shows the same artist again skip both the
            // text update and a repeat image download.
            viewHolder.id = artist.getId();
        }

        return convertView;
    }

    /**
     * Per-row cache of the child views plus the id of the artist last bound, read back from the
     * view's tag whenever the row is reused.
     */
    private class ViewHolder {

        protected TextView itemName;
        protected ImageView chooseImage;
        protected ImageView imageView;
        protected String id;
    }
}
