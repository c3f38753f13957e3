/*
 * Row header presenter that shows an icon and a label for each row, taken from the row's
 * IconHeaderItem. Headers start at the theme's unselected alpha, which is read when a view holder
 * is created, and fade toward full opacity as the row's select level rises.
 */
package com.aldeto.androidtv.presenter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;

import com.aldeto.androidtv.R;
import com.aldeto.androidtv.model.IconHeaderItem;

public class IconHeaderItemPresenter extends RowHeaderPresenter {
    private static final String TAG = "IconHeaderItemPresenter";

    private float mUnselectedAlpha;

    @Override
    public RowHeaderPresenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // With base and pbase of 1 the fraction comes back as its plain value; it is stored here
        // so onSelectLevelChanged can use it.
        mUnselectedAlpha = viewGroup.getResources()
                .getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1);
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.icon_header_item, null);
        view.setAlpha(mUnselectedAlpha);

        return new RowHeaderPresenter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // The item must be a ListRow whose header item is an IconHeaderItem, or the casts throw.
        IconHeaderItem headerItem = (IconHeaderItem) ((ListRow) item).getHeaderItem();

        View rootView = viewHolder.view;
        rootView.setFocusable(true);
        ImageView iconView = rootView.findViewById(R.id.header_icon);
        Drawable drawable = rootView.getResources().getDrawable(headerItem.getIconResId(), null);
        iconView.setImageDrawable(drawable);
        ((TextView) rootView.findViewById(R.id.header_label)).setText(headerItem.getName());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {}

    @Override
    protected void onSelectLevelChanged(RowHeaderPresenter.ViewHolder vh) {
        // Interpolates linearly: if the unselected alpha were 0.5, level 0 gives 0.5, level 0.5
        // gives 0.75 and level 1 gives 1.0.
        vh.view.setAlpha(mUnselectedAlpha + vh.getSelectLevel() *
                (1.0f - mUnselectedAlpha));
    }
}
