/*
 * Builds and posts the playback notification for PlayerService, with a collapsed and an expanded
 * custom layout whose buttons send broadcast intents for previous, play/pause, next and delete.
 * showNotification has notificationLegacy build the notification, then either makes the service
 * foreground while playing or drops foreground status and posts the notification normally when
 * paused. Both paths use one notification id, so each call replaces the notification already
 * shown. removeNotification and cancel take it down again.
 */
package music.hitsblender.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import music.hitsblender.HitsBlender;
import music.hitsblender.R;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Track;
import music.hitsblender.services.PlayerService;
import music.hitsblender.ui.activities.MainActivity;

public class NotificationHelper {
    /**
     * These action strings are the only thing that tells the broadcast PendingIntents apart, since
     * they all share REQUEST_CODE.
     */
    public static final String ACTION_PREV = "ru.whitecode.hitsblender.STATUSBAR_PREV";
    public static final String ACTION_PLAY_PAUSE = "ru.whitecode.hitsblender.STATUSBAR_PLAY_PAUSE";
    public static final String ACTION_NEXT = "ru.whitecode.hitsblender.STATUSBAR_NEXT";
    public static final String ACTION_DELETE = "ru.whitecode.hitsblender.STATUSBAR_DELETE";

    /**
     * startForeground and notify both use this id, so switching between playing and paused
     * replaces the one notification instead of adding a second.
     */
    private static final int NOTIFY_ID = 1;
    private static final int REQUEST_CODE = 222;
    private PlayerService mService;
    private NotificationManager mNotificationManager;

