/*
 * Collects the name and, for manually entered or JIS2 cards, the number of a new membership card,
 * then writes that card to the connected device over Bluetooth. onCreate reads the scanned barcode
 * data and the existing card list from the launching intent, appends a new CardData for the card
 * being added, and shows the list in a ViewPager. The OK and add-another buttons check the input
 * fields and call setMembershipData, which fills in the new card and hands it to the shared
 * CardManager. The write result comes back as a message to mWriteHandler, which closes the loading
 * dialog and, on success, finishes the screen, reopening the scan screen first when another card
 * is to be added.
 */
package com.melvirix.ecard.screen.membership_list;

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

import com.melvirix.ecard.R;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.common.CustomDialog;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.screen.widget.CustomViewPager;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.data.CardManager;

import java.util.ArrayList;

public class MembershipInfomationActivity extends AppCompatActivity implements View.OnClickListener {

    private String TAG = this.getClass().getSimpleName();
    private ImageView act_back_btn;
    private Button more_card_btn, ok_btn;
    private TextView act_title;

    /**
     * Holds the caller's cards and, after onCreate, the card being added as the last element;
     * setMembershipData edits only that last element.
     */
    private ArrayList<CardData> mMemberShipCardData = new ArrayList<>();
    /**
     * When onCreate appended a card, this is the same object as the list's last element, so
     * setting its number in setMembershipData changes the record that is sent.
     */
    private CardData mCardAddData;
    private MainActivity mMainActivity = new MainActivity();
    /**
     * Count of cards from the intent extra, default 0; used only for the 30-card limit on the
     * add-another button.
     */
    private int mMemberShipCardTotalSize = 0;
    private Dialog mLoadingDialg;
    /**
     * Set by the add-another button and cleared by OK; the handler reads it on a successful write
     * to decide whether to reopen the scan screen.
     */
    private boolean isMoreCardClick = false;

    private CustomViewPager mMembershipInfoViewPager;
    MembershipInfoViewPagerAdapter mMembershipInfoViewPagerAdapter;
    private EditText mNameEdit;

    private CardManager mBluetoothSandData;
    /**
     * Replaced on each setWriteHandler call; the CardManager is handed this reference and posts
     * write results to it.
     */
    public static Handler mWriteHandler;

    /**
     * The static initializer gives an empty list, so its size can be logged before
     * initCardInfoViewPager replaces it with the real indicator dots.
     */
    public static ArrayList<ImageView> mArrPayMentImg;
    private FrameLayout mFrameMembershipInfoIndicator;

    private EcardUtils mUtils;

    /**
     * Set from the intent on every onCreate; being static, they keep their last values after this
     * activity is gone.
     */
    public static String MEMBERSHIP_NUMBER, MEMBERSHIP_NAME;
    public static int MEMBERSHIP_BARCODE_TYPE;
    public static boolean IS_MEMBERSHIP_JIS2_TYPE = false;

    /*Dialog*/
    private CustomDialog mCustomDialog;

    static {
        mArrPayMentImg = new ArrayList<ImageView>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.membership_infomation_main);

        mUtils = new EcardUtils(MembershipInfomationActivity.this);

        //Dialog
        mCustomDialog = new CustomDialog(this);

        act_back_btn = (ImageView) findViewById(R.id.act_back_btn);
        act_title = (TextView) findViewById(R.id.act_title);
        act_title.setText(R.string.str_membership_infomation_title);
        more_card_btn = (Button) findViewById(R.id.more_card_btn);
        ok_btn = (Button) findViewById(R.id.ok_btn);

        act_back_btn.setOnClickListener(this);
        more_card_btn.setOnClickListener(this);
        ok_btn.setOnClickListener(this);

