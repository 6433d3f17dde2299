/*
 * Holds process-wide playback state in static fields: a lazily loaded list of all tracks from
 * HelperDB.queryTracks, the current playlist built from the play mode, the playing subscription
 * and the last search results. Mode setters clear the current playlist so the next getPlaylist
 * rebuilds it from the mode; add and remove keep both lists in step as tracks arrive or are
 * deleted. Access to the shared lists goes through methods synchronized on the Playlist class.
 */
package music.hitsblender.data;

import java.util.ArrayList;
import java.util.Collections;

import music.hitsblender.HitsBlender;

public class Playlist {

    /**
     * Where a track sits in the current playlist, as reported by checkTrackPosition.
     */
    public static enum TrackPosition {
        ONE, MIDDLE, LEFT, RIGHT
    }

    public static enum PlaylistType {
        ALL, SUBSCRIPTION, FAVORITES, SEARCH_RESULTS;
    }

    /**
     * Returns null when no current track id is stored or no loaded track has that id.
     */
    public static Track getDefaultTrack() {
        String trackId = HitsBlender.readCurrentTrack();
        Track result = null;
        if (trackId != null) {
            result = getTrack(trackId);
        }
        return result;
    }

    /**
     * First track of the unshuffled all-tracks list, or null when it is empty.
     */
    public synchronized static Track getFirstTrack() {
        if (mAllTracks == null) {
            mAllTracks = HitsBlender.getHelperDb().queryTracks();
        }
        return mAllTracks.size() > 0 ? mAllTracks.get(0) : null;
    }

    public static PlaylistType getPlaylistType() {
        return mPlayListType;
    }

    /**
     * Drops only the all-tracks cache, which the next access reloads from the database; the
     * current playlist and its mode stay as they are.
     */
    public synchronized static void clear() {
        mAllTracks = null;
    }

    public synchronized static Subscription getPlayingSubscription() {
        return mPlayingSubscription;
    }

    private static void setPlaylistType(PlaylistType type) {
        mPlayListType = type;
    }

    public static synchronized void setPlayingFavorites() {
        mPlaylist = null;
        mPlayingSubscription = null;
        setPlaylistType(PlaylistType.FAVORITES);
    }

    /**
     * mSearchResults keeps a copy for later rebuilds, while mPlaylist becomes the caller's list
     * itself, so the next getPlaylist returns it as given, unshuffled and unfiltered, and later
     * add or remove calls change the caller's list.
     */
    public static synchronized void setPlayingSearchResults(ArrayList<Track> searchResults) {
        mSearchResults = new ArrayList<>(searchResults);
        mPlaylist = searchResults;
        mPlayingSubscription = null;
        setPlaylistType(PlaylistType.SEARCH_RESULTS);
    }

    /**
     * mPlaylist ends up null whether or not the subscription changed.
     */
    public synchronized static void setPlayingSubscription(Subscription subscription) {

        if (mPlayingSubscription == null ||
                !mPlayingSubscription.equals(subscription)) {
            resetPlaylist();
        }

        mPlaylist = null;
        mPlayingSubscription = subscription;
        setPlaylistType(PlaylistType.SUBSCRIPTION);
    }

    public synchronized static void setPlayingAll() {

        mPlaylist = null;
        mPlayingSubscription = null;
        setPlaylistType(PlaylistType.ALL);
    }

    /**
     * Returns the cached list itself, so changes made by the caller change the cache.
     */
    public synchronized static ArrayList<Track> getAllTracks() {
        if (mAllTracks == null) {
            mAllTracks = HitsBlender.getHelperDb().queryTracks();
        }

        return mAllTracks;
    }

    /**
     * shuffle only applies when the playlist is rebuilt, and an existing one is returned
     * unchanged. SEARCH_RESULTS is rebuilt in the found order, less the tracks deleted since.
     * SUBSCRIPTION needs a non-null playing subscription.
     */
    public synchronized static ArrayList<Track>  getPlaylist(boolean shuffle) {
        if (mAllTracks == null) {
            mAllTracks = HitsBlender.getHelperDb().queryTracks();
        }
        if (mPlaylist == null) {
            switch (mPlayListType) {
                case FAVORITES:
                    mPlaylist = getFavorites();
                    break;
                case SUBSCRIPTION:
                    // Copied so that shuffling or removals do not reorder the subscription's own
                    // list.
                    mPlaylist = new ArrayList<>(mPlayingSubscription.getTracks());
                    break;
                case ALL:
                    mPlaylist = new ArrayList<>(mAllTracks);
                    break;
                case SEARCH_RESULTS:
                    mPlaylist = new ArrayList<>(mSearchResults);
                    // Keeps only results still in mAllTracks by Track.equals; results a, b, c with
                    // b deleted since give a, c.
                    mPlaylist.retainAll(mAllTracks);
                    break;
            }

            if (shuffle) {
                shufflePlaylist();
            }
        }

        return mPlaylist;
    }

