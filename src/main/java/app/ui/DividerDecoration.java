/*
 * Draws a one-pixel divider under list rows, using the drawable that the theme's separator
 * attribute resolves to. getItemOffsets reserves one pixel below each row, and onDraw paints the
 * drawable into that gap, inset by the list's left and right padding.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.sasel.R;

import util.DrawableUtils;

/**
 * A one-pixel line of the theme's separator colour between rows.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public DividerDecoration(Context context) {
        divider = DrawableUtils.getDrawableFromAttr(R.attr.separator_color, context);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, 1);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The loop stops before the last attached child, so no line is drawn beneath the bottom
        // row; with one child or none, nothing is drawn.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            divider.setBounds(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(), child.getBottom() + 1);
            divider.draw(canvas);
        }
    }
}
