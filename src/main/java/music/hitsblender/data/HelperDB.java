/*
 * Keeps the app's SQLite store: subscriptions, tracks with a favorite flag and insert time, a
 * subscription_track table linking the two by id, and separate blocked-track and blocked-artist
 * tables. The constructor opens one writable handle in mDb that every method reuses. Loading runs
 * through Playlist: querySubscriptions resolves each subscription's linked ids with
 * Playlist.getSubscriptionTracks, which fills its cache from queryTracks. Deleting a subscription
 * removes its links first, then drops from Playlist and disk the non-favorite tracks it held. The
 * subscription and track methods are synchronized on this instance; the blocked-list and
 * bulk-delete methods are not.
 */
package music.hitsblender.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;

import music.hitsblender.HitsBlender;

public class HelperDB extends SQLiteOpenHelper {
    /**
     * Type names start with a space so they can be appended straight after a column name.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * No column is a key or unique, so inserting the same server_id twice leaves two rows, and
     * lookups by server_id act on all of them.
     */
    private static final String SQL_CREATE_SUBSCRIPTION_TABLE =
            "CREATE TABLE " + "subscription" + " (" +
                    "server_id" + TEXT_TYPE + COMMA_SEP +
                    "type" + INTEGER_TYPE + COMMA_SEP +
                    "image_url" + TEXT_TYPE + COMMA_SEP +
                    "title" + TEXT_TYPE + " )";
    /**
     * fav is 1 for favorites, 0 after removal and NULL until first set; ts holds the insert time
     * in milliseconds that queryOldTracks compares against.
     */
    private static final String SQL_CREATE_TRACK_TABLE =
            "CREATE TABLE " + "track" + " (" +
                    "server_id" + TEXT_TYPE + COMMA_SEP +
                    "artist_id" + TEXT_TYPE + COMMA_SEP +
                    "artist_title" + TEXT_TYPE + COMMA_SEP +
                    "track_title" + TEXT_TYPE + COMMA_SEP +
                    "image_url" + TEXT_TYPE + COMMA_SEP +
                    "fav" + INTEGER_TYPE + COMMA_SEP +
                    "ts" + INTEGER_TYPE + " )";
    /**
     * One row per track held by a subscription; a track held by several subscriptions has one row
     * for each.
     */
    private static final String SQL_CREATE_SUBSCRIPTION_TRACK_TABLE =
            "CREATE TABLE " + "subscription_track" + " (" +
                    "track_id" + TEXT_TYPE + COMMA_SEP +
                    "subscription_id" + TEXT_TYPE + " )";
    /**
     * Blocked tracks keep their own copy of the display fields, so they can be listed even after
     * their track row is deleted.
     */
    private static final String SQL_CREATE_BLOCKED_TRACK_TABLE =
            "CREATE TABLE " + "blocked_track" + " (" +
                    "server_id" + TEXT_TYPE + COMMA_SEP +
                    "artist_title" + TEXT_TYPE + COMMA_SEP +
                    "track_title" + TEXT_TYPE + COMMA_SEP +
                    "image_url" + TEXT_TYPE + " )";
    private static final String SQL_CREATE_BLOCKED_ARTIST_TABLE =
            "CREATE TABLE " + "blocked_artist" + " (" +
                    "server_id" + TEXT_TYPE + COMMA_SEP +
                    "artist_title" + TEXT_TYPE + COMMA_SEP +
                    "image_url" + TEXT_TYPE + " )";

