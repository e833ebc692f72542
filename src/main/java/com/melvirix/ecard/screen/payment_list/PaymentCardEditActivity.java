/*
 * Shows one payment card picked from a list passed in by the caller and lets the user rename it,
 * delete it, or set or clear it as the main card by sending commands through the shared
 * CardManager held by MainActivity. Each command shows a loading dialog, and its outcome comes
 * back as a numbered message to mWriteHandler. That handler updates the local card data and
 * MainActivity.mCardDeviceData, then closes the screen with a result where needed. onCreate must
 * read the extras before initUI wires the views and handler, and setData then selects the card.
 * Result extras are encoded with PrefsHelper, and the card position is decoded with it on entry.
 */
package com.melvirix.ecard.screen.payment_list;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.screen.MainActivity;

import java.util.ArrayList;

public class PaymentCardEditActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = getClass().getSimpleName();

    private TextView text_card_name, text_card_number, text_cvc, text_dbc, text_day;
    private ImageView image_edit, image_complete, image_main_card, image_delete, image_brand;
    private EditText edittext_card_name;
    private FrameLayout frame_card_view;    //카드 전체영역 선택
    private LinearLayout dbc_edt_layout;
    private LinearLayout layout_edit_menu, layout_option_menu, layout_bg;

    /**
     * Taken from MainActivity's static instance in initUI, so this screen sends commands through
     * the same object as the rest of the app.
     */
    public CardManager mBluetoothSandData;
    /**
     * Holds the whole list from the caller; only the entry at Position is shown or changed here.
     */
    private ArrayList<CardData> mArrayCardData = new ArrayList<CardData>();
    /**
     * Stays -1 until read from the CARD_EDIT_POS extra. setData indexes the list with it, so it
     * must lie within the list's range whenever the list is non-empty.
     */
    private int Position = -1;
    /**
     * Starts as an empty CardData and stays so when no extras arrive, because setData then does
     * nothing.
     */
    private CardData mCardAddData = new CardData();
    /**
     * Keeps the new name between sending the rename request and handling its success message 800,
     * which passes it to updateCard.
     */
    private String tmepCardName = "";
    private Handler mWriteHandler = new Handler();
    private Dialog mLoadingDialg;
    /**
     * Set on a successful rename or delete, and it decides whether leaving returns RESULT_OK with
     * the position or RESULT_CANCELED.
     */
    private boolean isDataChange = false;
    /**
     * The device's current main card index, copied from MainActivity in initUI and compared with
     * this card's index in setData.
     */
    private int intMainCardPosition = 0;
    private boolean isMainCard = false;
    private int intMainSQLIndex = 1000;
    /**
     * Holds the card index sent with a set-main request until message 700 copies it into
     * MainActivity.mCardDeviceData.
     */
    private int intMainCardTempIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_edit);

        if (getIntent().getExtras() != null) {
            Intent intent = getIntent();
            // The list arrives as a parcelable extra, so the caller must send the cards under this
            // key whenever it adds any extras.
            mArrayCardData = intent.getParcelableArrayListExtra("EditCardDataList");
            Logger.debug(TAG, "EditCardDataList ####!   SIZE  : " + mArrayCardData.size());

            Position = PrefsHelper.decodeInt(intent.getStringExtra("CARD_EDIT_POS"), 0);
            Logger.debug(TAG, "EditCardDataList ####!   Position  : " + Position);
        }
        // initUI must run before setData, because setData writes into the views it looks up.
        initUI();
        setData();
        ScreenTracker.track("3.3.1.card detail");

    }

    private void initUI() {
        text_card_name = findViewById(R.id.text_card_name);
        frame_card_view = findViewById(R.id.frame_card_view);
        frame_card_view.setOnClickListener(this);

        edittext_card_name = findViewById(R.id.edittext_card_name);
        // Names are limited to printable input and ten characters.
        edittext_card_name.setFilters(new InputFilter[]{EcardUtils.printableFilter, new InputFilter.LengthFilter(10)});

        edittext_card_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A non-empty name on Done saves and consumes the event. An empty one shows the
                // error toast and returns false, so the keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (edittext_card_name.getText().length() != 0) {
                        setCompleted();
                        return true;
                    } else {
                        EcardUtils.showCustomToast(PaymentCardEditActivity.this, getString(R.string.str_wrong), getString(R.string.str_enter_name_of_card), getResources().getDrawable(R.drawable.img_errorscopy_2));
                    }
                }
                return false;
            }
        });

        layout_option_menu = findViewById(R.id.layout_option_menu);
        layout_edit_menu = findViewById(R.id.layout_edit_menu);

        text_card_number = findViewById(R.id.text_card_number);

        image_brand = findViewById(R.id.image_brand);

        layout_bg = findViewById(R.id.layout_bg);
        layout_bg.setOnClickListener(this);

        image_edit = findViewById(R.id.image_edit);
        image_edit.setOnClickListener(this);

        image_complete = findViewById(R.id.image_complete);
        image_complete.setOnClickListener(this);

        image_delete = findViewById(R.id.image_delete);
        image_delete.setOnClickListener(this);

        image_main_card = findViewById(R.id.image_main_card);
        image_main_card.setOnClickListener(this);

        text_day = findViewById(R.id.text_day);
        text_cvc = findViewById(R.id.text_cvc);
        dbc_edt_layout = findViewById(R.id.dbc_edt_layout);
        text_dbc = findViewById(R.id.text_dbc);

        // Binds the shared CardManager to MainActivity's BLE service before any command can be
        // sent from this screen.
        mBluetoothSandData = MainActivity.mBluetoothSandData;
        mBluetoothSandData.setBleService(MainActivity.mBluetoothLeService);

        // The handler is created before it is passed to the CardManager, which replaces the
        // placeholder Handler from the field initializer; reversing these lines would route
        // replies to a handler that ignores them.
        setWriteHandler();
        // Passing false puts the CardManager in the non-add mode this screen uses for every
        // command.
        mBluetoothSandData.setAddMode(false);
        mBluetoothSandData.setWriteHandler(mWriteHandler);
        intMainCardPosition = MainActivity.mCardDeviceData.intMainCard;
        // A single dialog is shared by all commands and is dismissed by the handler when any reply
        // arrives.
        mLoadingDialg = EcardUtils.createLoadingDialog(this, false);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.image_complete:
                // Same empty-name check as the keyboard Done action, so both ways of saving behave
                // alike.
                if (edittext_card_name.getText().length() != 0) {
                    setCompleted();
                } else {
                    EcardUtils.showCustomToast(PaymentCardEditActivity.this, getString(R.string.str_wrong), getString(R.string.str_enter_name_of_card), getResources().getDrawable(R.drawable.img_errorscopy_2));
                }
                break;
            case R.id.image_delete:
                Logger.debug(TAG, "image_delete EditCardDataList ####!   SIZE  : " + mArrayCardData.size());
                // The delete command is "01" followed by the card index padded to two digits, so
                // index "3" becomes "0103". The index must be a decimal string, or Integer.valueOf
                // throws. The outcome arrives in the handler as 501 or 511, and the success toast
                // is shown on 501.
                String num = "01" + String.format("%02d", Integer.valueOf(mCardAddData.getCardIndex()));
                mLoadingDialg.show();
                mBluetoothSandData.requestCardCommand(1, num, mWriteHandler);
                break;
            case R.id.image_edit:
                // Editing is offered only while MainActivity reports a BLE connection; otherwise
                // the connection-lost dialog is shown and the view stays unchanged.
                if (MainActivity.isBLEConnectCheck) {
                    layout_option_menu.setVisibility(View.GONE);
                    edittext_card_name.setVisibility(View.VISIBLE);
                    text_card_name.setVisibility(View.GONE);
                    layout_edit_menu.setVisibility(View.VISIBLE);
                } else {
                    EcardUtils.showConnectionLostDialog(PaymentCardEditActivity.this);
                }
                break;
            case R.id.image_main_card:
                if (MainActivity.isBLEConnectCheck) {
                    // A card that is already main is cleared, and any other card is requested as
                    // the new main card. The replies are 740 and 700 respectively.
                    if (isMainCard) { //초기화 완료 하자 !
                        mLoadingDialg.show();
                        mBluetoothSandData.requestMainCardClear();
                    } else {
                        intMainSQLIndex = mCardAddData.getSlotIndex();
                        // getCardIndex returns a string, which must be decimal here or
                        // Integer.valueOf throws before the request is sent.
                        intMainCardTempIndex = Integer.valueOf(mCardAddData.getCardIndex());

                        Logger.debug(TAG, "intMainCardTempIndex : " + intMainCardTempIndex);
                        Logger.debug(TAG, "intMainSQLIndex : " + intMainSQLIndex);
                        mLoadingDialg.show();
                        mBluetoothSandData.requestMainCardSet(intMainCardTempIndex);
                    }
                    Logger.debug(TAG, "image_main_card EditCardDataList ####!   SIZE  : " + mArrayCardData.size());
                    // This toast is shown as soon as the request is sent, before any reply reaches
                    // the handler.
                    EcardUtils.showCustomToast(PaymentCardEditActivity.this, getString(R.string.str_success), getString(R.string.str_main_card_success_msg), getResources().getDrawable(R.drawable.img_sucess));
                } else {
                    EcardUtils.showConnectionLostDialog(PaymentCardEditActivity.this);
                }
                break;
            case R.id.layout_bg:
                // Tapping the background closes the screen only when the edit menu is hidden, so a
                // tap during renaming is ignored.
                if (layout_edit_menu.getVisibility() == View.GONE) {
                    intent = new Intent();
                    if (isDataChange) {
                        intent.putExtra("CARD_EDIT_POS", PrefsHelper.encodeInt(Position));
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        setResult(Activity.RESULT_CANCELED, intent);
                    }
                    finish();
                }
                break;
        }
    }


    /**
     * Returns the layout to display mode, stores the typed name and sends the rename request. The
     * displayed name changes only when message 800 arrives. Any exception from the request or from
     * hiding the keyboard is printed and swallowed, and the view stays in display mode.
     */
    private void setCompleted() {
        layout_option_menu.setVisibility(View.VISIBLE);
        edittext_card_name.setVisibility(View.GONE);
        text_card_name.setVisibility(View.VISIBLE);
        tmepCardName = edittext_card_name.getText().toString();
        layout_edit_menu.setVisibility(View.GONE);
        try {
            Logger.info(TAG, "tmepCardName : " + mCardAddData.getCardIndex());
            Logger.info(TAG, "getCdBrdName : " + mCardAddData.getSlotIndex());
            mLoadingDialg.show();
            mBluetoothSandData.requestCardNameChange(false, mCardAddData.getCardIndex(), tmepCardName);
            EcardUtils.hideKeyboard(PaymentCardEditActivity.this, edittext_card_name);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Fills the card views from the entry at Position. Expiry, CVC and the four-digit value are
     * each shown only when non-empty, and masked when MainActivity's isCardNumberHide flag is set.
     * An empty four-digit value hides its row with INVISIBLE, so the layout keeps its space.
     */
    private void setData() {
        if (mArrayCardData != null && mArrayCardData.size() > 0) {
            mCardAddData = mArrayCardData.get(Position);
            if (mCardAddData != null) {
                if (mCardAddData.getExpiry() != null && mCardAddData.getExpiry().length() > 0) {
                    text_day.setText(String.format(getString(R.string.md_text), mCardAddData.getExpiry()));

                    if (MainActivity.mCardDeviceData.isCardNumberHide) {
                        text_day.setText(String.format(getString(R.string.md_text), EcardUtils.maskString(mCardAddData.getExpiry(), 3)));
                    } else {
                        text_day.setText(String.format(getString(R.string.md_text), mCardAddData.getExpiry()));
                    }

                }

                if (mCardAddData.getCvc() != null && mCardAddData.getCvc().length() > 0) {
                    text_cvc.setText(String.format(getString(R.string.cvc_text), mCardAddData.getCvc()));
                    if (MainActivity.mCardDeviceData.isCardNumberHide) {
                        text_cvc.setText(String.format(getString(R.string.cvc_text), EcardUtils.maskString(mCardAddData.getCvc(), 0)));
                    } else {
                        text_cvc.setText(String.format(getString(R.string.cvc_text), mCardAddData.getCvc()));
                    }

                }

                if (mCardAddData.getFourDbc() != null && mCardAddData.getFourDbc().length() > 0) {
                    Logger.info(TAG, " mCardAddData.get4dbc() : " + mCardAddData.getFourDbc().length());
                    text_dbc.setText(String.format(getString(R.string.dbc_text), mCardAddData.getFourDbc()));
                    if (MainActivity.mCardDeviceData.isCardNumberHide) {
                        text_dbc.setText(String.format(getString(R.string.dbc_text), EcardUtils.maskString(mCardAddData.getFourDbc(), 0)));
                    } else {
                        text_dbc.setText(String.format(getString(R.string.dbc_text), mCardAddData.getFourDbc()));
                    }
                } else {
                    dbc_edt_layout.setVisibility(View.INVISIBLE);
                }
                if (mCardAddData.getCardName() != null) {
                    text_card_name.setText(mCardAddData.getCardName());
                    edittext_card_name.setText(mCardAddData.getCardName());
                }
                setCardNumber();
                if (mCardAddData.getBrand() != null) {
                    Logger.info(TAG, "getCdBrdName : " + mCardAddData.getBrand());
                    EcardUtils.setCardBrandThumb(mCardAddData.getBrand(), image_brand);
                    EcardUtils.setCardFrontBackground(mCardAddData.getBrand(), frame_card_view);
                }

                // The card index string must be decimal here. When it equals the device's main
                // card index, isMainCard is set, which makes the main-card button send a clear
                // request instead of a set request.
                if (intMainCardPosition == Integer.valueOf(mCardAddData.getCardIndex())) {
                    isMainCard = true;
                    setMainCardImage(isMainCard);
                }

            }
        }
    }

    /**
     * Builds the spaced card number display. The text before the first "=" is kept, and every
     * character other than digits and '*' is removed. Numbers of twelve characters or fewer leave
     * mArray empty, so the text view is not updated.
     */
    private void setCardNumber() {
        int startIndex = 0;
        int endIndex = 4;
        String[] split_temp = mCardAddData.getCardNumber().split("=");
        String cardNumAll = split_temp[0].replaceAll("[^0-9*]", "");

        if (MainActivity.mCardDeviceData.isCardNumberHide) {
            // masked prefix, last four digits taken from the unmasked number
            String masked = EcardUtils.maskString(cardNumAll, 4);
            // The masked prefix is joined to the last four characters of the unmasked number. Both
            // strings must have at least four characters or substring throws.
            cardNumAll = masked.substring(0, masked.length() - 4) + cardNumAll.substring(cardNumAll.length() - 4);
        }
        ArrayList<String> mArray = new ArrayList<>();
        // Cuts the number into groups of four, with the final group taking whatever remains. For
        // 16 characters, endIndex reaches 16 on the fourth pass, so the groups are 0-4, 4-8, 8-12
        // and then 12-16. For 15 characters, the last group is 12-15. The loop always ends through
        // the break, never through its counter.
        if (cardNumAll.length() > 12) {
            for (int i = 0; i < cardNumAll.length(); i++) {
                String mNumber = "";
                if (endIndex >= cardNumAll.length()) {
                    mNumber = cardNumAll.substring(startIndex, cardNumAll.length());
                    Logger.info(TAG, "mNumber : " + mNumber.length());
                    mArray.add(mNumber);
                    break;
                }
                mNumber = cardNumAll.substring(startIndex, endIndex);
                startIndex += 4;
                endIndex += 4;
                Logger.info(TAG, "mNumber : " + mNumber.length());
                mArray.add(mNumber);
            }
        }
        // Groups are joined with three spaces, for example "1234   5678   9012   3456".
        if (mArray.size() > 1) {
            String mString = "";
            for (String item : mArray) {
                if (mString.equals("")) {
                    mString += item;
                } else {
                    mString += "   " + item;
                }
            }
            text_card_number.setText(mString);
        }
    }

    /**
     * Handles every command reply on the handler's thread. The loading dialog is dismissed first
     * for any code, including ones with no case. Failure codes 710, 750, 810 and 511 are only
     * logged, so the screen stays open.
     */
    private void setWriteHandler() {
        mWriteHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (mLoadingDialg != null && mLoadingDialg.isShowing())
                    mLoadingDialg.dismiss();
                switch (msg.what) {

                    case 700:
                        // Only a confirmed set makes the pending index the device's main card,
                        // then closes with CARD_DELETE true so the caller reloads.
                        MainActivity.mCardDeviceData.intMainCard = intMainCardTempIndex;
                        Intent intent = new Intent();
                        intent.putExtra("CARD_DELETE", PrefsHelper.encodeBoolean(true));
                        setResult(RESULT_OK, intent);
                        finish();
                        Logger.debug(TAG, "NEW_MSG_CREDIT_MAIN_CARD_SET_SUCCESS");
                        break;
                    case 710:
                        Logger.debug(TAG, "NEW_MSG_CREDIT_MAIN_CARD_SET_FAIL");
                        break;

                    case 740:
                        // Clearing resets the device's main card index to 0 before closing with
                        // the same CARD_DELETE result as a set.
                        intMainSQLIndex = 0;
                        MainActivity.mCardDeviceData.intMainCard = 0;
                        intent = new Intent();
                        intent.putExtra("CARD_DELETE", PrefsHelper.encodeBoolean(true));
                        setResult(RESULT_OK, intent);
                        finish();
                        Logger.debug(TAG, "NEW_MSG_CREDIT_MAIN_CARD_CLEAR_SUCCESS");
                        break;

                    case 750:
                        Logger.debug(TAG, "NEW_MSG_CREDIT_MAIN_CARD_CLEAR_FAIL");
                        break;
                    case 800:
                        // The local list is updated only after the device confirms, using the name
                        // stored before the request and the entry at Position.
                        isDataChange = true;
                        mBluetoothSandData.updateCard(false, Position, tmepCardName);
                        text_card_name.setText(edittext_card_name.getText().toString());
                        mCardAddData.setCardName(edittext_card_name.getText().toString());
                        Logger.debug(TAG, "NEW_MSG_CREDIT_CARD_NAME_CHANGE_SUCCESS");
                        break;
                    case 810:
                        Logger.debug(TAG, "NEW_MSG_CREDIT_CARD_NAME_CHANGE_FAIL");
                        break;

                    case 501:
                        isDataChange = true;
                        Logger.debug(TAG, "NEW_MSG_CREDIT_CARD_EACH_DELETE_SUCCESS");
                        // Removes the entry at Position locally after the device confirms.
                        // isDataChange was set just above, so both extras are always added before
                        // the screen closes.
                        mBluetoothSandData.removeCard(false, Position);
                        EcardUtils.showToast(PaymentCardEditActivity.this, "Card Delete Sucess");

                        intent = new Intent();
                        if (isDataChange) {
                            intent.putExtra("CARD_EDIT_POS", PrefsHelper.encodeInt(Position));
                            intent.putExtra("CARD_DELETE", PrefsHelper.encodeBoolean(true));
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    case 511:
                        Logger.debug(TAG, "NEW_MSG_CREDIT_CARD_EACH_DELETE_FAIL");
                        break;

                }
            }
        };
    }

    /**
     * Selects the filled or outline main-card icon. setData calls it only for a card that is
     * already main.
     */
    private void setMainCardImage(boolean mSet) {
        if (mSet) {
            image_main_card.setImageResource(R.drawable.icon_mycard_selected);
        } else {
            image_main_card.setImageResource(R.drawable.icon_mycard);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        if (isDataChange) {
            intent.putExtra("CARD_EDIT_POS", PrefsHelper.encodeInt(Position));
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        super.onBackPressed();
    }
}