    public synchronized static ArrayList<Track> getFavorites() {
        if (mAllTracks == null) {
            mAllTracks = HitsBlender.getHelperDb().queryTracks();
        }
        final ArrayList<Track> result = new ArrayList<>();

        for (Track track : mAllTracks) {
            if (track.isFavorite()) {
                result.add(track);
            }
        }

        HitsBlender.log("getFavorites: " + result.size());

        return result;
    }

    public synchronized static void shufflePlaylist() {
        if (mPlaylist != null) {
            Collections.shuffle(mPlaylist);
        }
    }

    public synchronized static void resetPlaylist() {
        mPlaylist = null;
    }

    /**
     * Removes the first equal element from the cache and the current playlist; mSearchResults
     * keeps it, but a rebuild filters it out against the cache.
     */
    public synchronized static void remove(Track trackToDelete) {
        if (mAllTracks != null) {
            mAllTracks.remove(trackToDelete);
        }
        if (mPlaylist != null) {
            mPlaylist.remove(trackToDelete);
        }

    }

    public synchronized static void resetPlayingSubscription() {
        mPlayListType = PlaylistType.ALL;
        mPlayingSubscription = null;
        mPlaylist = null;
    }

    public synchronized static void add(Track track, ArrayList<Subscription> matchedSubscriptions) {
        if (mAllTracks == null) {
            mAllTracks = HitsBlender.getHelperDb().queryTracks();
        }
        mAllTracks.add(track);

        // && binds tighter than ||, so the track is appended when a playlist exists and either the
        // playing subscription is among the matches or the mode is ALL. It goes at the end even if
        // the playlist was shuffled, and FAVORITES or SEARCH_RESULTS playlists never get it.
        if (mPlaylist != null && (mPlayingSubscription != null && matchedSubscriptions.contains(mPlayingSubscription) || Playlist.getPlaylistType() == Playlist.PlaylistType.ALL)) {
            mPlaylist.add(track);
        }
    }

    public synchronized static Track getTrack(final String id) {
        if (mAllTracks == null) {
            mAllTracks = HitsBlender.getHelperDb().queryTracks();
        }
        for (Track track : mAllTracks) {
            if (track.getId().equals(id)) {
                return track;
            }
        }

        return null;
    }

    /**
     * The result follows the order of the ids; ids without a loaded track are skipped.
     */
    public synchronized static ArrayList<Track> getSubscriptionTracks(ArrayList<String> subscriptionTrackIds) {
        if (mAllTracks == null) {
            mAllTracks = HitsBlender.getHelperDb().queryTracks();
        }

        final ArrayList<Track> result = new ArrayList<>();

        for (String id : subscriptionTrackIds) {
            final Track track = getTrack(id);
            if (track != null) {
                result.add(track);
            }
        }

        return result;
    }

    /**
     * May build the playlist, so shuffle matters only then. One track gives ONE; otherwise index 0
     * is LEFT, the last index is RIGHT and anything else is MIDDLE. A track not in the list has
     * index -1 and counts as MIDDLE, except in an empty list, where -1 equals size - 1 and the
     * answer is RIGHT.
     */
    public synchronized static TrackPosition checkTrackPosition(Track track, boolean shuffle) {
        final ArrayList<Track> playList = getPlaylist(shuffle);

        final int playlistSize = playList.size();
        HitsBlender.log("checkTrackPosition playListSize=" + playlistSize);
        if (playlistSize == 1) {
            return TrackPosition.ONE;
        } else {
            final int index = playList.indexOf(track);
            HitsBlender.log("checkTrackPosition index=" + index);
            return index == 0 ? TrackPosition.LEFT : (index == playlistSize - 1) ? TrackPosition.RIGHT : TrackPosition.MIDDLE;
        }
    }

    private static ArrayList<Track> mAllTracks; //plain playlist
    private static ArrayList<Track> mPlaylist; //current playlist (plain or shuffled)
    private static ArrayList<Track> mSearchResults; //search results in their found order

    private static Subscription mPlayingSubscription = null;
    private static PlaylistType mPlayListType = PlaylistType.ALL;
}
