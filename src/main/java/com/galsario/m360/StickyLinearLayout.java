/*
 * A LinearLayout whose header view shrinks and grows as the user drags vertically.
 * onInterceptTouchEvent takes over a gesture once it passes the touch slop mostly vertically:
 * upward while expanded, or downward while collapsed. onTouchEvent then resizes the header by each
 * move's delta through setHeaderHeight, which clamps between 0 and the header's first measured
 * height and updates the status. On release the header animates over 500 ms to full height if more
 * than half of it shows, otherwise to 0. setHeader must be called first, since it supplies the
 * header and the touch slop.
 */
package com.galsario.m360;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Keep
public class StickyLinearLayout extends LinearLayout {
    private final Logger mLogger = LoggerFactory.getLogger("ST-M360");

    /**
     * mOriginalHeaderHeight is the full height, 0 until a nonzero measurement; mHeaderHeight is
     * the height currently applied or being dragged.
     */
    private int mOriginalHeaderHeight;
    private int mHeaderHeight;

    public static final int STATUS_EXPANDED = 1;
    public static final int STATUS_COLLAPSED = 2;

    private int mStatus = STATUS_EXPANDED;
    private View mHeader;

    /**
     * Both stay 0 until setHeader runs, so before then any movement at all counts as past the
     * slop.
     */
    private int mTouchSlop;
    private int mTouchSlopSquare;

    /**
     * mLastX and mLastY give per-move deltas in onTouchEvent; the intercept pair holds the DOWN
     * position for the slop test.
     */
    private int mLastX = 0;
    private int mLastY = 0;
    private int mLastXIntercept = 0;
    private int mLastYIntercept = 0;

    /**
     * Only mIsInterceptExpand has a setter; both default to true.
     */
    private boolean mIsInterceptExpand = true;
    private boolean mIsInterceptCollapse = true;

    public StickyLinearLayout(Context context) {
        super(context);
    }

    public StickyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 测量原始 header 高度
     */
    private void measureOriginalHeaderHeight() {
        // Measures once per header. A measured height of 0, as before the first layout pass,
        // leaves the original at 0 so a later call tries again.
        if (mHeader != null && mOriginalHeaderHeight == 0) {
            final int measuredHeight = mHeader.getMeasuredHeight();
            mHeaderHeight = mOriginalHeaderHeight = measuredHeight;
        }
    }

    private void setHeaderHeight(int height) {
        // header height is not set until the original height is measured
        if (mOriginalHeaderHeight == 0) {
            // The requested height is discarded on this call, even if the measurement succeeds.
            measureOriginalHeaderHeight();
            return;
        }
        // Example with an original of 300: -20 becomes 0 and collapses, 450 becomes 300, and 120
        // is kept and marks the header expanded.
        if (height <= 0) {
            height = 0;
        } else if (height > mOriginalHeaderHeight) {
            height = mOriginalHeaderHeight;
        }
        if (height == 0) {
            mStatus = STATUS_COLLAPSED;
        } else {
            mStatus = STATUS_EXPANDED;
        }

        // mHeaderHeight is reset here to the clamped value, so drags past either bound do not
        // build up.
        if (mHeader != null && mHeader.getLayoutParams() != null) {
            mHeader.getLayoutParams().height = height;
            mHeader.requestLayout();
            mHeaderHeight = height;
        } else {
            mLogger.error("Header or LayoutParams is null");
        }
    }

