package music.hitsblender.network.trackdownloader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import music.hitsblender.HitsBlender;

/**
 * Fetches one shoutcast stream over a raw socket and strips the metadata blocks. It writes the
 * audio to the task's stream until the stream title changes.
 */
class TrackDownloadRunnable implements Runnable {

    private final TrackDownloadTask mTrackTask;

    /**
     * Divides System.nanoTime() into whole seconds; only differences between two readings are
     * used.
     */
    private final long NANOS_PER_SECOND = 1000000000L;

    private static final int READ_BUFFER_SIZE = 8192;

    /**
     * Set by cancel() from another thread and read once per chunk in downloadTrack.
     */
    private volatile boolean mIsCanceled = false;

    /**
     * True from STARTED until downloadTrack leaves its loop, so a failure meanwhile ends as FAILED.
     */
    private boolean mStarted = false;

    TrackDownloadRunnable(TrackDownloadTask trackTask) {
        mTrackTask = trackTask;
    }

    public void cancel(){
        mIsCanceled = true;
    }

    public void run() {
        HitsBlender.log("Start to load track: " + mTrackTask.getTrackUrl());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            //check if the download is interrupted
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            Socket socket = null;
            // An exception after STARTED ends the download as FAILED; one before it is only
            // logged. The socket and output stream are closed either way.
            try {

                //get the url of the stream
                URL url = new URL(mTrackTask.getTrackUrl());

                //start the stream connection
                socket = installConnection(url);
                InputStream is = new BufferedInputStream(socket.getInputStream());

                //check if the thread is interrupted
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                //get the header of the shoutcast stream
                String res = getHeader(is);

                //if ICY status not ok, need to proceed to the url from Location tag
                if (!checkIcyStatusOk(res)) {
                    //get the redirect url from the Location: param if any
                    url = getRedirectUrl(res);
                    if (url == null) {
                        throw new IOException("Failed to get valid address\n" + res + "\non " + socket.getInetAddress());
                    }
                    //open connection by the new address
                    socket.shutdownInput();
                    socket.shutdownOutput();
                    socket.close();
                    // Cleared first, so a failed connect leaves no closed socket for finally.
                    socket = null;
                    socket = installConnection(url);
                    is = new BufferedInputStream(socket.getInputStream());

                    //check if the thread is interrupted
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    res = getHeader(is);

                    // A non-200 answer from the redirect target ends the attempt, so at most one
                    // redirect is followed.
                    if (!checkIcyStatusOk(res)) {
                        throw new IOException("Failed to get valid redirected address\n" + res + "\non" + socket.getInetAddress());
                    }
                }

                //get the shoutcast chunk length
                int chunkLength = getChunkLength(res);

                //download the track using the given chunk length
                downloadTrack(is, chunkLength);

            } catch (Exception ex) {
                HitsBlender.log(ex);
                if (mStarted) {
                    mTrackTask.handleDownloadState(TrackDownloadManager.DownloadState.FAILED);
                }
            } finally {
                try {
                    if (socket != null) {
                        socket.shutdownInput();
                        socket.shutdownOutput();
                        socket.close();
                    }
                    // The task's stream is closed after every run, so a task serves one download
                    // only.
                    if (mTrackTask.getOutputStream() != null) {
                        mTrackTask.getOutputStream().close();
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (InterruptedException ex) {
            HitsBlender.log(ex);
        }
    }

    /**
     * Opens a socket to the url and sends the stream request
     *
     * @throws InterruptedException
     */
    private Socket installConnection(URL url) throws IOException, InterruptedException {
        // getPort() is -1 when the URL names no port; then the scheme default is used, e.g. 80 for
        // http.
        Socket socket;
        //get the port
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        //connect the socket
        socket = new Socket(url.getHost(), port);
        OutputStream os = socket.getOutputStream();

        //emulate client: the path with its query, if any
        String path = url.getFile();
        if (path.isEmpty()) {
            path = "/";
        }
        // Icy-MetaData: 1 asks the server to interleave metadata blocks and send icy-metaint.
        // Without it, getChunkLength returns 0.
        String init =
                "GET " + path + " HTTP/1.0\r\n" +
                        "user-agent: WinampMPEG/5.09\r\n" +
                        "Icy-MetaData: 1\r\n" +
                        "Connection: keep-alive\r\n" + "\r\n";
        //write the emulating data
        os.write(init.getBytes());

        //check if the thread is interrupted
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return socket;
    }

    /**
     * @param res the response header
     * @return the url from the Location tag of a redirect response, null otherwise
     * @throws MalformedURLException
     */
    private URL getRedirectUrl(String res) throws MalformedURLException {
        // Prefix match on any 3xx status line, e.g. "HTTP/1.1 302 Found" matches "HTTP/1.1 3".
        String[] redirectTags = new String[]{"ICY/1.0 3", "ICY/1.1 3", "ICY 3",
                "HTTP/1.0 3", "HTTP/1.1 3", "HTTP 3"};
        boolean proceedToRedirect = false;
        URL res_url = null;
        for (String tag : redirectTags) {
            if (res.startsWith(tag)) {
                proceedToRedirect = true;
                break;
            }
        }
        //if redirect tag is found -
        if (proceedToRedirect) {
            //get the index of the redirect url
            String locationTag = "Location: ";
            int locationTagIndex = res.indexOf(locationTag);
            // The tag cannot sit at index 0 because the status line comes first.
            if (locationTagIndex > 0) {
                int locationIndexBegin = locationTagIndex + locationTag.length();
                int locationIndexEnd = res.indexOf("\r\n", locationIndexBegin);
                res_url = new URL(res.substring(locationIndexBegin, locationIndexEnd));
            }
        }
        return res_url;
    }

    /**
     * This method checks if the status of the response is one of the ICY or HTTP 200 OK statuses
     *
     * @param res the response from the url
     * @return true if the status is valid, false otherwise
     */
    private boolean checkIcyStatusOk(String res) {
        boolean icyStatusOk = false;
        String[] statuses = new String[]{"ICY 200 OK", "ICY/1.0 200 OK", "ICY/1.1 200 OK",
                "HTTP 200 OK", "HTTP/1.0 200 OK", "HTTP/1.1 200 OK"};
        for (String status : statuses) {
            // Prefix match is case-sensitive; "HTTP/1.1 200 OK" matches, "http/1.1 200 ok" does
            // not.
            if (res.startsWith(status)) {
                icyStatusOk = true;
                break;
            }
        }
        return icyStatusOk;
    }

    /**
     * This method reads the response header from the url
     *
     * @param is the input stream
     * @return the response header that should contain icy chunk part
     * @throws IOException
     */
    private String getHeader(InputStream is) throws IOException {
        // Reads one byte at a time, so nothing past the blank line is consumed and the audio stays
        // in the stream for downloadTrack. If the stream ends first, the partial header is
        // returned.
        byte[] tempBuff = new byte[1];
        StringBuilder tempRes = new StringBuilder();
        while (is.read(tempBuff) != -1) {
            tempRes.append(new String(tempBuff));
            if (tempRes.lastIndexOf("\r\n\r\n") != -1) {
                break;
            }
        }
        return tempRes.toString();
    }

    /**
     * Returns 0 when the header lacks the lowercase icy-metaint tag. A non-numeric value throws
     * NumberFormatException, which run() logs.
     */
    private int getChunkLength(String res) {
        //get the icy chunk part
        int chunkLength = 0;
        String metaIntTag = "icy-metaint:";
        int metaIntTagIndex = res.indexOf(metaIntTag);
        if (metaIntTagIndex > 0) {
            int metaIntBeginIndex = metaIntTagIndex + metaIntTag.length();
            int metaIntEndIndex = res.indexOf("\r\n", metaIntBeginIndex);
            String metaInt = res.substring(metaIntBeginIndex, metaIntEndIndex).trim();
            chunkLength = Integer.parseInt(metaInt);
        }
        return chunkLength;
    }

    /**
     * This method is used to download the track
     *
     * @param is          the input stream
     * @param chunkLength the chunk length by which metadata block occurs and should be ignored
     * @throws IOException
     * @throws InterruptedException
     */
    private void downloadTrack(InputStream is, int chunkLength) throws IOException, InterruptedException {
        // Zero means the header had no icy-metaint, so no metadata block can be found.
        if (chunkLength <= 0) {
            throw new IOException("Invalid metadata interval: " + chunkLength);
        }
        // Reads are capped at 8192 bytes. With a metaint of 16000, each chunk takes at least two
        // reads.
        byte[] readBuff = new byte[Math.min(chunkLength, READ_BUFFER_SIZE)];
        ByteArrayOutputStream tmpBuff = new ByteArrayOutputStream(Math.min(chunkLength, READ_BUFFER_SIZE));
        String currentTags = "";
        long startChunkTime = System.nanoTime() / NANOS_PER_SECOND;

        // STARTED is sent only after the header is parsed, so the manager tracks only tasks that
        // reached the data phase.
        mTrackTask.handleDownloadState(TrackDownloadManager.DownloadState.STARTED);
        mStarted = true;

        while (!mIsCanceled) {

            //check if the thread is interrupted
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            //read the chunk length of data
            tmpBuff.reset();
            int offset = 0;
            int remaining = chunkLength;
            int read_now;
            while (remaining > 0) {
                read_now = is.read(readBuff, 0, Math.min(remaining, readBuff.length));
                if (read_now == -1) {
                    throw new IOException("Data stream ended prematurely");
                }
                tmpBuff.write(readBuff, 0, read_now);
                remaining -= read_now;
                offset += read_now;
            }

            //read the tag len
            int tagLen = is.read();
            if (tagLen == -1) {
                throw new IOException("Data stream ended prematurely");
            }
            // The length byte counts 16-byte units: 0x02 gives 32 bytes, and 0xFF gives the
            // maximum of 4080.
            tagLen = 16 * (tagLen & 0xFF);
            //if the metadata block is empty - ignore it
            if (tagLen == 0) {
                tmpBuff.writeTo(mTrackTask.getOutputStream());
                continue;
            }

            //read the tag information
            byte[] strTags = new byte[tagLen];
            offset = 0;
            remaining = tagLen;
            read_now = 0;
            while (remaining > 0) {
                read_now = is.read(strTags, offset, remaining);
                if (read_now == -1) {
                    throw new IOException("Data stream ended prematurely");
                }
                remaining -= read_now;
                offset += read_now;
            }

            //get the tags string in artist - title format
            String tags = new String(strTags);
            // Keeps the text before the closing quote-semicolon, e.g. StreamTitle='A - B'; becomes
            // StreamTitle='A - B.
            tags = tags.substring(0, tags.indexOf("';"));
            // The first title containing " - " becomes the baseline; titles without " - " are
            // ignored.
            if (!currentTags.equals("")) {
                if (tags.contains(" - ")) {
                    if (!currentTags.equals(tags)) {
                        long endChunkTime = System.nanoTime() / NANOS_PER_SECOND;

                        //stop when the tags change after more than 10 sec of download
                        if (endChunkTime - startChunkTime > 10) {
                            break;
                        }
                        currentTags = tags;
                    }
                }
            } else {
                if (tags.contains(" - ")) {
                    currentTags = tags;
                }
            }
            //write the data in cache
            tmpBuff.writeTo(mTrackTask.getOutputStream());
        }
        mStarted = false;

        // A cancel ends as FAILED; only a title-change stop can end as COMPLETED.
        if (mIsCanceled) {
            mTrackTask.handleDownloadState(TrackDownloadManager.DownloadState.FAILED);
        } else {
            try {
                //check if the thread is interrupted
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                HitsBlender.log("Finished to load track " + mTrackTask.getTrack().getTitle() + " from url " + mTrackTask.getTrackUrl());
                mTrackTask.handleDownloadState(TrackDownloadManager.DownloadState.COMPLETED);
            } catch (Exception ex) {
                mTrackTask.handleDownloadState(TrackDownloadManager.DownloadState.FAILED);
            }
        }
    }
}
