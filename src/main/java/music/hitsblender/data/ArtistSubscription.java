/*
 * Subscription for one artist: a received track belongs to it when the track's artist id equals
 * the subscription id. Blocking or unblocking calls the inherited addBlockedArtist or
 * removeBlockedArtist and also writes or deletes the blocked_artist row through HelperDB.
 */
package music.hitsblender.data;

import java.util.ArrayList;

import music.hitsblender.HitsBlender;

public class ArtistSubscription extends Subscription {

    public ArtistSubscription(String id, String title, String imageUrl) {
        super(id, title, imageUrl);
    }

    public ArtistSubscription(String id, String title, String imageUrl,
            ArrayList<Track> tracks) {
        super(id, title, imageUrl, tracks);
    }

    @Override
    public boolean matches(Track receivedTrack) {
        return getId().equals(receivedTrack.getArtistId());
    }

    @Override
    public boolean equals(Object object) {
        // Equality is by id only, so two instances with the same id but different titles are
        // equal.
        return object instanceof ArtistSubscription
                && (object == this || this.getId().equals(((ArtistSubscription) object).getId()));
    }

    public void block() {
        addBlockedArtist(this);
        HitsBlender.getHelperDb().insertBlockedArtist(this);
    }

    public void unblock() {
        removeBlockedArtist(this);
        HitsBlender.getHelperDb().deleteBlockedArtist(this);
    }
}
