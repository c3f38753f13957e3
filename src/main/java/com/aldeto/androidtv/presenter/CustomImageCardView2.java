/*
 * Card view that builds its content by inflating one of two card layouts into itself, chosen by
 * the margin ThemeManager reports. It applies the same direct-to-TV focus rule as the other custom
 * views: the parent request runs, but false is returned once the main fragment's activity is
 * attached and in direct-to-TV mode.
 */
package com.aldeto.androidtv.presenter;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.BaseCardView;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.fragment.MainFragment;
import com.aldeto.androidtv.util.ThemeManager;
import com.aldeto.androidtv.util.Utils;

public class CustomImageCardView2 extends BaseCardView {

    public CustomImageCardView2(Context context) {
        super(context);

        MainFragment.getScaleFactor();
        int layoutResId = R.layout.card_presenter_view;

        // Only a positive margin picks the margin layout; zero or a negative value keeps the plain
        // one.
        if (ThemeManager.getPresenterCardViewMargin() > 0) {
            layoutResId = R.layout.card_presenter_view_with_margin;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(layoutResId, this);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect)
    {
        boolean isFocused = super.requestFocus(direction, previouslyFocusedRect);
        MainFragment fragment = MainFragment.getInstance();
        FragmentActivity activity = fragment.getActivity();
        if(activity != null && Utils.isDirectToTV(activity))return false;
        return isFocused;
    }
}
