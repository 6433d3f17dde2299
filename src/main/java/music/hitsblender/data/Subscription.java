/*
 * Base type for subscriptions, each of which decides through matches() whether a track belongs to
 * it. Two static lists are shared by every instance: the selected subscriptions and the blocked
 * artists. Each is loaded from the helper database the first time a method finds it null.
 * Selecting a subscription stores it and fills it with the matching tracks already in the
 * playlist. Equality by id lets different instances for the same subscription find and remove each
 * other in those shared lists.
 */
package music.hitsblender.data;

import java.util.ArrayList;

import music.hitsblender.HitsBlender;
import music.hitsblender.network.trackdownloader.TrackDownloadManager;

public abstract class Subscription {

	/**
	 * CONTAIN means this subscription and at least one other selected subscription hold the track,
	 * CONTAIN_EXCLUSIVELY means only this one does, and NO means this one does not.
	 */
	public enum ContainResult {
		CONTAIN,
		CONTAIN_EXCLUSIVELY,
		NO
	}
	
	private static ArrayList<Subscription> mSelectedSubscriptions;
	private static ArrayList<ArtistSubscription> mBlockedArtists;
	
	private String mId, mTitle, mImageUrl;
	/**
	 * Null means not yet known; the first call to selected() sets it from membership in the
	 * selected list.
	 */
	private Boolean mSelected;
	private ArrayList<Track> mMatchedTracks;
	
	/**
	 * Leaves mSelected null, so selection is looked up later on demand.
	 */
	public Subscription(String id, String title, String imageUrl) {
		mId = id;
		mTitle = title;
		mImageUrl = imageUrl;
		mMatchedTracks = new ArrayList<Track>();
	}
	
