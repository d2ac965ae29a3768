/*
 * Receives a bitmap from ImageCache.loadAsync, or null when loading failed.
 */
package app.feed;

import android.graphics.Bitmap;

public abstract class ImageCallback {
	public abstract void onLoaded(Bitmap bitmap);
}
