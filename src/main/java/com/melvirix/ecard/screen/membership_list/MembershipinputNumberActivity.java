/*
 * Collects a name and number for a manually entered membership card and writes the record to the
 * connected device through the shared CardManager. onCreate appends an empty placeholder CardData
 * to the passed-in list, builds the ViewPager and dot indicator over that list, and registers a
 * Handler for write results. The OK and more-card buttons check the BLE flag and the pager's name
 * and number fields, show a loading dialog and send the record. The Handler dismisses the dialog.
 * On success it notifies MembershipListActivity, optionally reopens MembershipScanTypeActivity for
 * another card, and finishes. isMoreCardClick carries the button choice from onClick to that
 * callback.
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
import com.melvirix.ecard.common.CustomDialog;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.data.CardManager;

import java.util.ArrayList;

public class MembershipinputNumberActivity extends AppCompatActivity implements View.OnClickListener{

    private String TAG = this.getClass().getSimpleName();

    /**
     * Static, so the instance created in setWriteHandler can be reached by class name. The same
     * instance is handed to the card manager, which posts write results to it.
     */
    public static Handler mWriteHandler;

    /**
     * Static list of indicator dots, rebuilt in initCardInfoViewPager and read by the page-change
     * listener to highlight the current page.
     */
    public static ArrayList<ImageView> mArrPayMentImg = new ArrayList<>();
    private ArrayList<CardData> mMemberShipCardData = new ArrayList<>();
    /**
     * The placeholder appended in setCardAddNextStep. It stays the list's last element, which
     * setMembershipData fills and sends.
     */
    private CardData mCardAddData ;
    private EditText mNameEdit, mEditNumber;

    private CardManager mBluetoothSandData;
    private ImageView act_back_btn;
    private TextView act_title;
    private Button more_card_btn, ok_btn;
    private FrameLayout mFrameMembershipInfoIndicator;
    private ViewPager mMembershipInfoViewPager;
    MembershipInputNumberViewPagerAdapter mMembershipInputNumberViewPagerAdapter;
    private EcardUtils mUtils;
    private Dialog mLoadingDialg;
    private CustomDialog mCustomDialog;
    private MainActivity mMainActivity = new MainActivity();

    /**
     * True only while a write started by the more-card button is pending. The success branch of
     * the handler reads it.
     */
    private boolean isMoreCardClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership_input_number);

        mUtils = new EcardUtils(this);
        mCustomDialog = new CustomDialog(this);

        act_back_btn = (ImageView) findViewById(R.id.act_back_btn);
        act_title = (TextView) findViewById(R.id.act_title);
        act_title.setText(R.string.membership_card_title);

        more_card_btn = (Button) findViewById(R.id.more_card_btn);
        ok_btn = (Button) findViewById(R.id.ok_btn);

        act_back_btn.setOnClickListener(this);
        more_card_btn.setOnClickListener(this);
        ok_btn.setOnClickListener(this);
        Intent intent = getIntent();
        if(intent.getExtras() != null){
            // The existing cards to show in the pager. The placeholder is appended to this same
            // list.
            mMemberShipCardData = getIntent().getParcelableArrayListExtra("CardData");

            Logger.info(TAG, "mArrCardData ####!   SIZE  : " + mMemberShipCardData.size());
        }

        // The placeholder must be appended before the pager is built, so the pager and indicator
        // include the extra entry. setMembershipData also relies on it being the last element.
        setCardAddNextStep();

        initCardInfoViewPager();

        // Points the shared manager at the live BLE service and switches it to add mode before any
        // record is sent.
        mBluetoothSandData = MainActivity.mBluetoothSandData;
        mBluetoothSandData.setBleService(MainActivity.mBluetoothLeService);
        mBluetoothSandData.setAddMode(true);

        // write 결과 콜백.
        setWriteHandler();
        // The handler is created just above. The manager therefore receives this activity's
        // instance, not one left over from an earlier screen.
        mBluetoothSandData.setWriteHandler(mWriteHandler);

        // Shown while a write is pending and dismissed by the write handler when any result
        // message arrives.
        mLoadingDialg = EcardUtils.createLoadingDialog(MembershipinputNumberActivity.this, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(EcardUtils.customToast != null) {
            EcardUtils.customToast.cancel();
        }

    }

    @Override
    public void onBackPressed() {

        // cusomt dialog show
        if(!mCustomDialog.isShowing()) {

            mCustomDialog = new CustomDialog(MembershipinputNumberActivity.this,
                    getResources().getString(R.string.str_popup_title),
                    getResources().getString(R.string.str_infomation_exit),
                    cancelListener,
                    okListener);
            mCustomDialog.show();
        }
    }

    // =========================================
    // popup event
    // =========================================

    private android.view.View.OnClickListener cancelListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {

            mCustomDialog.dismiss();
        }
    };

    private android.view.View.OnClickListener okListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {

            finish();

            mCustomDialog.dismiss();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.act_back_btn:// 뒤로가기
                Logger.debug(TAG, "onClick btn_back_nor");
                // Reopens the scan-type chooser without extras, so that screen starts with its own
                // empty list rather than these cards.
                Intent mainIntent = new Intent(MembershipinputNumberActivity.this, MembershipScanTypeActivity.class);
                startActivity(mainIntent);
                finish();
                break;
            case R.id.more_card_btn:
                Logger.debug(TAG, "onClick more_card_btn");

                // Nothing is validated or sent while MainActivity reports no BLE connection. The
                // connection-lost dialog is shown instead.
                if(MainActivity.isBLEConnectCheck) {
                    // The name is checked before the number. The first field that is empty after
                    // trimming shows its toast and stops the send.
                    if ("".equals(mMembershipInputNumberViewPagerAdapter.getEditName().getText().toString().trim()) || mMembershipInputNumberViewPagerAdapter.getEditName().getText().toString() == null) {
                        EcardUtils.showCustomToast(MembershipinputNumberActivity.this, getString(R.string.str_wrong), getString(R.string.str_enter_name_of_card), getResources().getDrawable(R.drawable.img_errorscopy_2));
                    }
                    else if("".equals(mMembershipInputNumberViewPagerAdapter.getEditNumber().getText().toString().trim()) || mMembershipInputNumberViewPagerAdapter.getEditNumber().getText().toString() == null){
                        EcardUtils.showCustomToast(MembershipinputNumberActivity.this, getString(R.string.str_wrong), getString(R.string.str_enter_number_of_card), getResources().getDrawable(R.drawable.img_errorscopy_2));
                    }
                    else {
                        // Set before sending, so that on a successful write the handler reopens
                        // the chooser for another card.
                        isMoreCardClick = true;

                        mLoadingDialg.show();
                        setMembershipData();
                    }
                }
                else{
                    EcardUtils.showConnectionLostDialog(MembershipinputNumberActivity.this);
                }


                break;
            case R.id.ok_btn:
                Logger.debug(TAG, "onClick ok_btn");
                // Cleared first, so a more-card attempt that failed earlier does not make a later
                // OK reopen the chooser.
                isMoreCardClick = false;

                if(MainActivity.isBLEConnectCheck) {
                    if ("".equals(mMembershipInputNumberViewPagerAdapter.getEditName().getText().toString().trim()) || mMembershipInputNumberViewPagerAdapter.getEditName().getText().toString() == null) {
                        EcardUtils.showCustomToast(MembershipinputNumberActivity.this, getString(R.string.str_wrong), getString(R.string.str_enter_name_of_card), getResources().getDrawable(R.drawable.img_errorscopy_2));
                    }
                    else if("".equals(mMembershipInputNumberViewPagerAdapter.getEditNumber().getText().toString().trim()) || mMembershipInputNumberViewPagerAdapter.getEditNumber().getText().toString() == null){
                        EcardUtils.showCustomToast(MembershipinputNumberActivity.this, getString(R.string.str_wrong), getString(R.string.str_enter_number_of_card), getResources().getDrawable(R.drawable.img_errorscopy_2));
                    }
                    else {
                        mLoadingDialg.show();
                        setMembershipData();
                    }
                }
                else{
                    EcardUtils.showConnectionLostDialog(MembershipinputNumberActivity.this);
                }

                break;
            default:
                break;
        }
    }

    //===============================================================================================================
    /**
     * card info date background image indicator
     */
    private void initCardInfoViewPager() {

        mMembershipInfoViewPager = (ViewPager) findViewById(R.id.viewpager_card_info);
        mMembershipInputNumberViewPagerAdapter = new MembershipInputNumberViewPagerAdapter(MembershipinputNumberActivity.this, mMemberShipCardData);

        mMembershipInfoViewPager.setAdapter(mMembershipInputNumberViewPagerAdapter);
        //plus button view viewpager setting
        mMembershipInfoViewPager.setCurrentItem(mMemberShipCardData.size());

        // every page change updates the indicator
        mMembershipInfoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                Logger.debug(TAG, "mArrPayMentImg : "+mArrPayMentImg.size());
                // Highlights the dot at the newly selected page position.
                mUtils.selectEllipseIndicator(mArrPayMentImg, position, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        mFrameMembershipInfoIndicator = (FrameLayout) findViewById(R.id.frame_Membership_info_indicator_view);
        mArrPayMentImg = new ArrayList<>();
        // One dot per list entry, placeholder included. The dot at size-1, the placeholder's,
        // starts selected; for a size of 3 that is dot 2.
        mArrPayMentImg = mUtils.createEllipseIndicator(mFrameMembershipInfoIndicator, mMemberShipCardData.size());

        mUtils.selectEllipseIndicator(mArrPayMentImg, mMemberShipCardData.size()-1, false);

    }

    //====================================================================================================

    private void setCardAddNextStep(){

        //plus layout add
        mCardAddData = new CardData();
        // Marks the placeholder with status "1" before appending it as the list's last entry.
        mCardAddData.setCardStatus("1");

        mMemberShipCardData.add(mCardAddData);

    }

    /**
     * 입력받은 카드 데이터를 조립하여 전송한다.
     */
    private void setMembershipData(){


        mEditNumber = mMembershipInputNumberViewPagerAdapter.getEditNumber();
        Logger.debug(TAG, "mEditNumber");

        // The typed number is wrapped between ';' and '?', so "1234" becomes ";1234?". The same
        // form is used for scanned numbers in MembershipScanTypeActivity.
        String mTempBarcodeNumber = ";" + mEditNumber.getText().toString() + "?";

        mCardAddData.setCardNumber(mTempBarcodeNumber);
        mCardAddData.setBrand(mBluetoothSandData.getCardType());


        // The last index is the placeholder, the same object as mCardAddData, so the setters below
        // fill the record already given a number and brand.
        int nArrayIndex = mMemberShipCardData.size() - 1;

        // 카드 이름 적는 editbox
        mNameEdit = mMembershipInputNumberViewPagerAdapter.getEditName();

        Logger.debug(TAG, "mArrPayMentImg 11111 : "+mArrPayMentImg.size());

        // Add Card index
        ArrayList<CardData> cardList = new ArrayList<>();
        cardList = mBluetoothSandData.getCardList(true);
        // The new card's index is derived from the manager's current card list, using the same
        // true flag the scan-type screen passes to getCardList.
        int intIndex = mMainActivity.getCardIndex(cardList, true);
        Logger.debug(TAG, "mArrPayMentImg intIndex : "+intIndex);


        Logger.debug(TAG, "mArrPayMentImg 11111 : "+mArrPayMentImg.size());
        Logger.debug(TAG, "mArrPayMentImg getCreditCardData size11111 : "+mMainActivity.getCreditCardData().size());

        Logger.debug(TAG, "mArrPayMentImg mNameEdit 11111 : "+mNameEdit.getText().toString());
        //=====================================================================================================

        mMemberShipCardData.get(nArrayIndex).setCardName(mNameEdit.getText().toString());
        mMemberShipCardData.get(nArrayIndex).setCardIndex(String.valueOf(intIndex));
        // Type 3 is the same value the manual path in MembershipScanTypeActivity sends as
        // Barcode_type.
        mMemberShipCardData.get(nArrayIndex).setBarcodeType(3);//typ 3 : 멤버쉽 카드
        mBluetoothSandData.setAddMode(true);
        mMemberShipCardData.get(nArrayIndex).setCardNumber(mTempBarcodeNumber);
        // Sending is asynchronous. The loading dialog stays up until the manager posts a result to
        // mWriteHandler.
        mBluetoothSandData.sendCardRecord(mMemberShipCardData.get(nArrayIndex));

    }

    /**
     * 멤버쉽 카드 write 결과 handler.
     */
    private void setWriteHandler(){
        mWriteHandler =  new Handler(){
            public void handleMessage(Message msg) {

                super.handleMessage(msg);

                // Dismissed before the message is inspected, so any result code, including unknown
                // ones, ends the loading state.
                if (mLoadingDialg != null && mLoadingDialg.isShowing()){
                    mLoadingDialg.dismiss();
                }

                switch (msg.what) {

                    case 120: // MSG_MEMBERSHIP_WRITE_RESULT_SUCCESS

                        // Lets the list screen refresh through its own static handler, but only
                        // when that handler exists.
                        if(MembershipListActivity.mWriteHandler != null){
                            MembershipListActivity.mWriteHandler.sendEmptyMessage(120);
                        }

                        if(isMoreCardClick){
                            // Reopens the chooser with the full list, including the new card,
                            // under the "AddCardData" key that MembershipScanTypeActivity reads.
                            Intent secondIntent = new Intent(MembershipinputNumberActivity.this, MembershipScanTypeActivity.class);
                            secondIntent.putParcelableArrayListExtra("AddCardData", mMemberShipCardData);
                            startActivity(secondIntent);
                        }

                        finish();

                        Logger.info(TAG, "MSG_MEMBERSHIP_WRITE_RESULT_SUCCESS");
                        break;

                    // A failed write only logs. The activity stays open with the entered values,
                    // so the user can press a button again.
                    case 130: // MSG_MEMBERSHIP_WRITE_RESULT_FAIL
                        Logger.info(TAG, "MSG_MEMBERSHIP_WRITE_RESULT_FAIL");

                        break;
                }
            }
        };
    }
}
