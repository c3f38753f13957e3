package com.aldeto.androidtv.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Subclasses override onSwipeLeft, onSwipeRight, onSwipeTop, onSwipeBottom and onTouchDoubleTap.
 * A swipe is a fling of at least 100 px and 100 px/s along its main axis. On a WebView the
 * gestures are only watched, so the page still gets every touch.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector mGestureDetector;
    private final boolean mIsWebView;

    public OnSwipeTouchListener(Context context, boolean isWebView) {
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mIsWebView = isWebView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        return handled && !mIsWebView;
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    public void onTouchDoubleTap() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onTouchDoubleTap();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // e1 is null when the gesture began outside this view.
            if (e1 == null) return false;
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) < SWIPE_THRESHOLD || Math.abs(velocityX) < SWIPE_VELOCITY_THRESHOLD) return false;
                if (diffX > 0) onSwipeRight();
                else onSwipeLeft();
            } else {
                if (Math.abs(diffY) < SWIPE_THRESHOLD || Math.abs(velocityY) < SWIPE_VELOCITY_THRESHOLD) return false;
                if (diffY > 0) onSwipeBottom();
                else onSwipeTop();
            }
            return true;
        }
    }
}
