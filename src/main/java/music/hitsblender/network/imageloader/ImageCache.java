/*
 * Keeps images at two levels for the image loader: decoded bitmaps in memory, and encoded files in
 * a directory, each named by the MD5 of its URL. put writes both levels. get falls back from
 * memory to disk and copies a disk hit into memory. ImageCacheParams supplies the directory under
 * the app cache dir and the memory share once, at construction.
 */
package music.hitsblender.network.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import music.hitsblender.HitsBlender;

/**
 * A memory LruCache of decoded images plus a disk cache of their encoded bytes, one file per URL.
 * The disk cache is trimmed to DISK_CACHE_SIZE, least recently used first, on flush().
 */
public class ImageCache {

    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;
    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;

    ImageCache(ImageCacheParams params) {
        mDiskCacheDir = params.mDiskCacheDir;
        // The budget is in kilobytes: with the default 0.1 and a 256 MB heap, 0.1 × 268435456 /
        // 1024 = 26214 KB, and never below 1.
        int kilobytes = (int) (params.mMemCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
        mMemoryCache = new LruCache<String, Bitmap>(Math.max(1, kilobytes)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each entry costs its byte count in kilobytes, at least 1, to match the kilobyte
                // budget; a 100×100 ARGB_8888 bitmap costs 40000 / 1024 = 39.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    Bitmap getFromMemory(String url) {
        return mMemoryCache.get(url);
    }

    Bitmap get(String url) {
        Bitmap bitmap = mMemoryCache.get(url);
        File file = getFile(url);
        if (bitmap == null && file.isFile()) {
            // Touching the file on a disk read marks it as recently used, so flush keeps it ahead
            // of older files.
            file.setLastModified(System.currentTimeMillis());
            try (FileInputStream in = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                HitsBlender.log(e);
            }
            if (bitmap != null) mMemoryCache.put(url, bitmap);
        }
        return bitmap;
    }

    void put(String url, Bitmap bitmap, byte[] data) {
        mMemoryCache.put(url, bitmap);
        mDiskCacheDir.mkdirs();
        try {
            // The bytes go to a temp file first and only then are renamed to the URL's name, so
            // get does not decode a file still being written; a failed rename drops the temp file.
            File tmp = File.createTempFile("img", null, mDiskCacheDir);
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
            }
            if (!tmp.renameTo(getFile(url))) tmp.delete();
        } catch (IOException e) {
            HitsBlender.log(e);
        }
    }

    void flush() {
        File[] files = mDiskCacheDir.listFiles();
        if (files == null) return;
        final Map<File, Long> lastUsed = new HashMap<File, Long>();
        // Times are read once before sorting, so the comparator sees one fixed value per file even
        // if files are touched meanwhile.
        for (File file : files) lastUsed.put(file, file.lastModified());
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return lastUsed.get(b).compareTo(lastUsed.get(a));
            }
        });
        long size = 0;
        // Files come newest first and their sizes accumulate; every file after the running total
        // passes 10 MB is deleted. For example, files of 6, 3 and 4 MB keep the first two (9 MB)
        // and delete the third (13 MB).
        for (File file : files) {
            size += file.length();
            if (size > DISK_CACHE_SIZE) file.delete();
        }
    }

    void close() {
        mMemoryCache.evictAll();
    }

    private File getFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // The name is the digest as unsigned hex; leading zero digits are dropped, which still
            // gives each URL one stable name.
            return new File(mDiskCacheDir, new BigInteger(1, digest).toString(16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class ImageCacheParams {

        private final File mDiskCacheDir;
        private float mMemCacheSizePercent = 0.1f;

        public ImageCacheParams(Context context, String uniqueName) {
            mDiskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /**
         * @param percent the share of Runtime.maxMemory() for the memory cache, e.g. 0.1f
         */
        public void setMemCacheSizePercent(float percent) {
            mMemCacheSizePercent = percent;
        }
    }
}
