/*
 * Card view from the leanback library whose focus request always runs the normal request first. It
 * then reports failure to the caller whenever the main fragment's activity is attached and
 * Utils.isDirectToTV says the app is in direct-to-TV mode.
 */
package com.aldeto.androidtv.presenter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ImageCardView;

import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.util.Utils;

public class CustomImageCardView extends ImageCardView
{

    public CustomImageCardView(Context context, int cardType)
    {
        super(context, cardType);
    }

    public CustomImageCardView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomImageCardView(Context context)
    {
        super(context);
    }

    public CustomImageCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect)
    {
        boolean isFocused = super.requestFocus(direction, previouslyFocusedRect);
        MainFragment fragment = MainFragment.getInstance();
        FragmentActivity activity = fragment.getActivity();
        // A null activity, as when the fragment is not attached, skips the check and passes the
        // parent's result through unchanged.
        if(activity != null && Utils.isDirectToTV(activity))return false;
        return isFocused;
    }
}
