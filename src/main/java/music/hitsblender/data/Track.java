/*
 * Holds one track's metadata and the cache file under the app's external files directory, where
 * the file is named by the track id. Static state holds the cache directory and a blocked-track
 * list that is loaded from the helper database on first use. fromJson builds a track from a server
 * response. save() and delete() then keep the subscriptions, the database rows, the playlist, the
 * file and any running download in step for that track.
 */
package music.hitsblender.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import music.hitsblender.HitsBlender;
import music.hitsblender.network.trackdownloader.TrackDownloadManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Track {

	private static File mCacheDirectory;
	private static ArrayList<Track> mBlockedTracks;
	
	static {
		mCacheDirectory = HitsBlender.getAppContext().getExternalFilesDir(null);
		if (!mCacheDirectory.exists()) {
			mCacheDirectory.mkdirs();
		}
	}
	
	private String mId, mArtistId, mArtistTitle, mTrackTitle, mImageUrl, mStreamUrl;
	private File mFile;
	/**
	 * Favorite is stored as 1 or 0, and isFavorite() tests for exactly 1.
	 */
	private Integer mBitrate, mIsFavorite = 0;
	private boolean mFullDownloaded = false;

	/**
	 * Leaves mId and mFile null until setId is called, as fromJson does.
	 */
	public Track() {}
	
	public Track(String id, String artistId, String artistTitle, String trackTitle, String imageUrl, Integer isFavorite) {
		mId = id;
		if (!mCacheDirectory.exists()) {
			mCacheDirectory.mkdirs();
		}
		mFile = fileForId(mId);
		mArtistId = artistId;
		mArtistTitle = artistTitle;
		mTrackTitle = trackTitle;
		mImageUrl = imageUrl;
		mIsFavorite = isFavorite;		
	}
	
	// Blocked track: no local file
	public Track(String id, String artistTitle, String trackTitle, String imageUrl) {
		mId = id;
		if (!mCacheDirectory.exists()) {
			mCacheDirectory.mkdirs();
		}
		mFile = null;
		mArtistId = "blocked";
		mArtistTitle = artistTitle;
		mTrackTitle = trackTitle;
		mImageUrl = imageUrl;
		mIsFavorite = 0;		
	}
	
	/**
	 * Returns a new list, which is empty when no selected subscription matches.
	 */
	public static synchronized ArrayList<Subscription> getMatchedSubscriptions(Track receivedTrack) {
		ArrayList<Subscription> matchedSubscriptions = new ArrayList<Subscription>();
		for (Subscription subscription : Subscription.getSelectedSubscriptions()) {
			if (subscription.matches(receivedTrack)) {
				matchedSubscriptions.add(subscription);
			}
		}
		return matchedSubscriptions;
	}
	
	public static synchronized Track getTrack(String trackId) {
		for (Track track : Playlist.getAllTracks()) {
			if (track.getId().equals(trackId)) {
				return track;
			}
		}
		return null;
	}
	
	public static synchronized ArrayList<Track> getBlockedTracks() {
		if (mBlockedTracks == null) {
			mBlockedTracks = HitsBlender.getHelperDb().queryBlockedTracks();
		}
		return mBlockedTracks;
	}
	
	public static synchronized void addBlockedTrack(Track track) {
		if (mBlockedTracks == null) {
			mBlockedTracks = HitsBlender.getHelperDb().queryBlockedTracks();
		}
		mBlockedTracks.add(track);
	}
	
	public static synchronized void removeBlockedTrack(Track track) {
		if (mBlockedTracks == null) {
			mBlockedTracks = HitsBlender.getHelperDb().queryBlockedTracks();
		}
		mBlockedTracks.remove(track);
	}
	
	public static File getCacheDirectory() {
		return mCacheDirectory;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Track) {
			try {
				// A null id on this track throws inside the try and yields false.
				return o == this || getId().equals(((Track)o).getId());
			} catch (NullPointerException e) {}
		}
		return false;
	}
	
	public String getId() {
		return mId;
	}
	
	/**
	 * The file is resolved before the id is stored, so an id that fileForId rejects throws and
	 * leaves the old id in place.
	 */
	public void setId(String mId) {
		if (!mCacheDirectory.exists()) {
			mCacheDirectory.mkdirs();
		}
		mFile = fileForId(mId);
		this.mId = mId;
	}
	
	/**
	 * With id "123" the file is the cache directory plus "123" and passes. An id such as "../x"
	 * resolves outside the directory and throws IllegalArgumentException. The appended separator
	 * keeps a sibling directory whose name starts with the cache directory's name from passing the
	 * prefix test. An IOException from path resolution is rethrown as the same exception.
	 */
	private static File fileForId(String id) {
		File file = new File(mCacheDirectory, String.valueOf(id));
		try {
			String base = mCacheDirectory.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(base)) {
				throw new IllegalArgumentException("Invalid track id: " + id);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid track id: " + id, e);
		}
		return file;
	}
	
	public String getArtistId() {
		return mArtistId;
	}
	
	public void setArtistId(String mArtistId) {
		this.mArtistId = mArtistId;
	}
	
	public String getArtistTitle() {
		return mArtistTitle;
	}
	
	public void setArtistTitle(String mArtistTitle) {
		this.mArtistTitle = mArtistTitle;
	}
	
	public String getTitle() {
		return mTrackTitle;
	}
	
	public void setTitle(String mTrackTitle) {
		this.mTrackTitle = mTrackTitle;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public void setImageUrl(String mImageUrl) {
		this.mImageUrl = mImageUrl;
	}
	
	public boolean isFavorite() {
		return mIsFavorite == 1;
	}

	/**
	 * The field is set before the database call, so the favorite row and the in-memory flag agree.
	 */
	public void setIsFavorite(boolean isFavorite) {
		if (isFavorite) {
			mIsFavorite = 1;
		} else {
			mIsFavorite = 0;
		}
		
		if (mIsFavorite == 1) {
			HitsBlender.getHelperDb().addToFavorites(this);
		} else {
			HitsBlender.getHelperDb().removeFromFavorites(this);
		}
	}
	
	/**
	 * Returns null when the file does not exist, after logging the exception.
	 */
	public FileInputStream getTrackInputStream() {
		HitsBlender.log("getTrackInputStream mFile: " + mFile.getAbsolutePath());
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mFile);
		} catch (FileNotFoundException ex) {
			HitsBlender.log(ex);
		}
		return fis;
	}
	
	public long getFileSize() {
		return mFile.length();
	}
	
	public void setFullDownloaded() {
		mFullDownloaded = true;
	}
	
	/**
	 * FileOutputStream truncates an existing file, so the download writes from the start; returns
	 * null when the file cannot be opened.
	 */
	public OutputStream getTrackOutputStream() {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mFile);
		} catch (FileNotFoundException ex) {
			HitsBlender.log(ex);
		}
		return fos;
	}
	
	/**
	 * Reads the "data" object and reads each value as a string. Keys not listed in the switch are
	 * ignored, and a JSON error returns null.
	 */
	public static Track fromJson(String json) {
		Track track = new Track();
		try {
			JSONObject jsonObject = new JSONObject(json).getJSONObject("data");
			Iterator<String> iter = jsonObject.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = jsonObject.getString(key);
				switch (key) {
					case "track_id":
						// An id rejected by fileForId discards the whole track.
						try {
							track.setId(value);
						} catch (IllegalArgumentException ex) {
							HitsBlender.log(ex);
							return null;
						}
						break;
					case "track_title":
						track.setTitle(value);
						break;
					case "artist_id":
						track.setArtistId(value);
						break;
					case "artist_title":
						track.setArtistTitle(value);
						break;
					case "image":
						track.setImageUrl(value);
						break;
					case "stream_url":
						track.setStreamUrl(value);
						break;
					case "bitrate":
						track.setBitrate(Integer.parseInt(value));
						
				}
			}
		} catch (JSONException ex) {
			HitsBlender.log(ex);
			return null;
		}
		
		return track;
	}
	
	public void setBitrate(int bitrate) {
		mBitrate = bitrate;
	}
	
	public Integer getBitrate() {
		return mBitrate;
	}
	
	public String getStreamUrl() {
		return mStreamUrl;
	}
	
	public void setStreamUrl(String mStreamUrl) {
		this.mStreamUrl = mStreamUrl;
	}
	
	/**
	 * Once the download has completed, no cancel request is sent.
	 */
	public void cancelDownload() {
		if (!mFullDownloaded) {
			TrackDownloadManager.cancelDownload(mId);
		}
	}
	
	/**
	 * The track leaves the playlist, then its row, then its file, then its subscription links, and
	 * only then is the download cancelled.
	 */
	public void delete() {
		HitsBlender.log("Track delete : " + mTrackTitle);
		Playlist.remove(this);
		HitsBlender.getHelperDb().deleteTrack(this);
		mFile.delete();
		Subscription.deleteTrackFromSelectedSubscriptions(this);
		cancelDownload();
	}
	
	/**
	 * The subscription link rows are written before the track row is inserted, and the track joins
	 * the playlist last.
	 */
	public void save(ArrayList<Subscription> matchedSubscriptions) {
		for (Subscription matchedSubscription : matchedSubscriptions) {
			matchedSubscription.addTrack(this);
		}
		HitsBlender.getHelperDb().insertTrack(this);
		Playlist.add(this, matchedSubscriptions);
	}
	
	public boolean isFullDownloaded() {
		return mFullDownloaded;
	}
	
	/**
	 * Each old track goes through delete(), so its file, links and download are removed along with
	 * the row.
	 */
	public static void deleteOldTracks() {
		for (Track oldTrack : HitsBlender.getHelperDb().queryOldTracks()) {
			oldTrack.delete();
		}
	}
	
	/**
	 * A file that is missing or empty has length 0, so such a track is not valid.
	 */
	public boolean isValid() {
		return mFile.length() > 0;
	}
	
	public void removeFile() {
		mFile.delete();
	}
	
	public Object getFile() {
		return mFile;
	}
	
	/**
	 * The in-memory list is updated first, loading the stored list if needed, and then the row is
	 * inserted.
	 */
	public void block() {
		addBlockedTrack(this);
		HitsBlender.getHelperDb().insertBlockedTrack(this);
	}
	
	public void unblock() {
		removeBlockedTrack(this);
		HitsBlender.getHelperDb().deleteBlockedTrack(this);
	}
	
	public static void clearBlockedTracks() {
		mBlockedTracks.clear();
		
	}
}