	/**
	 * Marks the subscription selected at once and keeps the given list itself as its matched
	 * tracks.
	 */
	public Subscription(String id, String title, String imageUrl, ArrayList<Track> matchedTracks) {
		mId = id;
		mTitle = title;
		mImageUrl = imageUrl;
		mSelected = true;
		mMatchedTracks = matchedTracks;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Subscription) {
			// Two instances with the same id are equal, which is what lets contains() and remove()
			// on the shared lists find a different object for the same subscription.
			return obj == this || getId().equals(((Subscription)obj).getId());
		} else {
			return false;
		}
	}
	
	public abstract boolean matches(Track track);
	
	public String getId() {
		return mId;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public boolean selected() {
		if (mSelected == null) {
			mSelected = getSelectedSubscriptions().contains(this);
		}
		return mSelected;
	}
	
	public boolean selected(boolean selected) {
		return selected(selected, false);
	}
	
	/**
	 * removeAllTracks is only passed on to the database delete. On selection the row is inserted
	 * first, then every playlist track that matches is linked through addTrack, which writes one
	 * link row per track.
	 */
	public boolean selected(boolean selected, boolean removeAllTracks) {
		boolean success = true;

		if (mSelectedSubscriptions == null) {
			mSelectedSubscriptions = HitsBlender.getHelperDb().querySubscriptions();
		}
		
		// With a limit of 5 and 5 already selected, selecting a sixth returns false and leaves
		// mSelected as it was. Selecting an id that another instance already stored (e.g. one
		// chosen from the search results) stores nothing again.
		if (selected && mSelectedSubscriptions.contains(this)) {
			mSelected = true;
		} else if (selected && mSelectedSubscriptions.size() >= HitsBlender.getSubscriptionsLimit()) {
			success = false;
		} else {
			if (selected) {
				HitsBlender.getHelperDb().insertSubscription(this);
				mSelectedSubscriptions.add(this);
				for (Track track : Playlist.getAllTracks()) {
					if (matches(track)) {
						addTrack(track);
					}
				}
			} else {
				// remove() matches by id, so it drops the stored instance even when it is a
				// different object from this one.
				mSelectedSubscriptions.remove(this);
				HitsBlender.getHelperDb().deleteSubscription(this, removeAllTracks);
			}
			mSelected = selected;
		}
		
		return success;
	}
	
	/**
	 * Downloads are cancelled first, then files are deleted for non-favorite tracks only. After
	 * that the playlist, the database rows and the cache are cleared, and each cached subscription
	 * is marked unselected.
	 */
	public static synchronized void removeAllSubscriptions() {
		TrackDownloadManager.cancelAllCurrentDownloads();
		ArrayList<Track> tracksToRemove = new ArrayList<Track>();
		for (Track track : Playlist.getAllTracks()) {
			if (!track.isFavorite()) {
				tracksToRemove.add(track);
			}
		}
		for (Track track : tracksToRemove) {
			track.removeFile();
		}
		Playlist.clear();
		HitsBlender.getHelperDb().deleteAllSubscriptions();
		// Each cached instance is marked unselected before the list is emptied, so objects still
		// held elsewhere report false from selected().
		for (Subscription subscription : getSelectedSubscriptions()) {
			subscription.mSelected = false;
		}
		mSelectedSubscriptions.clear();
	}
	
	/**
	 * Linear search by id over the selected list; returns null when no subscription has that id.
	 */
	public static synchronized Subscription getSubscription(String id) {
		for (Subscription subscription : getSelectedSubscriptions()) {
			if (subscription.getId().equals(id)) {
				return subscription;
			}
		}
		return null;
	}
	
	public static synchronized ArrayList<Subscription> getSelectedSubscriptions() {
		if (mSelectedSubscriptions == null) {
			mSelectedSubscriptions = HitsBlender.getHelperDb().querySubscriptions();
		}
		return mSelectedSubscriptions;
	}
	
	
	public Track getFirstTrack() {
		return (mMatchedTracks != null && mMatchedTracks.size() > 0) ? mMatchedTracks.get(0) : null;
	}
	
	/**
	 * The link row is written before the in-memory list is updated.
	 */
	public void addTrack(Track matchedTrack) {
		HitsBlender.getHelperDb().insertTrackInSubscription(matchedTrack, this);
		mMatchedTracks.add(matchedTrack);
	}
	
	/**
	 * removeTrack runs on every selected subscription, whether or not it holds the track.
	 */
	public static synchronized void deleteTrackFromSelectedSubscriptions(Track track) {
		if (mSelectedSubscriptions == null) {
			mSelectedSubscriptions = HitsBlender.getHelperDb().querySubscriptions();
		}
		for (Subscription subscription : mSelectedSubscriptions) {
			subscription.removeTrack(track);
		}
	}
	
	public void removeTrack(Track track) {
		HitsBlender.getHelperDb().removeTrackInSubscription(track.getId(), this);
		mMatchedTracks.remove(track);
	}
	
	public ArrayList<Track> getTracks() {
		return mMatchedTracks;
	}
	
	/**
	 * If track X is in this subscription only and track Y is also in another selected one, X
	 * counts and Y does not, so the result is 1.
	 */
	public int getExclusiveTrackCount() {
		int count = 0;
		for (Track track : mMatchedTracks) {
			if (contains(track) == ContainResult.CONTAIN_EXCLUSIVELY)
				count++;
		}
		return count;
	}
	
	public static Subscription getSelectedSubscription(String id) {
		for (Subscription subscription : mSelectedSubscriptions) {
			if (subscription.getId().equals(id)) {
				return subscription;
			}
		}
		return null;
	}
	
	/**
	 * Only ArtistSubscription entries are checked, so a match by a TopSubscription alone returns
	 * false.
	 */
	public static boolean subscribedToArtist(Track track) {
		if (mSelectedSubscriptions == null) {
			mSelectedSubscriptions = HitsBlender.getHelperDb().querySubscriptions();
		}
		for (Subscription subscription : mSelectedSubscriptions) {
			if (subscription instanceof ArtistSubscription && subscription.matches(track)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * If this subscription holds the track and another selected subscription holds it too, the
	 * result is CONTAIN; if no other one holds it, the result is CONTAIN_EXCLUSIVELY.
	 */
	public ContainResult contains(Track track) {
		if (mMatchedTracks.contains(track)) {
			if (mSelectedSubscriptions == null) {
				mSelectedSubscriptions = HitsBlender.getHelperDb().querySubscriptions();
			}
			for (Subscription subscription : mSelectedSubscriptions) {
				// Skipped by id equality, so another instance with the same id is also skipped.
				if (subscription.equals(this))
					continue;
				if (subscription.getTracks().contains(track))
					return ContainResult.CONTAIN;
			}
			return ContainResult.CONTAIN_EXCLUSIVELY;
		} else {
			return ContainResult.NO;
		}
	}
	
	/**
	 * The list is loaded before the add so the stored blocked artists are kept; this method writes
	 * nothing to the database.
	 */
	public static void addBlockedArtist(ArtistSubscription subscription) {
		if (mBlockedArtists == null) {
			mBlockedArtists = HitsBlender.getHelperDb().queryBlockedArtists();
		}
		mBlockedArtists.add(subscription);
	}
	
	public static synchronized ArrayList<ArtistSubscription> getBlockedArtists() {
		if (mBlockedArtists == null) {
			mBlockedArtists = HitsBlender.getHelperDb().queryBlockedArtists();
		}
		return mBlockedArtists;
	}
	
	public static synchronized void removeBlockedArtist(ArtistSubscription subscription) {
		if (mBlockedArtists == null) {
			mBlockedArtists = HitsBlender.getHelperDb().queryBlockedArtists();
		}
		mBlockedArtists.remove(subscription);
	}
	
	public static void clearBlockedArtists() {
		mBlockedArtists.clear();
	}
	
	/**
	 * True as soon as any blocked artist matches the track; false for an empty list.
	 */
	public static boolean isBlockedArtist(Track receivedTrack) {
		if (mBlockedArtists == null) {
			mBlockedArtists = HitsBlender.getHelperDb().queryBlockedArtists();
		}
		for (ArtistSubscription subscription : mBlockedArtists) {
			if (subscription.matches(receivedTrack)) {
				return true;
			}
		}
		return false;
	}
	
}
