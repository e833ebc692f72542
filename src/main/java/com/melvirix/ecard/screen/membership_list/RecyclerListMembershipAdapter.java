/*
 * Binds a list of CardData to RecyclerView rows and lets the user reorder them by dragging.
 * Pressing a card area asks the drag listener to start a drag, and the resulting move callbacks
 * swap entries in the adapter's own list. Outside edit mode, a tap opens
 * MemberShipCardEditActivity with the whole list and the tapped row. In edit mode, each row shows
 * a drag icon and a delete button, and delete clicks go to the listener passed in. Each bind also
 * writes the card's 1-based row position back into its CardData.
 */
package com.melvirix.ecard.screen.membership_list;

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
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.touch.ItemTouchAdapter;
import com.melvirix.ecard.sdk.touch.ItemTouchViewHolder;
import com.melvirix.ecard.sdk.touch.OnStartDragListener;

import java.util.ArrayList;
import java.util.Collections;

public class RecyclerListMembershipAdapter
        extends RecyclerView.Adapter<RecyclerListMembershipAdapter.ItemViewHolder>
        implements ItemTouchAdapter {


    /**
     * The constructor and setCardData copy the caller's list into a new ArrayList, so adding or
     * removing entries in the caller's list later does not affect this adapter. getCardData,
     * however, returns this same list object.
     */
    private ArrayList<CardData> mItems = new ArrayList<>();

    private String TAG = this.getClass().getSimpleName();
    private Context mContext;

    private View.OnClickListener mOnClickListener;
    private final OnStartDragListener mDragStartListener;
    /**
     * The flag is read both when a row is bound and when it is tapped. setEditMode only changes
     * the flag, so rows that are already bound keep their current icons until they are bound
     * again.
     */
    private boolean isEditMode = false;

    public static class ItemViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchViewHolder {

        // 카드 영역전체
        public final FrameLayout layout_card_main;
        // 카드명
        public final TextView text_card_name;
        // 드래그 아이콘
        public final ImageView image_move_icon;
        // 삭제버튼
        public final LinearLayout layout_delete_btn;
        //카드브랜드 아이콘
        public final ImageView image_input_type;


        public ItemViewHolder(View itemView) {
            super(itemView);

            layout_card_main = (FrameLayout) itemView.findViewById(R.id.layout_card_main);
            text_card_name = (TextView) itemView.findViewById(R.id.text_card_name);
            image_move_icon = (ImageView) itemView.findViewById(R.id.image_move_icon);
            layout_delete_btn = (LinearLayout) itemView.findViewById(R.id.layout_delete_btn);
            image_input_type = (ImageView) itemView.findViewById(R.id.image_input_type);
        }


        /**
         * A light-gray background marks the row being dragged, and onItemClear resets it to color
         * 0, which is fully transparent in ARGB.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(0);
        }

    }


    public RecyclerListMembershipAdapter(Context mContext, OnStartDragListener dragListener,
                                         ArrayList<CardData> cardDataArrayList,
                                         boolean isEdit, View.OnClickListener listener){
        mDragStartListener = dragListener;


        mItems = new ArrayList<CardData>(cardDataArrayList);
        mOnClickListener = listener;

        isEditMode = isEdit;

        this.mContext = mContext;
    }

    /**
     * Returns the live list, whose order reflects any drags and whose stored positions come from
     * the most recent binds.
     */
    public ArrayList<CardData> getCardData(){
        return mItems;
    }

    /**
     * No notify call is made here, so rows show the new data only after the RecyclerView is told
     * to refresh.
     */
    public void setCardData(ArrayList<CardData> cardDatas){
        mItems = new ArrayList<CardData>(cardDatas);
    }

    /*
        에디트 모드 세팅
     */
    public void setEditMode(boolean enable){
        isEditMode = enable;
    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_membership_list_item, parent, false);
        return new ItemViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {

        // Binding stamps the stored position as the row index plus one, so row 0 becomes 1 and row
        // 3 becomes 4. After a drag, the stored order follows the new rows once they are rebound.
        holder.text_card_name.setText(mItems.get(position).getCardName());
        EcardUtils.setEntryModeIcon(mItems.get(position).getBarcodeType(),
                holder.image_input_type);

        // 카드 저장된 순서!
        mItems.get(position).setPosition(position+1);


        // Returning false leaves the event unconsumed, so the click listener below still receives
        // the tap that began with ACTION_DOWN.
        holder.layout_card_main.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if(MotionEventCompat.getActionMasked(event) ==
                        MotionEvent.ACTION_DOWN){
                    mDragStartListener.onStartDrag(holder);
                }

                return false;
            }
        });

        holder.layout_card_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Logger.info(TAG,TAG+" onClick : ");

                // 카드 수정화면으로 이동
                if(isEditMode == false) {

                    Logger.info(TAG,TAG+" onClick : ");

                    // Reads the 0-based row index that was stored on the card area at bind time,
                    // unboxing the Integer tag.
                    int position = (int)view.getTag(R.string.position);

                    Logger.info(TAG,TAG+" onClick position : "+position);

                    // The result comes back to the hosting Activity under REQUEST_CARD_EDIT.
                    // mContext must be an Activity, otherwise the cast throws a
                    // ClassCastException.
                    Intent intent = new Intent(mContext, MemberShipCardEditActivity.class);

                    // The whole list goes to the edit screen along with the tapped index,
                    // encoded by PrefsHelper.encodeInt.
                    intent.putParcelableArrayListExtra("EditCardDataList",mItems);
                    intent.putExtra("CARD_EDIT_POS", PrefsHelper.encodeInt(position));

                    ((Activity) mContext).startActivityForResult(
                            intent, PrefKeys.REQUEST_CARD_EDIT);
                }

            }
        });


        // 수정 리스트에 따라 삭제버튼과 드래그아이콘 표시/미표시
        if(isEditMode == true){
            // Both branches set visibility because recycled holders may arrive with either state
            // from an earlier bind.
            holder.image_move_icon.setVisibility(View.VISIBLE);
            holder.layout_delete_btn.setVisibility(View.VISIBLE);
        }else{
            holder.image_move_icon.setVisibility(View.GONE);
            holder.layout_delete_btn.setVisibility(View.GONE);
        }

        Logger.info(TAG,TAG+" onClick position ###### : "+mItems.get(position).getPosition());
        Logger.info(TAG,TAG+" onClick position ###### position : "+position);

        // The delete button carries the card's slot index, while the card area carries the
        // 0-based row index; the shared delete listener has to read the delete tag.
        holder.layout_delete_btn.setTag(R.string.delete_position,
                Integer.valueOf(mItems.get(position).getCardIndex()));
        holder.layout_card_main.setTag(R.string.position,position);


        // Every row shares one delete listener, which tells rows apart only by the delete_position
        // tag set above.
        holder.layout_delete_btn.setOnClickListener(mOnClickListener);

    }

    /**
     * Only logs the position; nothing is removed from mItems here.
     */
    public void onItemDismiss(int position) {
        Logger.debug(TAG,"#### fromPosition  onItemDismiss: "+ position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        Logger.debug(TAG,"#### fromPosition : "+ fromPosition);
        Logger.debug(TAG,"#### toPosition : "+ toPosition);

        // Only the two entries are exchanged: moving from 2 to 3 turns [A,B,C,D] into [A,B,D,C],
        // and notifyItemMoved animates that one row.
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    @Override
    public int getItemCount() {

        // The constructor always assigns a list, so the null branch is reached only if mItems is
        // set to null elsewhere.
        if(mItems != null){
            return mItems.size();
        }else{
            return 0;
        }
    }

}