    /**
     * When an installed database has a lower version, opening it runs onUpgrade with the stored
     * version and this one.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "db";

    private SQLiteDatabase mDb;

    public HelperDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Opening here runs onCreate or onUpgrade during construction when needed, and every later
        // call reuses this handle.
        mDb = this.getWritableDatabase();
    }

    /**
     * Statements run in order; if one throws, the exception is logged, the tables after it are not
     * created, and the database is still recorded at the current version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_CREATE_SUBSCRIPTION_TABLE);
            db.execSQL(SQL_CREATE_TRACK_TABLE);
            db.execSQL(SQL_CREATE_SUBSCRIPTION_TRACK_TABLE);
            db.execSQL(SQL_CREATE_BLOCKED_TRACK_TABLE);
            db.execSQL(SQL_CREATE_BLOCKED_ARTIST_TABLE);
        } catch (Exception e) {
            HitsBlender.log(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from version 1 adds blocked_track and from version 1 or 2 adds blocked_artist;
        // rows in the other tables are kept.
        if (oldVersion == 1 && newVersion >= 2) {
            db.execSQL(SQL_CREATE_BLOCKED_TRACK_TABLE);
        }
        // Independent of the check above, so going from 1 to 3 runs both: 1 == 1 and 3 >= 2
        // creates blocked_track, then 1 <= 2 and 3 >= 3 creates blocked_artist.
        if (oldVersion <= 2 && newVersion >= 3) {
            db.execSQL(SQL_CREATE_BLOCKED_ARTIST_TABLE);
        }
    }

    /**
     * The type is set only for TopSubscription and ArtistSubscription; any other subclass is
     * stored with no type, and querySubscriptions rebuilds only rows of those two types.
     */
    protected synchronized void insertSubscription(Subscription item) {
        final ContentValues values = new ContentValues();
        values.put("server_id", item.getId());
        values.put("title", item.getTitle());
        values.put("image_url", item.getImageUrl());

        if (item instanceof TopSubscription) {
            values.put("type", SchemeDB.Subscription.TYPE_TOP);
        }

        if (item instanceof ArtistSubscription) {
            values.put("type", SchemeDB.Subscription.TYPE_ARTIST);
        }

        this.mDb.insert("subscription", null, values);

        HitsBlender.log("HelperDB insertSubscription: " + item.getId());
    }

    /**
     * Removes the subscription row and all its link rows before looking at tracks, so the
     * per-track count below sees only links held by other subscriptions. Favorite tracks are
     * skipped in both modes and keep their row and file. With removeAllTracks false a track goes
     * only when no link remains; with true every non-favorite track goes at once.
     */
    protected synchronized void deleteSubscription(Subscription subscription, boolean removeAllTracks) {
        String selection = "server_id == ?";
        String[] selectionArgs = {subscription.getId()};
        this.mDb.delete("subscription", selection, selectionArgs);

        selection = "subscription_id == ?";
        selectionArgs = new String[]{subscription.getId()};
        this.mDb.delete("subscription_track", selection, selectionArgs);

        for (Track track : subscription.getTracks()) {
            if (track.isFavorite()) continue;

            if (!removeAllTracks) { //delete only tracks no other subscription still holds
                selection = "track_id == ?";
                selectionArgs = new String[]{track.getId()};
                // Selects rows rather than counting in SQL; only getCount is read. Example: a
                // track linked to this and one other subscription has one row left here and is
                // kept.
                final Cursor cursor = this.mDb.query("subscription_track", null, selection, selectionArgs, null, null, null, null);
                if (cursor.getCount() == 0) {
                    Playlist.remove(track);
                    HitsBlender.getHelperDb().deleteTrack(track);
                    track.removeFile();
                    track.cancelDownload();
                }

                cursor.close();

            } else { //delete selected subscriptions tracks immediately
                // Every selected subscription, not only the one being deleted, has the track
                // removed from it.
                for (Subscription selSubscription : Subscription.getSelectedSubscriptions()) {
                    selSubscription.removeTrack(track);
                }
                Playlist.remove(track);
                HitsBlender.getHelperDb().deleteTrack(track);
                track.removeFile();
                track.cancelDownload();
            }

        }

        HitsBlender.log("HelperDB deleteSubscription: " + subscription.getId());
    }

    /**
     * Deletes only the track row; link rows and blocked entries stay. The logged result is the
     * number of rows removed, 0 when none had that id.
     */
    protected synchronized void deleteTrack(Track track) {
        String selection = "server_id == ?";
        String[] selectionArgs = {track.getId()};
        final int result = this.mDb.delete("track", selection, selectionArgs);

        HitsBlender.log("HelperDB deleteTrack: " + result);

    }

