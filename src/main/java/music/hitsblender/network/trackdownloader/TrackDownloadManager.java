package music.hitsblender.network.trackdownloader;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import music.hitsblender.HitsBlender;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Track;

/**
 * This class downloads tracks in background using Socket
 * <p/>
 * After 1 track is downloaded, it informs its registered listener that the track is downloaded
 */
public class TrackDownloadManager {

    //current tasks list
    private static ArrayList<TrackDownloadTask> mCurrentTasks = new ArrayList<TrackDownloadTask>();

    //instance
    private static final TrackDownloadManager sInstance = new TrackDownloadManager();

    //max count of simultaneous download threads
    private static int MAX_ACTIVE_TASK_COUNT;

    //the state of the download
    public enum DownloadState {FAILED, STARTED, COMPLETED};

    // A queue of Runnables for downloading tracks
    private BlockingQueue<Runnable> mDownloadWorkQueue;

    //a manager for the pool of the download threads
    private ThreadPoolExecutor mDownloadThreadPool;

    //the listener to handle download state changes
    private OnDownloadStateChangedListener mListener;


    /**
     * The pool size is read once, when this singleton is built at class load. Core and max are
     * equal, so the pool never grows past it. Extra runnables wait in the unbounded queue, and the
     * 1-second keep-alive never applies.
     */
    private TrackDownloadManager() {
        MAX_ACTIVE_TASK_COUNT = HitsBlender.readTaskCountLimit();
        mDownloadWorkQueue = new LinkedBlockingQueue<Runnable>();
        mDownloadThreadPool = new ThreadPoolExecutor(
                MAX_ACTIVE_TASK_COUNT, MAX_ACTIVE_TASK_COUNT, 1, TimeUnit.SECONDS, mDownloadWorkQueue);
    }

    /**
     * @return the instance of the TrackDownloadManager
     */
    public static TrackDownloadManager getInstance() {
        return sInstance;
    }

    /**
     * Starts the track download
     *
     * @param track the track to download
     * @return true if downloading could be started, false otherwise
     */
    public static boolean startDownload(Track track) {
        HitsBlender.log("startDownload: " + track.getStreamUrl());
        // The lock ties the active-count check to the submit, and serialises starts with
        // handleState and listener changes.
        synchronized (sInstance) {
            //execute the download task only if the current tasks count doesnt exceed MAX_ACTIVE_TASK_COUNT
            if (sInstance.mDownloadThreadPool.getActiveCount() < MAX_ACTIVE_TASK_COUNT) {
                //get the output stream of the track
                OutputStream output = track.getTrackOutputStream();
                if (output != null) {
                    //construct the track download task
                    TrackDownloadTask trackTask = new TrackDownloadTask(track, output);
                    try {
                        //add task in the queue
                        sInstance.mDownloadThreadPool.execute(trackTask.getRunnable());
                    } catch (RejectedExecutionException ex) {
                        HitsBlender.log(ex);
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Sets the listener to download state changes
     *
     * @param listener the listener instance
     */
    public static void setOnDownloadStateChangedListener(OnDownloadStateChangedListener listener) {
        synchronized (sInstance) {
            sInstance.mListener = listener;
        }
    }

    /**
     * This method is used to handle states of the TrackDownloadTask
     * It informs the listener about the state change and when there are no downloads in progress
     *
     * @param state the download state
     */
    public void handleState(TrackDownloadTask trackTask, DownloadState state) {
        // Called from download threads. The lock keeps mCurrentTasks and the callbacks in one
        // order. A listener must be set before any task reaches STARTED, because it is called
        // without a null check.
        synchronized (sInstance) {
            switch (state) {
                case STARTED:
                    mCurrentTasks.add(trackTask);
                    sInstance.mListener.onDownloadStarted(trackTask);
                    break;
                case COMPLETED:
                    sInstance.mListener.onDownloadComplete(trackTask);
                    mCurrentTasks.remove(trackTask);
                    // COMPLETED and FAILED both fire onAllDownloadsComplete once the list empties,
                    // so the last task to end, either way, triggers it.
                    if (mCurrentTasks.size() == 0) {
                        sInstance.mListener.onAllDownloadsComplete();
                    }
                    break;
                case FAILED:
                    sInstance.mListener.onDownloadFailed(trackTask);
                    mCurrentTasks.remove(trackTask);
                    if (mCurrentTasks.size() == 0) {
                        sInstance.mListener.onAllDownloadsComplete();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void cancelDownload(String trackId){

        // Only the first task with a matching track id is flagged. The runnable checks the flag
        // once per chunk, so it stops at its next metadata block.
        for (TrackDownloadTask task: copyCurrentTasks()) {
            if (task.getTrack().getId().equals(trackId)){
                task.cancel();
                break;
            }
        }
    }

    /**
     * A copy taken under the lock that download threads hold while they change the list.
     */
    private static ArrayList<TrackDownloadTask> copyCurrentTasks() {
        synchronized (sInstance) {
            return new ArrayList<TrackDownloadTask>(mCurrentTasks);
        }
    }

    /**
     * @return current downloads count
     */
    public static int getCurrentDownloadsCount() {
        return mCurrentTasks.size();
    }

    /**
     * Removes only runnables still waiting to start; running downloads continue.
     */
    public static void clearQueue() {
        sInstance.mDownloadWorkQueue.clear();
    }

    public static void cancelAllCurrentDownloads(){

        // Waiting runnables are dropped before running ones are flagged.
        clearQueue();

        //favorite tracks keep downloading
        for (TrackDownloadTask task: copyCurrentTasks()) {
            Track track = Playlist.getTrack(task.getTrack().getId());
            // A task whose track is no longer in the playlist is cancelled as well.
            if (track == null || !track.isFavorite()){
                task.cancel();
            }
        }
    }

    /**
     * Callbacks run on the download thread while the manager's lock is held.
     */
    public interface OnDownloadStateChangedListener {

        public void onDownloadStarted(TrackDownloadTask task);

        public void onDownloadComplete(TrackDownloadTask task);

        public void onDownloadFailed(TrackDownloadTask task);

        public void onAllDownloadsComplete();
    }

}
