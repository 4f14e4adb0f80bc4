/*
 * Gives every item the same inset on all four sides, so adjacent items end up a full spacing apart
 * while the outer edges get only half.
 */
package com.lanrelio.newappbebvoo;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the given spacing, in pixels, around each cell of a grid: half of it on every side, so
 * that neighbouring cells are the whole spacing apart.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    public SpacingItemDecoration(Context context, float spacingInPixels) {
        // Rounded once: for example, 15 pixels gives 8 per side, so neighbours sit 16 apart.
        halfSpacing = Math.round(spacingInPixels / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
