// Stand-in for flexbox-layout's FlexboxLayoutManager (com.google.android.flexbox), whose
// support-library builds the registry does not serve; written for this build with only the members
// the app calls.
package com.google.android.flexbox;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A LayoutManager for the support RecyclerView that lays the items out in rows, left to right,
 * wrapping onto a new row when an item does not fit the width (FlexWrap.WRAP). A row is as tall as
 * its tallest item. The rows scroll vertically; only the items in view are attached.
 */
public class FlexboxLayoutManager extends RecyclerView.LayoutManager {

    private int mFlexWrap = FlexWrap.NOWRAP;
    private int mFlexDirection = FlexDirection.ROW;

    /** Each item's frame (margins and decorations included), in content coordinates. */
    private final List<Rect> mFrames = new ArrayList<>();
    private int mContentHeight;
    private int mScrollOffset;

    public FlexboxLayoutManager() {
    }

    public int getFlexWrap() {
        return mFlexWrap;
    }

    public void setFlexWrap(int flexWrap) {
        if (mFlexWrap != flexWrap) {
            mFlexWrap = flexWrap;
            requestLayout();
        }
    }

    public int getFlexDirection() {
        return mFlexDirection;
    }

    public void setFlexDirection(int flexDirection) {
        if (mFlexDirection != flexDirection) {
            mFlexDirection = flexDirection;
            requestLayout();
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        mFrames.clear();
        int count = state.getItemCount();
        if (count == 0) {
            mContentHeight = 0;
            mScrollOffset = 0;
            return;
        }

        // Measure every item to place the rows; the views go back to the scrap list and are reused
        // by fill() for the ones in view.
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < count; i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int width = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
            int height = getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
            if (mFlexWrap == FlexWrap.WRAP && x > left && x + width > right) {
                x = left;
                y += lineHeight;
                lineHeight = 0;
            }
            mFrames.add(new Rect(x, y, x + width, y + height));
            x += width;
            lineHeight = Math.max(lineHeight, height);
            detachAndScrapView(view, recycler);
        }
        mContentHeight = y + lineHeight + getPaddingBottom();
        // Measured with an unspecified height (wrap_content in a scrolling parent) nothing scrolls.
        mScrollOffset = isHeightUnbounded() ? 0 : Math.max(0, Math.min(mScrollOffset, maxScrollOffset()));
        fill(recycler);
    }

    private boolean isHeightUnbounded() {
        return getHeightMode() == View.MeasureSpec.UNSPECIFIED;
    }

    private int maxScrollOffset() {
        return Math.max(0, mContentHeight - getHeight());
    }

    /** Attaches and lays out the items that intersect the visible window. */
    private void fill(RecyclerView.Recycler recycler) {
        int top = mScrollOffset;
        int bottom = isHeightUnbounded() ? Integer.MAX_VALUE : mScrollOffset + getHeight();
        for (int i = 0; i < mFrames.size(); i++) {
            Rect frame = mFrames.get(i);
            if (frame.bottom <= top || frame.top >= bottom) {
                continue;
            }
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            layoutDecoratedWithMargins(view, frame.left, frame.top - mScrollOffset, frame.right, frame.bottom - mScrollOffset);
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int offset = Math.max(0, Math.min(mScrollOffset + dy, maxScrollOffset()));
        int consumed = offset - mScrollOffset;
        if (consumed == 0) {
            return 0;
        }
        mScrollOffset = offset;
        detachAndScrapAttachedViews(recycler);
        fill(recycler);
        // Items that left the window go back to the pool.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
        return consumed;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return mScrollOffset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return mContentHeight;
    }
}
