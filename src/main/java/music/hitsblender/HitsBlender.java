/*
 * Application subclass that, on launch, starts crash reporting, builds the database helper,
 * touches the playlist and subscriptions, opens the default shared preferences and creates the
 * image loader. After that it serves as a static access point for settings and small persisted
 * flags. Every static method that reads or writes preferences uses mPrefs, so none may run before
 * onCreate has finished. The tracks limit, HD-only and Wi-Fi-only settings are read lazily and
 * cached, and onSharedPreferenceChanged keeps those caches current. The rating prompt runs in
 * three steps: registerPlay counts plays up to a threshold, needToShowRateDialog fires once per
 * version code, and showRateDialog collects stars and routes the user to the store or to feedback.
 */
package music.hitsblender;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import music.hitsblender.audio.AudioPlayer;
import music.hitsblender.data.HelperDB;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Subscription;
import music.hitsblender.network.Connectivity;
import music.hitsblender.network.imageloader.ImageFetcher;
import music.hitsblender.network.imageloader.ImageWorker;
import music.hitsblender.network.trackdownloader.TrackDownloadManager;
import music.hitsblender.services.PlayerService;
import music.hitsblender.settings.AutoRemovePreference;
import music.hitsblender.settings.HDPreference;
import music.hitsblender.settings.MaxCacheSizePreference;
import music.hitsblender.settings.SimultaneousDownloadsCellPreference;
import music.hitsblender.settings.SimultaneousDownloadsWifiPreference;
import music.hitsblender.settings.TracksStorePeriodPreference;
import music.hitsblender.settings.WifiPreference;

/**
 * Main Application class. Is associated with Application Context.
 */
