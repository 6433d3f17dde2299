package music.hitsblender.network.trackdownloader;

import java.io.OutputStream;

import music.hitsblender.data.Track;

/**
 * Pairs a track with its output stream and the runnable that fills it. State changes are forwarded
 * to the manager singleton.
 */
public class TrackDownloadTask {

    private Track mTrack;
    private OutputStream mOutputStream;
    private TrackDownloadRunnable mTrackDownloadRunnable;
    private static TrackDownloadManager sDownloadManager;

    public TrackDownloadTask(Track track, OutputStream outputStream) {
        // The runnable receives this before the fields are set; it reads them only when run.
        mTrackDownloadRunnable = new TrackDownloadRunnable(this);
        sDownloadManager = TrackDownloadManager.getInstance();
        mTrack = track;
        mOutputStream = outputStream;
    }

    public void cancel(){
        mTrackDownloadRunnable.cancel();
    }

    public Track getTrack(){
        return mTrack;
    }

    public String getTrackUrl(){
        return mTrack.getStreamUrl();
    }

    public OutputStream getOutputStream(){
        return mOutputStream;
    }

    public Runnable getRunnable(){
        return mTrackDownloadRunnable;
    }

    public void handleDownloadState(TrackDownloadManager.DownloadState state){
        sDownloadManager.handleState(this, state);
    }
}
