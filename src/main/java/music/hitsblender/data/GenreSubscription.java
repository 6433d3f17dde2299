/*
 * Subscription for a genre that carries a list of artist subscriptions set from outside; it never
 * matches a received track and equals any other genre subscription with the same id.
 */
package music.hitsblender.data;

import java.util.ArrayList;

import music.hitsblender.HitsBlender;

public class GenreSubscription extends Subscription {

    public GenreSubscription(String id, String title, String imageUrl) {
        super(id, title, imageUrl);
    }

    public void setArtists(ArrayList<Subscription> artists) {
        this.mArtistsSubscriptions = artists;
    }

    /**
     * setArtists must be called first: the size log dereferences the list and throws
     * NullPointerException while it is null.
     */
    public ArrayList<Subscription> getArtists() {
        HitsBlender.log("GenreSubscription getArtists:" + mArtistsSubscriptions.size());
        return mArtistsSubscriptions;
    }

    @Override
    public boolean matches(Track receivedTrack) {
        return false;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof GenreSubscription
                && (object == this || this.getId().equals(((GenreSubscription) object).getId()));
    }

    private ArrayList<Subscription> mArtistsSubscriptions;

}