        Intent intent = getIntent();
        // A null number means no scanned barcode, so no card is appended on this path below.
        MEMBERSHIP_NUMBER = PrefsHelper.parseString(intent.getStringExtra("Barcode_Number"));
        // Falls back to barcode type 2 when the extra is absent.
        MEMBERSHIP_BARCODE_TYPE = PrefsHelper.decodeInt(intent.getStringExtra("Barcode_type"), 2);
        // When true, both the name and number fields must be filled and the number is stored as
        // the membership number.
        IS_MEMBERSHIP_JIS2_TYPE = PrefsHelper.decodeBoolean(intent.getStringExtra("JIS2_type"), false);
        Logger.info(TAG, "Barcode Number");
        Logger.info(TAG, "Barcode MEMBERSHIP_BARCODE_TYPE : " + MEMBERSHIP_BARCODE_TYPE);

        if (getIntent().getExtras() != null) {
            Intent listCardIntent = getIntent();
            // Replaces the empty list with the cards passed by the caller.
            mMemberShipCardData = listCardIntent.getParcelableArrayListExtra("CardData");

            mMemberShipCardTotalSize = PrefsHelper.decodeInt(listCardIntent.getStringExtra("cardTotalSize"), 0);

            Logger.debug(TAG, "mMemberShipCardTotalSize"
                    + "  : " + mMemberShipCardTotalSize);

        }

        // The new card is appended before the pager is built, so it becomes the pager's last page.
        if (MEMBERSHIP_NUMBER != null) {
            setCardAddNextStep(MEMBERSHIP_NUMBER);
        }
        // barcode type 3: number entered manually
        if (MEMBERSHIP_BARCODE_TYPE == 3) {
            // A manually entered card starts without a number; setMembershipData takes it from the
            // number field.
            setCardAddNextStep(null);
        }

        initCardInfoViewPager();

        // Reuses the CardManager held by MainActivity, connects it to the BLE service and puts it
        // in add mode before any write.
        mBluetoothSandData = MainActivity.mBluetoothSandData;
        mBluetoothSandData.setBleService(MainActivity.mBluetoothLeService);
        mBluetoothSandData.setAddMode(true);

        // The handler must exist before it is registered with the manager, or results would have
        // no target.
        setWriteHandler();
        mBluetoothSandData.setWriteHandler(mWriteHandler);

        // Created once, shown before each write and dismissed by the write handler.
        mLoadingDialg = EcardUtils.createLoadingDialog(MembershipInfomationActivity.this, false);

        if (MEMBERSHIP_BARCODE_TYPE == 3) {
            ScreenTracker.track("3.4.4.add membership card (manually input)");
        } else {
            ScreenTracker.track("3.4.2.1.card details");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(EcardUtils.customToast!=null) {
            // Cancels the shared toast so it does not stay on screen after this activity ends.
            EcardUtils.customToast.cancel();
        }
    }


