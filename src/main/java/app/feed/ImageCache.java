/*
 * Caches bitmaps by URL at two levels: an in-memory LRU bounded by bytes, and PNG files in the app
 * cache directory named by the URL's MD5. load checks memory, then disk. loadAsync also downloads
 * on a background task and stores the result at both levels before calling back. Only memoryCache
 * access is guarded by lock.
 */
package app.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ImageCache {
	private LruCache<String, Bitmap> memoryCache;
	
	private File cacheDir;
	private final String filePrefix = "persistent_data_";
	
	private final Object lock;
	
	/**
	 * One shared cache, built from the first Context passed.
	 */
	private static ImageCache instance = null;
	
	private ImageCache(Context context) {
		this.cacheDir = context.getCacheDir();
		// LruCache measures size with sizeOf, which counts each bitmap's bytes, so this limit is 4 *
		// 1024 * 1024 bytes (4 MB).
		this.memoryCache = new LruCache<String, Bitmap>(1024 * 1024 * 4) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
		this.lock = new Object();
	}
	
	/**
	 * Later calls ignore their context argument.
	 */
	public static ImageCache getInstance(Context context) {
		if(ImageCache.instance == null)
			instance = new ImageCache(context);
		
		return instance;
	}
	
	public void store(String url, Bitmap bitmap) {
		synchronized(this.lock) {
			this.memoryCache.put(url, bitmap);
		}

		File cache = new File(this.cacheDir + File.separator + filePrefix + TextHelper.md5(url));
		
		try {
			FileOutputStream out = new FileOutputStream(cache);
			
			// PNG is lossless, so the quality value of 90 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
		} catch (Exception e) {
			Log.v("CacheHelper", "Exception catched", e);
		}
	}
	
	/**
	 * A disk hit is decoded and returned but is not put back into memory, so later loads decode
	 * the file again. Decode failures, including out-of-memory errors, leave the result null.
	 */
	public Bitmap load(String url) {
		Bitmap bitmap = null;
		
		synchronized(this.lock) {
			bitmap = this.memoryCache.get(url);
		}
		
		if(bitmap == null) {
			File cache = new File(this.cacheDir + File.separator + filePrefix + TextHelper.md5(url));
			
			if(cache.exists()) {
				try {
					bitmap = BitmapFactory.decodeFile(cache.getPath());
				}
				catch(Error e) {
					
				}
				catch(Exception e) {
					
				}
			}			
		}
		
		return bitmap;
	}
	
	public void loadAsync(final String url, final ImageCallback callback) {
		final ImageCache cache = this;
		// On a memory or disk hit the callback runs at once on the calling thread.
		Bitmap bitmap = this.load(url);
		
		if(bitmap != null) {
			callback.onLoaded(bitmap);
		}
		else {
			AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>() {
				@Override
				protected Bitmap doInBackground(String... params) {
					Bitmap bitmap = null;
					
					if(params.length == 0)
						return null;
				
					try {
						// Checks the cache again in the background before downloading.
						bitmap = cache.load(params[0]);	
					
						if(bitmap == null) {
							URL		url	= new URL(params[0]);
							
							InputStream	in	= url.openConnection().getInputStream();
							bitmap	= BitmapFactory.decodeStream(in);
							in.close();
							
							cache.store(params[0], bitmap);
						}
					}
					catch(Exception e) {
						bitmap = null;
					}
					catch(Error e) {
						bitmap = null;
					}

					return bitmap;
				}
				
				protected void deliver(Bitmap result) {
					super.onPostExecute(result);
					// onPostExecute runs on the main thread, so the callback gets the bitmap
					// there, or null on any failure.
					callback.onLoaded(result);
				}
				
				@Override
				protected void onPostExecute(Bitmap result) {
					this.deliver(result);
				}
			};
			
			task.execute(url);
		}
	}
}
