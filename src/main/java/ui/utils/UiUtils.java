package ui.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class UiUtils {
	public static void setBackgroundCompat(final View view, final Drawable drawable) {
		// setBackground exists from API 16; older versions use the older setter.
		if (Build.VERSION.SDK_INT > 15) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
	
	public static void setViewBackgroundColor(final View view, final int color) {
		view.setBackgroundColor(color);
	}
	
	public static void setImageAlpha(final ImageView view, final float alpha) {
		view.setAlpha(alpha);
	}
	
	/**
	 * Call this before setContentView, because requestFeature fails once content is set and that
	 * failure is swallowed here. Returns true only on API 21 and above.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean setupWindowTransitions(final Window window) {
		boolean result = false;
		
		if (Build.VERSION.SDK_INT >= 21) {
			// request the feature
			try {
				window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
			} catch (Exception e) {
				// ignore
			}
			
			window.setAllowEnterTransitionOverlap(true);
			window.setAllowReturnTransitionOverlap(true);
	
			Transition transition;
			
			// API 22 and above use START/END, which mirror in right-to-left layouts; 21 uses the
			// fixed RIGHT/LEFT.
			if (Build.VERSION.SDK_INT > 21) {
				transition = new Slide(Gravity.END);
			} else {
				transition = new Slide(Gravity.RIGHT);
			}
			// Both the enter and the exit slide take 300 ms.
			transition.setDuration(300);
			window.setEnterTransition(transition);
	
			if (Build.VERSION.SDK_INT > 21) {
				transition = new Slide(Gravity.START);
			} else {
				transition = new Slide(Gravity.LEFT);
			}
			transition.setDuration(300);
			window.setExitTransition(transition);
	
			result = true;
		}
		
		return result;
	}
	
	public static Drawable getDrawableCompat(final int id, final Context context) {
		// The theme-aware overload is used from API 21.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				? context.getResources().getDrawable(id, context.getTheme())
				: context.getResources().getDrawable(id);
	}
	
	public static void applyPalette(final android.support.v7.graphics.Palette palette, final android.support.v7.app.AppCompatActivity activity) {
		// configure the action bar color
		// always choose a saturated, non-white color
		float[] hsv = new float[3];
		
		// Candidates are tried in the order light vibrant, vibrant, dark vibrant. A candidate is
		// rejected when it is 0 or near white, meaning saturation below 0.3 and value above 0.8
		// (&& binds before ||). For example, HSV (40, 0.2, 0.9) is rejected and (40, 0.5, 0.9) is
		// kept.
		int color = palette.getLightVibrantColor(0);
		Color.colorToHSV(color, hsv);
		
		// fall back to the next palette color if the color is missing or too bright
		if (color == 0 || hsv[1] < 0.3 && hsv[2] > 0.8) {
			color = palette.getVibrantColor(0);
			Color.colorToHSV(color, hsv);
		}
		
		if (color == 0 || hsv[1] < 0.3 && hsv[2] > 0.8) {
			color = palette.getDarkVibrantColor(0);
			Color.colorToHSV(color, hsv);
		}
		
		// use a dark default color
		if (color == 0 || hsv[1] < 0.3 && hsv[2] > 0.8) {
			// The fallback is a near-black grey with saturation and value 0.1.
			hsv[0] = 0;
			hsv[1] = 0.1f;
			hsv[2] = 0.1f;
			color = Color.HSVToColor(hsv);
		}
		
		// darken the status color by 30%
		hsv[2] = (float)(hsv[2] * 0.7);
		
		// The status colour keeps hue and saturation with the value scaled by 0.7. For example,
		// 0.6 becomes 0.42, and the fallback's 0.1 becomes 0.07.
		applyColors(new int[] { color, Color.HSVToColor(hsv) }, activity);
	}
	
	/**
	 * colors needs at least two entries: [0] for the action bar and [1] for the status bar, which
	 * is set only on API 21 and above.
	 */
	public static void applyColors(final int[] colors, final android.support.v7.app.AppCompatActivity activity) {
		// configure the action bar color
		final android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(colors[0]));
		}
		
		final Window window = activity.getWindow();
		
		// set the status bar
		if (window != null && Build.VERSION.SDK_INT >= 21) {
			// try to set the status bar
			window.setStatusBarColor(colors[1]);
		}
	}
}
