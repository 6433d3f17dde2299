/*
 * Loads images by URL for list rows and for a pair of player cover views, using a three-thread
 * pool for blocking work and a main-looper Handler to touch views. download checks the ImageCache,
 * then calls the subclass's fetch, then decodes and stores the result. downloadAsync and
 * updatePlayer run download on the pool and post the bitmap back. mRequests and the static
 * mPlayerUrl record each target's latest URL so stale results are dropped, and cropDrawable turns
 * the current cover into a centre-cropped background.
 */
package music.hitsblender.network.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images on a small thread pool and delivers them to ImageViews on the main thread, through
 * an optional ImageCache. A view shows only the result of the URL it last asked for.
 */
public abstract class ImageWorker {

    private static final int FADE_IN_TIME = 300;
    private static final int EMPTY_MENU_BG_COLOR = 0xFF303030;
    private static Drawable mTransitionDrawableSmall;
    private static Drawable mTransitionDrawableBig;
    /**
     * Static, so shared by every worker: the URL of the latest updatePlayer request, checked when
     * a download finishes.
     */
    private static String mPlayerUrl;

    private final Resources mResources;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a discarded ImageView drop out of the map; the map is synchronized because
     * pool threads read it while the main thread writes it.
     */
    private final Map<ImageView, String> mRequests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Volatile because pool threads read the cache while closeCache may clear it on the main
     * thread; each method reads it once into a local so it stays consistent for that call.
     */
    private volatile ImageCache mImageCache;
    private int mLoadingImage;

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /**
     * Blocking; returns the encoded image at url, or null on failure.
     */
    protected abstract byte[] fetch(String url);

    public void setLoadingImage(int resId) {
        mLoadingImage = resId;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        // Only the first call creates a cache; later calls keep the existing one and ignore their
        // params.
        if (mImageCache == null) {
            mImageCache = new ImageCache(cacheParams);
        }
    }

    public void flushCache() {
        final ImageCache cache = mImageCache;
        if (cache != null) {
            // Flushing lists and deletes files, so it runs on the pool rather than the caller's
            // thread.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    cache.flush();
                }
            });
        }
    }

    public void closeCache() {
        ImageCache cache = mImageCache;
        mImageCache = null;
        if (cache != null) cache.close();
    }

    /**
     * Blocking: call it off the main thread.
     */
    public Bitmap download(String url) {
        if (url == null) return null;
        ImageCache cache = mImageCache;
        Bitmap bitmap = cache != null ? cache.get(url) : null;
        if (bitmap == null) {
            byte[] data = fetch(url);
            // A fetch or decode failure returns null and stores nothing, so the next request tries
            // the network again.
            bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
            if (bitmap != null && cache != null) cache.put(url, bitmap, data);
        }
        return bitmap;
    }

    private Bitmap getFromMemCache(String url) {
        ImageCache cache = mImageCache;
        return url != null && cache != null ? cache.getFromMemory(url) : null;
    }

    public void downloadAsync(final String url, final ImageView imageView) {
        // Recording the URL first makes any earlier pending load for this view stale, also when
        // this call is served from memory or url is null.
        mRequests.put(imageView, url);
        Bitmap bitmap = getFromMemCache(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(mLoadingImage);
        if (url == null) return;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A view rebound to another URL before this task started skips the download
                // entirely.
                if (!url.equals(mRequests.get(imageView))) return;
                final Bitmap result = download(url);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, since the view may have been rebound
                        // while downloading; a null result leaves the loading image in place.
                        if (result != null && url.equals(mRequests.get(imageView))) {
                            imageView.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Cross-fades both player views from their current image to the cover at url. The latest call
     * wins; a failed load shows the loading image.
     */
    public void updatePlayer(final String url, final ImageView small, final ImageView big) {
        if (url == null) {
            setPlayerDrawableNoImage(small, big);
            return;
        }
        // Set before the memory check, so a pending download for an older URL is discarded when it
        // finishes.
        mPlayerUrl = url;
        Bitmap bitmap = getFromMemCache(url);
        if (bitmap != null) {
            setPlayerBitmap(bitmap, small, big);
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = download(url);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.equals(mPlayerUrl)) return;
                        if (result != null) setPlayerBitmap(result, small, big);
                        else setPlayerDrawableNoImage(small, big);
                    }
                });
            }
        });
    }

    public void setPlayerDrawableNoImage(ImageView small, ImageView big) {
        resetTransitionDrawable();
        small.setImageResource(mLoadingImage);
        big.setImageResource(mLoadingImage);
    }

    private void setPlayerBitmap(Bitmap bitmap, ImageView small, ImageView big) {
        mTransitionDrawableSmall = crossFade(small, new BitmapDrawable(mResources, bitmap));
        mTransitionDrawableBig = crossFade(big, new BitmapDrawable(mResources, bitmap));
    }

    private static Drawable crossFade(ImageView view, Drawable cover) {
        Drawable previous = view.getDrawable();
        // If the view is still mid-fade, the fade's target layer becomes the starting image, so
        // rapid changes do not nest transitions.
        if (previous instanceof TransitionDrawable) previous = ((TransitionDrawable) previous).getDrawable(1);
        // A view with no image fades in from transparent.
        if (previous == null) previous = new ColorDrawable(Color.TRANSPARENT);
        TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{previous, cover});
        drawable.setCrossFadeEnabled(true);
        view.setImageDrawable(drawable);
        drawable.startTransition(FADE_IN_TIME);
        return drawable;
    }

    public static Drawable getTransitionDrawableSmall() {
        return mTransitionDrawableSmall;
    }

    public static Drawable getTransitionDrawableBig() {
        return mTransitionDrawableBig;
    }

    public static void resetTransitionDrawable() {
        mTransitionDrawableSmall = null;
        mTransitionDrawableBig = null;
        mPlayerUrl = null;
    }

    /**
     * @return a new drawable of the current image of src, scaled and centre-cropped to width x
     * height; the empty background while the size is still unknown.
     */
    public static Drawable cropDrawable(Context context, Drawable src, int width, int height) {
        if (src instanceof TransitionDrawable) {
            TransitionDrawable transition = (TransitionDrawable) src;
            src = transition.getDrawable(transition.getNumberOfLayers() - 1);
        }
        if (src == null || width <= 0 || height <= 0) return getEmptyMenuBg(width, height);
        int srcWidth = src.getIntrinsicWidth() > 0 ? src.getIntrinsicWidth() : width;
        int srcHeight = src.getIntrinsicHeight() > 0 ? src.getIntrinsicHeight() : height;
        // The larger factor makes the image cover the whole target. For example, a 200×100 source
        // into 100×100 gives max(0.5, 1) = 1, so it is drawn 200 wide with left = round((100 -
        // 200) / 2) = -50, cropping 50 pixels each side.
        float scale = Math.max((float) width / srcWidth, (float) height / srcHeight);
        int left = Math.round((width - srcWidth * scale) / 2);
        int top = Math.round((height - srcHeight * scale) / 2);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bounds are saved and restored so drawing here leaves the caller's drawable laid out
        // as before.
        Rect bounds = src.copyBounds();
        src.setBounds(left, top, width - left, height - top);
        src.draw(new Canvas(bitmap));
        src.setBounds(bounds);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable getEmptyMenuBg(int width, int height) {
        return new ColorDrawable(EMPTY_MENU_BG_COLOR);
    }
}
