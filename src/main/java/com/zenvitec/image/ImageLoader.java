package com.zenvitec.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps for requests on background threads and hands each result to the request's
 * onFinish on the main thread. Loaded bitmaps are kept by request key, so a later request with the
 * same key is answered from memory. The newest pending request is loaded first.
 */
public class ImageLoader {
    private static final int RESULT_LOADED = 1;
    private static final int RESULT_FAILED = 2;

    private static final String TAG = "ImageLoader";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Deque<ImageRequest> pending = new ArrayDeque<>();
    private final List<ImageRequest> running = new ArrayList<>();
    private LruCache<String, Bitmap> cache = new LruCache<>(50);
    private int loaderCapacity = 2;

    /**
     * Number of bitmaps kept in memory.
     */
    public synchronized void setImageCapacity(int capacity) {
        LruCache<String, Bitmap> resized = new LruCache<>(capacity);
        for (Map.Entry<String, Bitmap> entry : cache.snapshot().entrySet())
            resized.put(entry.getKey(), entry.getValue());
        cache = resized;
    }

    /**
     * Number of requests loaded at the same time.
     */
    public synchronized void setLoaderCapacity(int capacity) {
        loaderCapacity = capacity;
        next();
    }

    public void request(List<ImageRequest> requests) {
        for (ImageRequest request : requests)
            request(request);
    }

    public synchronized void request(ImageRequest request) {
        Bitmap cached = cache.get(request.key);
        if (cached != null && !cached.isRecycled()) {
            request.resultCode = RESULT_LOADED;
            handler.post(() -> request.onFinish(cached));
            return;
        }
        pending.push(request);
        next();
    }

    /**
     * Drops the pending and running requests with the key; they get no onFinish.
     */
    public synchronized void cancelRequest(String key) {
        for (Iterator<ImageRequest> it = pending.iterator(); it.hasNext(); ) {
            if (it.next().key.equals(key))
                it.remove();
        }
        for (ImageRequest request : running) {
            if (request.key.equals(key))
                request.cancelled = true;
        }
    }

    /**
     * Drops every pending and running request and empties the memory cache.
     */
    public synchronized void dispatch() {
        pending.clear();
        for (ImageRequest request : running)
            request.cancelled = true;
        cache.evictAll();
    }

    private void next() {
        while (running.size() < loaderCapacity && !pending.isEmpty()) {
            final ImageRequest request = pending.pop();
            running.add(request);
            EXECUTOR.execute(() -> load(request));
        }
    }

    private void load(final ImageRequest request) {
        Bitmap bitmap = null;
        try {
            bitmap = request.onLoad();
        } catch (Exception e) {
            Log.w(TAG, "Loading " + request.key + " failed", e);
        }
        final Bitmap result = bitmap;
        synchronized (this) {
            running.remove(request);
            if (!request.cancelled) {
                request.resultCode = result != null ? RESULT_LOADED : RESULT_FAILED;
                if (result != null)
                    cache.put(request.key, result);
                handler.post(() -> request.onFinish(result));
            }
            next();
        }
    }

    /**
     * A bitmap to load, identified by its key.
     */
    public abstract static class ImageRequest {
        private final String key;
        private volatile int resultCode;
        private volatile boolean cancelled;

        public ImageRequest(String key) {
            this.key = key;
        }

        /**
         * Makes the bitmap; runs on a background thread. Null means it could not be loaded.
         */
        public abstract Bitmap onLoad();

        /**
         * Gets the result on the main thread; result code 1 with a bitmap, 2 without.
         */
        public abstract void onFinish(Bitmap bitmap);

        public boolean hasResultCode(int code) {
            return resultCode == code;
        }

        /**
         * Gives another request this request's result state.
         */
        public void applyTo(ImageRequest request) {
            request.resultCode = resultCode;
            request.cancelled = cancelled;
        }
    }
}
