/*
 * Turns touch events on a view into swipe-up and swipe-down callbacks. It feeds every event to a
 * gesture detector whose fling handler checks vertical distance and speed.
 */
package com.quasato.apps.webd.ui;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Implements onTouch() to track vertical swipe gestures
 */
public class SwipeTouchListener implements View.OnTouchListener {
    private final String TAG = SwipeTouchListener.class.getSimpleName();
    private final GestureDetectorCompat gestureDetector;

    public interface SwipeCallback {
        void onSwipeUp();

        void onSwipeDown();
    }

    /**
     * Default that does nothing; the constructor replaces it with the caller's callback.
     */
    SwipeCallback noOpCallback = new SwipeCallback() {
        @Override
        public void onSwipeUp() {
            // nothing to do here
        }

        @Override
        public void onSwipeDown() {
            // nothing to do here
        }
    };

    SwipeCallback callback = noOpCallback;

    public SwipeTouchListener(Context context, SwipeCallback callback) {
        this.callback = callback;
        gestureDetector = new GestureDetectorCompat(context, new SwipeGestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event goes to the detector, and its answer tells the view whether the event was
        // consumed.
        return (gestureDetector.onTouchEvent(event));
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Screen y grows downward, so a positive difference is a downward swipe; going from y
            // 300 to y 200 gives -100 and calls onSwipeUp.
            float yDisplacement = e2.getY() - e1.getY();

            // Both the distance and the vertical speed must exceed 40 in pixel units; smaller
            // flings are ignored but still reported as handled.
            if (Math.abs(yDisplacement) > 40 && Math.abs(velocityY) > 40) {
                if (yDisplacement > 0) {
                    callback.onSwipeDown();
                } else {
                    callback.onSwipeUp();
                }
            }

            return true;
        }
    }
}
