/*
 * Defines the table and column names for the app's SQLite schema. Each nested class names one
 * table: subscriptions, tracks, blocked artists, blocked tracks, and a link table that pairs a
 * subscription with a track. Each class implements BaseColumns, so each table also inherits the
 * standard _ID column name. The constants hold names only and run no queries.
 */
package music.hitsblender.data;

import android.provider.BaseColumns;

public class SchemeDB {

	/**
	 * Its column names are protected, while TYPE_TOP and TYPE_ARTIST are public integer codes 0
	 * and 1.
	 */
	public static abstract class Subscription implements BaseColumns {
		protected static final String TABLE_NAME = "subscription";
		protected static final String COLUMN_NAME_SERVER_ID = "server_id";
		protected static final String COLUMN_NAME_TITLE = "title";
		protected static final String COLUMN_NAME_TYPE = "type";
		protected static final String COLUMN_NAME_IMAGE_URL = "image_url";
		
		public static final int TYPE_TOP = 0;
		public static final int TYPE_ARTIST = 1;
	}
	
	protected static abstract class Track implements BaseColumns {
		public static final String TABLE_NAME = "track";
		public static final String COLUMN_NAME_SERVER_ID = "server_id";
		public static final String COLUMN_NAME_ARTIST_ID = "artist_id";
		public static final String COLUMN_NAME_ARTIST_TITLE = "artist_title";
		public static final String COLUMN_NAME_TRACK_TITLE = "track_title";
		public static final String COLUMN_NAME_IMAGE_URL = "image_url";
		public static final String COLUMN_NAME_IS_FAV = "fav";
		public static final String COLUMN_NAME_TIMESTAMP = "ts";
	}
	
	protected static abstract class BlockedArtist implements BaseColumns {
		public static final String TABLE_NAME = "blocked_artist";
		public static final String COLUMN_NAME_SERVER_ID = "server_id";
		public static final String COLUMN_NAME_ARTIST_TITLE = "artist_title";
		public static final String COLUMN_NAME_IMAGE_URL = "image_url";
	}
	
	protected static abstract class BlockedTrack implements BaseColumns {
		public static final String TABLE_NAME = "blocked_track";
		public static final String COLUMN_NAME_SERVER_ID = "server_id";
		public static final String COLUMN_NAME_ARTIST_TITLE = "artist_title";
		public static final String COLUMN_NAME_TRACK_TITLE = "track_title";
		public static final String COLUMN_NAME_IMAGE_URL = "image_url";
	}
	
	/**
	 * Each row links one subscription to one track, so a track held by two subscriptions needs two
	 * rows.
	 */
	protected static abstract class SubscriptionTrack implements BaseColumns {
		public static final String TABLE_NAME = "subscription_track";
		public static final String COLUMN_NAME_SUBSCRIPTION_ID = "subscription_id";
		public static final String COLUMN_NAME_TRACK_ID = "track_id";
	}
	
}
