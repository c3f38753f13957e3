/*
 * List row presenter that picks its focus zoom from direct-to-TV mode and keeps its own header
 * presenter so header text colour can be changed later.
 */
package com.aldeto.androidtv.presenter;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRowPresenter;

import com.aldeto.androidtv.util.Utils;

public class CustomListRowPresenter extends ListRowPresenter
{
    CustomRowHeaderPresenter mCustomRowHeaderPresenter;

    public CustomListRowPresenter()
    {
        // The zoom is fixed at construction: medium in direct-to-TV mode, small otherwise.
        super((Utils.isDirectToTV())?FocusHighlight.ZOOM_FACTOR_MEDIUM:FocusHighlight.ZOOM_FACTOR_SMALL);
        mCustomRowHeaderPresenter = new CustomRowHeaderPresenter();
        setHeaderPresenter(mCustomRowHeaderPresenter);
    }

    public void setHeaderTextColor(int color)
    {
        // The colour is applied in onBindViewHolder, so it takes effect when headers are next
        // bound.
        mCustomRowHeaderPresenter.setHeaderTextColor(color);
    }

}
