package com.melvirix.ecard.sdk.touch;

/**
 * An adapter whose rows can be dragged to a new place.
 */
public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
