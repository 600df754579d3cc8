/*
 * Serves images by URL from one shared, size-bounded memory cache and loads any misses on a pool
 * of three threads. loadDrawable answers from the cache at once. On a miss it records the callback
 * in pending under the URL: only the first request for a URL starts a download, and later requests
 * join its list. The worker puts a decoded bitmap in the cache, takes the URL's list out of
 * pending and posts every callback to the main thread with the same result.
 */
package com.elratia.android.taxi.passenger.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from URLs on background threads and keeps them in a memory cache. One shared
 * instance.
 */
public class AsyncImageLoader {

	/** Gets the loaded image on the main thread; null when it could not be loaded. */
	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable);
	}

	private static AsyncImageLoader instance;

	private final LruCache<String, Bitmap> cache;
	/** Callbacks waiting for a URL that is being loaded. */
	private final Map<String, List<ImageCallback>> pending = new HashMap<String, List<ImageCallback>>();
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private AsyncImageLoader() {
		// Capacity in kilobytes, one eighth of the heap limit; for example, a 64 MB maximum gives
		// 65536 / 8 = 8192 KB.
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Sizes are counted in KB to match the capacity; the minimum of 1 makes even a
				// bitmap under 1 KB count against it.
				return Math.max(1, value.getByteCount() / 1024);
			}
		};
	}

	public static synchronized AsyncImageLoader getInstance() {
		if (instance == null) {
			instance = new AsyncImageLoader();
		}
		return instance;
	}

	/**
	 * Returns the cached image of url at once, or null and loads it: the callback then gets the
	 * image (or null on failure) on the main thread. An empty url gives null and a null callback.
	 */
	public Drawable loadDrawable(final String url, final ImageCallback callback) {
		if (CommMethod.isEmpty(url)) {
			deliver(callback, null);
			return null;
		}
		Bitmap cached = cache.get(url);
		if (cached != null) {
			return toDrawable(cached);
		}
		// Held while checking and registering the URL, so two threads asking for the same URL
		// cannot both start a download.
		synchronized (pending) {
			List<ImageCallback> waiting = pending.get(url);
			if (waiting != null) {
				if (callback != null) {
					waiting.add(callback);
				}
				return null;
			}
			waiting = new ArrayList<ImageCallback>();
			if (callback != null) {
				waiting.add(callback);
			}
			// The entry is stored even without a callback, so later callers still see that a
			// download is in flight.
			pending.put(url, waiting);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = MyApp.getHttpBitmap(url);
				if (bitmap != null) {
					// Failed loads are not cached, so the next request for the URL tries again.
					cache.put(url, bitmap);
				}
				final List<ImageCallback> callbacks;
				synchronized (pending) {
					// Removed before delivery, so a request arriving after this point either hits
					// the cache or starts a fresh load.
					callbacks = pending.remove(url);
				}
				final Bitmap result = bitmap;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callbacks != null) {
							for (ImageCallback cb : callbacks) {
								// Each waiting callback gets its own BitmapDrawable over the one
								// shared bitmap; a failed load gives every callback null.
								cb.imageLoaded(result == null ? null : toDrawable(result));
							}
						}
					}
				});
			}
		});
		return null;
	}

	private void deliver(final ImageCallback callback, final Drawable drawable) {
		if (callback == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.imageLoaded(drawable);
			}
		});
	}

	private static Drawable toDrawable(Bitmap bitmap) {
		// getAppContext stays null until MyApp.onCreate has run, and then the drawable is built
		// without resources.
		if (MyApp.getAppContext() != null) {
			return new BitmapDrawable(MyApp.getAppContext().getResources(), bitmap);
		}
		return new BitmapDrawable(bitmap);
	}
}
