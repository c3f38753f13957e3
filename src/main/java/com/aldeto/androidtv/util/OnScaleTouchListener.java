/*
 * Turns pinch gestures on a view into two callbacks. Touch events are passed to a
 * ScaleGestureDetector. Its listener calls onScaleOut when the scale factor rises above 1.05 and
 * onScaleIn when it falls below 0.95. Both callbacks do nothing unless overridden.
 */
package com.aldeto.androidtv.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class OnScaleTouchListener implements View.OnTouchListener {
    private final ScaleGestureDetector mScaleGestureDetector;

    public OnScaleTouchListener(Context context) {
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the detector's result, which tells the view whether the event was handled.
        return mScaleGestureDetector.onTouchEvent(event);
    }

    public void onScaleIn() {
    }

    public void onScaleOut() {

    }

    private final class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: a factor of 1.08 calls onScaleOut, 0.93 calls onScaleIn, and 0.97 calls
            // neither.
            double scaleFactor = detector.getScaleFactor();

            // Factors close to 1.0 are ignored; returning false lets the detector keep
            // accumulating the change until it crosses one of the thresholds.
            if (scaleFactor > 1.05) {
                OnScaleTouchListener.this.onScaleOut();
                return true;
            }

            if (scaleFactor < 0.95) {
                OnScaleTouchListener.this.onScaleIn();
                return true;
            }

            return false;
        }
    }
}
