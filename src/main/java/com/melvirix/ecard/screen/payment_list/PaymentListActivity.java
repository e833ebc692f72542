/*
 * Shows the payment cards held by the shared card manager on MainActivity and lets the user add a
 * card, delete one, delete all, or drag cards into a new order in edit mode. Each change is sent
 * through the card manager with mWriteHandler, and the reply code in that handler dismisses the
 * loading dialog, updates the card manager's list and reloads the adapter from it. mCardAddData is
 * the activity's list copy and mCardAddDataTemp holds a dragged order waiting for the reply.
 * onCreate and onResume both rebuild mWriteHandler before handing it to the card manager, so
 * replies reach this screen while it is visible.
 */
package com.melvirix.ecard.screen.payment_list;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.common.PrefKeys;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.screen.addPayment.AddPaymentCardActivity;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.sdk.touch.AdapterTouchCallback;
import com.melvirix.ecard.sdk.touch.OnStartDragListener;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;

import java.util.ArrayList;

public class PaymentListActivity extends AppCompatActivity implements View.OnClickListener, OnStartDragListener {

    /**
     * Logging tag taken from the runtime class name.
     */
    private String TAG = getClass().getSimpleName();

    private ImageButton imagebtn_back;
    private ImageView imagebtn_edit_icon;
    private ImageView imagebtn_delete_all;
    private ImageView imagebtn_complate;
    private ImageView imagebtn_payment_add;

    private RecyclerListPamentAdapter mRecyclerListPamentAdapter;
    private RecyclerView recycler_view_payment_list;
    private ItemTouchHelper mItemTouchHelper;

    private Dialog mLoadingDialg;

    private TextView text_payment_title;
    private TextView card_list_empty;
    private LinearLayout layout_option_menu;

    /**
     * Same object as MainActivity.mBluetoothSandData; assigned in onCreate only after the adapter
     * exists, and used for every list request.
     */
    private CardManager mBluetoothSandData;

    /**
     * Static and replaced on each setWriteHandler call; the delete requests also pass it directly
     * as their reply target.
     */
    public static Handler mWriteHandler;

    private Handler mDBChangeHandler;

    /**
     * Filled with new ArrayList copies of the card manager's list, so it is a separate list object
     * even though the CardData entries are shared; rebuilt after every successful reply.
     */
    private ArrayList<CardData> mCardAddData = new ArrayList<>();
    /**
     * Holds the adapter's order at the moment the complete button is tapped; read by the
     * list-change success branch and then emptied.
     */
    private ArrayList<CardData> mCardAddDataTemp = new ArrayList<>();

    /**
     * Read here only when the adapter is built; setEditMode switches the adapter directly and
     * leaves this flag as it is.
     */
    public static boolean isEditMode = false;

    /**
     * Position in mCardAddData of the card whose delete is waiting for a reply; -1 means none is
     * waiting.
     */
    private int deletePos = -1;

