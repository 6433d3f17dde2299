package music.hitsblender;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import music.hitsblender.data.Playlist;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.Track;
import music.hitsblender.services.PlayerService;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android plays it on a phone: the stub servers up, PlayerService created and
 * handed to bindService, the decoder's media source registered, the main looper and drawing run.
 * Shared by the start command (Launch) and the tests.
 */
public class Host {

    public static ServiceController<PlayerService> sService;

    /** The phone's audio output takes PCM at its playing speed, so a track lasts as long as its audio. */
    private static final ShadowAudioTrack.OnAudioDataWrittenListener SPEAKER = (track, data, format) -> {
        try {
            Thread.sleep(data.length * 1000L / (format.getSampleRate() * format.getChannelCount() * 2));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };

    /** Starts the stub server, the service the activities bind to, and the media source. */
    public static void start() throws Exception {
        resetStatics();
        ShadowAudioTrack.addAudioDataListener(SPEAKER);
        StubServer.start();
        DataSource.setFileDescriptorTransform(Host::registerTrack);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PlayerService.class);
        sService = Robolectric.buildService(PlayerService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), sService.get().onBind(intent));
    }

    /** Ends the service, as Android does when the process goes. */
    public static void stop() {
        ShadowAudioTrack.removeAudioDataListener(SPEAKER);
        if (sService != null) sService.destroy();
        sService = null;
    }

    /**
     * Robolectric keeps the app's classes, and so their static caches, from one test to the next,
     * while each test gets a new application, database and files: a new process starts them empty.
     */
    private static void resetStatics() throws Exception {
        String[][] fields = {{"data.Playlist", "mAllTracks", "mPlaylist", "mPlayingSubscription"},
                {"data.Subscription", "mSelectedSubscriptions", "mBlockedArtists"},
                {"data.Track", "mBlockedTracks"}, {"services.PlayerService", "mAudioPlayer"},
                {"HitsBlender", "mTracksLimit", "mHdOnly", "mWiFiOnly"},
                {"network.imageloader.ImageWorker", "mTransitionDrawableSmall", "mTransitionDrawableBig", "mPlayerUrl"}};
        for (String[] names : fields) {
            for (int i = 1; i < names.length; i++) set(names[0], names[i], null);
        }
        set("data.Playlist", "mPlayListType", Playlist.PlaylistType.ALL);
        set("HitsBlender", "mPlaysCount", 0);
        set("HitsBlender", "mRateWasShowed", 0);
        set("HitsBlender", "mSelectedRate", 0);
        set("services.PlayerService", "mHeadsetClicksCount", 0);
        set("data.Track", "mCacheDirectory", RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        ((List<?>) get("network.trackdownloader.TrackDownloadManager", "mCurrentTasks")).clear();
        // Loaded again, as HitsBlender.onCreate loads them in a new process.
        Playlist.getAllTracks();
        Subscription.getSelectedSubscriptions();
    }

    private static Field field(String className, String name) throws Exception {
        Field field = Class.forName("music.hitsblender." + className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    public static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    /** The phone's extractor reads the file the app opened: its bytes become one audio track. */
    private static String registerTrack(FileDescriptor fd, long offset) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            String path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                    MediaFormat.createAudioFormat("audio/mpeg", 48000, 1), Files.readAllBytes(Paths.get(path)));
            return path;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores a track as the service stores a downloaded feed track: audio on disk, linked to its matches. */
    public static Track seed(String id, String artistId, String artist, String title, byte[] audio) throws Exception {
        Track track = Track.fromJson("{\"data\":{\"track_id\":\"" + id + "\",\"track_title\":\"" + title
                + "\",\"artist_id\":\"" + artistId + "\",\"artist_title\":\"" + artist
                + "\",\"image\":\"http://img.stub-images.example/track/" + id + ".png\",\"stream_url\":\"http://radio.stream-host.example/station/1\",\"bitrate\":128}}");
        try (OutputStream out = track.getTrackOutputStream()) {
            out.write(audio);
        }
        track.save(Track.getMatchedSubscriptions(track));
        track.setFullDownloaded();
        return track;
    }

    /** Whether the view shows an image from the server rather than a resource such as no_image. */
    public static boolean showsServerImage(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable instanceof TransitionDrawable) drawable = ((TransitionDrawable) drawable).getDrawable(1);
        return drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() <= 0;
    }

    /** Runs the main looper and draws the activity until the condition holds or the time is up. */
    public static boolean runUntil(Activity activity, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            if (activity != null) draw(activity);
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    public static void run(Activity activity, long millis) {
        runUntil(activity, () -> false, millis);
    }

    static Bitmap draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves what the activity shows as target/screens/NAME.png and returns the file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
