/*
 * Has the same width-relative getter and setter as AnimatedLinearLayout, with the same fallbacks
 * when the width is zero.
 */
package ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose horizontal position can be animated as a fraction of its width.
 */
public class AnimatedRelativeLayout extends RelativeLayout {

    public AnimatedRelativeLayout(Context context) {
        super(context);
    }

    public AnimatedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Example: x 270 with width 1080 returns 0.25; a zero width returns 0 so the division never
     * runs.
     */
    public float getXFraction() {
        int w = this.getWidth();
        return w > 0 ? this.getX() / w : 0;
    }

    /**
     * Example: fraction 1 with width 720 sets x to 720; with no width yet, x becomes -9999.
     */
    public void setXFraction(float fraction) {
        int w = this.getWidth();
        this.setX((w > 0) ? (fraction * w) : -9999);
    }

}
