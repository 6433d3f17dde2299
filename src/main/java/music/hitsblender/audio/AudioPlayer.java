/*
 * Plays the app's tracks one at a time and picks which one comes next from the playlist under the
 * current repeat and shuffle settings. Public calls set mCurrentTrack, save its id and start a new
 * Decoder task through playCurrentTrack, which cancels any earlier task so that only one decodes.
 * Each Decoder reads mCurrentTrack on a pool thread, feeds the file through MediaExtractor and
 * MediaCodec, and writes the PCM into an AudioTrack. When a track ends, the task itself calls
 * playNextTrack(true), which chains playback. State changes go to the listener and out as local
 * broadcasts.
 */
package music.hitsblender.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import music.hitsblender.HitsBlender;
import music.hitsblender.data.Playlist;
import music.hitsblender.data.Subscription;
import music.hitsblender.data.Track;
import music.hitsblender.network.imageloader.ImageFetcher;

@SuppressWarnings("WeakerAccess")
public class AudioPlayer {

    private static final float FADE_DURATION = 5000;
    private PlayerStateListener mPlayerStateListener;
    /**
     * Shared with the Decoder thread, which reads it once when it starts. Null means no track is
     * chosen, and getCurrentTrack then falls back to the playlist default.
     */
    private Track mCurrentTrack;
    private RepeatState mRepeat = RepeatState.OFF;
    private boolean mShuffle = false;
    private Context mContext;
    /**
     * Set after a selection change or a release, so that the next play() starts a new Decoder for
     * mCurrentTrack instead of resuming the paused one. play() clears it.
     */
    private boolean mResetPlaying = true;
    /**
     * The single live decoding task, or null before the first play. Each playCurrentTrack cancels
     * the old task and replaces it.
     */
    private Decoder mDecoderTask;

    public AudioPlayer(Context context, PlayerStateListener playerStateListener,
                       AudioManager audioManager) {
        mPlayerStateListener = playerStateListener;
        mContext = context;

        // The saved values are assigned directly, so the playlist is not reshuffled here as
        // shuffleOn would do.
        mShuffle = HitsBlender.readShuffleState();
        mRepeat = HitsBlender.readRepeatState();
    }

    public Track getCurrentTrack() {
        HitsBlender.log("AudioPlayer: getCurrentTrack");
        // Storing the default track makes a later play() start that track.
        if (mCurrentTrack == null) {
            mCurrentTrack = Playlist.getDefaultTrack();
        }
        return mCurrentTrack;
    }

    public boolean shuffle() {
        return mShuffle;
    }

    public void shuffleOn(boolean value) {
        mShuffle = value;
        // Shuffling or restoring the playlist changes what getPlaylist returns, and so which track
        // getNextTrack and getPreviousTrack pick. The value is saved for the next construction.
        if (mShuffle) {
            Playlist.shufflePlaylist();
        } else {
            Playlist.resetPlaylist();
        }
        HitsBlender.saveShuffleState(mShuffle);
    }

    public void playAll() {
        Playlist.setPlayingAll();
        // If the list is empty, playTrack gets null, returns false and nothing starts.
        playTrack(Playlist.getFirstTrack(), false);
    }

    public void blendAll() {
        Playlist.setPlayingAll();
        Playlist.getPlaylist(mShuffle);
        // Repeat ON and shuffle are set before element 0 is taken, so the start comes from the
        // shuffled list and playback wraps at its end.
        repeatState(RepeatState.ON);
        shuffleOn(true);
        playTrack(Playlist.getPlaylist(mShuffle).get(0), false);
    }

    /**
     * A paused task is cancelled too, so it lets go of its codec and audio output.
     */
    public void resetPlaying() {
        if (mDecoderTask != null) {
            mDecoderTask.cancel(true);
        }
        Playlist.resetPlayingSubscription();
        ImageFetcher.resetTransitionDrawable();
        mCurrentTrack = null;
        HitsBlender.saveCurrentTrack(null);
    }

