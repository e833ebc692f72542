/*
 * Shows the details of the last card in a list passed in by Intent, lets the user enter a name, a
 * CVC and, for AMEX, a 4DBC code, and writes that card to the device through the shared
 * CardManager owned by MainActivity. onCreate builds a single-page, non-swipeable pager over the
 * cards and installs mWriteHandler as the manager's write callback. Either button validates the
 * fields and calls setCardData, which fills in the card, shows a loading dialog and sends the
 * record. The write result comes back asynchronously to mWriteHandler. There, isMoreCardClick
 * decides whether to open AddPaymentCardActivity or just finish.
 */
package com.melvirix.ecard.screen.payment_list;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvirix.ecard.R;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.common.CustomDialog;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.screen.addPayment.AddPaymentCardActivity;
import com.melvirix.ecard.screen.widget.CustomViewPager;

import java.util.ArrayList;

public class CardInfomationActivity extends AppCompatActivity implements View.OnClickListener {

    public static String CARD_NUMBER;
    public static String CARD_BRAND;
    public static String CARD_DATE;
    /**
     * Dot images for the card indicator; initCardInfoViewPager replaces this list and
     * onPageSelected reads it.
     */
    public static ArrayList<ImageView> mArrPayMentImg = new ArrayList<>();

    private String TAG = getClass().getSimpleName();

    private ImageView btn_back_nor;
    private Button more_card_btn;
    private Button ok_btn;
    private TextView act_title;

    private EditText card_infor;
    private ImageView img_credit_card;

    private Dialog mLoadingDialg;
    private CardManager mBluetoothSandData;
    private Handler mWriteHandler;

    private int CUR_SERIAL_LIST_INDEX;

    private ArrayList<ImageView> mArrMemberShipImg = new ArrayList<>();
    private ArrayList<CardData> mArrCardData = new ArrayList<>();
    /**
     * Cards already stored through the card manager, read once in onCreate; its size drives the
     * 15-card limit in the more_card_btn branch.
     */
    private ArrayList<CardData> mCardAddData = new ArrayList<>();

    private MainActivity mMainActivity = new MainActivity();
    private FrameLayout mFrameCardInfoIndicator;
    private CustomViewPager mCardInfoViewPager;

    private TextView pace_text;


    CardInfoViewPagerAdapter mCardInfoViewPagerAdapter;
    private EcardUtils mUtils;

    /**
     * Chooses what mWriteHandler does after a successful write: true opens AddPaymentCardActivity,
     * false just finishes. Each button sets it before calling setCardData.
     */
    private boolean isMoreCardClick = false;

