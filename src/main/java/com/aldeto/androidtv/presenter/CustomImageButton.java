/*
 * An ImageButton that works like a plain one except for requestFocus: after the normal request
 * runs, it returns false whenever Utils.isDirectToTV is true for MainFragment's activity. Focus
 * granted by the super call is not undone; only the reported result changes.
 */
package com.aldeto.androidtv.presenter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.util.Utils;

public class CustomImageButton  extends ImageButton {
    public CustomImageButton(Context context) {
        super(context);
    }

    public CustomImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomImageButton(Context context, AttributeSet attributeSet,int defStyleAttr) {
        super(context, attributeSet,defStyleAttr);
    }

    public CustomImageButton(Context context, AttributeSet attributeSet, int defStyleAttr,int defStyleRes){
        super(context,attributeSet,defStyleAttr,defStyleRes);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {

        // Returned unchanged when MainFragment has no activity or the check is false.
        boolean fResult = super.requestFocus(direction, previouslyFocusedRect);
        FragmentActivity activity= MainFragment.getInstance().getActivity();
        if (activity != null) {
            if (Utils.isDirectToTV(activity)) {
                fResult = false;
            }
        }
        return fResult;
    }
}