    /**
     * fav is not set, so a new row has fav NULL; ts is the current wall-clock time, from which
     * queryOldTracks measures age. Nothing checks for an existing row, so the same id inserted
     * twice yields two rows and queryTracks builds two Track objects.
     */
    protected synchronized void insertTrack(Track track) {
        final ContentValues values = new ContentValues();
        values.put("server_id", track.getId());
        values.put("artist_id", track.getArtistId());
        values.put("artist_title", track.getArtistTitle());
        values.put("track_title", track.getTitle());
        values.put("image_url", track.getImageUrl());
        values.put("ts", Calendar.getInstance().getTimeInMillis());
        this.mDb.insert("track", null, values);

        HitsBlender.log("HelperDB insertTrack: " + track.getId());
    }

    /**
     * Sets fav to 1 on every row with the track's id and logs how many changed, 0 if the track has
     * no row; only the database changes here.
     */
    protected synchronized void addToFavorites(Track track) {
        final String selection = "server_id == ?";
        final ContentValues values = new ContentValues();
        values.put("fav", 1);

        final String[] selectionArgs = {track.getId()};

        final int result = this.mDb.update("track", values, selection, selectionArgs);

        HitsBlender.log("HelperDB addToFavorites: " + result);
    }

    /**
     * Stores an explicit 0 rather than NULL; both count as not favorite in deleteAllSubscriptions.
     */
    protected synchronized void removeFromFavorites(Track track) {
        final String selection = "server_id == ?";
        final ContentValues values = new ContentValues();
        values.put("fav", 0);

        final String[] selectionArgs = {track.getId()};

        final int result = this.mDb.update("track", values, selection, selectionArgs);

        HitsBlender.log("HelperDB removeFromFavorites: " + result);
    }

    /**
     * Builds subscriptions from their rows, each with tracks looked up through
     * Playlist.getSubscriptionTracks, which loads Playlist's track cache from queryTracks if it is
     * empty and drops ids with no loaded track. Rows whose type is neither TYPE_TOP nor
     * TYPE_ARTIST are skipped.
     */
    public synchronized ArrayList<Subscription> querySubscriptions() {
        final ArrayList<Subscription> result = new ArrayList<>();

        final Cursor cursor = this.mDb.query("subscription", null, null, null, null, null, null, null);

        final int idColumnIndex = cursor.getColumnIndex("server_id");
        final int titleColumnIndex = cursor.getColumnIndex("title");
        final int urlColumnIndex = cursor.getColumnIndex("image_url");
        final int typeColumnIndex = cursor.getColumnIndex("type");

        while (cursor.moveToNext()) {
            final String itemId = cursor.getString(idColumnIndex);
            Subscription item = null;
            switch (cursor.getInt(typeColumnIndex)) {
                case SchemeDB.Subscription.TYPE_TOP:
                    item = new TopSubscription(itemId, cursor.getString(titleColumnIndex),
                            cursor.getString(urlColumnIndex), Playlist.getSubscriptionTracks(querySubscriptionTrackIds(itemId)));
                    break;
                case SchemeDB.Subscription.TYPE_ARTIST:
                    item = new ArtistSubscription(itemId, cursor.getString(titleColumnIndex),
                            cursor.getString(urlColumnIndex), Playlist.getSubscriptionTracks(querySubscriptionTrackIds(itemId)));
                    break;
            }
            if (item != null) {
                result.add(item);
            }
        }
        cursor.close();

        HitsBlender.log("HelperDB querySubscriptions: " + result.size());

        return result;
    }

    /**
     * Reads the whole link table and filters by subscription id in Java, so each subscription
     * loaded by querySubscriptions scans the table once; ids come back in table order.
     */
    private synchronized ArrayList<String> querySubscriptionTrackIds(String subscriptionId) {
        final ArrayList<String> result = new ArrayList<>();

        final Cursor cursor = this.mDb.query("subscription_track", null, null, null, null, null, null, null);

        final int subscriptionIdColumnIndex = cursor.getColumnIndex("subscription_id");
        final int trackIdColumnIndex = cursor.getColumnIndex("track_id");

        while (cursor.moveToNext()) {
            if (cursor.getString(subscriptionIdColumnIndex).equals(subscriptionId)) {
                result.add(cursor.getString(trackIdColumnIndex));
            }
        }
        cursor.close();

        HitsBlender.log("HelperDB querySubscriptionTrackIds: " + result.size());

        return result;
    }