    /**
     * Moves the selection without starting audio: listeners learn the new track, and mResetPlaying
     * makes the next play() decode it. Returns false and changes nothing when getNextTrack finds
     * no track.
     */
    public boolean selectNext() {
        boolean result = true;
        Track track = getNextTrack(Playlist.getPlaylist(mShuffle));
        if (track == null) {
            result = false;
        } else {
            mCurrentTrack = track;
            HitsBlender.saveCurrentTrack(mCurrentTrack.getId());
            broadcastCurrentTrackInfo();
            mResetPlaying = true;
        }
        return result;
    }

    /**
     * Works like selectNext, but uses getPreviousTrack.
     */
    public boolean selectPrevious() {
        boolean result = true;
        Track track = getPreviousTrack(Playlist.getPlaylist(mShuffle));
        if (track == null) {
            result = false;
        } else {
            mCurrentTrack = track;
            HitsBlender.saveCurrentTrack(mCurrentTrack.getId());
            broadcastCurrentTrackInfo();
            mResetPlaying = true;
        }
        return result;
    }

    public RepeatState repeatState() {
        return mRepeat;
    }

    public void repeatState(RepeatState value) {
        // Stored before anything else, so the next getNextTrack or getPreviousTrack call uses the
        // new mode.
        mRepeat = value;
        mPlayerStateListener.onPlayerStateChanged(true);
        HitsBlender.saveRepeatState(mRepeat);
    }

    /**
     * Sends only a local broadcast; callers notify the listener separately.
     */
    private void broadcastPlayerStateInfo(boolean playing) {
        Intent localIntent = new Intent(
                "ru.whitecode.hitsblender.ACTION.PLAYER_STATE");
        localIntent.putExtra("player_state", playing);

        LocalBroadcastManager.
                getInstance(mContext).
                sendBroadcast(localIntent);
    }

    private void broadcastCurrentTrackInfo() {
        // Nothing is sent when no track is selected. Otherwise the track id is broadcast before
        // the listener hears of the change.
        if (mCurrentTrack != null) {
            Intent localIntent = new Intent(
                    "ru.whitecode.hitsblender.ACTION.CURRENT_TRACK_INFO");
            localIntent.putExtra("track_id", mCurrentTrack.getId());

            LocalBroadcastManager.
                    getInstance(mContext).
                    sendBroadcast(localIntent);

            mPlayerStateListener.onCurrentTrackChanged(mCurrentTrack);
        }
    }

