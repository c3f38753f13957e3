/*
 * Connects ItemTouchHelper to an ItemTouchHelperAdapter. The constructor's directions decide which
 * drags and swipes are allowed, onMove forwards the source and target positions to onItemMove, and
 * onSwiped forwards the swiped position to onItemDismiss.
 */
package com.aldeto.androidtv.util;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.aldeto.androidtv.interfaces.ItemTouchHelperAdapter;

/**
 * Hands drags to the adapter's onItemMove and swipes to its onItemDismiss. A long press starts a
 * drag.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {
    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(int dragDirs, int swipeDirs, ItemTouchHelperAdapter adapter) {
        super(dragDirs, swipeDirs);
        mAdapter = adapter;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // The adapter's boolean is returned as is; true tells ItemTouchHelper that the move took
        // place.
        return mAdapter.onItemMove(viewHolder.getAbsoluteAdapterPosition(), target.getAbsoluteAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAbsoluteAdapterPosition());
    }
}
