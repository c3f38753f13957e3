/*
 * A Media3 DefaultTimeBar whose constructors pass straight through and whose requestFocus reports
 * failure whenever Utils.isDirectToTV is true for MainFragment's activity. The super call still
 * runs first, so any focus change it made stays; only the returned value is forced to false. When
 * there is no activity, the normal result is returned.
 */
package com.aldeto.androidtv.presenter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.ui.DefaultTimeBar;

import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.util.Utils;

public class CustomExoPlayerTimeBar extends DefaultTimeBar {
    public CustomExoPlayerTimeBar(Context context) {
        super(context);
    }

    public CustomExoPlayerTimeBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomExoPlayerTimeBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomExoPlayerTimeBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, @Nullable AttributeSet timebarAttrs) {
        super(context, attrs, defStyleAttr, timebarAttrs);
    }

    public CustomExoPlayerTimeBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, @Nullable AttributeSet timebarAttrs, int defStyleRes) {
        super(context, attrs, defStyleAttr, timebarAttrs, defStyleRes);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {

        // Result of the normal focus request, returned unchanged when there is no activity or the
        // check is false.
        boolean fResult = super.requestFocus(direction, previouslyFocusedRect);
        FragmentActivity activity=MainFragment.getInstance().getActivity();
        if (activity != null) {
            if (Utils.isDirectToTV(activity)) {
                fResult = false;
            }
        }
        return fResult;
    }
}
