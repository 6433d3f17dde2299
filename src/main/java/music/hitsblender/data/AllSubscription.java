/*
 * A subscription that stands for the whole track library: its tracks, their count and its first
 * track all come from Playlist.getAllTracks(), and it never claims an incoming track.
 */
package music.hitsblender.data;

import android.content.Context;

import java.util.ArrayList;

import music.hitsblender.R;

public class AllSubscription extends Subscription {

    public AllSubscription(Context mContext) {
        super(ID, mContext.getString(R.string.all_tracks), ID);
    }

    @Override
    public boolean matches(Track receivedTrack) {
        return false;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof AllSubscription
                && (object == this || this.getId().equals(((AllSubscription) object).getId()));
    }

    @Override
    public ArrayList<Track> getTracks() {
        return Playlist.getAllTracks();
    }

    @Override
    public int getExclusiveTrackCount() {
        return Playlist.getAllTracks().size();
    }

    @Override
    public Track getFirstTrack() {
        // Throws IndexOutOfBoundsException when no tracks are loaded.
        return Playlist.getAllTracks().get(0);
    }

    /**
     * Used as both the first and the third constructor argument, and equals compares ids, so all
     * instances are equal to each other.
     */
    public static String ID = "-100500";
}