    /**
     * Loads every track row and returns the valid ones in table order; invalid ones are collected
     * and passed to Track.delete only after the cursor is closed.
     */
    public synchronized ArrayList<Track> queryTracks() {
        final ArrayList<Track> result = new ArrayList<>();

        final ArrayList<Track> tracksToDelete = new ArrayList<>();

        final Cursor cursor = this.mDb.query("track", null, null, null, null, null, null, null);

        final int idColumnIndex = cursor.getColumnIndex("server_id");
        final int artistIdColumnIndex = cursor.getColumnIndex("artist_id");
        final int artistTitleColumnIndex = cursor.getColumnIndex("artist_title");
        final int trackTitleColumnIndex = cursor.getColumnIndex("track_title");
        final int urlColumnIndex = cursor.getColumnIndex("image_url");
        final int favColumnIndex = cursor.getColumnIndex("fav");

        while (cursor.moveToNext()) {
            final Track track = new Track(cursor.getString(idColumnIndex),
                    cursor.getString(artistIdColumnIndex),
                    cursor.getString(artistTitleColumnIndex),
                    cursor.getString(trackTitleColumnIndex),
                    cursor.getString(urlColumnIndex),
                    cursor.getInt(favColumnIndex));
            // Marked before the isValid check, so validity is judged on a track already flagged as
            // fully downloaded.
            track.setFullDownloaded();

            if (track.isValid()) result.add(track);
            else tracksToDelete.add(track);
        }
        cursor.close();

        //delete corrupted tracks
        if (tracksToDelete.size() > 0) {
            for (Track track : tracksToDelete) {
                track.delete();
            }
        }

        HitsBlender.log("HelperDB queryTracks: " + result.size());

        return result;
    }

    /**
     * No duplicate check: calling this twice for the same pair adds two link rows.
     */
    protected synchronized void insertTrackInSubscription(Track track, Subscription subscription) {
        final ContentValues values = new ContentValues();
        values.put("track_id", track.getId());
        values.put("subscription_id", subscription.getId());
        this.mDb.insert("subscription_track", null, values);

        HitsBlender.log("HelperDB insertTrackInSubscription: " +
                track.getId() + " : " + subscription.getId());
    }

    /**
     * Deletes every link row with this pair, so duplicates all go at once; logs the count, 0 when
     * none matched.
     */
    protected synchronized void removeTrackInSubscription(String trackId, Subscription subscription) {
        final String selection = "track_id == ? AND subscription_id == ?";
        final String[] selectionArgs = {trackId, subscription.getId()};

        final int result = this.mDb.delete("subscription_track", selection, selectionArgs);

        HitsBlender.log("HelperDB removeTrackInSubscription: " + result);
    }

    /**
     * Returns tracks inserted before now minus the store period, favorites included and with no
     * validity check. Example: now 1,000,000,000 ms and a period of 86,400,000 ms give a cutoff of
     * 913,600,000, so a row with ts 900,000,000 is returned. The cutoff is bound as text but
     * compared numerically because ts has INTEGER affinity; rows with NULL ts never match.
     */
    protected synchronized ArrayList<Track> queryOldTracks() {
        final ArrayList<Track> result = new ArrayList<>();

        final String selection = "ts < ?";
        long timeInMillis = Calendar.getInstance().getTimeInMillis() - HitsBlender.readTrackStorePeriod();
        final String[] selectionArgs = {String.valueOf(timeInMillis)};

        final Cursor cursor = this.mDb.query("track", null, selection, selectionArgs, null, null, null, null);

        final int idColumnIndex = cursor.getColumnIndex("server_id");
        final int artistIdColumnIndex = cursor.getColumnIndex("artist_id");
        final int artistTitleColumnIndex = cursor.getColumnIndex("artist_title");
        final int trackTitleColumnIndex = cursor.getColumnIndex("track_title");
        final int urlColumnIndex = cursor.getColumnIndex("image_url");
        final int favColumnIndex = cursor.getColumnIndex("fav");
        while (cursor.moveToNext()) {
            final Track track = new Track(cursor.getString(idColumnIndex),
                    cursor.getString(artistIdColumnIndex),
                    cursor.getString(artistTitleColumnIndex),
                    cursor.getString(trackTitleColumnIndex),
                    cursor.getString(urlColumnIndex),
                    cursor.getInt(favColumnIndex));
            track.setFullDownloaded();
            result.add(track);
        }
        cursor.close();

        HitsBlender.log("HelperDB queryOldTracks: " + result.size());

        return result;
    }