    /**
     * Example: 500 ms gives 30 × 0.5 + 1 = 16 steps. From 200 to 0 the step is -12.5, so heights
     * run 200, 187, 175 and so on, and the last step is set to exactly 0. Each call starts its own
     * thread.
     */
    public void animateHeaderHeight(final int startHeight, final int endHeight, final long duration) {
        final float FPS = 30;
        // The +1 keeps at least one step, so a duration of 0 still posts endHeight once.
        final int steps = (int) (FPS * (duration / 1000f)) + 1;
        final float step = (endHeight - startHeight) / (float) steps;
        // Heights are computed on a worker thread and applied through post, so setHeaderHeight
        // always runs on the UI thread. Each step sleeps one frame, 1/30 s, so the steps span the
        // duration passed.
        new Thread("Thread#animateHeaderHeight") {
            @Override
            public void run() {
                for (int i = 0; i < steps; i++) {
                    final int finalHeight;
                    if (i == steps - 1) {
                        finalHeight = endHeight;
                    } else {
                        // Truncation toward zero can reach endHeight early: from 5 to 0 over 16
                        // steps, step 13 gives (int) 0.9375 = 0, and the check below ends the loop
                        // there.
                        finalHeight = (int) (startHeight + step * i);
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setHeaderHeight(finalHeight);
                        }
                    });
                    if (finalHeight == endHeight) {
                        break;
                    }
                    // 1000 / 30f is about 33.3 and is cast to 33 ms; no sleep follows the final
                    // step.
                    SystemClock.sleep((long) (1000 / FPS));
                }
            }
        }.start();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int intercepted = 0;
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mLastXIntercept = x;
                mLastYIntercept = y;
                mLastX = x;
                mLastY = y;
                intercepted = 0;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Displacement is measured from the DOWN point, not the previous move, and
                // compared squared, so no square root is needed. With slop 8 (square 64), (5, 6)
                // gives 61 and is ignored; (3, -9) gives 90, is mostly vertical, and while
                // expanded is intercepted as a collapse.
                int deltaX = x - mLastXIntercept;
                int deltaY = y - mLastYIntercept;

                int distance = deltaX * deltaX + deltaY * deltaY;
                if (distance > mTouchSlopSquare) {
                    // Ties count as horizontal, so a 45-degree drag is left to the children.
                    if (Math.abs(deltaY) <= Math.abs(deltaX)) {
                        intercepted = 0;
                        break;
                    }

                    switch (mStatus) {
                        case STATUS_EXPANDED: {
                            if (deltaY < 0 && mIsInterceptCollapse) {
                                intercepted = 1;
                            } else {
                                intercepted = 0;
                            }
                            break;
                        }
                        case STATUS_COLLAPSED: {
                            if (deltaY > 0 && mIsInterceptExpand) {
                                intercepted = 1;
                            } else {
                                intercepted = 0;
                            }
                            break;
                        }
                    }
                } else {
                    intercepted = 0;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Only the intercept origin is reset; mLastX and mLastY are overwritten on the
                // next DOWN.
                mLastXIntercept = mLastYIntercept = 0;
                intercepted = 0;
                break;
            }
            default: {
                break;
            }
        }

        return intercepted != 0;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE: {
                // On the first move after an interception, mLastY still holds the DOWN position
                // recorded in onInterceptTouchEvent, so that delta includes the distance travelled
                // before the takeover.
                int deltaY = y - mLastY;

                mHeaderHeight += deltaY;

                setHeaderHeight(mHeaderHeight);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Example with an original of 300: a release at 160 expands, and one at 150 or
                // below collapses. The status is set at once, before the animation gets there.
                if (mHeaderHeight > mOriginalHeaderHeight * 0.5) {
                    mStatus = STATUS_EXPANDED;
                    animateHeaderHeight(mHeaderHeight, mOriginalHeaderHeight, 500);
                } else {
                    mStatus = STATUS_COLLAPSED;
                    animateHeaderHeight(mHeaderHeight, 0, 500);
                }
                break;
            }
            default: {
                break;
            }
        }

        mLastX = x;
        mLastY = y;

        // Returning true for every action, DOWN included, keeps this view receiving the rest of
        // the gesture.
        return true;
    }

    public void setHeader(View header) {
        this.mHeader = header;
        // Zeroing both heights makes the new header be measured afresh; if it has not been laid
        // out yet, the first setHeaderHeight call measures it instead.
        mHeaderHeight = 0;
        mOriginalHeaderHeight = 0;

        ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
        mTouchSlop = viewConfiguration.getScaledTouchSlop();
        mTouchSlopSquare = mTouchSlop * mTouchSlop;

        measureOriginalHeaderHeight();
    }

    /**
     * When false, a downward drag on a collapsed header is left to the children instead of
     * expanding the header.
     */
    public void setInterceptExpand(boolean interceptExpand) {
        mIsInterceptExpand = interceptExpand;
    }
}