    public NotificationHelper(PlayerService service) {
        mService = service;
        mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void cancel() {
        // Passing true also removes the notification that startForeground posted.
        mService.stopForeground(true);
    }

    /**
     * Every action uses the same request code and flags 0. PendingIntent matching compares the
     * intent action, so each action gets its own PendingIntent, and a repeated call for the same
     * action returns the existing one.
     */
    private PendingIntent makePendingIntent(String action) {
        Intent intent = new Intent(action);
        return PendingIntent.getBroadcast(mService, REQUEST_CODE, intent, 0);
    }

    /**
     * rewindButtonsState tells where the current track sits. LEFT dims rewind, RIGHT dims forward
     * and ONE dims both, unless repeat is on. For a single track with repeat off, both are dimmed.
     * With repeat on, both look enabled.
     */
    private Notification notificationLegacy(Track track, boolean isPlaying, boolean repeat, Playlist.TrackPosition rewindButtonsState, Bitmap image) {
        PendingIntent prevIntent = makePendingIntent(ACTION_PREV);
        PendingIntent playPauseIntent = makePendingIntent(ACTION_PLAY_PAUSE);
        PendingIntent nextIntent = makePendingIntent(ACTION_NEXT);

        // The collapsed layout has play/pause and forward only. Rewind is set up only on bigView.
        RemoteViews smallView = new RemoteViews(mService.getPackageName(), R.layout.notification);
        smallView.setTextViewText(R.id.notification_artist_title, track.getArtistTitle());
        smallView.setTextViewText(R.id.notification_song_title, track.getTitle());
        if(image!=null) smallView.setImageViewBitmap(R.id.notification_image, image);

        if (isPlaying) {
            smallView.setImageViewResource(R.id.notification_play, R.drawable.ic_pause_white_32dp);
        } else {
            smallView.setImageViewResource(R.id.notification_play, R.drawable.ic_play_arrow_white_32dp);
        }
        smallView.setOnClickPendingIntent(R.id.notification_play, playPauseIntent);
        // Dimming below only swaps the icon. The click intent is attached either way.
        smallView.setOnClickPendingIntent(R.id.notification_forward, nextIntent);

        // "Forward" is shown disabled at the end of the list unless repeat is on
        if ((rewindButtonsState == Playlist.TrackPosition.RIGHT || rewindButtonsState == Playlist.TrackPosition.ONE) && !repeat) {
            smallView.setImageViewResource(R.id.notification_forward, R.drawable.ic_fast_forward_white_off_32dp);
        } else {
            smallView.setImageViewResource(R.id.notification_forward, R.drawable.ic_fast_forward_white_32dp);
        }


        Intent intent = new Intent(mService, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the front instead of
        // stacking a new copy on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent=PendingIntent.getActivity(mService, 0, intent, 0);

        NotificationCompat.Builder builder= new NotificationCompat.Builder(mService)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(isPlaying)
                .setPriority(Notification.PRIORITY_MAX)
                .setShowWhen(false)
                .setDeleteIntent(makePendingIntent(ACTION_DELETE))
                .setContent(smallView)
                .setCategory(Notification.CATEGORY_TRANSPORT);

        RemoteViews bigView = new RemoteViews(mService.getPackageName(), R.layout.notification_big);
        if(image!=null) bigView.setImageViewBitmap(R.id.notification_big_image, image);
        bigView.setTextViewText(R.id.notification_big_artist_title, track.getArtistTitle());
        bigView.setTextViewText(R.id.notification_big_song_title, track.getTitle());

        bigView.setOnClickPendingIntent(R.id.notification_big_rewind, prevIntent);
        if ((rewindButtonsState == Playlist.TrackPosition.LEFT || rewindButtonsState == Playlist.TrackPosition.ONE) && !repeat) {
            bigView.setImageViewResource(R.id.notification_big_rewind, R.drawable.ic_fast_rewind_white_off_32dp);
        } else {
            bigView.setImageViewResource(R.id.notification_big_rewind, R.drawable.ic_fast_rewind_white_32dp);
        }

        if (isPlaying) {
            bigView.setImageViewResource(R.id.notification_big_play, R.drawable.ic_pause_white_32dp);
        } else {
            bigView.setImageViewResource(R.id.notification_big_play, R.drawable.ic_play_arrow_white_32dp);
        }
        bigView.setOnClickPendingIntent(R.id.notification_big_play, playPauseIntent);

        bigView.setOnClickPendingIntent(R.id.notification_big_forward, nextIntent);
        if ((rewindButtonsState == Playlist.TrackPosition.RIGHT || rewindButtonsState == Playlist.TrackPosition.ONE) && !repeat) {
            bigView.setImageViewResource(R.id.notification_big_forward, R.drawable.ic_fast_forward_white_off_32dp);
        } else {
            bigView.setImageViewResource(R.id.notification_big_forward, R.drawable.ic_fast_forward_white_32dp);
        }

        // Before Lollipop, the expanded view shows a close button only when paused. It sends the
        // same ACTION_DELETE as a swipe.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (isPlaying) {
                bigView.setViewVisibility(R.id.notification_big_close, View.GONE);
            } else {
                bigView.setViewVisibility(R.id.notification_big_close, View.VISIBLE);
                bigView.setOnClickPendingIntent(R.id.notification_big_close, makePendingIntent(ACTION_DELETE));
            }
        }

        Notification n = builder.build();
        // The expanded layout is attached to the built Notification directly, after the builder
        // has finished.
        n.bigContentView = bigView;
        return n;
    }

    public void showNotification(Track track, boolean isPlaying, boolean repeat, Playlist.TrackPosition rewindButtonsState, Bitmap image) {
        HitsBlender.log("showNotification: " + track.getTitle() + " isPlaying="+isPlaying);
        Notification notification = notificationLegacy(track, isPlaying, repeat, rewindButtonsState, image);
        // While playing, the service is made foreground with this notification. When paused,
        // stopForeground(false) keeps the notification on screen, and notify then reposts it under
        // the same id with the paused icons.
        if (isPlaying) {
            mService.startForeground(NOTIFY_ID, notification);
        } else {
            mService.stopForeground(false);
            mNotificationManager.notify(NOTIFY_ID, notification);
        }
    }

    public void removeNotification() {
        // cancelAll clears every notification this app has posted, not just NOTIFY_ID. cancel()
        // then ends foreground state.
        mNotificationManager.cancelAll();
        cancel();
    }
}