    private boolean playCurrentTrack(boolean withFading) {
        // Cancelling with interruption makes the old task's loop stop at its next isCancelled
        // check and then release its codec and output. The new task plays whatever mCurrentTrack
        // holds when it runs.
        if (mDecoderTask != null) {
            mDecoderTask.cancel(true);
        }
        mDecoderTask = new Decoder();

        mDecoderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    public boolean playTrack(Track track, boolean withFading) {
        boolean result;
        // A null track returns false and leaves the current playback and selection untouched.
        if (track == null) {
            result = false;
        } else {
            mCurrentTrack = track;
            HitsBlender.saveCurrentTrack(mCurrentTrack.getId());
            result = playCurrentTrack(withFading);
        }
        return result;
    }

    public boolean isPlaying() {
        // True only while a task exists, has not been cancelled and has its pause flag clear.
        return (mDecoderTask != null) && !mDecoderTask.isCancelled() && !mDecoderTask.isPaused();
    }

    public boolean playFavourite(Track favourite) {
        boolean result = false;
        // The favourites mode is set even when favourite is null; in that case a stop is reported
        // and false is returned.
        Playlist.setPlayingFavorites();
        if (favourite != null) {
            result = playTrack(favourite, false);
        } else {
            mPlayerStateListener.onPlayerStateChanged(false);
            broadcastPlayerStateInfo(false);
        }
        return result;
    }

    public void blendSubscription(Subscription subscription) {
        if (subscription == null) {
            mPlayerStateListener.onPlayerStateChanged(false);
            broadcastPlayerStateInfo(false);
        } else {
            Playlist.setPlayingSubscription(subscription);
            Playlist.getPlaylist(mShuffle);
            shuffleOn(true);
            repeatState(RepeatState.ON);
            playTrack(Playlist.getPlaylist(mShuffle).get(0), false);
        }
    }

    public void playSubscription(Subscription subscription) {
        if (subscription == null) {
            mPlayerStateListener.onPlayerStateChanged(false);
            broadcastPlayerStateInfo(false);
        } else {
            HitsBlender.log("AudioPlayer: playSubscription: " + subscription.getTitle());
            // Plays the subscription from its own first track and keeps the current shuffle and
            // repeat settings.
            Playlist.setPlayingSubscription(subscription);
            playTrack(subscription.getFirstTrack(), false);
        }
    }

    public void play() {
        HitsBlender.log("AudioPlayer: play()");
        // A new task starts when no track is chosen, after a selection change or release, while a
        // task is already playing, or when no task exists. Only a live, paused task is resumed by
        // clearing its flag. The playing state is reported here in that case because no new task
        // will report it.
        if ((mCurrentTrack == null) || mResetPlaying || isPlaying() || mDecoderTask == null) {
            mResetPlaying = false;
            playCurrentTrack(false);
        } else {
            mDecoderTask.pause(false);
            broadcastPlayerStateInfo(true);
            mPlayerStateListener.onPlayerStateChanged(true);
        }
    }

    public void pause() {
        HitsBlender.log("AudioPlayer: pause()");
        if ((mCurrentTrack != null) && isPlaying()) {
            if (mDecoderTask != null) {
                // Only sets the task's flag; the decode loop then stops feeding the codec and the
                // AudioTrack until play() clears it.
                mDecoderTask.pause(true);
            }
            broadcastPlayerStateInfo(false);
            mPlayerStateListener.onPlayerStateChanged(false);
        }
    }

    private Track getNextTrack(ArrayList<Track> list) {
        Track selectedTrack = null;
        if (list.size() >= 1) {
            // ONE, or ON with a single track, repeats the current track, which may be null. A
            // deleted track, e.g. one whose file could not be opened, is not repeated.
            if ((mRepeat == RepeatState.ONE || (mRepeat == RepeatState.ON && list.size() == 1))
                    && (mCurrentTrack == null || Playlist.getAllTracks().contains(mCurrentTrack))) {
                selectedTrack = mCurrentTrack;
            } else {
                // indexOf gives -1 when the current track is not in the list, so the first entry
                // is picked. Example with three tracks and the current one at index 2: index 3 is
                // past the end, so repeat ON wraps to index 0 and OFF returns null.
                int indexOfCurrentTrack = list.indexOf(mCurrentTrack);
                int indexOfNextTrack = indexOfCurrentTrack + 1;
                if (indexOfNextTrack <= list.size() - 1) {
                    selectedTrack = list.get(indexOfNextTrack);
                } else if (mRepeat == RepeatState.ON) {
                    selectedTrack = list.get(0);
                }
            }
        }
        return selectedTrack;
    }

    public boolean playNextTrack(boolean autoMode) {
        boolean result = false;

        HitsBlender.log("AudioPlayer: playNextTrack auto=" + autoMode);
        ArrayList<Track> list = Playlist.getPlaylist(mShuffle);
        Track track = getNextTrack(list);

        if (track == null) {
            // autoMode is true when the Decoder calls this at the end of a track or after a source
            // fails to open. Only then is a stop reported when there is no next track; a manual
            // call just returns false.
            if (autoMode) {
                mPlayerStateListener.onPlayerStateChanged(false);
                broadcastPlayerStateInfo(false);
            }
        } else {
            playTrack(track, true);
            result = true;
        }
        return result;
    }

    private Track getPreviousTrack(ArrayList<Track> list) {
        Track selectedTrack = null;
        if (list.size() >= 1) {

            if (mRepeat == RepeatState.ONE || (mRepeat == RepeatState.ON && list.size() == 1)) {
                selectedTrack = mCurrentTrack;
            } else {
                // A current track that is missing from the list gives index -2, which is treated
                // like the start of the list. Repeat ON then wraps to the last entry, e.g. index 4
                // of five; otherwise null is returned.
                int indexOfCurrentTrack = list.indexOf(mCurrentTrack);
                int indexOfPreviousTrack = indexOfCurrentTrack - 1;
                if (indexOfPreviousTrack >= 0) {
                    selectedTrack = list.get(indexOfPreviousTrack);
                } else if (mRepeat == RepeatState.ON) {
                    selectedTrack = list.get(list.size() - 1);
                }
            }
        }
        return selectedTrack;
    }

    public boolean playPreviousTrack() {
        boolean result = false;
        ArrayList<Track> list = Playlist.getPlaylist(mShuffle);
        Track selectedTrack = getPreviousTrack(list);

        if (selectedTrack != null) {
            playTrack(selectedTrack, false);
            result = true;
        }
        return result;
    }

    public void release() {
        if (mDecoderTask != null) {
            // Stops decoding; mResetPlaying makes a later play() start a fresh task rather than
            // resume the cancelled one.
            mDecoderTask.cancel(true);
            mResetPlaying = true;
        }
    }

    /**
     * In getNextTrack, OFF stops at the end of the list, ON wraps around, and ONE keeps returning
     * the current track.
     */
    public enum RepeatState {
        OFF, ON, ONE
    }

    public interface PlayerStateListener {
        /**
         * on is true when playback has started or resumed, and false when it has paused or
         * stopped.
         */
        void onPlayerStateChanged(boolean on);

        void onCurrentTrackChanged(Track track);
    }

    /**
     * Each task decodes one track and is then discarded, since an AsyncTask can run only once.
     */
    private class Decoder extends AsyncTask<Void, Void, Void> {

        private MediaCodec mMediaCodec;
        private MediaExtractor mMediaExtractor;
        private int mInputBufferIndex;
        private AudioTrack mAudioTrack;
        /**
         * Written by pause() on the caller's thread and read by the decode loop on the background
         * thread.
         */
        private boolean mPause = false;

        @Override
        protected Void doInBackground(Void... voids) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // The track this task plays: a reset or another track may change mCurrentTrack meanwhile.
            Track track = mCurrentTrack;
            if (track != null) {
                try {

                    mMediaExtractor = new MediaExtractor();

                    // If the source cannot be opened, the track is deleted and the next one is
                    // started from this background thread, before any codec exists. The stream is
                    // closed once the extractor has it.
                    try (FileInputStream in = track.getTrackInputStream()) {
                        mMediaExtractor.setDataSource(in.getFD());
                    } catch (Exception ex) {
                        track.delete();
                        playNextTrack(true);
                        cancel(true);
                        release(true);
                        return null;
                    }

                    // Only the extractor's first track is decoded, and its format decides the
                    // codec and the output settings.
                    MediaFormat mediaFormat = mMediaExtractor.getTrackFormat(0);
                    String mime = mediaFormat.getString(MediaFormat.KEY_MIME);

                    // Cancel checks between setup steps let a task that was replaced during setup
                    // release its resources before any audio starts.
                    if (isCancelled()) {
                        release(true);
                        return null;
                    }

                    mMediaCodec = MediaCodec.createDecoderByType(mime);
                    mMediaCodec.configure(mediaFormat, null, null, 0);
                    mMediaCodec.start();
                    ByteBuffer[] codecInputBuffers = mMediaCodec.getInputBuffers();
                    ByteBuffer[] codecOutputBuffers = mMediaCodec.getOutputBuffers();

                    // A channel count of one selects mono; any other count is played as stereo.
                    // Samples are written as 16-bit PCM at the source rate, e.g. 44100 Hz.
                    int channelConfiguration = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ?
                            AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                    int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                    HitsBlender.log("AudioPlayer: getSampleRate=" + sampleRate);

                    // The buffer is the platform minimum for these settings. In stream mode each
                    // write blocks until the chunk is queued, which paces the loop to playback
                    // speed.
                    int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);
                    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);

                    if (isCancelled()) {
                        release(true);
                        return null;
                    }

                    mAudioTrack.play();
                    mMediaExtractor.selectTrack(0);

                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    boolean sawInputEOS = false;
                    boolean sawOutputEOS = false;
                    int noOutputCounter = 0;
                    int noOutputCounterLimit = 50;

                    // Playback is counted and reported only after setup has succeeded.
                    HitsBlender.registerPlay();

                    broadcastCurrentTrackInfo();
                    broadcastPlayerStateInfo(true);
                    mPlayerStateListener.onPlayerStateChanged(true);

                    HitsBlender.log("Start playing: " + track.getTitle());

                    // decoding loop
                    while (!sawOutputEOS && noOutputCounter < noOutputCounterLimit && !isCancelled()) {
                        if (mPause == false) {
                            noOutputCounter++;
                            //putting buffers into codec for decode
                            if (!sawInputEOS) {
                                // Each try waits up to 1000 microseconds for a free input buffer;
                                // if none is free, only the output side runs in this iteration.
                                mInputBufferIndex = mMediaCodec.dequeueInputBuffer(1000);
                                if (mInputBufferIndex >= 0) {
                                    ByteBuffer dstBuf = codecInputBuffers[mInputBufferIndex];

                                    int sampleSize = mMediaExtractor.readSampleData(dstBuf, 0);

                                    long presentationTimeUs = 0;
                                    // A negative size marks the end of input. An empty buffer with
                                    // the end-of-stream flag is queued so the codec drains its
                                    // remaining output, and the extractor is no longer advanced.
                                    if (sampleSize < 0) {
                                        sawInputEOS = true;
                                        sampleSize = 0;
                                    } else {
                                        presentationTimeUs = mMediaExtractor.getSampleTime();
                                    }
                                    mMediaCodec.queueInputBuffer(mInputBufferIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                                    if (!sawInputEOS) mMediaExtractor.advance();

                                }
                            } // !sawInputEOS

                            //getting buffers from codec
                            int res = mMediaCodec.dequeueOutputBuffer(bufferInfo, 1000);
                            if (res >= 0) {
                                // Only a non-empty output buffer resets the idle counter.
                                if (bufferInfo.size > 0) noOutputCounter = 0;

                                int outputBufIndex = res;
                                ByteBuffer outBuf = codecOutputBuffers[outputBufIndex];

                                // The decoded bytes are copied out before the buffer is handed
                                // back, since the codec may reuse it after releaseOutputBuffer.
                                byte[] chunk = new byte[bufferInfo.size];
                                outBuf.get(chunk);
                                outBuf.clear();
                                if (chunk.length > 0) {
                                    mAudioTrack.write(chunk, 0, chunk.length);
                                }
                                mMediaCodec.releaseOutputBuffer(outputBufIndex, false);
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    sawOutputEOS = true;
                                }
                            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                // The array is fetched again because later output indices refer to
                                // the new array.
                                codecOutputBuffers = mMediaCodec.getOutputBuffers();

                            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                // The new format is read but not applied; the AudioTrack keeps the
                                // rate and channels taken from the extractor.
                                mMediaCodec.getOutputFormat();
                            }
                        }
                    }  // while decoding

                    HitsBlender.log("Playing finished: " + track.getTitle());
                    // A loop that ended without cancellation, at end of stream or at the idle
                    // limit, chains to the next track. That call replaces mDecoderTask with a new
                    // task.
                    if (!isCancelled()) {
                        playNextTrack(true);
                    }
                    cancel(true);
                    release(true);

                } catch (IOException e) {
                    // No decoder for the format: the task ends and the stop is reported.
                    e.printStackTrace();
                    cancel(true);
                    release(true);
                    mPlayerStateListener.onPlayerStateChanged(false);
                    broadcastPlayerStateInfo(false);
                }
            }
            return null;
        }

        /**
         * The codec is stopped and released only when asked. An IllegalStateException from a codec
         * in the wrong state is logged, not thrown. The AudioTrack and the extractor are released
         * in every case.
         */
        private void release(Boolean codecRelease) {
            if (mMediaCodec != null && codecRelease) {
                try {
                    mMediaCodec.stop();
                    mMediaCodec.release();
                } catch (IllegalStateException ex) {
                    HitsBlender.log(ex);
                }
            }
            if (mAudioTrack != null) {
                // flush discards queued audio that has not played yet, before the output is
                // released.
                mAudioTrack.flush();
                mAudioTrack.release();
            }
            if (mMediaExtractor != null) {
                mMediaExtractor.release();
            }
        }

        public void pause(boolean value) {
            // The loop reads the flag at its next iteration.
            mPause = value;
        }

        public boolean isPaused() {
            return mPause;
        }
    }

}
