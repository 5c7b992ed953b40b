/*
 * Loads cover bitmaps by id and size without blocking the UI. `loadCover` checks the memory cache
 * first; on a miss it shows a placeholder and calls `fetch`. `fetch` runs on a new daemon thread
 * per call: it checks the cache again, downloads through `GardaVelApi.open` and decodes the image.
 * A decoded image is cached and passed to the callback on the main looper, while any failure ends
 * with no callback. `loadCover` uses the ImageView's tag so a late result is applied only if the
 * view still wants that key.
 */
package com.gardavel.car.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.gardavel.car.api.GardaVelApi;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 封面加载（单例）：后台线程从 NAS 取图并解码，结果回到主线程；带小容量内存缓存。
 */
public class ImageLoader {

    public interface BitmapCallback {
        void onLoaded(Bitmap bmp);
    }

    private static ImageLoader instance;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * With LruCache's default sizeOf each bitmap counts as 1, so this holds up to 64 bitmaps
     * whatever their byte size.
     */
    private final LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>(64);

    private ImageLoader() {}

    /**
     * 先显示 fallbackRes，取到图后再替换；ImageView 的 tag 记着它当前要的图，
     * 列表行被复用后迟到的图不会贴到别的行上。
     */
    public void loadCover(String coverId, int size, final ImageView iv, final int fallbackRes) {
        if (isBlank(coverId)) {
            // Clearing the tag makes any earlier pending load for this view fail the key check.
            iv.setTag(null);
            iv.setImageResource(fallbackRes);
            return;
        }
        // Example: coverId "c1" at size 120 gives key "c1@120"; the same id at another size is a
        // separate entry.
        final String key = coverId + "@" + size;
        // Set before the cache check, so the most recent request for this view always wins.
        iv.setTag(key);
        Bitmap cached = memCache.get(key);
        if (cached != null) {
            iv.setImageBitmap(cached);
            return;
        }
        // Replaces the previous row's image immediately, so a recycled row never shows a stale
        // cover while loading.
        iv.setImageResource(fallbackRes);
        fetch(coverId, size, new BitmapCallback() {
            @Override public void onLoaded(Bitmap bmp) {
                // Ignored if the view has been rebound to another key since the request.
                if (key.equals(iv.getTag())) iv.setImageBitmap(bmp);
            }
        });
    }

    /** 取不到封面时不回调 */
    public void loadCoverBitmap(String coverId, int size, final BitmapCallback cb) {
        if (!isBlank(coverId)) fetch(coverId, size, cb);
    }

    /** 只在取到图时回调 */
    private void fetch(final String coverId, final int size, final BitmapCallback cb) {
        final String key = coverId + "@" + size;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                // Checked again on the worker thread because another fetch may have filled the
                // entry meanwhile.
                Bitmap bmp = memCache.get(key);
                if (bmp == null) {
                    HttpURLConnection conn = null;
                    try {
                        GardaVelApi api = GardaVelApi.getInstance();
                        conn = api.open(api.getCoverUrl(coverId, size));
                        if (conn.getResponseCode() == 200) {
                            InputStream in = conn.getInputStream();
                            // decodeStream returns null for data it cannot decode, which leads to
                            // no callback.
                            bmp = BitmapFactory.decodeStream(in);
                            in.close();
                        }
                    } catch (Exception e) {
                        bmp = null;
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                    if (bmp != null) memCache.put(key, bmp);
                }
                if (bmp == null) return;
                final Bitmap result = bmp;
                // Posted to the main looper, so callbacks may touch views directly.
                mainHandler.post(new Runnable() {
                    @Override public void run() { cb.onLoaded(result); }
                });
            }
        }, "FnCarCover");
        t.setDaemon(true);
        t.start();
    }

    private static boolean isBlank(String coverId) {
        // The literal text "null" is also treated as no cover.
        return coverId == null || coverId.trim().isEmpty() || "null".equals(coverId);
    }
}
