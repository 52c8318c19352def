// Stand-in for PullRefreshLayout 1.x (com.baoyz.widget), which the registry does not serve; written
// for this build with only the members the app calls.
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds one child. Pulling down while the child cannot scroll up drags the child down with a
 * spinner above it; letting go past the threshold starts refreshing and calls
 * OnRefreshListener.onRefresh, otherwise the child springs back. setRefreshing(false) hides the
 * spinner and moves the child back. A disabled layout ignores pulls.
 */
public class PullRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float DRAG_RATE = 0.5f;

    private final int mTouchSlop;
    private final int mSpinnerSize;
    /** How far the child sits down while refreshing; also the pull needed to refresh. */
    private final int mRefreshOffset;
    private final int mMaxDragOffset;
    private final ProgressBar mSpinner;

    private View mTarget;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mBeingDragged;
    private float mInitialY;
    private int mActivePointerId = -1;
    private int mOffset;

    /**
     * Here the attributes go only to FrameLayout and a plain indeterminate ProgressBar is the
     * spinner, while the library also reads its refresh style and colours from these attributes
     * and draws its own refresh drawable.
     */
    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mSpinnerSize = dp(36);
        mRefreshOffset = dp(64);
        mMaxDragOffset = dp(120);
        mSpinner = new ProgressBar(context);
        mSpinner.setIndeterminate(true);
        mSpinner.setVisibility(GONE);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The spinner goes on top of the inflated child.
        addView(mSpinner, new LayoutParams(mSpinnerSize, mSpinnerSize, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    private View getTarget() {
        if (mTarget == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != mSpinner) {
                    mTarget = child;
                    break;
                }
            }
        }
        return mTarget;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** Shows or hides the refreshing state; it does not call onRefresh. */
    public void setRefreshing(boolean refreshing) {
        if (mRefreshing == refreshing) {
            return;
        }
        mRefreshing = refreshing;
        if (refreshing) {
            moveTo(mRefreshOffset, true);
        } else {
            moveTo(0, true);
        }
    }

    private boolean canChildScrollUp() {
        View target = getTarget();
        return target != null && target.canScrollVertically(-1);
    }

    private boolean canStartDrag() {
        return isEnabled() && !mRefreshing && getTarget() != null && !canChildScrollUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canStartDrag()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = ev.getPointerId(0);
                mInitialY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                mActivePointerId = -1;
                break;
        }
        return mBeingDragged;
    }

    private void startDragIfPulled(MotionEvent ev) {
        int index = ev.findPointerIndex(mActivePointerId);
        if (index < 0) {
            return;
        }
        if (!mBeingDragged && ev.getY(index) - mInitialY > mTouchSlop) {
            mBeingDragged = true;
            mInitialY += mTouchSlop;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mBeingDragged && !canStartDrag()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch: follow it from here.
                mActivePointerId = ev.getPointerId(0);
                mInitialY = ev.getY();
                mBeingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                startDragIfPulled(ev);
                int index = ev.findPointerIndex(mActivePointerId);
                if (mBeingDragged && index >= 0) {
                    int offset = (int) ((ev.getY(index) - mInitialY) * DRAG_RATE);
                    moveTo(Math.max(0, Math.min(offset, mMaxDragOffset)), false);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean wasDragged = mBeingDragged;
                mBeingDragged = false;
                mActivePointerId = -1;
                if (wasDragged && ev.getActionMasked() == MotionEvent.ACTION_UP && mOffset >= mRefreshOffset) {
                    mRefreshing = true;
                    moveTo(mRefreshOffset, true);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else {
                    moveTo(0, true);
                }
                return true;
            }
        }
        return true;
    }

    /** Puts the child at the offset and the spinner in the gap above it. */
    private void moveTo(int offset, boolean animate) {
        mOffset = offset;
        View target = getTarget();
        float spinnerY = Math.max(0, (offset - mSpinnerSize) / 2f);
        if (offset > 0) {
            mSpinner.setVisibility(VISIBLE);
        }
        if (animate) {
            if (target != null) {
                target.animate().translationY(offset).setDuration(200).start();
            }
            mSpinner.animate().translationY(spinnerY).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (mOffset == 0) {
                        mSpinner.setVisibility(GONE);
                    }
                }
            }).start();
        } else {
            if (target != null) {
                target.animate().cancel();
                target.setTranslationY(offset);
            }
            mSpinner.animate().cancel();
            mSpinner.setTranslationY(spinnerY);
            if (offset == 0) {
                mSpinner.setVisibility(GONE);
            }
        }
    }
}
