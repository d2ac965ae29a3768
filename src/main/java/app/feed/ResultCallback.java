/*
 * Single-method callback that hands a Palette to its implementer.
 */
package app.feed;

public abstract class ResultCallback {
	public abstract void onResult(android.support.v7.graphics.Palette result);
}
