/*
 * Groups the shared string keys for track fields, the broadcast action names with their extra
 * keys, and two colour ints into nested holder classes, so every sender and reader of the same
 * data uses one spelling.
 */
package music.hitsblender;

public class Constants {


    /**
     * Keys for track fields. Each name and its string can differ, as with IS_PLAYING, so code that
     * reads a value by its literal must use the string and not the constant name.
     */
    public class Track {
        public static final String TRACK_ID   = "track_id";
        public static final String ARTIST_ID = "artist_id";
        public static final String TRACK_TITLE = "track_title";
        public static final String ARTIST_TITLE = "artist_title";
        public static final String STREAM_URL = "stream_url";
        public static final String IS_PLAYING = "player_state";
        public static final String IMAGE_URL = "image";
        public static final String TRACK_BITRATE = "bitrate";
    }

    /**
     * Action strings and extra keys for broadcasts, each extra grouped under the action it is sent
     * with.
     */
    public class BroadcastAction {
        public static final String PLAYER_STATE = "example.appmaker.hitsblender.ACTION.PLAYER_STATE";
        public static final String CURRENT_TRACK_INFO = "example.appmaker.hitsblender.ACTION.CURRENT_TRACK_INFO";
        public static final String NETWORK_STATE_CHANGED = "example.appmaker.hitsblender.ACTION.NETWORK_STATE_CHANGED";
        public static final String NETWORK_STATE_CHANGED_IS_ONLINE_EXTRA = "IS_ONLINE";
        public static final String PLAYLIST_CHANGED = "example.appmaker.hitsblender.ACTION.PLAYLIST_CHANGED";
        public static final String PLAYLIST_CHANGED_DELETED_TRACK_EXTRA = "DELETED_TRACK";
    }

    public class Color{
        public static final int BLUE = 0xFF00BFF3;
        public static final int ORANGE = 0xFFFE8C05;
    }
}
