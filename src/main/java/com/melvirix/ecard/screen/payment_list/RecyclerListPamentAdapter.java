/*
 * Shows the user's payment cards in a RecyclerView from the adapter's own copy of the card list,
 * and lets the user reorder them by dragging. Each row gets its name, brand thumbnail and brand
 * background, and a main-card marker when its card index matches intMainCardPos. In edit mode each
 * row shows move and delete controls, and delete clicks go to the listener the caller passed in.
 * Touching a row asks mDragStartListener to start a drag, and onItemMove swaps entries as the row
 * travels. Outside edit mode a tap opens PaymentCardEditActivity for a result, passing the list in
 * its current order and the tapped position.
 */
package com.melvirix.ecard.screen.payment_list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.common.PrefKeys;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.touch.ItemTouchAdapter;
import com.melvirix.ecard.sdk.touch.ItemTouchViewHolder;
import com.melvirix.ecard.sdk.touch.OnStartDragListener;

import java.util.ArrayList;
import java.util.Collections;

public class RecyclerListPamentAdapter extends RecyclerView.Adapter<RecyclerListPamentAdapter.ItemViewHolder> implements ItemTouchAdapter
{
    /**
     * The adapter's own list, which drags reorder in place; getCardData returns this same
     * instance, so callers read the dragged order.
     */
    private ArrayList<CardData> mItems = new ArrayList<CardData>();
    private Context mContext;
    private final OnStartDragListener mDragStartListener;
    private String TAG = getClass().getSimpleName();
    private boolean isEditMode = false;
    private View.OnClickListener mOnClickListener;
    /**
     * Holds a card index, not a list position, and is compared with getCardIndex during binding;
     * -1 means no row shows the main-card marker.
     */
    private int intMainCardPos = -1;

    public RecyclerListPamentAdapter(Context mContext, OnStartDragListener mDragStartListener, ArrayList<CardData> items, boolean isEditMode, View.OnClickListener onClickListener, int intMainCardPos)
    {
        this.intMainCardPos = intMainCardPos;
        mOnClickListener = onClickListener;
        this.mDragStartListener = mDragStartListener;
        Logger.debug(TAG, "######################  intMainCardPos : " + intMainCardPos);
        // Copied so that swaps during drags reorder only the adapter's list, not the caller's.
        mItems = new ArrayList<>(items);
        this.isEditMode = isEditMode;
        this.mContext = mContext;
    }

    public ArrayList<CardData> getCardData()
    {
        return mItems;
    }

    /**
     * No notify call is made here, so rows show the new list and main card only after the caller
     * notifies the adapter; setEditMode behaves the same way.
     */
    public void setCardData(ArrayList<CardData> items, int intMainCardPos)
    {
        mItems = new ArrayList<>(items);
        this.intMainCardPos = intMainCardPos;
    }

    public void setEditMode(boolean isEditMode)
    {
        this.isEditMode = isEditMode;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_payment_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position)
    {
        holder.text_card_name.setText(mItems.get(position).getCardName());
        EcardUtils.setCardBrandThumb(mItems.get(position).getBrand(),holder.image_card_log);
        // Stores a 1-based position on the card, so the row at index 0 gets 1; it is rewritten on
        // each bind, so after a drag it follows the new order once rows rebind.
        mItems.get(position).setPosition(position + 1);
        EcardUtils.setCardBackBackground(mItems.get(position).getBrand(), holder.layout_card_main);

        // Start a drag whenever the handle view is touched
        holder.layout_card_main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A drag starts only on the first touch down, and returning false lets the same
                // touch go on to the click listener below.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });

        holder.layout_card_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, TAG + " onClick : ");
                if(!isEditMode)
                {
                    Logger.debug(TAG, TAG + " onClick : ");
                    // Reads the bind position stored on this view at the end of onBindViewHolder;
                    // the edit screen gets it encoded next to the full list.
                    int index = (int)v.getTag(R.string.position);
                    Intent intent = new Intent(mContext, PaymentCardEditActivity.class);
                    // Sends the whole current list, in its current order, with the position.
                    intent.putParcelableArrayListExtra("EditCardDataList",mItems);
                    intent.putExtra("CARD_EDIT_POS", PrefsHelper.encodeInt(index));
                    ((Activity) mContext).startActivityForResult(intent, PrefKeys.REQUEST_CARD_EDIT);
                }
            }
        });

        // Both branches set visibility because recycled holders keep whatever the previous row
        // set.
        if(isEditMode)
        {
            holder.image_move_icon.setVisibility(View.VISIBLE);
            holder.layout_delete_btn.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.image_move_icon.setVisibility(View.GONE);
            holder.layout_delete_btn.setVisibility(View.GONE);
        }
        // The delete tag carries the card index rather than the row position, so the shared delete
        // listener can tell which card to remove.
        holder.layout_delete_btn.setTag(R.string.delete_position, Integer.valueOf(mItems.get(position).getCardIndex()));
        holder.layout_card_main.setTag(R.string.position, position);
        holder.layout_delete_btn.setOnClickListener(mOnClickListener);

        if(intMainCardPos != -1)
        {
            if(Integer.valueOf(mItems.get(position).getCardIndex()) == intMainCardPos)
            {
                holder.image_main_card.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.image_main_card.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.image_main_card.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition)
    {
        Logger.info(TAG, "#### fromPosition : " + fromPosition);
        Logger.info(TAG, "#### toPosition : " + toPosition);
        // Exchanges only the two given entries, so a move from 2 to 3 swaps the cards at indexes 2
        // and 3; the method returns true in every case.
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public void onItemDismiss(int position)
    {

    }

    @Override
    public int getItemCount()
    {
        // Returns 0 instead of failing if the list is null.
        if(mItems != null)
        {
            return mItems.size();
        }
        return 0;
    }

    /**
     * Looks up each row's views once; while a row is dragged its background turns light grey, and
     * it is reset afterwards.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder
    {
        public final FrameLayout layout_card_main;
        public final ImageView image_card_log;
        public final TextView text_card_name;
        public final ImageView image_main_card;
        public final ImageView image_move_icon;
        public final LinearLayout layout_delete_btn;

        public ItemViewHolder(View itemView)
        {
            super(itemView);
            layout_card_main = itemView.findViewById(R.id.layout_card_main);
            image_card_log = itemView.findViewById(R.id.image_card_log);
            text_card_name = itemView.findViewById(R.id.text_card_name);
            image_main_card = itemView.findViewById(R.id.image_main_card);
            image_move_icon = itemView.findViewById(R.id.image_move_icon);
            layout_delete_btn = itemView.findViewById(R.id.layout_delete_btn);
        }

        @Override
        public void onItemSelected()
        {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear()
        {
            // A color value of 0 is fully transparent, so the row's layout background shows
            // through again.
            itemView.setBackgroundColor(0);
        }
    }
}
