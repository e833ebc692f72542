/*
 * Android screen that shows the membership cards held by the shared card manager from
 * MainActivity, and lets the user reorder them, delete one, delete all, or open the add flow. Edit
 * mode switches the header buttons, the option menu and the adapter together. Each device action
 * shows the loading dialog and sends a request through the manager with mWriteHandler. The handler
 * dismisses the dialog and, on success codes, re-reads mMemberShipData from getCardList(true) and
 * rebinds the adapter. The handler must be created and registered with the manager before any
 * request is sent, which is why onCreate and onResume both do it.
 */
package com.melvirix.ecard.screen.membership_list;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.common.PrefKeys;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.screen.addMembership.CardTypeCustomDialog;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.touch.AdapterTouchCallback;
import com.melvirix.ecard.sdk.touch.OnStartDragListener;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;

import java.util.ArrayList;

public class MembershipListActivity extends AppCompatActivity implements View.OnClickListener, OnStartDragListener {

    private RecyclerListMembershipAdapter mRecyclerListMembershipAdapter;
    /**
     * Passed to the adapter as its starting mode in onCreate; setEditMode later switches the
     * adapter directly and does not write this field.
     */
    public static boolean isEditMode = false;   //ture 수정모
    private ImageButton membershop_imagebtn_back;
    private ImageView membershop_imagebtn_edit_icon, membershop_imagebtn_delete_all, membershop_imagebtn_complate, imagebtn_membershop_add;
    private RecyclerView recycler_view_membershop_list;
    private LinearLayout membershop_layout_option_menu;
    private TextView text_membershop_title, membershop_card_list_empty;
    private String TAG = this.getClass().getSimpleName();
    /**
     * Copy of the manager's card list, re-read after each successful change; it drives the empty
     * check, the 30-card limit and the lookup for single deletes.
     */
    private ArrayList<CardData> mMemberShipData = new ArrayList<>();
    /**
     * Adapter order captured when Done is pressed; the list-change success handler writes it into
     * the manager in this order.
     */
    private ArrayList<CardData> mMemberShipDataTemp = new ArrayList<>();
    private CardTypeCustomDialog mMemeberShipAddTypeDialog;

    public static BluetoothLeService mBluetoothLeService;
    /**
     * Static alias of MainActivity's manager, assigned in onCreate before any request is sent.
     */
    public static CardManager mBluetoothSandData;
    private Dialog mLoadingDialg;
    /**
     * Position in mMemberShipData of the card being deleted, or -1 when no single delete is
     * pending; the each-delete success case uses it, then resets it.
     */
    private int deletePos = -1;