    /**
     * Clears all subscriptions and all links but keeps tracks whose fav is 1, so favorites survive
     * without any subscription.
     */
    public void deleteAllSubscriptions() {
        this.mDb.execSQL("delete from " + "subscription");
        // tracks inserted without a favorite flag have fav NULL, which counts as not favorite
        this.mDb.execSQL("delete from " + "track" + " where fav = 0 or fav is null");
        this.mDb.execSQL("delete from " + "subscription_track");
    }

    /**
     * Stores no artist id, so tracks rebuilt by queryBlockedTracks carry none.
     */
    public void insertBlockedTrack(Track track) {
        final ContentValues values = new ContentValues();
        values.put("server_id", track.getId());
        values.put("artist_title", track.getArtistTitle());
        values.put("track_title", track.getTitle());
        values.put("image_url", track.getImageUrl());
        this.mDb.insert("blocked_track", null, values);

        HitsBlender.log("HelperDB insertBlockedTrack: " + track.getId());
    }

    /**
     * Builds tracks with the four-argument constructor from the stored copy; no favorite flag or
     * artist id is read.
     */
    public ArrayList<Track> queryBlockedTracks() {
        final ArrayList<Track> result = new ArrayList<>();

        final Cursor cursor = this.mDb.query("blocked_track", null, null, null, null, null, null, null);

        final int idColumnIndex = cursor.getColumnIndex("server_id");
        final int artistTitleColumnIndex = cursor.getColumnIndex("artist_title");
        final int trackTitleColumnIndex = cursor.getColumnIndex("track_title");
        final int urlColumnIndex = cursor.getColumnIndex("image_url");

        while (cursor.moveToNext()) {
            final Track track = new Track(cursor.getString(idColumnIndex),
                    cursor.getString(artistTitleColumnIndex),
                    cursor.getString(trackTitleColumnIndex),
                    cursor.getString(urlColumnIndex));

            result.add(track);
        }
        cursor.close();

        return result;
    }

    public void deleteBlockedTrack(Track track) {
        final String selection = "server_id == ?";
        final String[] selectionArgs = {track.getId()};

        final int result = this.mDb.delete("blocked_track", selection, selectionArgs);

        HitsBlender.log("HelperDB deleteBlockedTrack: " + result);
    }

    public void clearBlockedTracks() {
        this.mDb.execSQL("delete from " + "blocked_track");
    }

    /**
     * No duplicate check, so blocking the same artist twice stores two rows, which
     * deleteBlockedArtist removes together.
     */
    public void insertBlockedArtist(ArtistSubscription artistSubscription) {
        final ContentValues values = new ContentValues();
        values.put("server_id", artistSubscription.getId());
        values.put("artist_title", artistSubscription.getTitle());
        values.put("image_url", artistSubscription.getImageUrl());
        this.mDb.insert("blocked_artist", null, values);
    }

    /**
     * Rebuilds each blocked artist with the three-argument constructor, without a track list.
     */
    public ArrayList<ArtistSubscription> queryBlockedArtists() {
        final ArrayList<ArtistSubscription> result = new ArrayList<>();

        final Cursor cursor = this.mDb.query("blocked_artist", null, null, null, null, null, null, null);

        final int idColumnIndex = cursor.getColumnIndex("server_id");
        final int artistTitleColumnIndex = cursor.getColumnIndex("artist_title");
        final int urlColumnIndex = cursor.getColumnIndex("image_url");

        while (cursor.moveToNext()) {
            final ArtistSubscription artistSubscription = new ArtistSubscription(cursor.getString(idColumnIndex),
                    cursor.getString(artistTitleColumnIndex),
                    cursor.getString(urlColumnIndex));

            result.add(artistSubscription);
        }
        cursor.close();

        return result;
    }

    public void deleteBlockedArtist(ArtistSubscription artistSubscription) {
        final String selection = "server_id == ?";
        final String[] selectionArgs = {artistSubscription.getId()};

        this.mDb.delete("blocked_artist", selection, selectionArgs);
    }

    public void clearBlockedArtists() {
        this.mDb.execSQL("delete from " + "blocked_artist");
    }

}
