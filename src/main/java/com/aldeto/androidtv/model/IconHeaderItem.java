package com.aldeto.androidtv.model;

import androidx.leanback.widget.HeaderItem;

/**
 * A row header that shows an icon beside its name.
 */
public class IconHeaderItem extends HeaderItem {
    private int mIconResId;

    public IconHeaderItem(long id, String name, int iconResId) {
        super(id, name);
        mIconResId = iconResId;
    }

    public int getIconResId() {
        return mIconResId;
    }
}
