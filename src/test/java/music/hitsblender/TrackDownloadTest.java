package music.hitsblender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import music.hitsblender.data.Track;
import music.hitsblender.network.trackdownloader.TrackDownloadManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The stream download's request, status and redirect handling, and where its title rules end it. */
@RunWith(RobolectricTestRunner.class)
public class TrackDownloadTest {

    private ServerSocket mServer;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        Host.start();
        mServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = mServer.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (Exception closed) {
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.close();
        Host.stop();
    }

    /** A tiny station: 4-byte audio chunks (every byte = the chunk's number), each followed by its metadata block. */
    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            StringBuilder head = new StringBuilder();
            for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; ) head.append((char) c);
            mRequests.add(head.toString());
            String path = head.toString().split(" ")[1];
            if (path.equals("/moved")) {
                out.write(("HTTP/1.0 302 Found\r\nLocation: http://127.0.0.1:" + mServer.getLocalPort() + "/icy\r\n\r\n").getBytes());
                return;
            }
            out.write((path.equals("/icy") || path.equals("/cut") || path.equals("/plain") ? "ICY 200 OK" : "HTTP/1.0 404 Not Found").getBytes());
            out.write((path.equals("/plain") ? "\r\nicy-name:Test FM\r\n\r\n" : "\r\nicy-name:Test FM\r\nicy-metaint:4\r\n\r\n").getBytes());
            block(out, 1, "StreamTitle='A - One';");
            block(out, 2, "StreamTitle='A - Two';");
            block(out, 3, "");
            out.flush();
            Thread.sleep(11000);
            if (path.equals("/cut")) return;
            block(out, 4, "StreamTitle='Jingle';");
            block(out, 5, "StreamTitle='A - Two';");
            block(out, 6, "StreamTitle='B - Three';");
        } catch (Exception ignored) {
        }
    }

    private static void block(OutputStream out, int number, String meta) throws Exception {
        byte[] audio = new byte[4];
        Arrays.fill(audio, (byte) number);
        out.write(audio);
        int units = (meta.length() + 15) / 16;
        out.write(units);
        out.write(Arrays.copyOf(meta.getBytes(StandardCharsets.UTF_8), units * 16));
    }

    private Track download(String path) {
        Track track = Track.fromJson("{\"data\":{\"track_id\":\"" + path.substring(1) + "\",\"artist_id\":\"501\",\"stream_url\":\"http://127.0.0.1:"
                + mServer.getLocalPort() + path + "\",\"bitrate\":128}}");
        assertTrue(TrackDownloadManager.startDownload(track));
        track.save(new ArrayList<>());
        return track;
    }

    private static byte[] bytes(Track track) throws Exception {
        return Files.readAllBytes(((File) track.getFile()).toPath());
    }

    @Test
    public void streamsAreFollowedStrippedAndEndedByTheTitleRules() throws Exception {
        Track icy = download("/icy");
        Track moved = download("/moved");
        Track missing = download("/missing?page=2");
        Track cut = download("/cut");
        Track plain = download("/plain");
        List<String> deleted = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent.getStringExtra("DELETED_TRACK"));
            }
        }, new IntentFilter("ru.whitecode.hitsblender.ACTION.PLAYLIST_CHANGED"));

        assertTrue(Host.runUntil(null, () -> icy.isFullDownloaded() && moved.isFullDownloaded(), 40000));
        byte[] expected = {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
        assertArrayEquals(expected, bytes(icy));
        assertArrayEquals(expected, bytes(moved));
        assertFalse(missing.isFullDownloaded());
        assertEquals(0, bytes(missing).length);
        // A stream whose header has no icy-metaint is refused at its header, as the 404 is.
        assertFalse(plain.isFullDownloaded());
        assertEquals(0, bytes(plain).length);
        // A stream cut after the recording started ends as FAILED: the partial track goes and the playlist is told.
        assertTrue(Host.runUntil(null, () -> TrackDownloadManager.getCurrentDownloadsCount() == 0 && PlaylistTest.gone(cut)
                && deleted.contains("cut"), 10000));

        assertEquals(6, mRequests.size());
        for (String request : mRequests) {
            assertTrue(request, request.matches("GET /(icy|moved|missing\\?page=2|cut|plain) HTTP/1\\.0\r\n(?s).*Icy-MetaData: 1\r\n.*"));
        }
    }
}