    /**
     * Card index (compared with getCardIndex values) of the main card, with 0 meaning no main
     * card.
     */
    private int intMainCardIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_list);

        initUI();

        mCardAddData = new ArrayList<>(MainActivity.mBluetoothSandData.getCardList(false));

        if (mCardAddData.size() > 0) {
            // The main card is taken from the device data only when cards exist and the value is
            // non-zero; otherwise the index stays 0.
            if(MainActivity.mCardDeviceData.intMainCard != 0) {
                intMainCardIndex = MainActivity.mCardDeviceData.intMainCard;
                Logger.info(TAG, "intMainCardIndex : " + intMainCardIndex);
            }
        }

        mRecyclerListPamentAdapter = new RecyclerListPamentAdapter(this, this, mCardAddData, isEditMode, listItemDeleteListener, intMainCardIndex);
        recycler_view_payment_list.setHasFixedSize(true);
        recycler_view_payment_list.setAdapter(mRecyclerListPamentAdapter);
        recycler_view_payment_list.setLayoutManager(new LinearLayoutManager(this));

        // Dragging is not started by long press here; onStartDrag calls startDrag only while the
        // option menu is visible.
        callback = new AdapterTouchCallback(mRecyclerListPamentAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recycler_view_payment_list);

        // Needs the adapter to exist, so it must follow the adapter setup; it also puts the
        // buttons in their normal, non-edit state.
        setEditMode(false);

        mBluetoothSandData = MainActivity.mBluetoothSandData;
        mBluetoothSandData.setBleService(MainActivity.mBluetoothLeService);
        // The handler has to exist before it is given to the card manager, and add mode is turned
        // off so this screen's requests are not treated as adds.
        setWriteHandler();
        mBluetoothSandData.setAddMode(false);
        mBluetoothSandData.setWriteHandler(mWriteHandler);

        mLoadingDialg = EcardUtils.createLoadingDialog(this, false);

        ScreenTracker.track("3.3.Payment card");
    }

    private void initUI() {
        imagebtn_back = (ImageButton) findViewById(R.id.imagebtn_back);
        imagebtn_back.setOnClickListener(this);

        imagebtn_edit_icon = (ImageView) findViewById(R.id.imagebtn_edit_icon);
        imagebtn_edit_icon.setOnClickListener(this);

        layout_option_menu = (LinearLayout) findViewById(R.id.layout_option_menu);

        imagebtn_delete_all = (ImageButton) findViewById(R.id.imagebtn_delete_all);
        imagebtn_delete_all.setOnClickListener(this);

        imagebtn_complate = (ImageButton) findViewById(R.id.imagebtn_complate);
        imagebtn_complate.setOnClickListener(this);

        imagebtn_payment_add = (ImageButton) findViewById(R.id.imagebtn_payment_add);
        imagebtn_payment_add.setOnClickListener(this);

        recycler_view_payment_list = (RecyclerView) findViewById(R.id.recycler_view_payment_list);
        recycler_view_payment_list.setLongClickable(false);

        text_payment_title = (TextView) findViewById(R.id.text_payment_title);
        text_payment_title.setText(getString(R.string.payment_card_title));
        card_list_empty = (TextView) findViewById(R.id.card_list_empty);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imagebtn_back:
                finish();
                break;

            case R.id.imagebtn_edit_icon:

                // Edit mode is offered only while the device connection flag is set; otherwise the
                // connection-lost dialog is shown.
                if (MainActivity.isBLEConnectCheck) {
                    setEditMode(true);
                }else{
                    EcardUtils.showConnectionLostDialog(this);
                }

                break;

            case R.id.imagebtn_delete_all:

                // The dialog stays up until any message reaches mWriteHandler, which dismisses it
                // before checking the code.
                mLoadingDialg.show();
                mBluetoothSandData.requestCardDeleteAll(false, mWriteHandler);
                break;

            case R.id.imagebtn_payment_add:

                if (MainActivity.isBLEConnectCheck) {
                    // Nothing happens when the permission check reports a denial.
                    if(!EcardUtils.checkPermissionDenied(this, "android.permission.RECORD_AUDIO")) {
                        // At most 15 cards: with 15 the toast is shown, with 14 the add screen
                        // opens.
                        if(mCardAddData.size() >= 15) {
                            EcardUtils.showCustomToast(this, getString(R.string.str_wrong), getString(R.string.str_you_can_add_payment_cards), getResources().getDrawable(R.drawable.img_errorscopy_2));
                        }else{
                            Intent mIntent = new Intent(getApplicationContext(), AddPaymentCardActivity.class);
                            startActivity(mIntent);
                        }
                    }
                } else {
                    EcardUtils.showConnectionLostDialog(this);
                }

                break;

            case R.id.imagebtn_complate:

                mCardAddDataTemp = mRecyclerListPamentAdapter.getCardData();     // 현재 보여지는 데이터를 넣습니다
                mCardAddData = new ArrayList<>(MainActivity.mBluetoothSandData.getCardList(false));   // Edit을 하기전의 데이터를 넣습니다

                for (CardData mData : mCardAddDataTemp) {
                    Logger.info(TAG, " mData.getCardIndex();  : " + mData.getCardIndex());
                }

                // If the count or the order of card ids differs, the new order is sent and edit
                // mode stays on until the reply; otherwise edit mode ends at once. Example: ids
                // A,B,C before and B,A,C after gives true.
                boolean isMoveCheck = cardMoveCheck(mCardAddData, mCardAddDataTemp);

                if (isMoveCheck) {
                    setCardListChange(mCardAddDataTemp);

                } else {
                    setEditMode(false);
                }

                Logger.info(TAG, "isMoveCheck  : " + isMoveCheck);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.info(TAG, "onResume");
        // Runs on every resume, so the empty-list text and the handler are current after returning
        // from another screen.
        CardListEmptyCheck();
        setWriteHandler();
        mBluetoothSandData.setAddMode(false);
        mBluetoothSandData.setWriteHandler(mWriteHandler);
    }

    private ItemTouchHelper.Callback callback;

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        Logger.info(TAG, "onStartDrag : " + isEditMode);
        // The option menu is visible only after setEditMode(true), so this limits dragging to edit
        // mode.
        if (layout_option_menu.getVisibility() == View.VISIBLE) {
            Logger.info(TAG, "onStartDrag aaaaaaaa : ");
            mItemTouchHelper.startDrag(viewHolder);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        Logger.debug(TAG, "##### requestCode : " + requestCode);
        Logger.debug(TAG, "##### resultCode : " + resultCode);

        if (requestCode == PrefKeys.REQUEST_CARD_EDIT) {
            if (resultCode == RESULT_OK) {

                // The extras carry the values as text. The position and the delete flag are
                // decoded by PrefsHelper, with 0 and false as defaults.
                String mdata = data.getStringExtra("CARD_EDIT_POS");
                int mPosition = PrefsHelper.decodeInt(mdata, 0);

                boolean mIsDelete = PrefsHelper.decodeBoolean(data.getStringExtra("CARD_DELETE"), false);
                // The main card index is re-read from the device data on every OK result, before
                // the list is rebuilt.
                intMainCardIndex = MainActivity.mCardDeviceData.intMainCard;
                Logger.info(TAG, "onStartDrag intMainCardIndex : " + intMainCardIndex);

                if (mRecyclerListPamentAdapter != null) {

                    // The list is rebuilt from the card manager rather than changed in place.
                    mCardAddData = new ArrayList<>(MainActivity.mBluetoothSandData.getCardList(false));
                    mRecyclerListPamentAdapter.setCardData(mCardAddData, intMainCardIndex);

                    // A delete shifts later rows, so the whole list is refreshed; otherwise only
                    // the row at the returned position is redrawn.
                    if(mIsDelete) {
                        mRecyclerListPamentAdapter.notifyDataSetChanged();
                    }else{
                        mRecyclerListPamentAdapter.notifyItemChanged(mPosition);
                    }
                }
            }
        }

    }

    /**
     * true hides the add and edit buttons, shows the option menu and enables dragging; false
     * restores them and reloads the adapter from mCardAddData with the current main index. The
     * back key and each success reply also call it with false.
     */
    private void setEditMode(boolean isModeChange) {
        if (isModeChange) {
            recycler_view_payment_list.setLongClickable(true);
            imagebtn_payment_add.setVisibility(View.GONE);
            layout_option_menu.setVisibility(View.VISIBLE);
            imagebtn_edit_icon.setVisibility(View.GONE);
            mRecyclerListPamentAdapter.setEditMode(true);
            mRecyclerListPamentAdapter.notifyDataSetChanged();
        } else {
            recycler_view_payment_list.setLongClickable(false);
            imagebtn_payment_add.setVisibility(View.VISIBLE);
            layout_option_menu.setVisibility(View.GONE);
            imagebtn_edit_icon.setVisibility(View.VISIBLE);
            mRecyclerListPamentAdapter.setEditMode(false);
            mRecyclerListPamentAdapter.setCardData(mCardAddData, intMainCardIndex);
            mRecyclerListPamentAdapter.notifyDataSetChanged();
        }
    }

    private void setWriteHandler() {

        // Created with the no-argument Handler constructor, so it is bound to the looper of the
        // thread that calls setWriteHandler, here the UI thread from onCreate and onResume.
        mWriteHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);

                // Dismissed for every message code, including ones the switch ignores.
                if (mLoadingDialg != null) {
                    if (mLoadingDialg.isShowing()) {
                        mLoadingDialg.dismiss();
                    }
                }

                switch (msg.what) {

                    case 501:

                        // Each-delete success: leave edit mode, then drop the card at deletePos
                        // from the card manager.
                        setEditMode(false);

                        Logger.debug(TAG, "NEW_MSG_CREDIT_CARD_EACH_DELETE_SUCCESS deletePos : " + deletePos);

                        // The main card test must run before removeCard, because after removal
                        // deletePos would point at a different card.
                        if(deletePos != -1 && Integer.valueOf(mCardAddData.get(deletePos).getCardIndex()) == intMainCardIndex) {
                            MainActivity.mCardDeviceData.intMainCard = 0;
                            intMainCardIndex = 0;
                        }

                        if(deletePos != -1) {
                            mBluetoothSandData.removeCard(false, deletePos);
                        }

                        mCardAddData = new ArrayList<>();
                        // Re-read so the adapter shows the card manager's list after the removal.
                        mCardAddData = new ArrayList<>(MainActivity.mBluetoothSandData.getCardList(false));
                        mRecyclerListPamentAdapter.setCardData(mCardAddData, intMainCardIndex);
                        mRecyclerListPamentAdapter.notifyDataSetChanged();

                        // Reset so a later reply without a pending delete does not remove a card.
                        deletePos = -1;

                        CardListEmptyCheck();

                        break;

                    // Delete-all success: the card manager's list is cleared, the adapter is
                    // emptied and the main card is reset to 0.
                    case 500:

                        setEditMode(false);

                        mBluetoothSandData.clearCardList(false);

                        mCardAddData = new ArrayList<>();
                        mRecyclerListPamentAdapter.setCardData(mCardAddData, intMainCardIndex);
                        mRecyclerListPamentAdapter.notifyDataSetChanged();

                        // Re-read after the clear, so mCardAddData matches the card manager's list
                        // for the empty check.
                        mCardAddData = new ArrayList<>(MainActivity.mBluetoothSandData.getCardList(false));

                        MainActivity.mCardDeviceData.intMainCard = 0;
                        intMainCardIndex = 0;
                        CardListEmptyCheck();

                        Logger.debug(TAG, "NEW_MSG_CREDIT_CARD_ALL_DELETE_SUCCESS");
                        break;

                    case 510:
                        Logger.debug(TAG, "NEW_MSG_CREDIT_CARD_ALL_DELETE_FAIL");
                        break;

                    // List-change success: the card manager's list is replaced by mCardAddDataTemp
                    // in its new order, then mCardAddData and the adapter are loaded from it.
                    case 20:
                        setEditMode(false);

                        mBluetoothSandData.clearCardList(false);
                        mCardAddData = new ArrayList<>();

                        Logger.debug(TAG, "NEW_MSG_CREDIT_LIST_CHANGE_SUCCESS mCardAddDataTemp.size : " + mCardAddDataTemp.size());

                        mBluetoothSandData.addCards(mCardAddDataTemp, false);
                        mCardAddData = new ArrayList<>(MainActivity.mBluetoothSandData.getCardList(false));

                        mRecyclerListPamentAdapter.setCardData(mCardAddData, intMainCardIndex);

                        // Emptied only after addCards has been given its entries.
                        mCardAddDataTemp.clear();

                        Logger.debug(TAG, "NEW_MSG_CREDIT_LIST_CHANGE_SUCCESS");

                        break;

                    case 21:
                        Logger.debug(TAG, "NEW_MSG_CREDIT_LIST_CHANGE_FAIL");
                        break;

                    // Write success: reload the list and adapter from the card manager.
                    case 100:

                        mCardAddData = new ArrayList<>(MainActivity.mBluetoothSandData.getCardList(false));
                        mRecyclerListPamentAdapter.setCardData(mCardAddData, intMainCardIndex);
                        mRecyclerListPamentAdapter.notifyDataSetChanged();

                        Logger.debug(TAG, "MSG_CREDIT_WRITE_RESULT_SUCCESS");
                        break;

                    case 110:
                        Logger.debug(TAG, "MSG_CREDIT_WRITE_RESULT_FAIL");
                        break;

                    case 511:
                        Logger.debug(TAG, "NEW_MSG_MEMBERSHIP_NAME_CHANGE_FAIL");

                        break;

                    default:
                        break;
                }

            }
        };
    }

    private void setMainCardDBindexSave() {
        // Reads the saved main card index from preferences, defaulting to 0.
        intMainCardIndex = MyApplication.prefs.getInt("main_card_db_index", 0);
    }

    /**
     * 카드 목록의 개수나 순서가 바뀌었으면 true 를 돌려준다
     */
    private boolean cardMoveCheck(ArrayList<CardData> oldList, ArrayList<CardData> newList) {
        boolean isChange = false;

        // Different sizes return true without comparing entries; equal sizes compare card ids
        // position by position and stop at the first difference.
        if (oldList.size() == newList.size()) {
            int mIndex = 0;
            for (CardData oldCard : oldList) {
                if (newList.get(mIndex).getCardId() != oldCard.getCardId()) {
                    Logger.debug(TAG, "changData.get(i).getCardIndex() :  " + newList.get(mIndex).getCardIndex());
                    Logger.debug(TAG, "ta.getCardIndex() : " + oldCard.getCardIndex());
                    isChange = true;
                    break;
                }

                mIndex = mIndex + 1;
            }

            return isChange;
        } else {
            return true;
        }
    }

    private void setCardListChange(ArrayList<CardData> newList) {

        // Builds the order payload by joining each card index as two zero-padded digits. Example:
        // indices 3, 1 and 12 give "030112" with count "03".
        String cardIndex = "";

        for (CardData cardData : newList) {
            cardIndex = cardIndex + String.format("%02d", Integer.valueOf(cardData.getCardIndex()));
        }

        String cardCount = String.format("%02d", newList.size());

        // The loading dialog is dismissed by mWriteHandler when the list-change reply arrives.
        mLoadingDialg.show();
        mBluetoothSandData.requestCardListChange(false, cardCount, cardIndex);

    }

    private void setDBChangeHandler() {

        // Only logs the write success and failure codes; the handler is handed to MainActivity
        // through paymentHandler.
        mDBChangeHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {

                    case 100:
                        Logger.debug(TAG, "MSG_CREDIT_WRITE_RESULT_SUCCESS");
                        break;

                    case 110:
                        Logger.debug(TAG, "MSG_CREDIT_WRITE_RESULT_FAIL");
                        break;
                }

            }
        };

        MainActivity.paymentHandler(mDBChangeHandler);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In edit mode the edit icon is hidden, so back leaves edit mode instead of closing the
        // screen; outside edit mode it calls onBackPressed.
        super.onKeyDown(keyCode, event);
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == android.view.KeyEvent.KEYCODE_BACK) {

            if (imagebtn_edit_icon.getVisibility() == View.VISIBLE) {
                this.onBackPressed();
            }else{
                setEditMode(false);
            }
        }

        return false;
    }

    /**
     * Shows either the list or the empty-list text, depending on whether mCardAddData has any
     * cards.
     */
    private void CardListEmptyCheck() {
        if(mCardAddData.size() == 0) {
            recycler_view_payment_list.setVisibility(View.GONE);
            card_list_empty.setVisibility(View.VISIBLE);
        }else{
            recycler_view_payment_list.setVisibility(View.VISIBLE);
            card_list_empty.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener listItemDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The tag holds the card's index, not its row; the loop below turns it into a
            // position. Example: indices 5, 2, 9 and tag 2 give deletePos 1.
            int cardIndex = (int) v.getTag(R.string.delete_position);

            deletePos = 0;
            for (CardData mData : mCardAddData) {
                Logger.info(TAG, TAG + " onClick getCardMainIndex position ###### getCardMainIndex : " + mData.getCardIndex());
                if (Integer.valueOf(mData.getCardIndex()) == cardIndex) {
                    Logger.info(TAG, TAG + " onClick getCardMainIndex position ###### deletePos : " + deletePos);
                    break;
                }
                deletePos = deletePos + 1;
            }


            // The payload is "01" followed by the two-digit card index, so index 7 gives "0107";
            // the each-delete success reply then removes the card at deletePos.
            String deletePayload = "01";
            String cardIndexCount = String.format("%02d", Integer.valueOf(mCardAddData.get(deletePos).getCardIndex()));

            deletePayload = deletePayload + cardIndexCount;
            mLoadingDialg.show();
            MainActivity.mBluetoothSandData.requestCardCommand(1, deletePayload, mWriteHandler);
        }
    };

}