    @Override
    public void onBackPressed() {
        // The guard stops a second dialog from stacking on repeated back presses; confirming it
        // finishes the activity through okListener.
        if (!mCustomDialog.isShowing()) {
            mCustomDialog = new CustomDialog(MembershipInfomationActivity.this, getResources().getString(R.string.str_popup_title), getResources().getString(R.string.str_infomation_exit), cancelListener, okListener);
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
    public void onClick(View View) {
        switch (View.getId()) {
            case R.id.act_back_btn:
                Logger.info(TAG, "onClick btn_back_nor");
                // Unlike the system back key, this goes straight to the scan-type screen without
                // asking for confirmation.
                Intent intent = new Intent(MembershipInfomationActivity.this, MembershipScanTypeActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.more_card_btn:
                // Creates a fresh handler; setMembershipData passes this new one to the manager
                // before sending.
                setWriteHandler();
                Logger.info(TAG, "onClick more_card_btn");

                if (MainActivity.isBLEConnectCheck) {
                    Logger.warn(TAG, "mMemberShipCardTotalSize" + " : " + mMemberShipCardTotalSize);
                    // Blocks when the existing count plus the new card reaches 30; e.g. 29 gives
                    // 30 and is blocked, 28 gives 29 and proceeds.
                    if (mMemberShipCardTotalSize + 1 >= 30) {
                        EcardUtils.showCustomToast(MembershipInfomationActivity.this, getString(R.string.str_wrong), getString(R.string.str_you_can_add_membership_cards), getResources().getDrawable(R.drawable.img_errorscopy_2));
                    } else if (MEMBERSHIP_BARCODE_TYPE == 3 || IS_MEMBERSHIP_JIS2_TYPE) {
                        if (!"".equals(mMembershipInfoViewPagerAdapter.getEditName().getText().toString().trim()) && mMembershipInfoViewPagerAdapter.getEditName().getText().toString() != null) {
                            if (!"".equals(mMembershipInfoViewPagerAdapter.getEditNumber().getText().toString().trim()) && mMembershipInfoViewPagerAdapter.getEditNumber().getText().toString() != null) {
                                // Set before the write so a successful result sends the user back
                                // to the scan screen to add another card.
                                isMoreCardClick = true;
                                mLoadingDialg.show();
                                setMembershipData();
                            } else {
                                EcardUtils.showCustomToast(MembershipInfomationActivity.this, getString(R.string.str_wrong), getString(R.string.str_enter_number_of_card), getResources().getDrawable(R.drawable.img_errorscopy_2));
                            }
                        } else {
                            EcardUtils.showCustomToast(MembershipInfomationActivity.this, getString(R.string.str_wrong), getString(R.string.str_enter_name_of_card), getResources().getDrawable(R.drawable.img_errorscopy_2));
                        }
                    } else {
                        if (!"".equals(mMembershipInfoViewPagerAdapter.getEditName().getText().toString().trim()) && mMembershipInfoViewPagerAdapter.getEditName().getText().toString() != null) {
                            isMoreCardClick = true;
                            mLoadingDialg.show();
                            setMembershipData();
                        } else {
                            EcardUtils.showCustomToast(MembershipInfomationActivity.this, getString(R.string.str_wrong), getString(R.string.str_enter_name_of_card), getResources().getDrawable(R.drawable.img_errorscopy_2));
                        }
                    }
                } else {
                    // No write is attempted while the Bluetooth link is down.
                    EcardUtils.showConnectionLostDialog(MembershipInfomationActivity.this);
                }

                break;
            case R.id.ok_btn:
                setWriteHandler();
                // Cleared so a successful write just finishes, even if an earlier add-another
                // attempt had set the flag.
                isMoreCardClick = false;
                Logger.info(TAG, "onClick ok_btn");

                if (MainActivity.isBLEConnectCheck) {
                    if (MEMBERSHIP_BARCODE_TYPE == 3 || IS_MEMBERSHIP_JIS2_TYPE) {
                        if (!"".equals(mMembershipInfoViewPagerAdapter.getEditName().getText().toString().trim()) && mMembershipInfoViewPagerAdapter.getEditName().getText().toString() != null) {
                            if (!"".equals(mMembershipInfoViewPagerAdapter.getEditNumber().getText().toString().trim()) && mMembershipInfoViewPagerAdapter.getEditNumber().getText().toString() != null) {
                                mLoadingDialg.show();
                                setMembershipData();
                            } else {
                                EcardUtils.showCustomToast(MembershipInfomationActivity.this, getString(R.string.str_wrong), getString(R.string.str_enter_number_of_card), getResources().getDrawable(R.drawable.img_errorscopy_2));
                            }
                        } else {
                            EcardUtils.showCustomToast(MembershipInfomationActivity.this, getString(R.string.str_wrong), getString(R.string.str_enter_name_of_card), getResources().getDrawable(R.drawable.img_errorscopy_2));
                        }
                    } else {
                        if (!"".equals(mMembershipInfoViewPagerAdapter.getEditName().getText().toString().trim()) && mMembershipInfoViewPagerAdapter.getEditName().getText().toString() != null) {
                            mLoadingDialg.show();
                            setMembershipData();
                        } else {
                            EcardUtils.showCustomToast(MembershipInfomationActivity.this, getString(R.string.str_wrong), getString(R.string.str_enter_name_of_card), getResources().getDrawable(R.drawable.img_errorscopy_2));
                        }
                    }
                } else {
                    EcardUtils.showConnectionLostDialog(MembershipInfomationActivity.this);
                }
                break;
        }

    }

    /**
     * Swiping is disabled; setCurrentItem gets the list size, one past the last index, which
     * ViewPager clamps to the last page, the new card.
     */
    private void initCardInfoViewPager() {
        mMembershipInfoViewPager = (CustomViewPager) findViewById(R.id.viewpager_card_info);
        mMembershipInfoViewPager.setPagingEnabled(false);
        mMembershipInfoViewPagerAdapter = new MembershipInfoViewPagerAdapter(MembershipInfomationActivity.this, mMemberShipCardData, IS_MEMBERSHIP_JIS2_TYPE);
        mMembershipInfoViewPager.setAdapter(mMembershipInfoViewPagerAdapter);
        mMembershipInfoViewPager.setCurrentItem(mMemberShipCardData.size());
        mMembershipInfoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                Logger.info(TAG, "mArrPayMentImg" + " : " + mArrPayMentImg.size());
                // Keeps the indicator dot in step with the selected page.
                mUtils.selectEllipseIndicator(mArrPayMentImg, position, false);
            }
        });

        mFrameMembershipInfoIndicator = (FrameLayout) findViewById(R.id.frame_Membership_info_indicator_view);

        mArrPayMentImg = new ArrayList<ImageView>();
        // One indicator dot per card, built in the frame and then hidden; the last dot is selected
        // to match the starting page.
        mArrPayMentImg = mUtils.createEllipseIndicator(mFrameMembershipInfoIndicator, mMemberShipCardData.size());
        mFrameMembershipInfoIndicator.setVisibility(View.GONE);
        Logger.info(TAG, "mArrPayMentImg 11111" + " : " + mArrPayMentImg.size());
        mUtils.selectEllipseIndicator(mArrPayMentImg, mMemberShipCardData.size() - 1, false);
    }