    private ItemTouchHelper.Callback callback;
    private ItemTouchHelper mItemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership_list);
        // Copied so that later edits to this list do not touch the manager's list directly.
        mMemberShipData = new ArrayList<>(MainActivity.mBluetoothSandData.getCardList(true));
        initUI();

        // 리사이클러뷰에 LinearLayoutManager 객체 지정.
        mRecyclerListMembershipAdapter = new RecyclerListMembershipAdapter(this, this, mMemberShipData, isEditMode, listItemDeleteListener);
        recycler_view_membershop_list.setHasFixedSize(true);
        recycler_view_membershop_list.setAdapter(mRecyclerListMembershipAdapter);
        recycler_view_membershop_list.setLayoutManager(new LinearLayoutManager(this));

        // ItemTouchHelper sends drag gestures to AdapterTouchCallback, built on the adapter; drags
        // only start through onStartDrag.
        callback = new AdapterTouchCallback(mRecyclerListMembershipAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recycler_view_membershop_list);

        // Must run after the adapter exists, because setEditMode calls into it.
        setEditMode(false);

        // The manager must be assigned before setAddMode and setWriteHandler below use it.
        mBluetoothSandData = MainActivity.mBluetoothSandData;
        // Creates mWriteHandler first, so that the registration on the next lines does not pass a
        // null or stale handler.
        setWriteHandler();
        mBluetoothSandData.setAddMode(true);
        mBluetoothSandData.setWriteHandler(mWriteHandler);

        // The handler checks for null, so a reply that arrives before this line only skips the
        // dismiss.
        mLoadingDialg = EcardUtils.createLoadingDialog(this, false);

        ScreenTracker.track("3.4.membership card");

    }


    private void initUI() {
        membershop_imagebtn_back = (ImageButton) findViewById(R.id.membershop_imagebtn_back);
        membershop_imagebtn_back.setOnClickListener(this);

        membershop_imagebtn_edit_icon = (ImageView) findViewById(R.id.membershop_imagebtn_edit_icon);
        membershop_imagebtn_edit_icon.setOnClickListener(this);

        membershop_layout_option_menu = (LinearLayout) findViewById(R.id.membershop_layout_option_menu);

        membershop_imagebtn_delete_all = (ImageButton) findViewById(R.id.membershop_imagebtn_delete_all);
        membershop_imagebtn_delete_all.setOnClickListener(this);

        membershop_imagebtn_complate = (ImageButton) findViewById(R.id.membershop_imagebtn_complate);
        membershop_imagebtn_complate.setOnClickListener(this);

        imagebtn_membershop_add = (ImageButton) findViewById(R.id.imagebtn_membershop_add);
        imagebtn_membershop_add.setOnClickListener(this);

        recycler_view_membershop_list = (RecyclerView) findViewById(R.id.recycler_view_membershop_list);
        // Long-click stays off until setEditMode(true) turns it on.
        recycler_view_membershop_list.setLongClickable(false);

        text_membershop_title = (TextView) findViewById(R.id.text_membershop_title);
        text_membershop_title.setText(getString(R.string.membership_card_title));

        membershop_card_list_empty = (TextView) findViewById(R.id.membershop_card_list_empty);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.membershop_imagebtn_back:
                finish();
                break;
            case R.id.membershop_imagebtn_edit_icon:
                // Editing needs the device; MainActivity's static flag tells whether the Bluetooth
                // link is up.
                if (MainActivity.isBLEConnectCheck) {
                    setEditMode(true);
                } else {
                    EcardUtils.showConnectionLostDialog(MembershipListActivity.this);
                }
                break;

            case R.id.membershop_imagebtn_delete_all:
                // The handler dismisses this dialog on any reply, whether success or failure.
                mLoadingDialg.show();

                mBluetoothSandData.requestCardDeleteAll(true, mWriteHandler);
                break;

            case R.id.membershop_imagebtn_complate:
                // The adapter's current order, which dragging in edit mode may have changed.
                mMemberShipDataTemp = mRecyclerListMembershipAdapter.getCardData();
                // Re-read from the manager, so the comparison uses the stored order and not a
                // stale copy.
                mMemberShipData = new ArrayList<>(MainActivity.mBluetoothSandData.getCardList(true));

                boolean isMoveCheck = cardMoveCheck(mMemberShipData, mMemberShipDataTemp);

                if (isMoveCheck) {
                    // Re-registered here because setCardListChange sends its request without
                    // passing a handler.
                    mBluetoothSandData.setWriteHandler(mWriteHandler);
                    setCardListChange(mMemberShipDataTemp);
                } else {
                    // No change in order, so no request is sent; leaving edit mode rebinds the
                    // adapter to the stored list.
                    setEditMode(false);
                }

                Logger.info(TAG, "isMoveCheck  : " + isMoveCheck);


                break;

            case R.id.imagebtn_membershop_add:
                if (MainActivity.isBLEConnectCheck) {  //MainActivity static 값으로 블루투스 체크
                    // Limit of 30 cards, counted on the stored list; with 30 cards the toast is
                    // shown and the scan screen is not opened.
                    if (mMemberShipData.size() >= 30) {
                        EcardUtils.showCustomToast(MembershipListActivity.this, getString(R.string.str_wrong), getString(R.string.str_you_can_add_membership_cards), getResources().getDrawable(R.drawable.img_errorscopy_2));
                    } else {
                        startActivity(new Intent(getApplicationContext(), MembershipScanTypeActivity.class));
                    }

                } else {
                    EcardUtils.showConnectionLostDialog(MembershipListActivity.this);
                }
                break;
        }

    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        Logger.info(TAG, "onStartDrag : " + isEditMode);

        // The option menu is visible only in edit mode, so drags are ignored outside it.
        if (membershop_layout_option_menu.getVisibility() == View.VISIBLE) {
            Logger.info(TAG, "onStartDrag aaaaaaaa : ");
            mItemTouchHelper.startDrag(viewHolder);

        }

    }


    /**
     * Dismisses the add-type dialog; it is handed to CardTypeCustomDialog in
     * membershpAddTypeDialg.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mMemeberShipAddTypeDialog.dismiss();
        }
    };

    private View.OnClickListener listItemDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds a card index, not a list position; the loop below turns it into the
            // card's position in mMemberShipData.
            int position = (Integer) view.getTag(R.string.delete_position);
            Logger.info(TAG, TAG + " onClick position ###### position : " + position);
            // Counts up until the card whose index equals the tag; with indices 3, 7, 9 and tag 7
            // it stops at 1. If no card matches, it ends equal to the list size and the get below
            // throws IndexOutOfBoundsException.
            deletePos = 0;
            for (CardData cardData : mMemberShipData) {
                Logger.info(TAG, TAG + " onClick getCardMainIndex position ###### getCardMainIndex : " + cardData.getCardIndex());
                if (Integer.valueOf(cardData.getCardIndex()) == position) {
                    Logger.info(TAG, TAG + " onClick getCardMainIndex position ###### deletePos : " + deletePos);
                    break;
                } else {
                    deletePos++;
                }

            }

            Logger.info(TAG, TAG + " onClick position ###### getCardName : " + mMemberShipData.get(deletePos).getCardName());
            // "01" followed by the two-digit card index; index 7 gives "0107", sent with command
            // 1.
            String strCardIndex = "01" + String.format("%02d", Integer.valueOf(mMemberShipData.get(deletePos).getCardIndex()));
            mLoadingDialg.show();
            MainActivity.mBluetoothSandData.requestCardCommand(1, strCardIndex, mWriteHandler);
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.debug(TAG, "##### requestCode : " + requestCode);
        Logger.debug(TAG, "##### resultCode : " + resultCode);

        // Only a successful edit result is handled; both extras are strings decoded by
        // PrefsHelper, with defaults 0 and false.
        if (requestCode == PrefKeys.REQUEST_CARD_EDIT && resultCode == RESULT_OK) {
            String idx = data.getStringExtra("CARD_EDIT_POS");
            int editPos = PrefsHelper.decodeInt(idx, 0);
            boolean isDataDel = PrefsHelper.decodeBoolean(data.getStringExtra("CARD_DELETE"), false);
            Logger.debug(TAG, "##### isDataDel : " + isDataDel);
            if (mRecyclerListMembershipAdapter != null) {
                mMemberShipData = new ArrayList<>(MainActivity.mBluetoothSandData.getCardList(true));
                Logger.debug(TAG, "##### isDataDel size : " + mMemberShipData.size());
                mRecyclerListMembershipAdapter.setCardData(mMemberShipData);
                // A deletion changes the row count, so the whole list is refreshed; otherwise only
                // the edited row at editPos is redrawn.
                if (isDataDel) {
                    mRecyclerListMembershipAdapter.notifyDataSetChanged();
                } else {
                    mRecyclerListMembershipAdapter.notifyItemChanged(editPos);
                }

            }
        }
    }


    /**
     * true hides the add button and edit icon and shows the option menu; false reverses this and
     * rebinds the adapter to mMemberShipData, so the adapter shows the stored order again.
     */
    private void setEditMode(boolean mode) {
        if (mode) {
            recycler_view_membershop_list.setLongClickable(true);
            imagebtn_membershop_add.setVisibility(View.GONE);
            membershop_layout_option_menu.setVisibility(View.VISIBLE);
            membershop_imagebtn_edit_icon.setVisibility(View.GONE);
            mRecyclerListMembershipAdapter.setEditMode(true);
            mRecyclerListMembershipAdapter.notifyDataSetChanged();

        } else {
            recycler_view_membershop_list.setLongClickable(false);
            imagebtn_membershop_add.setVisibility(View.VISIBLE);
            membershop_layout_option_menu.setVisibility(View.GONE);
            membershop_imagebtn_edit_icon.setVisibility(View.VISIBLE);
            mRecyclerListMembershipAdapter.setEditMode(false);
            mRecyclerListMembershipAdapter.setCardData(mMemberShipData);
            mRecyclerListMembershipAdapter.notifyDataSetChanged();
        }

    }


    private void membershpAddTypeDialg() {
        mMemeberShipAddTypeDialog = new CardTypeCustomDialog(this, onClickListener);
        mMemeberShipAddTypeDialog.show();
    }


    public static Handler mWriteHandler;

    private void setWriteHandler() {
        // A Handler built without a Looper binds to the calling thread's looper; onCreate and
        // onResume run on the main thread, so replies are handled there and may touch views.
        mWriteHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Every reply ends the loading state, including codes that no case below handles.
                if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
                    mLoadingDialg.dismiss();
                }

                switch (msg.what) { // what값에 따라 분기
                    case 531:  // NEW_MSG_MEMBERSHIP_NAME_CHANGE_FAIL, 카드이름 변경 실패
                        Logger.debug(TAG, "NEW_MSG_MEMBERSHIP_NAME_CHANGE_FAIL");
                        break;
                    case 22:  // NEW_MSG_MEMBERSHIP_LIST_CHANGE_SUCCESS

                        // Leaves edit mode first; the lines after it replace the stored list and
                        // rebind the adapter with the new order.
                        setEditMode(false);
                        // The manager's list is emptied, then refilled from the temp list, so its
                        // order becomes the order the user dragged.
                        mBluetoothSandData.clearCardList(true);
                        mMemberShipData = new ArrayList<>();

                        mBluetoothSandData.addCards(mMemberShipDataTemp, true);
                        mMemberShipData = new ArrayList<>(MainActivity.mBluetoothSandData.getCardList(true));
                        mRecyclerListMembershipAdapter.setCardData(mMemberShipData);
                        Logger.debug(TAG, "NEW_MSG_CREDIT_LIST_CHANGE_SUCCESS mMemberShipDataTemp.size : " + mMemberShipDataTemp.size());
                        mMemberShipDataTemp.clear();
                        Logger.debug(TAG, "NEW_MSG_MEMBERSHIP_LIST_CHANGE_SUCCESS");
                        break;

                    case 23:  // NEW_MSG_MEMBERSHIP_LIST_CHANGE_FAIL
                        Logger.debug(TAG, "NEW_MSG_MEMBERSHIP_LIST_CHANGE_FAIL");
                        break;

                    case 600:  // NEW_MSG_MEMBERSHIP_CARD_ALL_DELETE_SUCCESS
                        setEditMode(false);
                        mBluetoothSandData.clearCardList(true);
                        mMemberShipData = new ArrayList<>();
                        // Re-read after the clear, so the adapter and the empty check see the
                        // now-empty manager list.
                        mMemberShipData = new ArrayList<>(MainActivity.mBluetoothSandData.getCardList(true));
                        mRecyclerListMembershipAdapter.setCardData(mMemberShipData);
                        mRecyclerListMembershipAdapter.notifyDataSetChanged();
                        CardListEmptyCheck();
                        Logger.debug(TAG, "NEW_MSG_MEMBERSHIP_CARD_ALL_DELETE_SUCCESS");

                        break;

                    case 610:  // NEW_MSG_MEMBERSHIP_CARD_ALL_DELETE_FAIL, 전체삭제 실패
                        Logger.debug(TAG, "NEW_MSG_MEMBERSHIP_CARD_ALL_DELETE_FAIL");
                        break;

                    case 120:  // MSG_MEMBERSHIP_WRITE_RESULT_SUCCESS
                        // Refreshes after a write so the screen shows the manager's current cards.
                        mMemberShipData = new ArrayList<>(MainActivity.mBluetoothSandData.getCardList(true));
                        mRecyclerListMembershipAdapter.setCardData(mMemberShipData);
                        mRecyclerListMembershipAdapter.notifyDataSetChanged();
                        Logger.debug(TAG, "MSG_MEMBERSHIP_WRITE_RESULT_SUCCESS");
                        break;

                    case 130:  // MSG_MEMBERSHIP_WRITE_RESULT_FAIL
                        Logger.debug(TAG, "MSG_MEMBERSHIP_WRITE_RESULT_FAIL");
                        break;

                    case 521:  // NEW_MSG_CREDIT_CARD_EACH_DELETE_SUCCESS
                        setEditMode(false);
                        Logger.debug(TAG, "NEW_MSG_CREDIT_CARD_EACH_DELETE_SUCCESS");

                        // deletePos is a position in mMemberShipData; both lists come from
                        // getCardList(true), so the same position is removed from the manager.
                        if (deletePos != -1) {
                            mBluetoothSandData.removeCard(true, deletePos);
                        }

                        mMemberShipData = new ArrayList<>();
                        mMemberShipData = new ArrayList<>(MainActivity.mBluetoothSandData.getCardList(true));

                        mRecyclerListMembershipAdapter.setCardData(mMemberShipData);
                        mRecyclerListMembershipAdapter.notifyDataSetChanged();

                        // Reset so that a later success reply with no pending delete removes
                        // nothing.
                        deletePos = -1;
                        CardListEmptyCheck();
                        break;


                }
            }
        };
    }

    /**
     * Returns true when the sizes differ or when any position holds a different card id. Ids [5,
     * 8, 2] against [5, 2, 8] differ at position 1, so it returns true; identical orders return
     * false.
     */
    private boolean cardMoveCheck(ArrayList<CardData> mMemberShipData, ArrayList<CardData> mMemberShipDataTemp) {

        boolean isMoveCheck = false;
        if (mMemberShipData.size() == mMemberShipDataTemp.size()) {
            int cardListIdx = 0;
            for (CardData cardData : mMemberShipData) {
                if (mMemberShipDataTemp.get(cardListIdx).getCardId() != cardData.getCardId()) {
                    isMoveCheck = true;
                    break;
                }

                cardListIdx++;
            }

        } else {
            isMoveCheck = true;
        }

        return isMoveCheck;
    }

    /**
     * Builds the request from the new order: each card's index as two digits, joined. Indices 3,
     * 1, 2 give count "03" and positions "030102". %02d only pads to a minimum width, so an index
     * of 100 or more adds three digits.
     */
    private void setCardListChange(ArrayList<CardData> tempList) {
        String strPos = "";
        for (CardData cardData : tempList) {
            cardData.resetPosition();
            strPos += String.format("%02d", Integer.valueOf(cardData.getCardIndex()));
        }

        String strCount = String.format("%02d", tempList.size());
        // The handler dismisses this on the list-change reply, codes 22 or 23.
        mLoadingDialg.show();
        mBluetoothSandData.requestCardListChange(true, strCount, strPos);// 카드리스트 요청
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen, so deletes made on the edit screen update the empty
        // view.
        CardListEmptyCheck();
        // Rebuilt and re-registered on each resume, so device replies reach this screen again
        // after another activity that may have set its own handler.
        setWriteHandler();
        mBluetoothSandData.setAddMode(true);
        mBluetoothSandData.setWriteHandler(mWriteHandler);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {

            // A visible edit icon means normal mode, so Back closes the screen; in edit mode Back
            // only leaves edit mode.
            if (membershop_imagebtn_edit_icon.getVisibility() == View.VISIBLE) {
                onBackPressed();
            } else {
                for (CardData cardData : mMemberShipData) {
                    Logger.info(TAG, "KEYCODE_BACK  mMemberShipData  getCardName" + cardData.getCardName());
                }
                setEditMode(false);

            }


            // Both paths return false after handling Back here.
            return false;
        }
        return false;
    }

    /**
     * Shows the empty-list text in place of the list when the stored list has no cards.
     */
    private void CardListEmptyCheck() {
        if (mMemberShipData.size() == 0) {
            recycler_view_membershop_list.setVisibility(View.GONE);
            membershop_card_list_empty.setVisibility(View.VISIBLE);
        } else {
            recycler_view_membershop_list.setVisibility(View.VISIBLE);
            membershop_card_list_empty.setVisibility(View.GONE);
        }
    }


}