    private CustomDialog mCustomDialog = null;

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
        }
    };

    /**
     * Confirm action of the exit dialog from onBackPressed: closes the activity, then the dialog.
     */
    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
            mCustomDialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_infomation_main);
        mUtils = new EcardUtils(this);

        btn_back_nor = findViewById(R.id.act_back_btn);
        more_card_btn = findViewById(R.id.more_card_btn);
        ok_btn = findViewById(R.id.ok_btn);

        btn_back_nor.setOnClickListener(this);
        more_card_btn.setOnClickListener(this);
        ok_btn.setOnClickListener(this);

        // Read before the Intent extras are applied; this list is separate from mArrCardData and
        // only counts toward the card limit.
        mCardAddData = MainActivity.mBluetoothSandData.getCardList(false);
        Logger.debug(TAG, "mCardAddData ####!   SIZE  : " + mCardAddData.size() );

        // Without extras mArrCardData stays the empty list from its field initializer, so the
        // pager and indicator are built with zero cards.
        if (getIntent().getExtras() != null) {
            mArrCardData = getIntent().getParcelableArrayListExtra("CardData");
            Logger.debug(TAG, "mArrCardData ####!   SIZE  : " + mArrCardData.size());
        }

        // Must follow the Intent read, because the adapter and the indicator dot count are sized
        // from mArrCardData.
        initCardInfoViewPager();

        mBluetoothSandData = MainActivity.mBluetoothSandData;
        mBluetoothSandData.setBleService(MainActivity.mBluetoothLeService);
        mBluetoothSandData.setAddMode(false);
        setWriteHandler();
        // Points the shared manager's write results at this activity; setCardData sets the handler
        // again right before each send.
        mBluetoothSandData.setWriteHandler(mWriteHandler);
        mCustomDialog = new CustomDialog(this);
        mLoadingDialg = EcardUtils.createLoadingDialog(this, false);


        act_title = findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.str_membership_infomation_title));

        ScreenTracker.track("3.3.2.1card details");
    }

    /**
     * Builds a new Handler in mWriteHandler; each button click calls this again, so the reference
     * must be re-registered with the manager before sending, which setCardData does.
     */
    private void setWriteHandler() {
        mWriteHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Any reply, success or failure, ends the wait started by mLoadingDialg.show() in
                // setCardData.
                if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
                    mLoadingDialg.dismiss();
                }

                switch (msg.what) {
                    case 100:
                        Logger.debug(TAG, "MSG_CREDIT_WRITE_RESULT_SUCCESS");
                        // Forwards the success code so PaymentListActivity, if its handler is set,
                        // can react to the new card.
                        if(PaymentListActivity.mWriteHandler != null) {
                            PaymentListActivity.mWriteHandler.sendEmptyMessage(100);
                        }

                        if(isMoreCardClick){
                            Intent intent = new Intent(CardInfomationActivity.this , AddPaymentCardActivity.class);
                            // Passes the whole card list, including the card just written, on to
                            // the add screen.
                            intent.putParcelableArrayListExtra("AddCardData" , mArrCardData);
                            startActivity(intent);
                            finish();

                        }else {
                            finish();
                        }
                        Logger.debug(TAG, "MSG_CREDIT_WRITE_RESULT_SUCCESS");

                        break;

                    // On failure only the loading dialog is closed, and the user stays on this
                    // screen to retry.
                    case 110:
                        Logger.debug(TAG, "MSG_CREDIT_WRITE_RESULT_FAIL");
                        break;

                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Guards against stacking a second confirm dialog on repeated back presses; a new dialog
        // with the two listeners replaces the plain one from onCreate.
        if (!mCustomDialog.isShowing()) {
            mCustomDialog = new CustomDialog(
                    CardInfomationActivity.this,
                    getResources().getString(R.string.str_popup_title),
                    getResources().getString(R.string.str_infomation_exit),
                    cancelListener,
                    okListener);
            mCustomDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.act_back_btn:
                Logger.info(TAG, "onClick btn_back_nor");
                finish();
                break;

            case R.id.ok_btn:
                // Every write needs an active BLE link; otherwise only the connection-lost dialog
                // appears.
                if (MainActivity.isBLEConnectCheck) {
                    setWriteHandler();
                    // Makes a successful write finish this screen instead of opening the add
                    // screen.
                    isMoreCardClick = false;

                    // The name must contain something other than whitespace; for example, "  "
                    // trims to "" and gets the name toast.
                    if (!"".equals(mCardInfoViewPagerAdapter.getEditName().getText().toString().trim()) && mCardInfoViewPagerAdapter.getEditName().getText().toString() != null) {
                        // The CVC needs at least 3 characters; a length of 2 or less is rejected.
                        if (mCardInfoViewPagerAdapter.getEditCvc().getText().length() <= 2) {
                            EcardUtils.showCustomToast(this, getString(R.string.str_wrong), "Enter CVC number of card.",
                                    getResources().getDrawable(R.drawable.img_errorscopy_2));
                        } else {
                            // The card being edited is always the last entry; only AMEX cards also
                            // need a 4DBC of at least 4 characters.
                            if (mArrCardData.get(mArrCardData.size() - 1).getBrand().equals("AMEX")) {
                                if (mCardInfoViewPagerAdapter.getEdit4dbc().getText().length() <= 3) {
                                    EcardUtils.showCustomToast(this, getString(R.string.str_wrong), "Enter 4DBC number of card.",
                                            getResources().getDrawable(R.drawable.img_errorscopy_2));
                                } else {
                                    setCardData();
                                }
                            } else {
                                setCardData();
                            }
                        }
                    } else {
                        EcardUtils.showCustomToast(this, getString(R.string.str_wrong), getString(R.string.str_enter_name_of_card),
                                getResources().getDrawable(R.drawable.img_errorscopy_2));
                    }
                } else {
                    EcardUtils.showConnectionLostDialog(this);
                }
                Logger.info(TAG, "onClick ok_btn");
                break;

            case R.id.more_card_btn:
                if (MainActivity.isBLEConnectCheck) {
                    setWriteHandler();

                    if (!"".equals(mCardInfoViewPagerAdapter.getEditName().getText().toString().trim()) && mCardInfoViewPagerAdapter.getEditName().getText().toString() != null) {
                        if (mCardInfoViewPagerAdapter.getEditCvc().getText().length() <= 2) {
                            EcardUtils.showCustomToast(this, getString(R.string.str_wrong), "Enter CVC number of card.",
                                    getResources().getDrawable(R.drawable.img_errorscopy_2));
                        } else {
                            if (mArrCardData.get(mArrCardData.size() - 1).getBrand().equals("AMEX")) {
                                if (mCardInfoViewPagerAdapter.getEdit4dbc().getText().length() <= 3) {
                                    EcardUtils.showCustomToast(this, getString(R.string.str_wrong), "Enter 4DBC number of card.",
                                            getResources().getDrawable(R.drawable.img_errorscopy_2));
                                } else {
                                    // Traced: with 13 stored cards, 13 + 1 = 14 is below 15, so
                                    // the write goes ahead; with 14 stored, 15 >= 15 shows the
                                    // limit toast and nothing is sent.
                                    if((mCardAddData.size() + 1) >= 15){  // 카드 추가 시 15장 제한 - 기존 카드 + 현재 카드 +14장 이면 더이상 카드 추가 불가
                                        EcardUtils.showCustomToast(this, getString(R.string.str_wrong), getString(R.string.str_you_can_add_payment_cards), getResources().getDrawable(R.drawable.img_errorscopy_2));
                                    }else {
                                        // Set only once every check passes, so a rejected click
                                        // never opens the add screen later.
                                        isMoreCardClick = true;
                                        setCardData();
                                    }
                                }
                            } else {
                                if((mCardAddData.size() + 1) >= 15){  // 카드 추가 시 15장 제한 - 기존 카드 + 현재 카드 +14장 이면 더이상 카드 추가 불가
                                    EcardUtils.showCustomToast(this, getString(R.string.str_wrong), getString(R.string.str_you_can_add_payment_cards), getResources().getDrawable(R.drawable.img_errorscopy_2));
                                }else {
                                    isMoreCardClick = true;
                                    setCardData();
                                }
                            }
                        }
                    } else {
                        EcardUtils.showCustomToast(this, getString(R.string.str_wrong), getString(R.string.str_enter_name_of_card),
                                getResources().getDrawable(R.drawable.img_errorscopy_2));
                    }
                } else {
                    EcardUtils.showConnectionLostDialog(this);
                }
                Logger.info(TAG, "onClick more_card_btn");

        }
    }

    private void initCardInfoViewPager() {

        mCardInfoViewPager = (CustomViewPager) findViewById(R.id.viewpager_card_info);
        mCardInfoViewPager.setBackground(null);
        // Paging is disabled, so the user cannot swipe away from the card being edited.
        mCardInfoViewPager.setPagingEnabled(false);

        mCardInfoViewPagerAdapter = new CardInfoViewPagerAdapter(this, mArrCardData);
        mCardInfoViewPager.setAdapter(mCardInfoViewPagerAdapter);
        // ViewPager clamps an index past the end to the last page, so this lands on the last card,
        // the one setCardData edits.
        mCardInfoViewPager.setCurrentItem(mArrCardData.size());
        Logger.info(TAG, "mArrCardData Size : " + mArrCardData.size());
        mCardInfoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.info(TAG, "mArrPayMentImg : " + mArrPayMentImg.size());
                mUtils.selectEllipseIndicator(mArrPayMentImg, position, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mFrameCardInfoIndicator = (FrameLayout) findViewById(R.id.frame_card_info_indicator_view);
        mArrPayMentImg = new ArrayList<ImageView>();
        mArrPayMentImg = mUtils.createEllipseIndicator(mFrameCardInfoIndicator, mArrCardData.size());
        // The dots are created and the last one is selected, but the frame stays hidden.
        mFrameCardInfoIndicator.setVisibility(View.GONE);

        Logger.info(TAG, "mArrPayMentImg 11111 : " + mArrPayMentImg.size());
        mUtils.selectEllipseIndicator(mArrPayMentImg, mArrCardData.size() - 1, false);
    }

    /**
     * Writes the form values into the last card of mArrCardData and sends that card to the device;
     * the answer arrives later in mWriteHandler.
     */
    private void setCardData() {
        final int intSize = mArrCardData.size() - 1;
        EditText mCvCEdit = mCardInfoViewPagerAdapter.getEditCvc();
        EditText mNameEdit = mCardInfoViewPagerAdapter.getEditName();
        EditText m4DBCEdit = mCardInfoViewPagerAdapter.getEdit4dbc();
        ArrayList<CardData> m_sandCardData = new ArrayList<CardData>();
        m_sandCardData = mBluetoothSandData.getCardList(false);
        // The slot number for this card is worked out from the card list the manager holds right
        // now, so it reflects cards added since onCreate.
        final int intIndex = mMainActivity.getCardIndex(m_sandCardData, false);

        Logger.info(TAG, "mArrPayMentImg intIndex : " + intIndex);
        Logger.info(TAG, "mArrPayMentImg  mCvCEdit length 11111 : " + mCvCEdit.getText().length());
        Logger.info(TAG, "mArrPayMentImg 11111 : " + mArrPayMentImg.size());
        Logger.info(TAG, "mArrPayMentImg getCreditCardData size11111 : " + mMainActivity.getCreditCardData().size());

        if (mNameEdit.getText().toString().equals("")) {
            Toast.makeText(this, "Name Null", Toast.LENGTH_LONG).show();
        } else {
            if (mCvCEdit.getText().toString() != null && !mCvCEdit.getText().toString().equals("")) {
                Logger.info(TAG, "mArrPayMentImg  mCvCEdit length 11111 : " + mCvCEdit.getText().length());
                mArrCardData.get(intSize).setCvc(mCvCEdit.getText().toString());
            } else {
                mArrCardData.get(intSize).setCvc("000");
            }

            if (m4DBCEdit.getText().toString() != null && !m4DBCEdit.getText().toString().equals("")) {
                Logger.info(TAG, "mArrPayMentImg  m4DBCEdit length 11111 : " + m4DBCEdit.getText().length());
                mArrCardData.get(intSize).setFourDbc(m4DBCEdit.getText().toString());
            }

            Logger.info(TAG, "mArrPayMentImg mNameEdit 11111 : " + mNameEdit.getText().toString());
            // These unconditional setters run after the branches above, so the card ends up
            // holding the raw text of all three fields.
            mArrCardData.get(intSize).setCvc(mCvCEdit.getText().toString());
            mArrCardData.get(intSize).setFourDbc(m4DBCEdit.getText().toString());
            mArrCardData.get(intSize).setCardName(mNameEdit.getText().toString());
            // The computed slot is stored as a decimal string, for example 3 becomes "3".
            mArrCardData.get(intSize).setCardIndex(String.valueOf(intIndex));

            mBluetoothSandData.setWriteHandler(mWriteHandler);
            // Shown before the send; mWriteHandler dismisses it on any reply.
            mLoadingDialg.show();
            Logger.info(TAG, "#######################  mNameEdit getHandler : " + mBluetoothSandData.getWriteHandler());
            // The record is sent only when the manager reports a write handler; otherwise the
            // handler is set and nothing is sent.
            if (mBluetoothSandData.getWriteHandler() == null) {
                mBluetoothSandData.setWriteHandler(mWriteHandler);
            } else {
                mBluetoothSandData.sendCardRecord(mArrCardData.get(intSize));
            }
        }
    }
}
