/*
 * Shows a page indicator as a horizontal row of ImageViews. createDotPanel rebuilds the row with
 * the given count and drawables, then calls selectDot(0). Each later selectDot call sets every
 * dot's image and animates every dot's scale: 1.2 for the chosen dot and 1 for the rest.
 */
package kr.co.solvobex.spww.main.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page. The selected dot shows the selected image and grows; the others
 * show the normal image.
 */
public class CircleAnimIndicator extends LinearLayout {

    private static final float SELECTED_SCALE = 1.2f;

    /**
     * Read only in createDotPanel, so it must be set before that call to affect the dots.
     */
    private int itemMargin = 10;
    private int animDuration = 250;
    private int normalDrawable;
    private int selectedDrawable;
    private ImageView[] dots = new ImageView[0];

    public CircleAnimIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemMargin(int itemMargin) {
        this.itemMargin = itemMargin;
    }

    public void setAnimDuration(int animDuration) {
        this.animDuration = animDuration;
    }

    public void createDotPanel(int count, int normalDrawable, int selectedDrawable) {
        this.normalDrawable = normalDrawable;
        this.selectedDrawable = selectedDrawable;
        removeAllViews();
        dots = new ImageView[count];
        for (int i = 0; i < count; i++) {
            dots[i] = new ImageView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = itemMargin;
            params.rightMargin = itemMargin;
            addView(dots[i], params);
        }
        selectDot(0);
    }

    /**
     * A position outside 0..count-1 leaves every dot normal and at scale 1.
     */
    public void selectDot(int position) {
        for (int i = 0; i < dots.length; i++) {
            float scale = i == position ? SELECTED_SCALE : 1f;
            dots[i].setImageResource(i == position ? selectedDrawable : normalDrawable);
            dots[i].animate().scaleX(scale).scaleY(scale).setDuration(animDuration).start();
        }
    }
}