    /**
     * Builds a CardData with status "1", the current barcode type and, if given, the scanned
     * number, and appends it to the card list; with null the number stays unset.
     */
    private void setCardAddNextStep(String mMembershipNumber) {
        mCardAddData = new CardData();
        mCardAddData.setCardStatus("1");
        if (mMembershipNumber != null) {
            mCardAddData.setCardNumber(mMembershipNumber);
        }
        mCardAddData.setBarcodeType(MEMBERSHIP_BARCODE_TYPE);
        Logger.debug(TAG, "### mData" + " : " + mCardAddData);
        mMemberShipCardData.add(mCardAddData);
        Logger.info(TAG, "### mData"
                + " :setCardAddNextStep " + "$$$$$$$$$$$$$$" + " "
                + " getCdBrdName" + " :  " + mCardAddData.getBrand());
        Logger.info(TAG, "### mData"
                + " :setCardAddNextStep " + "$$$$$$$$$$$$$$" + " "
                + " getIntInputMode" + " : " + mCardAddData.getBarcodeType());
        Logger.info(TAG, "### mData"
                + " :setCardAddNextStep " + "$$$$$$$$$$$$$$" + " ");
    }

    /**
     * Completes the last card in the list from the input fields and the device's card list, then
     * sends it; the result arrives later at mWriteHandler.
     */
    private void setMembershipData() {
        // Index of the new card; e.g. three passed cards plus the appended one gives size 4 and
        // position 3.
        int mCardPostion = mMemberShipCardData.size() - 1;
        mNameEdit = mMembershipInfoViewPagerAdapter.getEditName();

        Logger.info(TAG, "mArrPayMentImg" + " " + "11111" + " : " + mArrPayMentImg.size());
        int intIndex = 0;
        ArrayList<CardData> mCardList = new ArrayList<>();
        boolean isLoyaltyCard = true;
        // Reads the loyalty cards known to the manager and asks MainActivity for the index the new
        // card should take; it is stored as a string.
        mCardList = mBluetoothSandData.getCardList(isLoyaltyCard);
        intIndex = mMainActivity.getCardIndex(mCardList, isLoyaltyCard);

        if (MEMBERSHIP_BARCODE_TYPE == 3) {
            EditText mNumberEdit = mMembershipInfoViewPagerAdapter.getEditNumber();
            Logger.info(TAG, "mEditNumber");
            // Wraps the typed number in ';' and '?', e.g. "12345" becomes ";12345?"; the number
            // display in MembershipInputNumberViewPagerAdapter strips these characters again.
            String framedNumber = ";" + mNumberEdit.getText().toString() + "?";
            mCardAddData.setCardNumber(framedNumber);
        }

        if (IS_MEMBERSHIP_JIS2_TYPE) {
            EditText mNumberEdit = mMembershipInfoViewPagerAdapter.getEditNumber();
            Logger.info(TAG, "mEditNumber");
            // For JIS2 the typed number is stored as the membership number, while the card number
            // keeps any scanned value.
            mMemberShipCardData.get(mCardPostion).setMembershipNumber(mNumberEdit.getText().toString());
        }

        Logger.info(TAG, "mArrPayMentImg" + " " + "intIndex" + " : " + intIndex);
        Logger.info(TAG, "mArrPayMentImg" + " " + "11111" + " : " + mArrPayMentImg.size());
        Logger.info(TAG, "mArrPayMentImg" + " " + "getCreditCardData size" + "11111" + " : " + mMainActivity.getCreditCardData().size());
        Logger.info(TAG, "mArrPayMentImg" + " " + "mNameEdit" + " " + "11111" + " : " + mNameEdit.getText().toString());

        mMemberShipCardData.get(mCardPostion).setCardName(mNameEdit.getText().toString());
        mMemberShipCardData.get(mCardPostion).setCardIndex(String.valueOf(intIndex));
        mMemberShipCardData.get(mCardPostion).setBarcodeType(MEMBERSHIP_BARCODE_TYPE);

        // Add mode and the handler are set again right before sendCardRecord, so the result goes
        // to the handler created by the latest click.
        mBluetoothSandData.setAddMode(true);
        mBluetoothSandData.setWriteHandler(mWriteHandler);
        mBluetoothSandData.sendCardRecord(mMemberShipCardData.get(mCardPostion));
    }

