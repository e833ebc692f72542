/*
 * The main card screen binds to the BLE service and owns the shared CardManager. It sends
 * card-device replies through mWriteHandler to the main view, the side menu and any list screens
 * that have registered a handler. Connection events reach the connection icon and a resync screen
 * through mBleStatusHandler. Many fields are static, so other screens read and change them
 * directly. initBluetooth must run before initLayout, and the write handler must be attached to
 * the card manager before requestCardDeviceData, so that the reply (message 1126) fills
 * mCardDeviceData.
 */
package com.melvirix.ecard.screen;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.common.BackPressCloseHandler;
import com.melvirix.ecard.common.PrefKeys;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.addMembership.CardTypeCustomDialog;
import com.melvirix.ecard.screen.cardsync.CardReSyncActivity;
import com.melvirix.ecard.screen.membership_list.MembershipListActivity;
import com.melvirix.ecard.screen.payment_list.PaymentListActivity;
import com.melvirix.ecard.screen.sidemenu.SettingTapCodeActivity;
import com.melvirix.ecard.screen.sidemenu.SideMenuFragment;
import com.melvirix.ecard.screen.sidemenu.rightmenu.RightSideMenuFragment;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.BleStatus;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.sdk.printer.Printer;

import java.util.ArrayList;

/**
 * As a View.OnClickListener, this activity dispatches clicks by view id in onClick. It also
 * implements Printer, but its print method is empty.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, Printer {

    private static final String TAG = "MainActivity";
    public static final int CREDIT_CARD_START_INDEX = 1;

    /**
     * Static, so it outlives any one instance of this activity and other screens can reach it.
     * initBluetooth creates it only when it is null, and later calls hand it the current service
     * and write handler.
     */
    public static CardManager mBluetoothSandData;
    /**
     * Set in onServiceConnected and set back to null in onServiceDisconnected. Because it is
     * static, a new instance can still see the service bound by an earlier one.
     */
    public static BluetoothLeService mBluetoothLeService;
    /**
     * Built in bleStatusHandler(). It reaches the service either there, when the service is
     * already bound, or in onServiceConnected, when the binding finishes after the handler exists.
     */
    private Handler mBleStatusHandler;

    private SharedPreferences prefs;

    public DrawerLayout drawer_layout;
    private FrameLayout frame_side_left_menu;
    private FrameLayout frame_side_right_menu;
    /**
     * Created at the end of onCreate. Each write-handler result that ends a device request
     * dismisses it if it is showing.
     */
    public static Dialog mLoadingDialg;
    private LinearLayout layout_nmenu_nor;

    // 보안 모드 표시 이미지
    private static ImageView image_security;

    /**
     * Static and changed only through bluettothImgChange, which checks it for null before use.
     */
    private static ImageView image_bluetooth_status;

    // payment
    private TextView text_main_payment_title;
    private ImageView image_main_payment_carrot;

    private LinearLayout layout_main_payment;

    //membership
    private TextView text_main_membership_title;
    private ImageView image_main_membership_carrot;
    private LinearLayout layout_main_membership;

    /**
     * Replaced with a fresh list from getCardList(false) in onCreate, in onResume and on message
     * 100. Its size is the number shown in the payment title.
     */
    public static ArrayList<CardData> mCreditCardData = new ArrayList<>();
    private ArrayList<CardData> mMemberShipCardData = new ArrayList<>();

    /**
     * Same role as mCreditCardData for membership cards, read with getCardList(true) and refreshed
     * on message 120.
     */
    public static ArrayList<CardData> mMemberShipData = new ArrayList<>();

    /**
     * Null until the first device-data reply (message 1126) sets it from msg.obj. Later
     * write-handler cases change its fields in place: mode, password flag, name and number hiding.
     */
    public static BleStatus mCardDeviceData;

    private boolean isPairingRequest = false;            // 페이링 설정 변경 요청 플래그

    /**
     * Registered through paymentHandler(). Payment write results 100 and 110 are forwarded to it
     * when it is set.
     */
    private static Handler mPayamentHandler;
    /**
     * Registered through membershipHandler(). Membership write results 120 and 130 are forwarded
     * to it when it is set.
     */
    private static Handler mMembershipHandler;
    /**
     * Each setWriteHandler call replaces this handler. The card manager must then be given the new
     * instance, as initBluetooth, onCreate and setBluetoothSandData all do right after calling it.
     */
    public static Handler mWriteHandler;

    /**
     * Read from preferences under KEY_BT_ADDRESS in onCreate, with an empty string when nothing is
     * saved. setConnectedBLE connects to this address.
     */
    public static String strBTAddress = "";
    /**
     * Set from the device's intPasswordSet on message 1126 and restored from it on 1119. On 1118
     * the value held when success arrives is taken as the new state and written to the device data
     * and to preferences.
     */
    public static boolean isTapCodeEnable = false;
    /**
     * Follows the same pattern as isTapCodeEnable for card-number hiding: read on 1126, taken as
     * the new state on 1130, restored from isCardNumberHide on 1131.
     */
    public static boolean isDataProtectorEnable = false;
    public static boolean isBLEUpdate = false;
    /**
     * Mirrors the last value passed to bluettothImgChange, even when no icon view exists yet.
     */
    public static boolean isBLEConnectCheck = false;
    /**
     * Set to true on status message 2 (disconnected) and back to false on message 1 (connected).
     */
    public static boolean isDisconnectFromMainActivity = false;


    private Bundle mBundleData;

    private CardTypeCustomDialog mMemeberShipAddTypeDialog;

    private boolean Check_tap_code = false;
    /**
     * Holds the mode requested in setBleModeChange. It is copied into mCardDeviceData only when
     * success (1108) arrives; it stays -1 until the first request.
     */
    private int intTempBleMode = -1;





    private BackPressCloseHandler mBackPressCloseHandler;

    public static SideMenuFragment mSideMenuFragment;
    public RightSideMenuFragment mRightSideMenuFragment;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private RequestQueue mDataRequestQueue;

    private boolean Add_more_card = false;
    /**
     * Holds the nickname sent to a device that reported no name (message 1126). On 900 it becomes
     * the device name and is cleared; an empty value means nothing is pending from that path.
     */
    private String tempNickName = "";
    Intent bleServiceIntent;

    /**
     * Runs initBluetooth, starts an asynchronous bind, then either hands off to ConnectingActivity
     * or builds the layout and requests device data. The requested data later arrives on
     * mWriteHandler as message 1126 or 1127.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Logger.info(TAG, "Connect request result= $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$   ");
        mDataRequestQueue = MyApplication.getRequestQueue(this);

        // BLE 초기화
        initBluetooth();
        //서비스 바인딩
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        if (mServiceConnection != null) {
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        }

        // bindService completes asynchronously, so this only matters when the static field still
        // holds a service from an earlier instance. In a new instance mBleStatusHandler is still
        // null here; bleStatusHandler() attaches the real handler later in this method.
        if (mBluetoothLeService != null) {
            // BLE 상태 핸들러 설정
            mBluetoothLeService.setDeviceConnectHandler(mBleStatusHandler);
        }


        mBundleData = getIntent().getExtras();
        // When the MainSkip extra decodes to true, ConnectingActivity is opened and onCreate
        // returns before initLayout. This instance then has no views, card lists or loading dialog
        // set up, and it is not finished.
        if (mBundleData != null) {
            if (PrefsHelper.decodeBoolean(getIntent().getStringExtra("MainSkip"), false)) {
                Intent conIntent = new Intent(getApplicationContext(), ConnectingActivity.class);
                conIntent.putExtra("isMainActivity", PrefsHelper.encodeBoolean(true));
                startActivity(conIntent);
                return;
            }
        }
        // Must run before the title text views are used below, since initLayout is where they are
        // found.
        initLayout();


        // The BLE service and write handler must be attached to the card manager before
        // requestCardDeviceData, so the sync results reach mWriteHandler.
        mBluetoothSandData.setBleService(mBluetoothLeService);
        setWriteHandler();


        // Sets MyApplication.prefs, which the next lines use to create MyApplication.editor. The
        // write-handler cases 1118 and 1126 commit through that shared editor, so they depend on
        // this step.
        MyApplication.prefs = PrefsHelper.getPreferences(this);

        mBluetoothSandData.setWriteHandler(mWriteHandler);
        mBluetoothSandData.requestCardDeviceData();

        MyApplication.editor = MyApplication.prefs.edit();
        // Recorded with commit, so the visited flag is written synchronously before the screen
        // continues.
        MyApplication.editor.putBoolean(PrefKeys.KEY_MAIN_VISITED, true);
        MyApplication.editor.commit();

        // These lists come from the manager's current state, not from the reply just requested.
        // Messages 100 and 120 refresh them once writes succeed.
        mCreditCardData = mBluetoothSandData.getCardList(false);
        mMemberShipData = mBluetoothSandData.getCardList(true);

        // The count is passed as a string into the format resource; three payment cards, for
        // example, put "3" into the payment_card text.
        text_main_payment_title.setText(String.format(getString(R.string.payment_card), mCreditCardData.size() + ""));
        text_main_membership_title.setText(String.format(getString(R.string.membership_card), mMemberShipData.size() + ""));


        strBTAddress = MyApplication.prefs.getString(MyApplication.KEY_BT_ADDRESS, "");

        // The service gets the same saved address, so its own reconnect logic targets this device.
        BluetoothLeService.lastAddress = strBTAddress;

        // Sets the icon for the connection state at creation time. Later changes come through
        // status messages 1 and 2.
        if (mBluetoothLeService != null && mBluetoothLeService.isConnected()) {
            bluettothImgChange(true);
        } else {
            bluettothImgChange(false);
        }


        // 백키 핸들러
        mBackPressCloseHandler = new BackPressCloseHandler(this);

        // BLE 스테이터스 핸들러 설정
        bleStatusHandler();

        // Created after the write handler is attached. A reply handled before this line finds
        // mLoadingDialg null, or still holding an earlier instance's dialog, since the field is
        // static.
        mLoadingDialg = EcardUtils.createLoadingDialog(this, false);

        // GA 트랙커
        ScreenTracker.track("3.Main");
    }


    /**
     * Finds the views, wires click listeners, installs one listener for both drawers, and adds the
     * left and right side-menu fragments. The fragment transactions use commit, which runs
     * asynchronously, so static views such as SideMenuFragment.text_name may not exist right after
     * this returns.
     */
    private void initLayout() {
        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);


        // One listener serves both drawers; each callback tells them apart by comparing the drawer
        // view's id with the container frames.
        drawer_layout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // onDrawerSlide is called on every movement of the right drawer, so this panel
                // choice is redone while it slides. Mode 1 shows the security-mode message and
                // hides the map. Otherwise, if GPS is off, it shows the location-off message with
                // the map. In all other cases it shows only the map.
                if (drawerView.getId() == frame_side_right_menu.getId()) {
                    if (mCardDeviceData != null && mCardDeviceData.intBleMode == 1) {
                        RightSideMenuFragment.gps_check_layout.setVisibility(View.VISIBLE);
                        RightSideMenuFragment.location_list_map_layout.setVisibility(View.GONE);
                        RightSideMenuFragment.security_mode_layout.setVisibility(View.VISIBLE);
                        RightSideMenuFragment.gps_check_msg.setText(R.string.str_location_security_mode_msg);
                    } else if (mRightSideMenuFragment.getId() == drawerView.getId() && !EcardUtils.isGpsEnabled(MainActivity.this)) {
                        RightSideMenuFragment.gps_check_layout.setVisibility(View.VISIBLE);
                        RightSideMenuFragment.security_mode_layout.setVisibility(View.GONE);
                        RightSideMenuFragment.location_list_map_layout.setVisibility(View.VISIBLE);
                        RightSideMenuFragment.gps_check_msg.setText(R.string.str_location_off_msg);
                    } else {
                        RightSideMenuFragment.gps_check_layout.setVisibility(View.GONE);
                        RightSideMenuFragment.security_mode_layout.setVisibility(View.GONE);
                        RightSideMenuFragment.location_list_map_layout.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Logger.debug(TAG, "onDrawerOpened");
                // Opening the left drawer requests the battery level and shows the device name and
                // the security level bar from mCardDeviceData, when that data has arrived.
                if(drawerView.getId() == frame_side_left_menu.getId()) {
                    //GA
                    ScreenTracker.track("3.1.My");
                    // The reply goes to mTranctionResultListener, which picks the battery icon or
                    // dismisses the loading dialog on failure.
                    mBluetoothSandData.requestBatteryData(mTranctionResultListener);

                    if (mCardDeviceData != null) {
                        if (mCardDeviceData.strDeviceName != null)
                            SideMenuFragment.text_name.setText(mCardDeviceData.strDeviceName);
                    }


                    Logger.debug(TAG, "Email_Address : " + MyApplication.email);
                    if (mCardDeviceData != null) {
                        if (mCardDeviceData != null) {
                            SideMenuFragment.intSecurityMode = mCardDeviceData.intBleMode;
                            mSideMenuFragment.setBleModelevelbarChange(mCardDeviceData.intBleMode);
                        }
                    }
                } else {
                    //GA
                    ScreenTracker.track("3.2.Location report");

                }

                // Runs for whichever drawer opened, so the notice badge follows
                // MyApplication.hasNewNotice each time.
                if (MyApplication.hasNewNotice) {
                    SideMenuFragment.layout_notice_img.setVisibility(View.VISIBLE);
                } else {
                    SideMenuFragment.layout_notice_img.setVisibility(View.GONE);
                }

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                Logger.debug(TAG, "onDrawerClosed");
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                Logger.debug(TAG, "onDrawerStateChanged");
            }
        });


        layout_nmenu_nor = (LinearLayout) findViewById(R.id.layout_nmenu_nor);
        layout_nmenu_nor.setOnClickListener(this);

        findViewById(R.id.btn_nmenu_nor).setOnClickListener(this);

        findViewById(R.id.layout_gps_icon).setOnClickListener(this);
        findViewById(R.id.imagebtn_gps_icon).setOnClickListener(this);

        image_security = (ImageView) findViewById(R.id.image_security);
        image_bluetooth_status = (ImageView) findViewById(R.id.image_bluetooth_status);
        image_bluetooth_status.setOnClickListener(this);

        // payment
        text_main_payment_title = (TextView) findViewById(R.id.text_main_payment_title);
        image_main_payment_carrot = (ImageView) findViewById(R.id.image_main_payment_carrot);

        findViewById(R.id.layout_main_payment).setOnClickListener(this);

        // membership
        findViewById(R.id.layout_main_membership).setOnClickListener(this);

        text_main_membership_title = (TextView) findViewById(R.id.text_main_membership_title);
        image_main_membership_carrot = (ImageView) findViewById(R.id.image_main_membership_carrot);

        frame_side_right_menu = (FrameLayout) findViewById(R.id.frame_side_right_menu);
        frame_side_left_menu = (FrameLayout) findViewById(R.id.frame_side_menu);
        /**************Slide Menu 리스노 등록 Start************/

        mSideMenuFragment = new SideMenuFragment();

        mRightSideMenuFragment = new RightSideMenuFragment();

        getSupportFragmentManager().beginTransaction().add(R.id.frame_side_menu, mSideMenuFragment).commit();
        getSupportFragmentManager().beginTransaction().add(R.id.frame_side_right_menu, mRightSideMenuFragment).commit();

        /**************Slide Menu 리스노 등록 End************/
    }


    @Override
    public void onClick(View v) {

        Logger.debug(TAG, "layout_nmenu_nor : " + v.getId());
        // The menu button and its layout both open the left drawer, and the GPS icon and its
        // layout both open the right one. Each list card area starts its own list screen.
        switch (v.getId()) {
            case R.id.layout_nmenu_nor:
            case R.id.btn_nmenu_nor: {
                Logger.debug(TAG, "layout_nmenu_nor : ");
                drawer_layout.openDrawer(Gravity.START);
                break;
            }
            case R.id.layout_gps_icon:
            case R.id.imagebtn_gps_icon: {
                drawer_layout.openDrawer(Gravity.END);
                break;
            }
            case R.id.image_bluetooth_status: {
                // Tapping the Bluetooth icon tries to reconnect only while the service reports no
                // connection; when already connected, the tap does nothing.
                if(!mBluetoothLeService.isConnected()) {
                    setConnectedBLE();
                }
            }
            break;
            case R.id.layout_main_membership: {
                Intent intent = new Intent(getApplicationContext(), MembershipListActivity.class);
                startActivity(intent);
            }
            break;

            case R.id.layout_main_payment: {
                Intent intent = new Intent(getApplicationContext(), PaymentListActivity.class);
                startActivity(intent);

            }
            break;

        }

    }


    /**
     * Updates both the main icon and the side-menu indicator, checking each view for null, since
     * either may not be created yet.
     */
    private void bluettothImgChange(boolean con) {
        isBLEConnectCheck = con;
        if (con) {
            //Main 화면
            if (image_bluetooth_status != null)
                image_bluetooth_status.setImageResource(R.drawable.img_connected);
            // sidemenu
            if (SideMenuFragment.image_indicator_connected != null) {
                SideMenuFragment.image_indicator_connected.setImageResource(R.drawable.indicator_connected);
            }

        } else {

            // Main 화면

            if (image_bluetooth_status != null)
                image_bluetooth_status.setImageResource(R.drawable.img_disconnected);
            // sidemenu
            if (SideMenuFragment.image_indicator_connected != null) {
                SideMenuFragment.image_indicator_connected.setImageResource(R.drawable.indicator_disconnected);
            }

        }
    }


    /**
     * Modes 1, 2 and 3 each pick an on or off image according to activated, which callers pass as
     * isTapCodeEnable. Any other mode, such as -1, leaves the image unchanged.
     */
    private void securityImgChange(int BleMode, boolean activated) {
        switch (BleMode) {
            // low security
            case 1:
                if (activated) {
                    image_security.setImageResource(R.drawable.img_low_tap_on);
                } else {
                    image_security.setImageResource(R.drawable.img_low_tap_off);
                }
                break;
            //Standard security
            case 2:
                if (activated) {
                    image_security.setImageResource(R.drawable.img_standard_tap_on);
                } else {
                    image_security.setImageResource(R.drawable.img_standard_tap_off);
                }
                break;
            // High security
            case 3:
                if (activated) {
                    image_security.setImageResource(R.drawable.img_high_tap_on);
                } else {
                    image_security.setImageResource(R.drawable.img_high_tap_off);
                }
                break;
        }
    }


    /**
     * 디바이스 이름 변경 시 사용
     */
    private void setDeviceNameChange() {
        // Sends MyApplication.nickName as the card alias. The result comes back on mWriteHandler
        // as 900 or 910.
        mBluetoothSandData.requestCardAlias(MyApplication.nickName);
    }

    /**
     * Handles only the back key, and always returns false. If the right drawer is open,
     * closeDrawers closes every drawer. An open left drawer alone does not take that branch, so
     * the back press goes to BackPressCloseHandler, or to finishAffinity when there is none.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        int action = event.getAction();

        if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (drawer_layout != null && drawer_layout.isDrawerOpen(Gravity.END)) {
                drawer_layout.closeDrawers();
            } else {
                if (mBackPressCloseHandler != null) {
                    mBackPressCloseHandler.onBackPressed();
                } else {
                    finishAffinity();
                }
            }

            return false;
        }


        return false;
    }



    public CardManager getBluetoothSandData() {
        return mBluetoothSandData;
    }



    /**
     * Membership cards search slots 1 to 30 and payment cards slots 1 to 15 (the loop stops before
     * max_index). Each candidate is checked against every card's stored index, and the first
     * unused one is returned. For example, payment cards using 1, 2 and 4 give 3. A null or empty
     * list gives 1, and so does a list that fills every slot in range.
     */
    public int findFreeCardIndex(ArrayList<CardData> mcardData, boolean membership) {
        int max_index = 1;
        if(membership)
            max_index = 31;
        else
            max_index = 16;

        if (mcardData != null && mcardData.size() > 0) {

            for (int i = 1; i < max_index; i++) {

                boolean is_index_used = false;

                for (int k = 0; k < mcardData.size(); k++) {

                    // One side of == is an int, so the comparison unboxes and compares by value,
                    // not by Integer identity.
                    if (Integer.valueOf(mcardData.get(k).getCardIndex()) == i) {
                        is_index_used = true;
                        continue;
                    }
                }

                if (!is_index_used) {
                    return i;
                }
            }
        }
        return 1;
    }


    /**
     * Chooses the membership or payment slot range and returns the first free slot from
     * findFreeCardIndex.
     */
    public int getCardIndex(ArrayList<CardData> datalist, boolean membership) {
        int index = 0;
        if (membership)
            index = findFreeCardIndex(datalist, true);
        else
            index = findFreeCardIndex(datalist, false);

        return index;
    }

    public ArrayList<CardData> getCreditCardData() {
        return mCreditCardData;
    }

    public ArrayList<CardData> getMemberShipData() {
        return mMemberShipData;
    }

    public BluetoothLeService getBluetoothService() {
        return mBluetoothLeService;
    }

    /**
     * Reconnects to the saved address and gives the card manager the service again. Nothing
     * happens while the service is unbound.
     */
    public void setConnectedBLE() {
        if(mBluetoothLeService != null && strBTAddress != null) {
            mBluetoothLeService.connectToDevice(strBTAddress);
            mBluetoothSandData.setBleService(mBluetoothLeService);
        }
    }



    /**
     * 핸들러
     */
    private void setWriteHandler() {
        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread when called from this activity. Each call replaces the static handler, so the old
        // instance stops being the one the card manager uses once the new one is passed to it.
        mWriteHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {

                    //결제 카드 등록 성공
                    case 100: {

                        // Payment write success reloads the list, updates the count in the title
                        // and forwards 100 to the payment screen when one is registered.
                        mCreditCardData = mBluetoothSandData.getCardList(false);
                        if (text_main_payment_title != null) {
                            text_main_payment_title.setText(String.format(getString(R.string.payment_card), mCreditCardData.size() + ""));

                        }


                        if (mPayamentHandler != null) {
                            Message.obtain(mPayamentHandler, 100).sendToTarget();
                        }
                        Logger.info(TAG, "MSG_CREDIT_WRITE_RESULT_SUCCESS");
                    }
                    break;

                    //결제 카드 등록 실패
                    case 110: {
                        // Failure changes no local state; it is only passed on to the registered
                        // payment screen.
                        if (mPayamentHandler != null) {
                            Message.obtain(mPayamentHandler, 110).sendToTarget();
                        }
                        Logger.info(TAG, "MSG_CREDIT_WRITE_RESULT_FAIL");
                    }
                    break;

                    //멤버쉽 카드 등록 성공
                    case 120: {

                        // Membership write success follows the same pattern as 100, refreshing the
                        // membership list and title and forwarding 120.
                        mMemberShipData = mBluetoothSandData.getCardList(true);

                        if (text_main_membership_title != null) {
                            text_main_membership_title.setText(String.format(getString(R.string.membership_card), mMemberShipData.size() + ""));
                        }

                        if (mMembershipHandler != null) {
                            Message.obtain(mMembershipHandler, 120).sendToTarget();
                        }
                        Logger.info(TAG, "MSG_MEMBERSHIP_WRITE_RESULT_SUCCESS");
                    }
                    break;

                    //멤버쉽 카드 등록 실패
                    case 130: {

                        if (mMembershipHandler != null) {
                            Message.obtain(mMembershipHandler, 130).sendToTarget();
                        }
                        Logger.info(TAG, "MSG_MEMBERSHIP_WRITE_RESULT_FAIL");
                    }
                    break;

                    // 디바이스 이름 변경 성공
                    case 900: {
                        // Only a name sent from the 1126 path is stored in the device data. The
                        // side menu always shows MyApplication.nickName.
                        if(!tempNickName.equals("")) {
                            mCardDeviceData.strDeviceName = tempNickName;
                        }
                        SideMenuFragment.text_name.setText(MyApplication.nickName);
                        Logger.info(TAG, "NEW_MSG_CARD_DEVICE_SET_SUCCESS");
                        tempNickName = "";
                    }
                    break;


                    // 디바이스 이름 변경 실패
                    case 910: {
                        Logger.info(TAG, "NEW_MSG_CARD_DEVICE_SET_FAIL");
                    }
                    break;


                    // 디바이스 모드 변경 성공
                    case 1108: {
                        // BLE mode change succeeded. The requested intTempBleMode becomes the
                        // device mode and is saved under BLE_MODE_SAVE, which onDestroy reads. The
                        // security image and the side-menu level bar are then updated to match.
                        if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
                            mLoadingDialg.dismiss();
                        }
                        Logger.info(TAG, "NEW_MSG_CREDIT_BLE_MODE_CHANGE_SUCCESS intTempBleMode : " + intTempBleMode);
                        mCardDeviceData.intBleMode = intTempBleMode;

                        setBleModeSave(mCardDeviceData.intBleMode);
                        Logger.info(TAG, "NEW_MSG_CREDIT_BLE_MODE_CHANGE_SUCCESS  mCardDeviceData.intBleMode : " + mCardDeviceData.intBleMode);
                        securityImgChange(mCardDeviceData.intBleMode, isTapCodeEnable);
                        mSideMenuFragment.setBleModelevelbarChange(intTempBleMode);
                        Logger.info(TAG, "NEW_MSG_CREDIT_BLE_MODE_CHANGE_SUCCESS");
                    }
                    break;
                    // 디바이스 모드 변경 실패
                    case 1109: {
                        // The connection-lost dialog appears only when a loading dialog was
                        // showing and the service reports no connection. The level bar is then
                        // reset to the device's current mode, undoing the user's choice.
                        if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
                            mLoadingDialg.dismiss();
                            if(!mBluetoothLeService.isConnected()) {
                                EcardUtils.showConnectionLostDialog(mLoadingDialg.getContext());
                            }
                        }
                        mSideMenuFragment.setBleModelevelbarChange(mCardDeviceData.intBleMode);
                        Logger.info(TAG, "NEW_MSG_CREDIT_BLE_MODE_CHANGE_FAIL");
                    }
                    break;

                    // 카드 패스워드 변경 성공
                    case 1118: {

                        if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
                            mLoadingDialg.dismiss();
                        }
                        Logger.info(TAG, "NEW_MSG_CARD_PASSWORORD_SET_SUCCESS");

                        // The flag value held when success arrives is stored on the device data as
                        // intPasswordSet 1 or 0.
                        if (isTapCodeEnable) {
                            mCardDeviceData.intPasswordSet = 1;

                            isTapCodeEnable = true;

                        } else {
                            mCardDeviceData.intPasswordSet = 0;

                            isTapCodeEnable = false;
                        }
                        Check_tap_code = isTapCodeEnable;

                        // Updates the side-menu toggle, icon and text colour. It also updates
                        // SettingTapCodeActivity's toggle, but only when that screen's static view
                        // exists.
                        if (Check_tap_code) {
                            //Drawer
                            SideMenuFragment.toglebtn_tabcode.setBackgroundResource(R.drawable.switch_on);
                            SideMenuFragment.passcode_image.setBackgroundResource(R.drawable.e_icon_passcode_r);
                            SideMenuFragment.passcode_text.setTextColor(Color.parseColor("#aa2a2f"));
                            //Tab code layout
                            if (SettingTapCodeActivity.tap_code_toggle != null)
                                SettingTapCodeActivity.tap_code_toggle.setBackgroundResource(R.drawable.switch_on);
                        } else {
                            //Drawer
                            SideMenuFragment.toglebtn_tabcode.setBackgroundResource(R.drawable.switch_off);
                            SideMenuFragment.passcode_image.setBackgroundResource(R.drawable.e_icon_passcode_g);
                            SideMenuFragment.passcode_text.setTextColor(Color.parseColor("#c6c6c6"));
                            //Tab code layout
                            if (SettingTapCodeActivity.tap_code_toggle != null)
                                SettingTapCodeActivity.tap_code_toggle.setBackgroundResource(R.drawable.switch_off);
                        }

                        securityImgChange(mCardDeviceData.intBleMode, isTapCodeEnable);

                        // Committed through MyApplication.editor, which onCreate created from
                        // MyApplication.prefs.
                        MyApplication.editor.putBoolean(MyApplication.KEY_TAP_CODE, isTapCodeEnable).commit();

                        Logger.info(TAG, "NEW_MSG_CARD_PASSWORORD_SET_SUCCESS");
                    }
                    break;

                    // 카드 패스워드 변경 실패
                    case 1119: {
                        if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
                            mLoadingDialg.dismiss();
                            if(!mBluetoothLeService.isConnected()) {
                                EcardUtils.showConnectionLostDialog(mLoadingDialg.getContext());
                            }
                        }
                        // On failure the flag falls back to the device's recorded state: any
                        // nonzero intPasswordSet means enabled.
                        isTapCodeEnable = mCardDeviceData.intPasswordSet != 0;
                        Logger.info(TAG, "NEW_MSG_CARD_PASSWORORD_SET_FAIL");
                    }
                    break;

                    // 카드 디바이스 정보 수신 성공
                    case 1126: {
                        // Device data arrived, and msg.obj replaces mCardDeviceData entirely.
                        // Everything below derives the tap-code, security, name, mode and
                        // number-hiding state from it.
                        mCardDeviceData = (BleStatus) msg.obj;

                        if (mCreditCardData.size() > 0 && mCardDeviceData.intMainCard != 0) {
                            Logger.debug(TAG, "mCardDeviceData.intMainCard  22222 : " + mCardDeviceData.intMainCard);
                            Logger.debug(TAG, "intMainCardIndex : " + mCardDeviceData.intMainCard);
                        }
                        Logger.debug(TAG, "intMainCardIndex strDeviceName : " + mCardDeviceData.strDeviceName);

                        // intPasswordSet 0 turns the tap code off; any other value turns it on.
                        // The result is saved under KEY_TAP_CODE and shown in the side menu.
                        if (mCardDeviceData.intPasswordSet == 0) {
                            isTapCodeEnable = false;
                            MyApplication.editor.putBoolean(MyApplication.KEY_TAP_CODE, isTapCodeEnable).commit();
                            SideMenuFragment.toglebtn_tabcode.setBackgroundResource(R.drawable.switch_off);
                            SideMenuFragment.passcode_image.setBackgroundResource(R.drawable.e_icon_passcode_g);
                            SideMenuFragment.passcode_text.setTextColor(Color.parseColor("#c6c6c6"));
                        }else{
                            isTapCodeEnable = true;
                            MyApplication.editor.putBoolean(MyApplication.KEY_TAP_CODE, isTapCodeEnable).commit();
                            SideMenuFragment.toglebtn_tabcode.setBackgroundResource(R.drawable.switch_on);
                            SideMenuFragment.passcode_image.setBackgroundResource(R.drawable.e_icon_passcode_r);
                            SideMenuFragment.passcode_text.setTextColor(Color.parseColor("#aa2a2f"));
                        }

                        securityImgChange(mCardDeviceData.intBleMode, isTapCodeEnable);

                        // Saves the connected device's address as My_DeviceAddress, which
                        // onDestroy and clearMyDeviceAddress set back to an empty string.
                        MyApplication.editor = MyApplication.prefs.edit();
                        MyApplication.editor.putString("My_DeviceAddress",
                                mBluetoothLeService.getBluetoothDevice().getAddress());
                        MyApplication.editor.commit();

                        setBleModeSave(mCardDeviceData.intBleMode);

                        // When the device has no name, the app nickname is written as its alias.
                        // tempNickName lets the 900 reply copy that name into the device data.
                        if (mCardDeviceData.strDeviceName == null || mCardDeviceData.strDeviceName.equals("")) {
                            tempNickName = MyApplication.nickName;
                            mBluetoothSandData.requestCardAlias(MyApplication.nickName);
                        }

                        // Starting the service as well as binding keeps it running after
                        // unbindService, until stopService is called, as onDestroy does in mode 1.
                        bleServiceIntent = new Intent(MainActivity.this, BluetoothLeService.class);
                        startService(bleServiceIntent);

                        Logger.info(TAG, "NEW_MSG_GET_CARD_DEVICE_DATA_SUCESS mCardDeviceData blemode : " + mCardDeviceData.intBleMode);

                        // Builds a new status handler and attaches it to the service, so status
                        // messages go to a handler created after this sync.
                        bleStatusHandler();

                        isDataProtectorEnable = mCardDeviceData.isCardNumberHide;
                        mSideMenuFragment.setDataProtectorImageChange(isDataProtectorEnable);
                    }
                    break;

                    // 카드 디바이스 정보 수신 실패
                    case 1127: {
                        // 카드 동기화 함수 호출
                        mBluetoothSandData.requestCardDeviceData();
                        Logger.info(TAG, "NEW_MSG_GET_CARD_DEVICE_DATA_FAIL");
                    }
                    break;

                    //카드 번호 가림 설정 성공
                    case 1130: {
                        Logger.debug(TAG, "NEW_MSG_CARD_NUMBER_HIDDEN_SET_SUCCESS");
                        if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
                            mLoadingDialg.dismiss();
                        }

                        // Same rule as 1118: the flag value held when success arrives becomes the
                        // device's isCardNumberHide, and the side-menu image follows it.
                        if (isDataProtectorEnable) {
                            mCardDeviceData.isCardNumberHide = true;

                        } else {
                            mCardDeviceData.isCardNumberHide = false;
                        }
                        isDataProtectorEnable = mCardDeviceData.isCardNumberHide;

                        mSideMenuFragment.setDataProtectorImageChange(isDataProtectorEnable);
                    }
                    break;

                    //카드 번호 가림 설정  실패
                    case 1131: {
                        Logger.debug(TAG, "NEW_MSG_CARD_NUMBER_HIDDEN_SET_FAIL");
                        if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
                            mLoadingDialg.dismiss();
                            if(!mBluetoothLeService.isConnected()) {
                                EcardUtils.showConnectionLostDialog(mLoadingDialg.getContext());
                            }
                        }

                        // On failure the flag and image go back to the device's recorded hiding
                        // state.
                        isDataProtectorEnable = mCardDeviceData.isCardNumberHide;
                        mSideMenuFragment.setDataProtectorImageChange(isDataProtectorEnable);
                    }
                    break;
                }
            }
        };
    }


    public BleStatus getCardDeviceData() {
        return mCardDeviceData;
    }

    public void setCardDeviceData(BleStatus mCardDeviceData) {
        MainActivity.mCardDeviceData = mCardDeviceData;
    }

    /**
     * Repeats the order onCreate uses: service first, then a fresh write handler, which must be
     * passed to the manager because setWriteHandler replaced it.
     */
    public void setBluetoothSandData() {
        mBluetoothSandData.setBleService(mBluetoothLeService);
        setWriteHandler();
        mBluetoothSandData.setWriteHandler(mWriteHandler);
    }

    // BLE 모드 변경
    public void setBleModeChange(int intBleModeType) {
        // Stored so that success (1108) can apply the mode; failure (1109) leaves the device data
        // unchanged.
        intTempBleMode = intBleModeType;
        mBluetoothSandData.requestBleModeChange(intBleModeType);
    }

    /**
     * Creates a new MyApplication.editor and commits main_card_db_index synchronously.
     */
    private void setMainCardDBindexSave(int intCardIndex) {

        MyApplication.editor = MyApplication.prefs.edit();

        MyApplication.editor.putInt("main_card_db_index", intCardIndex);
        MyApplication.editor.commit();
        Logger.debug(TAG,"### setMainCardDBindexSave intMainCardIndex : " + intCardIndex );
    }

    /**
     * onDestroy reads this key with a default of 1, so a missing value is treated as mode 1.
     */
    private void setBleModeSave(int intCardMode) {

        MyApplication.editor = MyApplication.prefs.edit();
        MyApplication.editor.putInt("BLE_MODE_SAVE", intCardMode);
        MyApplication.editor.commit();
        Logger.debug(TAG, "setMainCardDBindexSave BLE_MODE_SAVE : " + intCardMode);
    }

    /**
     * Holds one payment-screen handler at a time; a later call replaces the earlier one.
     */
    public static void paymentHandler(Handler mhandler) {
        mPayamentHandler = mhandler;
    }

    /**
     * Holds one membership-screen handler at a time, for results 120 and 130.
     */
    public static void membershipHandler(Handler mhandler) {
        mMembershipHandler = mhandler;
    }

    /**
     * Starts the service without binding, using the application context.
     */
    public void StartService() {
        startService(new Intent(getApplicationContext(), BluetoothLeService.class));
    }

    /**
     * Uses its own preferences editor instead of MyApplication.editor, clearing My_DeviceAddress
     * with a synchronous commit.
     */
    private void clearMyDeviceAddress() {
        prefs = PrefsHelper.getPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("My_DeviceAddress", "");
        editor.commit();
    }


    /**
     * Of the four action strings it matches, only connect and disconnect change state, by updating
     * the connection icon; the other two are only logged.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logger.debug(TAG, "mGattUpdateReceiver " + action);

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                bluettothImgChange(true);
                Logger.debug(TAG, "ON GATT ACTION_GATT_CONNECTED");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                Logger.debug(TAG, "ON GATT ACTION_GATT_DISCONNECTED");
                bluettothImgChange(false);

                Logger.debug("ON GATT DISCONNECTED", "OK");
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Logger.debug("ON DISPLAYED SERVICES", "OK");
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Logger.debug("ON GATT DATA AVAILABLE", "OK");
            }

        }
    };

    /**
     * Completes the bind started in onCreate. The service is cast to its LocalBinder, so this
     * works only for the in-process service.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // A binding that completes after onCreate hands the service to the card manager and
            // the status handler (null until the layout is set up) to the service.
            mBluetoothSandData.setBleService(mBluetoothLeService);
            if (mBleStatusHandler != null) mBluetoothLeService.setDeviceConnectHandler(mBleStatusHandler);

            // 서비스초기화.
            Logger.debug(TAG, "#### mBluetoothLeService.isConnected() : " +
                    mBluetoothLeService.isConnected());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service connection is lost, not on unbindService, so the
            // field is cleared only in that case.
            mBluetoothLeService = null;
        }
    };

    /**
     * The battery reply is parsed as an integer and mapped to an icon: up to 25 shows the 25 icon,
     * 26–50 the 50 icon, 51–75 the 75 icon, and anything higher the full one. For example, 60
     * shows indicator_battery75. A reply that is not a number makes parseInt throw.
     */
    private final CardManager.BatteryCallback mTranctionResultListener = new CardManager.BatteryCallback() {

        @Override
        public void onSuccessListener(String str) {
            Logger.info(TAG, "onSUCCESS : " + str);
            int batt_int = Integer.parseInt(str);
            if (batt_int <= 25)
                SideMenuFragment.image_battery_icon.setImageDrawable(getResources().getDrawable(R.drawable.indicator_battery25));
            else if (batt_int <= 50)
                SideMenuFragment.image_battery_icon.setImageDrawable(getResources().getDrawable(R.drawable.indicator_battery50));
            else if (batt_int <= 75)
                SideMenuFragment.image_battery_icon.setImageDrawable(getResources().getDrawable(R.drawable.indicator_battery75));
            else
                SideMenuFragment.image_battery_icon.setImageDrawable(getResources().getDrawable(R.drawable.indicator_battery100));
        }

        @Override
        public void onFailListener() {
            // Failure only dismisses the loading dialog; the battery icon keeps its last image.
            Logger.info(TAG, "onFailListener");
            if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
                mLoadingDialg.dismiss();
            }
        }


    };

    /**
     * The card manager is created once across instances, but each call gives it a fresh write
     * handler. The system Bluetooth adapter is kept for onResume.
     */
    private void initBluetooth() {
        if (mBluetoothSandData == null) {
            mBluetoothSandData = new CardManager(this);
        }
        setWriteHandler();
        mBluetoothSandData.setWriteHandler(mWriteHandler);


        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }


    /**
     * BLE Status 핸들러
     */
    private void bleStatusHandler() {

        // The callback returns false for every message, so Handler's own handleMessage also runs
        // after it. Message 15 sends the user to LoginActivity and finishes this screen. Message 1
        // marks the connection on and opens the resync screen. Message 2 marks it off.
        mBleStatusHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {

                    // 분실 로그아웃
                    case 15: {
                        Logger.debug(TAG, "ON GATT MSG_LOST_LOGOUT_EVENT");
                        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(i);
                        MainActivity.this.finish();
                        break;
                    }

                    case 1: {

                        Logger.debug(TAG, "ON GATT ACTION_GATT_CONNECTED");
                        Logger.info(TAG, "MSG_GATT_CONNECTED");
                        bluettothImgChange(true);
                        // Every connected message opens CardReSyncActivity, so each reconnection
                        // starts a new resync screen.
                        notiReSyncDialog();
                        isDisconnectFromMainActivity = false;

                        break;
                    }

                    case 2: {

                        Logger.debug(TAG, "ON GATT MSG_GATT_DISCONNECTED");
                        Logger.info(TAG, "MSG_GATT_DISCONNECTED");
                        bluettothImgChange(false);
                        isDisconnectFromMainActivity = true;
                        break;
                    }
                }
                return false;
            }
        });
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setDeviceConnectHandler(mBleStatusHandler);
        }
    }


    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
        prefs = PrefsHelper.getPreferences(this);
        // BLE MODE가 싱글 모드 설정에 따른 동작 수행 (not when the screen is only recreated for a
        // configuration change such as a rotation)
        if (!isChangingConfigurations() && prefs.getInt("BLE_MODE_SAVE", 1) == 1) {
            // When the saved mode is 1, or no mode was saved, leaving the screen disconnects,
            // closes GATT, clears the stored device address and stops the BLE service.
            BluetoothLeService.disconnectAndCancel();
            mBluetoothLeService.closeGatt();
            MyApplication.editor.putString("My_DeviceAddress", "");
            MyApplication.editor.commit();
            Logger.debug(TAG, "### partnerDevAdd " + prefs.getString("My_DeviceAddress", ""));


            mBluetoothLeService.stopService(new Intent(this, BluetoothLeService.class));

        }

        // Unbinds before the process-exit block below, so the binding is released first.
        unbindService(mServiceConnection);

        // Unless the screen is only recreated for a configuration change, finishAffinity followed by
        // System.exit ends the whole process, so the code after this block then does not run.
        try {
            if (!isChangingConfigurations()) {
                ActivityCompat.finishAffinity(this);
                System.exit(0);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        // Reached only when the screen is being recreated for a configuration change, because
        // otherwise System.exit has already ended the process.
        if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
            mLoadingDialg.dismiss();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.debug(TAG, "onResume");
        Logger.info(TAG, "onResume bluetoothadapter state : " + bluetoothAdapter.getState());
        // When the adapter is not on, it is asked to enable and no reconnect is tried in this
        // call. Otherwise a bound but disconnected service reconnects to the saved address.
        if (bluetoothAdapter != null && bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            bluetoothAdapter.enable();
        } else {
            if(mBluetoothLeService != null && !mBluetoothLeService.isConnected()) {
                setConnectedBLE();
                Logger.info(TAG, "onResume reConnectBLE");
            }
        }


        // Reloads both card lists from the manager. Any exception is only printed, and the
        // previous lists are kept.
        if (mBluetoothSandData != null && mGattUpdateReceiver != null) {
            try {
                if (mCreditCardData != null) {
                    try {
                        mCreditCardData = mBluetoothSandData.getCardList(false);
                        mMemberShipData = mBluetoothSandData.getCardList(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The titles are updated only when the layout exists, which is not the case after the
            // MainSkip early return in onCreate.
            if (text_main_payment_title != null && text_main_membership_title != null) {
                text_main_payment_title.setText(String.format(getString(R.string.payment_card), mCreditCardData.size() + ""));
                text_main_membership_title.setText(String.format(getString(R.string.membership_card), mMemberShipData.size() + ""));
            }


            // Returning to the screen closes the drawers if the right one was left open.
            if (drawer_layout != null && drawer_layout.isDrawerOpen(Gravity.END))
                drawer_layout.closeDrawers();
        }

    }

    /**
     * Adds no handling of its own; results go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Opens CardReSyncActivity on top of this screen without waiting for a result.
     */
    private void notiReSyncDialog() {
        Intent intent = new Intent(MainActivity.this, CardReSyncActivity.class);
        startActivity(intent);
    }

    /**
     * Empty, so any Printer output sent to this activity is dropped.
     */
    @Override
    public void print(String msg) {

    }

}
