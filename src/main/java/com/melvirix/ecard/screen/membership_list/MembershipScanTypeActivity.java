/*
 * Offers three ways to add a membership card (barcode scan, magnetic read or manual entry) and
 * sends the user to the matching next screen. onCreate reads any cards passed in under
 * "AddCardData" and loads the current membership list from MainActivity's shared card manager.
 * onClick checks the needed permission and the 30-card cap before it opens the next activity or
 * the scanner. A barcode scan comes back through onActivityResult, which checks that the contents
 * are numeric and at most 32 characters, then forwards them to MembershipInfomationActivity. Each
 * path that opens a card-entry screen or rejects the request finishes this activity.
 */
package com.melvirix.ecard.screen.membership_list;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvirix.ecard.R;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.screen.addPayment.AddPaymentCardActivity;
import com.melvirix.ecard.sdk.card.CardData;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class MembershipScanTypeActivity extends Activity implements View.OnClickListener{

    private String TAG = this.getClass().getSimpleName();
    /**
     * Cards already held by the shared manager. This list is only counted here: its size drives
     * the 30-card limit and the cardTotalSize extra sent to the next screen.
     */
    private ArrayList<CardData> mMemberShipData = new ArrayList<>();
    // pass arraylist
    private ArrayList<CardData> mMemberShipCardData = new ArrayList<>();
    // layout
    private LinearLayout layout_barcode_type, layout_magnetic_type, layout_menual_type;
    /**
     * The outer backdrop closes the screen when tapped. The inner panel sits on top of it and
     * holds the three choices.
     */
    private LinearLayout membership_scan_type_layout, membership_type_layout;

    /**
     * Created in onCreate with this activity as host. Its scan results come back through
     * onActivityResult.
     */
    private IntentIntegrator integrator ;
    private ImageButton cancel_btn;

    /**
     * These views form a collapsible message section that the msg_layout click shows and hides,
     * swapping the arrow icon to match.
     */
    private LinearLayout msg_list_layout, msg_layout;
    private ImageView msg_icon_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.membership_scan_type_view);

        Intent intent = getIntent();
        // With no extras, mMemberShipCardData keeps the empty list set at its declaration. With
        // extras but no "AddCardData" key, the field becomes null, and the check below only guards
        // the log line.
        if(intent.getExtras() != null){
            mMemberShipCardData = getIntent().getParcelableArrayListExtra("AddCardData");

            if(mMemberShipCardData != null) {
                Logger.info(TAG, "mArrCardData ####!   SIZE  : " + mMemberShipCardData.size());
            }
        }

        // Loads the existing cards from the shared manager, whose size is used by every add path
        // below.
        mMemberShipData = MainActivity.mBluetoothSandData.getCardList(true);
        if(mMemberShipData != null){
            Logger.info(TAG, "Membership card add total SIZE  : " + mMemberShipData.size());
        }

        // layout
        membership_scan_type_layout = (LinearLayout) findViewById(R.id.membership_scan_type_layout);
        membership_scan_type_layout.setOnClickListener(this);
        membership_type_layout = (LinearLayout) findViewById(R.id.membership_type_layout);
        // Returning true consumes every touch on the inner panel. This keeps taps inside the panel
        // from reaching the backdrop, whose click handler would finish the screen.
        membership_type_layout.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        layout_barcode_type = (LinearLayout) findViewById(R.id.layout_barcode_type);
        layout_barcode_type.setOnClickListener(this);
        layout_magnetic_type = (LinearLayout) findViewById(R.id.layout_magnetic_type);
        layout_magnetic_type.setOnClickListener(this);
        layout_menual_type = (LinearLayout) findViewById(R.id.layout_menual_type);
        layout_menual_type.setOnClickListener(this);

        cancel_btn = (ImageButton) findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(this);

        integrator = new IntentIntegrator(this);

        msg_layout = (LinearLayout) findViewById(R.id.msg_layout);
        msg_layout.setOnClickListener(this);
        msg_list_layout = (LinearLayout) findViewById(R.id.msg_list_layout);
        msg_icon_view = (ImageView) findViewById(R.id.msg_icon_view);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.layout_barcode_type:// Barcode 등록하기
                Logger.debug(TAG, "onClick btn_barcode");

                // When the helper reports the camera permission as denied, the screen just closes
                // and no scan starts.
                if (EcardUtils.checkPermissionDenied(MembershipScanTypeActivity.this, Manifest.permission.CAMERA)) {
                    finish();
                }
                else {
                    // Adding is refused at 30 or more existing cards, so a list of 29 passes and a
                    // list of 30 closes the screen with an error toast.
                    if (mMemberShipData.size() >= 30) {
                        finish();
                        EcardUtils.showCustomToast(MembershipScanTypeActivity.this, getString(R.string.str_wrong), getString(R.string.str_you_can_add_membership_cards), getResources().getDrawable(R.drawable.img_errorscopy_2));
                    }
                    else {
                        //log
                        ScreenTracker.track("3.4.3.add membership card (barcode)");

                        // Opens the scanner while this activity stays open underneath. The outcome
                        // arrives later in onActivityResult.
                        integrator.initiateScan();
                        integrator.setCaptureActivity(MembershipScanTypeActivity.class);
                        integrator.setOrientationLocked(false);
                    }
                }
                break;
            //Implements to Add membership
            case R.id.layout_magnetic_type:// Magnet 등록하기
                Logger.debug(TAG, "onClick btn_magnetic");
                // The magnetic path is gated on microphone permission rather than camera
                // permission.
                if (EcardUtils.checkPermissionDenied(MembershipScanTypeActivity.this, Manifest.permission.RECORD_AUDIO)) {
                    finish();
                }
                else {
                    if (mMemberShipData.size() >= 30) {
                        finish();
                        EcardUtils.showCustomToast(MembershipScanTypeActivity.this, getString(R.string.str_wrong), getString(R.string.str_you_can_add_membership_cards), getResources().getDrawable(R.drawable.img_errorscopy_2));
                    }
                    else {
                        // Add mode is set on the shared manager before handing off. The count and
                        // the membership flag are encoded with PrefsHelper, so the receiving
                        // screen has to decode them the same way.
                        MainActivity.mBluetoothSandData.setAddMode(true);
                        Intent secondIntent = new Intent(MembershipScanTypeActivity.this, AddPaymentCardActivity.class);
                        secondIntent.putParcelableArrayListExtra("CardData", mMemberShipCardData);
                        Logger.debug(TAG, "cardTotalSize : " + mMemberShipData.size());
                        secondIntent.putExtra("cardTotalSize", PrefsHelper.encodeInt(mMemberShipData.size()));
                        secondIntent.putExtra("isMembership", PrefsHelper.encodeBoolean(true));
                        startActivity(secondIntent);
                        finish();
                    }
                }

                break;
            case R.id.layout_menual_type:// 수동 등록하기
                Logger.debug(TAG, "onClick btn_magnetic");
                // The manual path checks no permission. It opens MembershipInfomationActivity with
                // Barcode_type 3 and no Barcode_Number extra, leaving the number to be typed
                // there.
                if (mMemberShipData.size() >= 30) {
                    finish();
                    EcardUtils.showCustomToast(MembershipScanTypeActivity.this, getString(R.string.str_wrong), getString(R.string.str_you_can_add_membership_cards), getResources().getDrawable(R.drawable.img_errorscopy_2));
                }
                else {
                    MainActivity.mBluetoothSandData.setAddMode(true);
                    Intent intent = new Intent(MembershipScanTypeActivity.this, MembershipInfomationActivity.class);
                    intent.putParcelableArrayListExtra("CardData", mMemberShipCardData);
                    Logger.debug(TAG, "cardTotalSize : " + mMemberShipData.size());
                    intent.putExtra("cardTotalSize", PrefsHelper.encodeInt(mMemberShipData.size()));
                    intent.putExtra("Barcode_type", PrefsHelper.encodeInt(3));
                    intent.putExtra("isMembership", PrefsHelper.encodeBoolean(true));
                    startActivity(intent);
                    finish();
                }

                break;

            case R.id.cancel_btn:// Cancel.. 원래 page로
                Logger.debug(TAG, "onClick scan_type_cancel");
                finish();
                break;
            case R.id.msg_layout:
                // Toggles between GONE and VISIBLE. Any other state, such as INVISIBLE, is treated
                // as shown and collapses to GONE.
                if(msg_list_layout.getVisibility() == View.GONE) {
                    msg_list_layout.setVisibility(View.VISIBLE);
                    msg_icon_view.setBackground(getResources().getDrawable(R.drawable.carrot_up));
                }else {
                    msg_list_layout.setVisibility(View.GONE);
                    msg_icon_view.setBackground(getResources().getDrawable(R.drawable.carrot_down));
                }
                break;
            // Cancel. 원래 page로
            case R.id.membership_scan_type_layout:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //log
        Logger.debug(TAG, "onDestroy");
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Barcode Callback start
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only scan results are expected here. parseActivityResult yields null for request codes
        // that are not the integrator's, and result is used below without a null check.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        Logger.debug(TAG, "onActivityResult Barcodr Number");
        Logger.debug(TAG, "onActivityResult Barcodr Number getFormatName : " + result.getFormatName());

        // Stays empty unless both the format name and the contents are present.
        String strBarcodeNumber = "";

        if(result.getFormatName() != null){
            if(result.getContents() != null){
                // CODABAR contents carry start and stop characters, which are removed only for
                // validation. For example, "A12345B" is checked as "12345".
                if(result.getFormatName().equals("CODABAR")){
                    strBarcodeNumber = stripCodabarStartStop(result.getContents());
                }else{
                    strBarcodeNumber = result.getContents();
                }
            }
        }
        Logger.debug(TAG, "onActivityResult Barcodr result strBarcodeNumber");

        // A null format, which ZXing gives when the user backs out of the scanner, just closes
        // this screen.
        if(result.getFormatName() == null){
            Logger.debug(TAG, "onActivityResult Barcodr result getFormatName null");
            finish();
        }else {
            //바코드 숫자만 등록 가능
            if((result.getContents() != null && !EcardUtils.isNumeric(strBarcodeNumber)) || (strBarcodeNumber.length() > 32)) {
                EcardUtils.showCustomToast(this, getString(R.string.str_registration_fail_title), getString(R.string.str_registration_fail_msg), getResources().getDrawable(R.drawable.img_errorscopy_2));
                finish();
            }
            else {
                if (((result.getContents() != null))&&(result.getFormatName() != null)) {

                    Logger.debug(TAG, "onActivityResult Barcodr Number setBARCODE_FORMAT : " + EcardUtils.barcodeTypeOf(result.getFormatName()));
                    Intent secondIntent = new Intent(MembershipScanTypeActivity.this, MembershipInfomationActivity.class);
                    // Wraps the raw contents, not strBarcodeNumber, so a CODABAR code is forwarded
                    // with its start and stop characters. For example, "12345" becomes ";12345?"
                    // before encoding.
                    secondIntent.putExtra("Barcode_Number", PrefsHelper.encodeString(";" + result.getContents() + "?"));
                    // The numeric barcode type comes from the scanner's format name via EcardUtils
                    // and is encoded like the other extras.
                    secondIntent.putExtra("Barcode_type", PrefsHelper.encodeInt(EcardUtils.barcodeTypeOf(result.getFormatName())));
                    secondIntent.putParcelableArrayListExtra("CardData", mMemberShipCardData);
                    Logger.debug(TAG, "cardTotalSize : " + mMemberShipData.size());
                    secondIntent.putExtra("cardTotalSize", PrefsHelper.encodeInt(mMemberShipData.size()));
                    startActivity(secondIntent);
                    finish();
                } else if (result.getContents() == null) {
                    Logger.debug(TAG, "onActivityResult Barcodr result null");
                    finish();

                }
            }
        }
    }

    // strips the first and last character (CODABAR start/stop chars)
    private String stripCodabarStartStop(String contents){
        String mTemp;
        try {
            // Drops the first character, then the last. Input shorter than two characters makes
            // substring throw, and the catch returns the input unchanged. For example, "A" gives
            // "" after the first step, then fails on substring(0, -1) and returns "A".
            String withoutStart = contents.substring(1);
            mTemp = withoutStart.substring(0, withoutStart.length()-1);
            Logger.debug(TAG, "onActivityResult Barcodr result mTemp");
            return mTemp;
        }catch (Exception e){
            e.printStackTrace();
        }
        return contents;
    }
}
