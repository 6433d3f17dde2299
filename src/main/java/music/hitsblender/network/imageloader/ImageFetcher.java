/*
 * Downloads the raw bytes of an image over HTTP(S) for ImageWorker's background download path. It
 * returns null for any non-200 status or error, so the caller skips decoding and caching.
 */
package music.hitsblender.network.imageloader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import music.hitsblender.HitsBlender;

/**
 * An ImageWorker that fetches images from http(s) URLs.
 */
public class ImageFetcher extends ImageWorker {

    private static final int TIMEOUT = 10000;

    public ImageFetcher(Context context) {
        super(context);
    }

    @Override
    protected byte[] fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Timeouts of 10 s bound both connecting and each read; any status but 200 yields null
            // without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (Exception e) {
            HitsBlender.log(e);
            return null;
        } finally {
            // The connection is released on every path, including the early null return.
            if (connection != null) connection.disconnect();
        }
    }
}
