package com.aldeto.androidtv.interfaces;

/**
 * An adapter that SimpleItemTouchHelperCallback hands drags and swipes to.
 */
public interface ItemTouchHelperAdapter {
    /**
     * Returns true when the item was moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
