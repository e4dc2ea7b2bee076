/*
 * Watches every touch before its children see it, turning drags into axis-locked swipe callbacks
 * and unhandled taps into onTap, while still passing each event on to the children. Movement is
 * divided by rate, which setOnInteractionListener derives from screen density; a swipe begins only
 * once the scaled move reaches THRESHOLD, then stays on its first axis until release or cancel.
 * pressed keeps the event stream claimed after a drag. tapped is set on a release without a drag
 * and fires onTap only when no child handled the event.
 */
package tv.vhx.util.pip;

import android.content.Context;
import androidx.core.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import tv.vhx.util.LoggerHelper;

public class SwipeRelativeLayout extends RelativeLayout {

    /**
     * Values passed to onFinishedSwiping to say which axis the finished drag used.
     */
    public static final int HORIZONTAL_STATE = 1;
    public static final int VERTICAL_STATE = 2;

    // The ‘active pointer’ is the one currently moving our object.
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    private float mLastTouchX;
    private float mLastTouchY;

    private boolean isSwipeEnabled;
    /**
     * Divisor applied to raw pointer movement before the threshold test and before reporting.
     */
    private float rate = 2.0f;

    /**
     * Compared after division by rate; with rate 3 a finger must move 15 raw pixels to start a
     * swipe.
     */
    private final int THRESHOLD = 5;
    private final int NO_STATE = 0;

    /**
     * Set on each press; it stays true after release only if the gesture moved, and keeps this
     * view returning true.
     */
    boolean pressed = false;
    boolean moved = false;
    /**
     * Set on a release that was not a drag while a listener is present; cleared on the next press.
     */
    private boolean tapped;

    private int swipingState = NO_STATE;

    private OnInteractionListener onInteractionListener;

    public SwipeRelativeLayout(Context context) {
        super(context);
    }

    public SwipeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.isSwipeEnabled = swipeEnable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final float x = MotionEventCompat.getAxisValue(ev, MotionEvent.AXIS_X, pointerIndex);
                final float y = MotionEventCompat.getAxisValue(ev, MotionEvent.AXIS_Y, pointerIndex);

                // Remember where we started (for dragging)
                mLastTouchX = x;
                mLastTouchY = y;
                // Save the ID of this pointer
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);

                pressed = true;
                tapped = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);

                final float x = MotionEventCompat.getAxisValue(ev, MotionEvent.AXIS_X, pointerIndex);
                final float y = MotionEventCompat.getAxisValue(ev, MotionEvent.AXIS_Y, pointerIndex);

                final float currentDX = x - mLastTouchX;
                final float currentDY = y - mLastTouchY;

                // Once a swipe has started, every move is reported, even below the threshold.
                if (isSwipeEnabled &&
                        (swipingState != NO_STATE ||  // If drag has started
                        Math.abs(currentDX) / rate >= THRESHOLD || Math.abs(currentDY) / rate >= THRESHOLD)) {

                    // The larger of the first deltas fixes the axis; a tie chooses neither branch
                    // but still marks the gesture as moved.
                    if ((Math.abs(currentDX) > Math.abs(currentDY) && swipingState == NO_STATE) || swipingState == HORIZONTAL_STATE) {
                        swipingState = HORIZONTAL_STATE;

                        if (onInteractionListener != null) {
                            onInteractionListener.onSwipingHorizontal(currentDX / rate);
                        }
                        // The anchor advances only by the reported share. Example: rate 3 and dx
                        // 30 reports 10 and moves the anchor 10, so an unmoved finger next gives
                        // dx 20.
                        mLastTouchX += currentDX / rate;
                    } else if ((Math.abs(currentDX) < Math.abs(currentDY) && swipingState == NO_STATE) || swipingState == VERTICAL_STATE) {
                        swipingState = VERTICAL_STATE;

                        if (onInteractionListener != null) {
                            onInteractionListener.onSwipingVertical(currentDY / rate);
                        }
                        mLastTouchY += currentDY / rate;

                    }

                    moved = true;
                }
                break;

            }

            case MotionEvent.ACTION_UP: {
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;

                if (onInteractionListener != null) {
                    // A release after a drag ends the swipe; any other release counts as a tap.
                    if (swipingState != NO_STATE && moved) {
                        onInteractionListener.onFinishedSwiping(swipingState);
                    } else {
                        tapped = true;
                    }
                }

                swipingState = NO_STATE;
                mLastTouchX = 0;
                mLastTouchY = 0;

                // only when it is pressed and moved it keeps pressed flag. Otherwise, click should handle the touch
                pressed = pressed && moved;
                moved = false;

                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                // A cancelled drag ends as a released one does, so the next gesture starts afresh.
                if (onInteractionListener != null && swipingState != NO_STATE && moved) {
                    onInteractionListener.onFinishedSwiping(swipingState);
                }
                swipingState = NO_STATE;
                moved = false;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {

                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                    mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
                    mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }
                break;
            }
        }

        // dispatch to children
        boolean result = super.dispatchTouchEvent(ev);

        // onTap runs only if no child consumed the event and the last release was not a drag.
        if (! result && tapped && onInteractionListener != null) {
            onInteractionListener.onTap();
        }

        // Returning true while pressed keeps the following events of the gesture coming to this
        // view.
        return result || pressed;
    }

    public void setOnInteractionListener(OnInteractionListener onInteractionListener) {

        float density = getResources().getDisplayMetrics().density;
        LoggerHelper.debugLog(this, "DENSITY: " + density);
        // Starting from 2.0, density 3 gives rate 3, density 1.5 gives 3 and density 1 gives 2.
        rate = density > rate ? density : rate * density;

        this.onInteractionListener = onInteractionListener;
    }

    public interface OnInteractionListener {
        boolean onTap();
        void onSwipingHorizontal(float distance);
        void onSwipingVertical(float distance);
        void onFinishedSwiping(int type);
    }
}
