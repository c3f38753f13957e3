package com.aldeto.androidtv.presenter;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;

import com.aldeto.androidtv.R;

public class CustomRowHeaderPresenter extends RowHeaderPresenter {
    /**
     * Stays 0, a fully transparent color, until setHeaderTextColor is called.
     */
    private int mRowHeaderTextColor;

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        super.onBindViewHolder(holder, item);
        // The header layout must contain a RowHeaderView with id row_header, or this lookup or call
        // fails.
        RowHeaderView headerView = holder.view.findViewById(R.id.row_header);
        headerView.setTextColor(mRowHeaderTextColor);
    }

    /**
     * Sets the color of the row header text.
     */
    public void setHeaderTextColor(int textColor) {
        // Headers already bound keep their old color until rebound.
        this.mRowHeaderTextColor = textColor;
    }
}
