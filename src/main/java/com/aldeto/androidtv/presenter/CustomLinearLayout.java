/*
 * LinearLayout that applies the direct-to-TV focus rule: requestFocus still performs the parent
 * request, then returns false when the main fragment's activity is attached and Utils.isDirectToTV
 * reports true, so callers treat the request as refused. playSoundEffect only forwards to the
 * parent and leaves sound behaviour unchanged.
 */
package com.aldeto.androidtv.presenter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.util.Utils;

public class CustomLinearLayout extends LinearLayout
{

    public CustomLinearLayout(Context context)
    {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public void playSoundEffect(int soundConstant)
    {
        super.playSoundEffect(soundConstant);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect)
    {
        boolean isFocused = super.requestFocus(direction, previouslyFocusedRect);
        MainFragment fragment = MainFragment.getInstance();
        FragmentActivity activity = fragment.getActivity();
        // With no activity, for example before the fragment attaches, the parent's result is
        // returned as is.
        if(activity != null && Utils.isDirectToTV(activity))return false;
        return isFocused;
    }
}