    /**
     * Each call builds a new Handler on the calling thread's looper, the main thread for all
     * callers here, and stores it in the static field.
     */
    private void setWriteHandler() {
        mWriteHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Any result, success or failure, closes the loading dialog.
                if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
                    mLoadingDialg.dismiss();
                }

                // 120: write succeeded, 130: write failed
                switch (msg.what) {
                    // A failure only logs; the screen stays open with its fields intact, so the
                    // user can press a button again.
                    case 130:
                        Logger.debug(TAG,
                                "MSG_MEMBERSHIP_WRITE_RESULT_FAIL");
                        break;

                    case 120:
                        // Passes the same success code on to the list screen's handler when one is
                        // registered.
                        if (MembershipListActivity.mWriteHandler != null) {
                            MembershipListActivity.mWriteHandler.sendEmptyMessage(120);
                        }

                        if (isMoreCardClick) {
                            Intent intent = new Intent(MembershipInfomationActivity.this, MembershipScanTypeActivity.class);
                            // Hands the whole list, including the card just written, to the scan
                            // screen under "AddCardData".
                            intent.putParcelableArrayListExtra("AddCardData", mMemberShipCardData);
                            startActivity(intent);
                        }

                        // Finishes on every success, whether or not the scan screen was reopened.
                        finish();

                        Logger.debug(TAG,
                                "MSG_MEMBERSHIP_WRITE_RESULT_SUCCESS");
                        break;

                    default:
                        break;
                }

            }
        };

    }

    //Cancel Listener of Dialog
    private View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Closes the dialog and leaves the screen open.
            mCustomDialog.dismiss();
        }
    };

    //Ok Listener of Dialog
    private View.OnClickListener okListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Confirming the exit finishes the activity.
            finish();
            mCustomDialog.dismiss();
        }
    };
}
