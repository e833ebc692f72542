package com.melvirix.ecard.sdk.touch;

import android.support.v7.widget.RecyclerView;

/**
 * Asked by an adapter to start dragging a row.
 */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
