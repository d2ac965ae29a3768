/*
 * LinearLayout whose x position can be read and set in units of its own width, through
 * getXFraction and setXFraction.
 */
package ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AnimatedLinearLayout extends LinearLayout {

    public AnimatedLinearLayout(Context context) {
        super(context);
    }

    public AnimatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Example: x 540 with width 1080 gives 0.5; a width of 0 gives 0.
     */
    public float getXFraction() {
        int w = this.getWidth();
        return w > 0 ? this.getX() / w : 0;
    }

    /**
     * Example: fraction -1 with width 1080 sets x to -1080; before the view has a width, x is set
     * to -9999.
     */
    public void setXFraction(float fraction) {
        int w = this.getWidth();
        this.setX((w > 0) ? (fraction * w) : -9999);
    }
}