public class HitsBlender extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Short keys in the default shared preferences; renaming any of them leaves the value saved
     * under the old key unread.
     */
    private static final String FIRST_EVER_TRACK_KEY = "fet";
    private static final String BLOCK_LIST_GOT_IT = "bl_gi";
    private static final String REPEAT_STATE_KEY = "rs";
    private static final String SHUFFLE_STATE_KEY = "shs";
    private static final String PLAYS_COUNT_KEY = "upc";
    private static final String RATE_WAS_SHOWED_APP_VERSION_KEY = "rwsav";
    private static final String NEED_TO_SHOW_TUTORIAL_KEY = "td";
    private static HelperDB mHelperDb;
    private static ImageWorker mImageLoader;
    private static Context mAppContext;
    private static SharedPreferences mPrefs;
    /**
     * Star count picked in the rate dialog, 1 to 5, where 0 means no star picked yet; it is
     * static, so every open rate dialog shares it.
     */
    private static int mSelectedRate = 0;
    private static int mPlaysCount = 0;
    /**
     * Version code for which the rate dialog was last shown, 0 if it was never shown, or -1 once a
     * 5-star user has tapped the review button, which suppresses the dialog for good.
     */
    private static int mRateWasShowed = 0;
    /**
     * Play count that triggers the rate dialog; registerPlay stops counting here and
     * needToShowRateDialog requires exact equality with it.
     */
    private static int TRACKS_COUNT_RATE_REQUIREMENT = 100;
    private static final int SUBSCRIPTIONS_LIMIT = 30;
    private static String SOCKET_STATE_KEY = "ss";
    private static String CURRENT_TRACK_KEY = "ct";
    private static boolean mFirstEverTrackWasPlayed = false;
    /**
     * Null means the setting has not been read yet; the matching read method fills it and
     * onSharedPreferenceChanged refreshes it.
     */
    private static Integer mTracksLimit = null;
    private static Boolean mHdOnly = null;
    private static Boolean mWiFiOnly = null;

    public static ImageWorker getImageLoader() {
        return mImageLoader;
    }

    /**
     * Called when the application is launching. It is used
     * to perform one-time initialization.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Must be assigned before HelperDB is constructed, because the helper receives this
        // context.
        HitsBlender.mAppContext = getApplicationContext();
        HitsBlender.mHelperDb = new HelperDB(mAppContext);

        // These two calls run with their results unused and before mPrefs is assigned.
        Playlist.getAllTracks();
        Subscription.getSelectedSubscriptions();

        HitsBlender.mPrefs = PreferenceManager.getDefaultSharedPreferences(mAppContext);

        mImageLoader = new ImageFetcher(this);
        mImageLoader.setLoadingImage(R.drawable.no_image);

        // Restores the rating counters that needToShowRateDialog compares against.
        mPlaysCount = mPrefs.getInt(PLAYS_COUNT_KEY, 0);
        mRateWasShowed = mPrefs.getInt(RATE_WAS_SHOWED_APP_VERSION_KEY, 0);

        mFirstEverTrackWasPlayed = mPrefs.getBoolean(FIRST_EVER_TRACK_KEY, false);

        // Keeps the cached tracks limit, HD-only and Wi-Fi-only values in step with later
        // preference writes.
        mPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Increments and persists the play count only while it is below the threshold. For example, 99
     * becomes 100 and is saved; at 100 the call does nothing, so the count holds at the threshold
     * until needToShowRateDialog resets it.
     */
    public static void registerPlay() {

        if ( mPlaysCount < TRACKS_COUNT_RATE_REQUIREMENT ) {
            SharedPreferences.Editor editor = mPrefs.edit();
            mPlaysCount++;
            editor.putInt(PLAYS_COUNT_KEY, mPlaysCount);
            editor.commit();
        }

    }

    public static void showRateDialog(final Context context) {

        // Clears any rating left over from an earlier dialog, so pressing submit without touching
        // a star is read as no choice.
        mSelectedRate = 0;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rateView = inflater.inflate(R.layout.rate_dialog, null);

        final ImageButton star1 = (ImageButton) rateView.findViewById(R.id.star1);
        final ImageButton star2 = (ImageButton) rateView.findViewById(R.id.star2);
        final ImageButton star3 = (ImageButton) rateView.findViewById(R.id.star3);
        final ImageButton star4 = (ImageButton) rateView.findViewById(R.id.star4);
        final ImageButton star5 = (ImageButton) rateView.findViewById(R.id.star5);

        final Drawable starOn = context.getResources().getDrawable(R.drawable.star_on_32dp);
        final Drawable starOff = context.getResources().getDrawable(R.drawable.star_off_32dp);

        // One listener serves all five stars and dispatches on the view id; tapping star n lights
        // stars 1 to n, dims the rest and sets the rating to n.
        View.OnClickListener starOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if ( v.getId() == R.id.star1 ) {
                    star1.setImageDrawable(starOn);
                    star2.setImageDrawable(starOff);
                    star3.setImageDrawable(starOff);
                    star4.setImageDrawable(starOff);
                    star5.setImageDrawable(starOff);
                    mSelectedRate = 1;
                }
                if ( v.getId() == R.id.star2 ) {
                    star1.setImageDrawable(starOn);
                    star2.setImageDrawable(starOn);
                    star3.setImageDrawable(starOff);
                    star4.setImageDrawable(starOff);
                    star5.setImageDrawable(starOff);
                    mSelectedRate=2;
                }
                if ( v.getId() == R.id.star3 ) {
                    star1.setImageDrawable(starOn);
                    star2.setImageDrawable(starOn);
                    star3.setImageDrawable(starOn);
                    star4.setImageDrawable(starOff);
                    star5.setImageDrawable(starOff);
                    mSelectedRate=3;
                }
                if ( v.getId() == R.id.star4 ) {
                    star1.setImageDrawable(starOn);
                    star2.setImageDrawable(starOn);
                    star3.setImageDrawable(starOn);
                    star4.setImageDrawable(starOn);
                    star5.setImageDrawable(starOff);
                    mSelectedRate = 4;
                }
                if ( v.getId() == R.id.star5 ) {
                    star1.setImageDrawable(starOn);
                    star2.setImageDrawable(starOn);
                    star3.setImageDrawable(starOn);
                    star4.setImageDrawable(starOn);
                    star5.setImageDrawable(starOn);
                    mSelectedRate = 5;
                }

            }
        };

        star4.setOnClickListener(starOnClickListener);
        star3.setOnClickListener(starOnClickListener);
        star2.setOnClickListener(starOnClickListener);
        star1.setOnClickListener(starOnClickListener);
        star5.setOnClickListener(starOnClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(context.getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // With no star chosen, submit just closes the dialog and no follow-up dialog
                // appears.
                if ( mSelectedRate == 0 )
                    return;

                // A rating of 4 or 5 leads to the thanks dialog with a store link; a rating of 1
                // to 3 leads to the sorry dialog with feedback.
                if ( mSelectedRate > 3 ) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getString(R.string.thanks))
                            .setMessage(context.getResources().getString(R.string.thanks_comment))
                            .setPositiveButton(context.getResources().getString(R.string.make_review), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only a 5-star rating followed by tapping review writes -1. A
                                    // 4-star rating still opens the store but keeps the stored
                                    // version code, so the prompt can come back under a different
                                    // version code.
                                    if ( mSelectedRate == 5 ) {
                                        SharedPreferences.Editor editor = mPrefs.edit();
                                        editor.putInt(RATE_WAS_SHOWED_APP_VERSION_KEY, -1);
                                        editor.commit();
                                        mRateWasShowed = -1;
                                    }
                                    goPlayStore(context);
                                }
                            }).show();

                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getString(R.string.sorry))
                            .setMessage(context.getResources().getString(R.string.sorry_comment))
                            .setPositiveButton(context.getResources().getString(R.string.send_feedback), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    sendFeedback(context);
                                }
                            }).show();
                }
            }
        });

        builder.setView(rateView)
                .setTitle(context.getResources().getString(R.string.rate_hitsblender))
                .setMessage(context.getResources().getString(R.string.rate_comment))
                .show();
    }

    /**
     * Returns true only when the prompt is not suppressed, the play count sits exactly at the
     * threshold, and the dialog has not yet been shown for this version code. For example, with a
     * stored value of 0 and 100 plays it returns true, stores 20 and resets the count to 0; the
     * next time 100 plays are reached it returns false, because 20 matches.
     */
    public static boolean needToShowRateDialog() {

        // app version the rate dialog is remembered for
        int versionCode = 20;
        boolean needToShow = (
                mRateWasShowed != -1
                && mPlaysCount == TRACKS_COUNT_RATE_REQUIREMENT
                && mRateWasShowed != versionCode);

        if (needToShow) {
            mRateWasShowed = versionCode;
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(RATE_WAS_SHOWED_APP_VERSION_KEY, versionCode);
            editor.commit();
            // Resetting the count lets registerPlay start counting again, and the stored version
            // code blocks a second prompt under the same code.
            mPlaysCount = 0;
            editor.putInt(PLAYS_COUNT_KEY, mPlaysCount);
            editor.commit();
        }

        return needToShow;
    }

    public static synchronized HelperDB getHelperDb() {
        return mHelperDb;
    }

    /**
     * Use with caution. Bad practice.
     * @return Application context.
     */
    public static Context getAppContext() {
        return mAppContext;
    }

    public static int getSubscriptionsLimit() {
        return SUBSCRIPTIONS_LIMIT;
    }

    /**
     * Reads the setting from preferences once; after that the value comes from the cache that
     * onSharedPreferenceChanged updates.
     */
    public static int readTracksLimit() {

        if ( mTracksLimit == null )
            mTracksLimit = mPrefs.getInt(MaxCacheSizePreference.KEY, MaxCacheSizePreference.DEFAULT);

        return mTracksLimit;
    }

    public static void log(Exception ex){
    }

    public static void log(String msg) {
    }

    @Override
    public void onTerminate() {
        // Stops any track downloads still running when the application is terminated.
        TrackDownloadManager.cancelAllCurrentDownloads();
    }

    public static void log(Throwable th){
    }

    public static Class<?> getServiceClass(){
        return PlayerService.class;
    }

    public static boolean readHdOnly() {

        if ( mHdOnly == null )
            mHdOnly = mPrefs.getBoolean(HDPreference.KEY, false);

        return mHdOnly;
    }

    /**
     * Not cached: connectivity is checked on every call, so the Wi-Fi or cellular download limit
     * follows the current network.
     */
    public static int readTaskCountLimit() {

        if (Connectivity.isConnectedWifi(mAppContext))
            return mPrefs.getInt(SimultaneousDownloadsWifiPreference.KEY, SimultaneousDownloadsWifiPreference.DEFAULT);

        return mPrefs.getInt(SimultaneousDownloadsCellPreference.KEY, SimultaneousDownloadsCellPreference.DEFAULT);
    }

    public static boolean readWifiOnly() {

        if ( mWiFiOnly == null )
            mWiFiOnly = mPrefs.getBoolean(WifiPreference.KEY, false);

        return mWiFiOnly;
    }

    /**
     * Defaults to true when no state has been saved.
     */
    public static boolean readBufferingState() {
        log("readBufferingState: " + mPrefs.getBoolean(SOCKET_STATE_KEY, true));
        return mPrefs.getBoolean(SOCKET_STATE_KEY, true);
    }

    /**
     * Returns null when no track id has been saved.
     */
    public static String readCurrentTrack() {
        return mPrefs.getString(CURRENT_TRACK_KEY, null);
    }

    public static void saveBufferingState(boolean isBuffering) {
        log("saveBufferingState: "+isBuffering);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(SOCKET_STATE_KEY, isBuffering);
        editor.commit();
    }

    public static long readTrackStorePeriod() {
        return mPrefs.getLong(TracksStorePeriodPreference.KEY, TracksStorePeriodPreference.DEFAULT);
    }

    public static void saveCurrentTrack(String trackId) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(CURRENT_TRACK_KEY, trackId);
        editor.commit();
    }

    public static void saveShuffleState(boolean state) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(SHUFFLE_STATE_KEY, state);
        editor.commit();
    }

    public static boolean readShuffleState() {
        return mPrefs.getBoolean(SHUFFLE_STATE_KEY, false);
    }

    /**
     * Stores the enum as 0, 1 or 2; readRepeatState must decode with the same mapping.
     */
    public static void saveRepeatState(AudioPlayer.RepeatState repeatState) {
        SharedPreferences.Editor editor = mPrefs.edit();

        switch (repeatState) {
            case OFF:
                editor.putInt(REPEAT_STATE_KEY, 0);
                break;
            case ON:
                editor.putInt(REPEAT_STATE_KEY, 1);
                break;
            case ONE:
                editor.putInt(REPEAT_STATE_KEY, 2);
                break;
        }

        editor.commit();
    }

    /**
     * Any stored value outside 0 to 2, or a missing value, decodes as OFF.
     */
    public static AudioPlayer.RepeatState readRepeatState() {
        int state = mPrefs.getInt(REPEAT_STATE_KEY, 0);

        switch (state) {
            case 0:
                return AudioPlayer.RepeatState.OFF;
            case 1:
                return AudioPlayer.RepeatState.ON;
            case 2:
                return AudioPlayer.RepeatState.ONE;
        }

        return AudioPlayer.RepeatState.OFF;
    }

    public static boolean readAutoDelete() {
        return mPrefs.getBoolean(AutoRemovePreference.KEY, false);
    }

    /**
     * Opens a mailto chooser whose subject carries the device name, the SDK level and the same 20
     * used as versionCode in needToShowRateDialog. FLAG_ACTIVITY_NEW_TASK lets a non-activity
     * context start the chooser, and a toast is shown when no activity can handle the intent.
     */
    public static void sendFeedback(Context context) {
        Intent i = new Intent(Intent.ACTION_SENDTO);

        i.putExtra(Intent.EXTRA_SUBJECT,
                context.getResources().getString(R.string.feedback_mail_subject) + " (" + Build.DEVICE + ":"
                        + Build.VERSION.SDK_INT + ":20)");
        i.setType("text/plain");
        i.setData(Uri.parse("mailto:feedback@support.example"));

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.email_app_chooser_title)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getResources().getString(R.string.no_email_apps),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries the market: URI first and, if no activity handles it, opens the web store page for the
     * same package.
     */
    public static void goPlayStore(Context context) {
        String appPackageName =  context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Returns false exactly once, on the first call ever, and persists true so that every later
     * call, including calls after a restart, returns true. On a fresh install the first call
     * returns false and the second returns true.
     */
    public static boolean firstEverTrackWasPlayed() {

        boolean wasPlayed = true;

        if ( ! mFirstEverTrackWasPlayed ) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(FIRST_EVER_TRACK_KEY, true);
            editor.commit();
            mFirstEverTrackWasPlayed = true;
            wasPlayed = false;
        }

        return wasPlayed;
    }

    /**
     * Refreshes only the cache matching the changed key; other keys pass through, and the uncached
     * settings are read fresh on every call anyway.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals(MaxCacheSizePreference.KEY)) {
            mTracksLimit = mPrefs.getInt(MaxCacheSizePreference.KEY, MaxCacheSizePreference.DEFAULT);
        } else {

            if ( key.equals(WifiPreference.KEY) )
                mWiFiOnly = mPrefs.getBoolean(WifiPreference.KEY, false);

            if (key.equals(HDPreference.KEY))
                mHdOnly = mPrefs.getBoolean(HDPreference.KEY, false);
        }

    }

    /**
     * Writing this key fires onSharedPreferenceChanged, which updates the cached Wi-Fi-only flag.
     */
    public static void saveWifiOnlyState(boolean isChecked) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(WifiPreference.KEY, isChecked);
        editor.commit();
    }

    public static boolean readBlockListGotIt() {
        return mPrefs.getBoolean(BLOCK_LIST_GOT_IT, false);
    }

    public static void saveBlockListGotItState(boolean isChecked) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(BLOCK_LIST_GOT_IT, isChecked);
        editor.commit();
    }

    public static void needToShowTutorial(boolean value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(NEED_TO_SHOW_TUTORIAL_KEY, value);
        editor.commit();
    }

    /**
     * Defaults to true, so the tutorial is due until needToShowTutorial(false) has been saved.
     */
    public static boolean needToShowTutorial() {
        return mPrefs.getBoolean(NEED_TO_SHOW_TUTORIAL_KEY, true);
    }
}
