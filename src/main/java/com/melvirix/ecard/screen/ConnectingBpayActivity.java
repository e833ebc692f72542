/*
 * Connects the app to a payment card over Bluetooth LE and then decides whether a firmware update
 * must run before card sync. After BluetoothLeService binds, it picks the intent address or the
 * saved address and checks whether that device is already connected and bonded. It then either
 * validates the address with the server or opens a fresh connection, whose events arrive in
 * ClientDeviceHandler. Once validated, it reads the card versions through mWriteHandler, posts
 * them to the server version check, may clear membership data, and reads the battery. It ends by
 * opening the MCU update, the BLE over-the-air update or CardSyncActivity, and connection failures
 * past set limits lead to manual scan, serial entry, card lock or login screens. State is shared
 * through MainActivity statics, BluetoothLeService static flags and the app preferences.
 */
package com.melvirix.ecard.screen;

import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.network.ApiRequest;
import com.melvirix.ecard.network.ResponseListener;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.common.CustomDialog;
import com.melvirix.ecard.common.PrefKeys;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.cardsync.CardSyncActivity;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.core.GattAttributes;
import com.melvirix.ecard.sdk.data.CardSyncData;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.sdk.printer.Printer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectingBpayActivity extends AppCompatActivity implements Printer {

    private String TAG = this.getClass().getSimpleName();


    private Dialog mLoadingDialg;
    private ScanCallback scanCallback;

    private boolean isPairingRequest = false;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * Receives connection events from the service. It is created in both initBletoothService and
     * onCreate, and is only installed on the service by connectBleAddress.
     */
    private ClientDeviceHandler mClientDeviceHandler;
    private BluetoothGattService gattService;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothLeService mBleService;
    /**
     * Address from the "ble_address" extra, decoded by PrefsHelper. onServiceConnected uses it
     * only when it is longer than six characters and otherwise falls back to the saved address.
     */
    private String strAddress = "";
    private String strHWver = "";
    private String strMCUver = "";
    private String strBleVer = "";
    private String strModelName = "";
    /**
     * Stays -1 until the battery reply is parsed in mTranctionResultListener.
     */
    private int intBatteryValue = -1;
    private int intUpdateCount = 0;

    private Handler mWriteHandler;
    private Handler mVersionCheckHandler;
    private Timer mTimer;
    private TimerTask mTask;

    /**
     * Message code that mHandlerDialog reacts to by cancelling Bluetooth discovery.
     */
    public static int TIME_OUT = 1001;
    /**
     * Delay in milliseconds before initPopupWindow re-enables the charge button.
     */
    private static int BTN_ENABLE_TIME_OUT = 3000;
    private static final long UPDATE_DELAY = 2000;
    private boolean isMCU_UpdateCheck = false;
    /**
     * Retry counter shared by version read failures (902) and unlock failures (1117). Both kinds
     * count toward the same limit of four. It is reset by 1116 and whenever the limit forces a
     * reconnect.
     */
    private int intFailCount = 0;
    private boolean isUnlockCheck = false;
    private boolean isReConnectCheck = false;
    private boolean isUnlockCheckSuccess = false;

    /**
     * Address of the current connection attempt. connectBleAddress and the successful checks in
     * onServiceConnected write it, and it is sent as "btad" and saved to preferences.
     */
    private String strDeviceAddress = "";
    private String strDeviceName = "";
    private RequestQueue mDataRequestQueue;
    private Handler mWriteTimeout = new Handler();
    private boolean isMainActivity = false;
    /**
     * Address chosen once in onServiceConnected. Every reconnect in the write handler and in
     * ClientDeviceHandler targets this value.
     */
    private String strLoadBTaddress = "";
    private boolean isConnectHandler = false;
    private boolean isConnectedStatus = false;
    /**
     * Gate for ClientDeviceHandler. It turns true in connectBleAddress and false in onDestroy, so
     * events that arrive before the first connect or after destruction are ignored.
     */
    private boolean isConnectingActivity = false;
    private int intDisconnectCount = 0;
    private int mScanFailCount = 0;
    /**
     * When true, disconnect events in ClientDeviceHandler are ignored. It is set when a bootloader
     * device or a pairing-deletion event leads to the update path.
     */
    private boolean isOTAUpdate = false;
    /**
     * Download locations filled from the server version check. An empty string means no update of
     * that kind is offered, and firwareUpdate tests MCU_URL before BLE_URL.
     */
    private String MCU_URL = "";
    private String BLE_URL = "";
    /**
     * True when the "IS_manualSacn" extra was set. Connection failures then return to
     * ManualScanActivity rather than retrying here.
     */
    private boolean isManualConnected = false;
    private int intManualConnectingFailCount = 0;
    /**
     * Set from the "BLE_BOOTLOADER" extra or when the connected device name contains "BOOTLOADER".
     * In this mode the server address check is skipped.
     */
    private boolean isBootLoaderMode = false;
    private TextView act_title;
    private ImageView act_back_btn;
    private Button charge_btn;

    /**
     * CardManager shared with MainActivity. All card requests (version, battery, lock, membership
     * status and delete) go through it.
     */
    public CardManager mBluetoothSandData;

    private CustomDialog mUpdateDialog;
    private CustomDialog mNote9Dialog;
    private CustomDialog mCustomDialog;
    /**
     * Counts connection timeouts (case 9) for the automatic path. The second timeout gives up.
     */
    private int intTimeOutCount = 0;


    /**
     * Initialises shared state and binds the service before the intent extras are read. This order
     * works because ServiceConnection callbacks run on the main thread after onCreate returns, so
     * strAddress and the mode flags are set before onServiceConnected reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting_bpay);

        mUpdateDialog = new CustomDialog(ConnectingBpayActivity.this);

        // Takes MainActivity's static CardManager and service. isConnectingPayment stays true
        // until onDestroy clears it, and isReconnected starts false so the first disconnect is
        // handled normally.
        mBluetoothSandData = MainActivity.mBluetoothSandData;
        MainActivity.mBluetoothLeService.isConnectingPayment = true;
        BluetoothLeService.isReconnected = false;

        MyApplication.prefs = PrefsHelper.getPreferences(this);
        MyApplication.editor.remove(PrefKeys.KEY_RESET_ON_CONNECT).commit();
        MyApplication.editor.remove("BLE_MODE_SAVE").commit();
        // isCloseRequested is cleared here and set to true again before each deliberate disconnect
        // in this class.
        BluetoothLeService.isCloseRequested = false;
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification with id 100 posted by this app.
        notificationManager.cancel(100);

        Logger.debug(TAG, "ConnectingBpayActivity onCreate");

        initBletoothService();

        if (getIntent().getExtras() != null) {
            Intent intent = getIntent();
            // Extras arrive as encoded strings and are decoded with PrefsHelper. A missing boolean
            // defaults to false, and a missing fail count defaults to 0.
            strAddress = PrefsHelper.decodeString(intent.getStringExtra("ble_address"));
            isMainActivity = PrefsHelper.decodeBoolean(intent.getStringExtra("MainSkip"), false);
            isBootLoaderMode = PrefsHelper.decodeBoolean(intent.getStringExtra("BLE_BOOTLOADER"), false);
            Logger.info(TAG, "isMcuUpdate  : " + strAddress);
            Logger.info(TAG, "isMcuUpdate strAddress : " + strAddress);

            if (PrefsHelper.decodeBoolean(intent.getStringExtra("IS_manualSacn"), false)) {
                isManualConnected = true;
                intManualConnectingFailCount = PrefsHelper.decodeInt(intent.getStringExtra("connectFailCount"), 0);
            } else {
                isManualConnected = false;
            }
        }

        // Loading dialog that stays up until a result callback dismisses it or the next screen
        // starts.
        mLoadingDialg = EcardUtils.createLoadingDialog(ConnectingBpayActivity.this, false);
        mLoadingDialg.show();

        ((ImageView) findViewById(R.id.image_click)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        act_back_btn = (ImageView) findViewById(R.id.act_back_btn);
        act_back_btn.setVisibility(View.INVISIBLE);
        act_title = (TextView) findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.str_connecting_bpay));

        // The write handler is built before it is handed to mBluetoothSandData. Swapping these two
        // lines would pass null.
        setWriteHandler();
        mBluetoothSandData.setWriteHandler(mWriteHandler);

        mVersionCheckHandler = new Handler();
        mVersionCheckHandler.postDelayed(mRunalbe, UPDATE_DELAY);

        // The request queue is ready before btAddressCheck or FWVersionCheck can run, because both
        // only run after onServiceConnected.
        mDataRequestQueue = MyApplication.getRequestQueue(ConnectingBpayActivity.this);

        mClientDeviceHandler = new ClientDeviceHandler(this);

        ScreenTracker.track("2.1.1connecting progress");


    }

    /**
     * Builds the handler for card replies. It drives the steps after an address is validated:
     * version reply, server version check, optional membership cleanup, then the battery check. It
     * is created in onCreate without a looper argument, so it runs on the main thread, and each
     * sleep below delays other UI work for that long.
     */
    private void setWriteHandler() {
        mWriteHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // msg.obj is a CardSyncData from the membership status request in
                    // getMembershipCountCheck. If at least one membership is present, the user is
                    // asked to delete them; with zero memberships, the battery check follows after
                    // 200 ms.
                    case 1120:
                        CardSyncData mData = (CardSyncData) msg.obj;
                        if (mData.intMembershipCount > 0) {
                            cardDataDeleteDialg();
                        } else {
                            try {
                                Thread.sleep(200);
                                mBluetoothSandData.requestBatteryData(mTranctionResultListener);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;


                    // 901 carries the firmware versions as "mcu/hw/ble[/model]", for example
                    // "M1/H2/B3/X" gives strMCUver M1, strHWver H2, strBleVer B3 and model X. With
                    // fewer than three parts, nothing is stored and no server version check is
                    // sent.
                    case 901:
                        isConnectedStatus = true;
                        String mVersion = (String) msg.obj;
                        String[] arrayVersion = mVersion.split("/");

                        if (arrayVersion.length > 2) {
                            strMCUver = arrayVersion[0];
                            strHWver = arrayVersion[1];
                            strBleVer = arrayVersion[2];
                            PrefKeys.mcuVersion = strMCUver;
                            PrefKeys.bleVersion = strBleVer;
                            if (arrayVersion.length > 3) {
                                strModelName = arrayVersion[3];
                            }

                            FWVersionCheckSend();
                        }

                        Logger.info(TAG, "NEW_VERSION_CHECK_SUCCESS : " + mVersion);

                        break;

                    // A version read failed. Failures one to three retry after 500 ms. The fourth
                    // resets intFailCount to 0 and reconnects to strLoadBTaddress after one
                    // second. For example, three failed reads followed by a fourth trigger exactly
                    // one reconnect.
                    case 902:
                        Logger.info(TAG, "NEW_VERSION_CHECK_FAIL");
                        intFailCount++;
                        if (intFailCount < 4) {
                            Logger.info(TAG, "NEW_VERSION_CHECK_FAIL");
                            try {
                                Thread.sleep(500);
                                mBluetoothSandData.requestVersion(mTranctionVersionResultListener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                intFailCount = 0;
                                Thread.sleep(1000);
                                connectBleAddress(strLoadBTaddress);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        break;

                    // An unlock request failed, so requestLockSet(false) is retried after 500 ms.
                    // As in 902, the fourth failure resets the counter and reconnects, here after
                    // 1.5 seconds and with isConnectHandler cleared first.
                    case 1117:
                        intFailCount++;
                        if (intFailCount < 4) {
                            try {
                                Logger.debug(TAG, "NEW_MSG_CARD_LOCK_UNLOCK_FAIL : ");
                                Thread.sleep(500);
                                mBluetoothSandData.requestLockSet(false);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                intFailCount = 0;
                                isConnectHandler = false;
                                Thread.sleep(1500);
                                connectBleAddress(strLoadBTaddress);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                        Logger.info(TAG, "NEW_MSG_CARD_LOCK_UNLOCK_FAIL");


                        break;

                    // Unlock succeeded, so the shared counter is reset and the version is read
                    // after 500 ms. SystemClock.sleep, unlike Thread.sleep, ignores interrupts and
                    // needs no catch of its own.
                    case 1116:

                        intFailCount = 0;
                        Logger.debug(TAG, "VersionCheck NEW_MSG_CARD_LOCK_UNLOCK_SUCCESS  11");
                        try {
                            SystemClock.sleep(500);
                            mBluetoothSandData.requestVersion(mTranctionVersionResultListener);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;


                    // Both codes continue straight to the battery check after 200 ms, the same
                    // step taken when no memberships are found.
                    case 500:
                    case 600:
                        try {
                            Thread.sleep(200);
                            mBluetoothSandData.requestBatteryData(mTranctionResultListener);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;

                    default:
                        break;
                }
            }
        };
    }


    private Runnable mRunalbe = new Runnable() {
        @Override
        public void run() {
        }
    };


    /**
     * Releases what this screen holds. Clearing isConnectingActivity makes ClientDeviceHandler
     * drop any events still queued. The message handler is detached from the service before
     * unbinding.
     */
    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();

        MainActivity.mBluetoothLeService.isConnectingPayment = false;

        if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
            mLoadingDialg.dismiss();
        }

        if (mUpdateDialog != null && mUpdateDialog.isShowing()) {

            mUpdateDialog.dismiss();
        }

        // A pending WriteTimeout is removed so it cannot run against a destroyed activity.
        mWriteTimeout.removeCallbacks(WriteTimeout);
        isConnectingActivity = false;


        // mBleService is null if the service never connected or was disconnected. In that case no
        // detach or unbind is attempted.
        if (mBleService != null) {
            mBleService.setMessageHandler(null);
            unbindService(mBleServiceConnection);
        }


    }

    /**
     * Callback for version requests. The success path only logs. Progress after a version request
     * is handled in mWriteHandler cases 901 and 902.
     */
    private final CardManager.BatteryCallback mTranctionVersionResultListener = new CardManager.BatteryCallback() {
        @Override
        public void onSuccessListener(String response) {
            Logger.info(TAG, "onSuccess : " + response);
        }

        // On failure the screen gives up and hands over to ConnectingActivity, with MainSkip
        // encoded as true.
        @Override
        public void onFailListener() {

            Logger.info(TAG, "onFailListener");
            mLoadingDialg.dismiss();
            Intent mIntent = new Intent(ConnectingBpayActivity.this.getApplicationContext(), ConnectingActivity.class);
            mIntent.putExtra("MainSkip", PrefsHelper.encodeBoolean(true));
            startActivity(mIntent);
            ConnectingBpayActivity.this.finish();

        }

    };


    /**
     * Battery reply handler. It decides between the low-battery popup and the firmware step, and
     * on failure returns to ConnectingActivity like the version callback.
     */
    private final CardManager.BatteryCallback mTranctionResultListener = new CardManager.BatteryCallback() {
        @Override
        public void onSuccessListener(String response) {
            Logger.info(TAG, "onSUCCESS : " + response);


            try {
                // All non-digits are stripped before parsing. For example, "87%" becomes 87, which
                // is at least 30, so firwareUpdate runs. An all-text or empty reply leaves "" and
                // Integer.valueOf throws, so the catch shows the charge popup.
                String replace = response.replaceAll("[^0-9]", "");
                intBatteryValue = Integer.valueOf(replace);


                mLoadingDialg.dismiss();
                // Below 30 the charge popup is shown first; its button then calls firwareUpdate
                // without reading the battery again.
                if (intBatteryValue < 30) {
                    initPopupWindow();
                } else {
                    firwareUpdate();
                }

            } catch (Exception e) {
                e.printStackTrace();
                initPopupWindow();

            }


        }

        @Override
        public void onFailListener() {

            Logger.info(TAG, "onFailListener");
            mLoadingDialg.dismiss();
            Intent mIntent = new Intent(ConnectingBpayActivity.this.getApplicationContext(), ConnectingActivity.class);
            mIntent.putExtra("MainSkip", PrefsHelper.encodeBoolean(true));
            startActivity(mIntent);
            ConnectingBpayActivity.this.finish();
        }
    };


    /**
     * Chooses the next screen from the server URLs. A non-empty MCU_URL wins and shows the MCU
     * dialog. Otherwise a non-empty BLE_URL marks an OTA update and shows the BLE dialog. With
     * both empty, the loading dialog closes and CardSyncActivity opens. For example, MCU_URL ""
     * and BLE_URL set gives the BLE dialog.
     */
    private void firwareUpdate() {
        Logger.debug(TAG, "firwareUpdate");

        intUpdateCount = 0;

        Logger.debug(TAG, "firwareUpdate MCU_URL : " + MCU_URL);
        Logger.debug(TAG, "firwareUpdate BLE_URL : " + BLE_URL);
        if (!"".equals(MCU_URL)) {
            isMCU_UpdateCheck = true;
            updateMCUDialg();

        } else if (!"".equals(BLE_URL)) {
            isOTAUpdate = true;
            isMCU_UpdateCheck = false;
            updateBLEDialg();

        } else {
            mLoadingDialg.dismiss();
            Intent intent = new Intent(this, CardSyncActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Compares versions by their digits only. For example, a card reporting "V1.2.0" gives 120 and
     * a server version "V1.2.3" gives 123, and 120 < 123 returns true. A version with no digits
     * makes Integer.valueOf throw NumberFormatException.
     */
    private boolean mcu_firmwareUpdateCheck() {

        String mcuVersion = PrefKeys.mcuVersion;
        Logger.info(TAG, " MCU_VERSION :" + mcuVersion.equals(strMCUver));
        Logger.info(TAG, " strMCUver MCU_VERSION :" + strMCUver);
        int cardVersionInt = Integer.valueOf(mcuVersion.replaceAll("[^0-9]", ""));
        int strCardMCUver = Integer.valueOf(strMCUver.replaceAll("[^0-9]", ""));
        Logger.info(TAG, " intMcuVersion MCU_VERSION :" + cardVersionInt);
        Logger.info(TAG, " intCardVersion MCU_VERSION :" + strCardMCUver);


        if (strCardMCUver < cardVersionInt) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Digit-only comparison like the MCU check, but strBleVer itself is overwritten with its
     * digits. Any later use of strBleVer therefore sees the stripped form.
     */
    private boolean ble_firmwareUpdateCheck() {
        String cardVersion = PrefKeys.bleVersion;
        Logger.info(TAG, " BLE_VERSION :" + cardVersion.equals(strMCUver));
        Logger.info(TAG, " BLE_VERSION :" + strBleVer);
        int intBleVersion = Integer.valueOf(cardVersion.replaceAll("[^0-9]", ""));
        strBleVer = strBleVer.replaceAll("[^0-9]", "");
        int intCardBleVer = Integer.valueOf(strBleVer);
        Logger.info(TAG, " intBleVersion BLE_VERSION :" + intBleVersion);
        Logger.info(TAG, " intCardBleVersion BLE_VERSION :" + intCardBleVer);

        if (intCardBleVer < intBleVersion) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only for the brand and model prefix checked below, it shows a notice above the update
     * dialog. The notice's button opens the system accessibility settings.
     */
    private void checkNote9() {
        if (android.os.Build.BRAND.equalsIgnoreCase("samsung") && android.os.Build.MODEL.startsWith("SM-N960")) {
            mNote9Dialog = new CustomDialog(this, getString(R.string.str_notice_title),
                    getString(R.string.update_dialog_note9_msg), note9PopupClickListener);
            mNote9Dialog.show();
        }
    }

    private View.OnClickListener note9PopupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mNote9Dialog.dismiss();

            Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivityForResult(intent, 0);
        }
    };

    /**
     * Both update dialogs share onClickListener. That listener decides between the MCU and BLE
     * paths from MCU_URL, not from which dialog was shown.
     */
    private void updateMCUDialg() {
        mUpdateDialog = new CustomDialog(this, getString(R.string.update_mcu_dialog_title),
                getString(R.string.update_dialog_msg), onClickListener);
        mUpdateDialog.show();
        checkNote9();
    }

    private void updateBLEDialg() {
        mUpdateDialog = new CustomDialog(this, getString(R.string.update_ble_dialog_title),
                getString(R.string.update_dialog_msg), onClickListener);
        mUpdateDialog.show();
        checkNote9();
    }

    /**
     * Confirm button of the update dialogs. A non-empty MCU_URL goes to UpdateActivity. Otherwise
     * the BLE link is closed and OtaUpdateActivity gets the device and BLE_URL. Both paths pass
     * the device from MainActivity's service as BluetoothDevice.EXTRA_DEVICE and finish this
     * screen.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mUpdateDialog.dismiss();

            if (mLoadingDialg.isShowing()) {
                mLoadingDialg.dismiss();
            }
            if (!"".equals(MCU_URL)) {
                // The URL is passed through PrefsHelper encoding, and MCU_URL is cleared before
                // finishing.
                Intent updateIntent = new Intent(ConnectingBpayActivity.this, com.melvirix.ecard.screen.fwupdate.UpdateActivity.class);
                BluetoothDevice device = MainActivity.mBluetoothLeService.getBluetoothDevice();
                updateIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                updateIntent.putExtra("MCU_URL", PrefsHelper.encodeString(MCU_URL));
                startActivity(updateIntent);
                MCU_URL = "";
                finish();

            } else {

                // Detaches the service message handler before the link is closed for the OTA
                // update.
                if (mBleService != null)
                    mBleService.setMessageHandler(null);

                // A URL longer than five characters is saved under "BLE_URL". A later session that
                // connects to a bootloader device, where the server URL is empty, reloads it
                // below.
                if (BLE_URL != null && BLE_URL.length() > 5) {
                    MyApplication.editor = MyApplication.prefs.edit();
                    MyApplication.editor.putString("BLE_URL", BLE_URL);
                    MyApplication.editor.commit();

                } else if (isBootLoaderMode) {
                    try {
                        if (mBleService != null && mBleService.getGatt() != null && mBleService.getBluetoothDevice() != null && mBleService.getGatt().getDevice().getName() != null && mBleService.getGatt().getDevice().getName().toUpperCase().contains("BOOTLOADER")) {
                            unPairDeviceDelete();
                        }

                        BLE_URL = MyApplication.prefs.getString("BLE_URL", "");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                try {
                    // isCloseRequested is set before disconnecting so the service treats the
                    // drop as intended. The update activity then gets the device without a
                    // competing connection.
                    BluetoothLeService.isCloseRequested = true;
                    BluetoothLeService.disconnectAndCancel();

                    // Detaches this activity's ClientDeviceHandler from the service after the
                    // disconnect request.
                    mBleService.setDeviceConnectHandler(null);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent updateIntent = new Intent(ConnectingBpayActivity.this, com.melvirix.ecard.screen.fwupdate.OtaUpdateActivity.class);
                BluetoothDevice device = MainActivity.mBluetoothLeService.getBluetoothDevice();
                updateIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                updateIntent.putExtra("BLE_URL", PrefsHelper.encodeString(BLE_URL));
                startActivity(updateIntent);
                BLE_URL = "";
                finish();

            }
        }
    };


    /**
     * If the service reports no current address, connects again to strDeviceAddress through
     * MainActivity's service. Handler case 12 does the same.
     */
    private Runnable WriteTimeout = new Runnable() {
        @Override
        public void run() {
            Logger.info(TAG, "Timeout discover");

            if (mBleService.getCurrentAddress() != null) {
                Logger.info(TAG, "onSuccess requestLockUnlockSet : ");
            } else {
                MainActivity.mBluetoothLeService.connectToDevice(strDeviceAddress);
            }
        }
    };

    /**
     * Cancels Bluetooth discovery when it receives a TIME_OUT message.
     */
    Handler mHandlerDialog = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TIME_OUT) {
                bluetoothAdapter.cancelDiscovery();
            }
        }
    };


    private final ServiceConnection mBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Logger.info(TAG, "#### onServiceConnected : " + strAddress);
            // The bound service is handed to CardManager before any card request is made, so every
            // later request goes through this instance.
            mBleService = ((BluetoothLeService.LocalBinder) service).getService();
            mBluetoothSandData.setBleService(mBleService);
            Logger.debug(TAG, "#### mBleService.isConnected() : " + mBleService.isConnected());
            SystemClock.sleep(500);

            // An address of six characters or fewer from the intent is treated as absent, and the
            // stored saved address is used instead. A result that is no device address, such as
            // the empty default, skips the device lookups and the connect below.
            if (strAddress != null && strAddress.length() > 6) {
                strLoadBTaddress = strAddress;
            } else {
                MyApplication.prefs = PrefsHelper.getPreferences(getApplicationContext());
                strLoadBTaddress = MyApplication.prefs.getString(MyApplication.KEY_SAVED_ADDRESS, "");
            }

            Logger.info(TAG, "#### onServiceConnected strLoadBTaddress : " + strLoadBTaddress);
            // An invalid address returns here with the loading dialog still showing. This check
            // also keeps getRemoteDevice below from throwing on a bad address.
            if (!BluetoothAdapter.checkBluetoothAddress(strLoadBTaddress)) return;

            // Looks up the card GATT service first on this service's GATT and, if that is missing,
            // on MainActivity's service.
            gattService = null;
            if (mBleService.getGatt() != null) {

                gattService = mBleService.getGatt().getService(GattAttributes.BLE_CARD_SERVICE);
            }

            Logger.info(TAG, "#### onServiceConnected  isParingCheck : " + isParingCheck(strLoadBTaddress));
            boolean isConnectedCheck = checkConnected(strLoadBTaddress);
            Logger.debug(TAG, "#### ########.222 iisConnectedCheck : " + isConnectedCheck);
            Logger.debug(TAG, "#### ########.222 gattService : " + gattService);

            if (gattService == null) {
                gattService = MainActivity.mBluetoothLeService.getService(GattAttributes.BLE_CARD_SERVICE);
                Logger.debug(TAG, "#### ########.222 mBleService.getBluetoothDevice().getBondState() :gattService  " + gattService);

            }
            BluetoothDevice deviceToConnect = bluetoothAdapter.getRemoteDevice(strLoadBTaddress);
            Logger.debug(TAG, "#### ########.2777777777777  : " + bluetoothManager.getConnectionState(deviceToConnect, BluetoothProfile.GATT_SERVER));

            int profileConnectionState = bluetoothManager.getAdapter().getProfileConnectionState(BluetoothProfile.GATT);
            Logger.debug(TAG, "#### ########.222 ttttttttt : " + profileConnectionState);


            if (gattService == null) {
                Logger.debug(TAG, "#### ########.222 999999999999999 : " + isConnectedCheck);
            }
            Logger.debug(TAG, "#### ########.222 iisConnectedCheck : " + isConnectedCheck);
            Logger.debug(TAG, "#### ########.222 mBleService.isConnected() : " + mBleService.isConnected());

            int intConnectedStatus1 = bluetoothManager.getConnectionState(deviceToConnect, BluetoothProfile.GATT_SERVER);
            Logger.debug(TAG, "onDestroy intConnectedStatus : " + intConnectedStatus1);

            // The device counts as usable right away only when the service UUID is present, GATT
            // reports it connected or it is in the connected-device
            // list, and it is bonded. Otherwise the checks are repeated once and then a fresh
            // connect is made.
            if (gattService != null && (intConnectedStatus1 == BluetoothProfile.STATE_CONNECTED || isConnectedCheck) && BluetoothDevice.BOND_BONDED == mBleService.getBluetoothDevice().getBondState()) {

                Logger.debug(TAG, "onDestroy 44444444444444");

                // The checked address becomes the current device address before the server check
                // or the version read uses it.
                strDeviceAddress = strLoadBTaddress;

                // In bootloader mode the server address check is skipped, and the address is saved
                // and the version read at once.
                if (isBootLoaderMode) {

                    saveAddressAndReadVersion();

                    Logger.debug(TAG, "onResponse  OK");
                    isUnlockCheck = true;
                } else {

                    btAddressCheckSend();
                }

            } else {

                Logger.info(TAG, "#### onServiceConnected  gattService : " + gattService);
                Logger.info(TAG, "#### onServiceConnected  isParingCheck : " + isParingCheck(strLoadBTaddress));
                Logger.debug(TAG, "onDestroy strLoadBTaddress : " + strLoadBTaddress);

                // The second pass repeats the GATT-connected lookup and bond check. Only if it
                // fails again is a fresh connection opened.
                boolean isConnectedCheck2 = checkConnected(strLoadBTaddress);
                Logger.debug(TAG, "#### ########.222 iisConnectedCheck : " + isConnectedCheck2);


                Logger.debug(TAG, "mDeviceClickListener mBleService : " + mBleService);

                BluetoothGatt bluetoothGatt = mBleService.getGatt();
                if (bluetoothGatt != null) {

                    Logger.debug(TAG, "@@@@@@@@@@ mDeviceClickListener mBleService  getBluetoothGatt: " + mBleService.getGatt());

                }
                Logger.debug(TAG, "mDeviceClickListener MainActivity.mBluetoothLeService.isConnected() : " + mBleService.isConnected());


                BluetoothDevice deviceToConnect2 = bluetoothAdapter.getRemoteDevice(strLoadBTaddress);

                Logger.debug(TAG, "#### ########.2777777777777  : " + bluetoothManager.getConnectionState(deviceToConnect2, BluetoothProfile.GATT_SERVER));
                int intConnectedStatus2 = bluetoothManager.getConnectionState(deviceToConnect2, BluetoothProfile.GATT_SERVER);
                Logger.debug(TAG, "onDestroy intConnectedStatus : " + intConnectedStatus2);

                // Same condition as the first check, re-evaluated with fresh connection state.
                if (gattService != null && (intConnectedStatus2 == BluetoothProfile.STATE_CONNECTED || isConnectedCheck2) && BluetoothDevice.BOND_BONDED == mBleService.getBluetoothDevice().getBondState()) {

                    Logger.debug(TAG, "onDestroy 44444444444444");

                    strDeviceAddress = strLoadBTaddress;

                    if (isBootLoaderMode) {

                        saveAddressAndReadVersion();

                        Logger.debug(TAG, "onResponse  OK");
                        isUnlockCheck = true;
                    } else {

                        btAddressCheckSend();
                    }

                } else if (strLoadBTaddress != null && strLoadBTaddress.length() > 6) {

                    Logger.debug(TAG, "onDestroy 33333333333333");
                    connectBleAddress(strLoadBTaddress);

                }


            }


        }

        // After this, mBleService is null until the service binds again.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.info(TAG, "onServiceDisconnected");
            mBleService = null;
        }
    };


    /**
     * Gets the Bluetooth manager and adapter, then starts an asynchronous bind with
     * BIND_AUTO_CREATE, so the service is created if it is not running. The result arrives in
     * mBleServiceConnection.
     */
    private void initBletoothService() {
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        bluetoothAdapter = bluetoothManager.getAdapter();
        bindService(new Intent(this, BluetoothLeService.class), mBleServiceConnection, Context.BIND_AUTO_CREATE);
        mClientDeviceHandler = new ClientDeviceHandler(this);
    }


    /**
     * Opens a fresh connection to the given address. It clears isConnectHandler, records the
     * address, installs ClientDeviceHandler, opens the gate and drops any current link before
     * connecting. Connection results then arrive as messages 1, 2, 8, 9, 11, 12 or 14.
     */
    private void connectBleAddress(String address) {

        isConnectHandler = false;
        Logger.debug(TAG, " deviceToConnect.getBondState() : " + address);

        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON ||
                defaultAdapter.getState() != BluetoothAdapter.STATE_ON) {
            defaultAdapter.enable();

        }
        strDeviceAddress = address;
        BluetoothDevice deviceToConnect = bluetoothAdapter.getRemoteDevice(strDeviceAddress);

        Logger.debug(TAG, "connectBleAddress deviceToConnect : " + deviceToConnect);
        Logger.debug(TAG, "connectBleAddress mBleService : " + mBleService);
        Logger.debug(TAG, "connectBleAddress  getBluetoothGatt: " + mBleService.getGatt());
        Logger.debug(TAG, "connectBleAddress MainActivity.mBluetoothLeService.isConnected() : " + mBleService.isConnected());
        Logger.info(TAG, "connectBleAddress getBluetoothDevice : " + mBleService.getBluetoothDevice());

        if (mBleService != null) {

            // The handler and isConnectingActivity are set before connectToDevice, so the first
            // connection event is not dropped by the gate in ClientDeviceHandler.
            mBleService.setDeviceConnectHandler(mClientDeviceHandler);

            isConnectingActivity = true;
            BluetoothLeService.disconnectAndCancel();
            mBleService.connectToDevice(strDeviceAddress);
        }


    }


    /**
     * Asks the server whether this device address may be used. Result "200" saves the address and
     * reads the version. "911" and any code other than "200" or "913" open CardLockActivity, and
     * "913" is passed to EcardUtils.handleServerError.
     */
    private void btAddressCheckSend() {
        Logger.debug(TAG, "btAddressCheckSend   " );


        ResponseListener btAddressListener = new ResponseListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // A network error closes the link before the failure dialog, which leads
                        // to SerialNumberActivity.
                        Logger.debug(TAG, "onErrorResponse " + error.toString());
                        BluetoothLeService.disconnectAndCancel();
                        showFailRequestDialog();

                    }


                    @Override
                    public void onResponse(Object response) {
                        Logger.debug(TAG, "btAddressCheckSend onResponse " + response.toString());

                        try {
                            JSONObject userObject = new JSONObject(response.toString());
                            String result = userObject.getString("result");
                            String message = userObject.getString("message");

                            if ("200".equals(result)) {
                                saveAddressAndReadVersion();
                                Logger.debug(TAG, "onResponse  OK");
                                isUnlockCheck = true;

                            } else if ("911".equals(result)) {
                                startCardLockActivity();
                                Logger.debug(TAG, "onResponse  Fail");
                                isUnlockCheck = false;
                            } else if ("913".equals(result)) {
                                EcardUtils.handleServerError(ConnectingBpayActivity.this, result, message);
                            } else {
                                isUnlockCheck = true;
                                startCardLockActivity();
                                Logger.debug(TAG, "onResponse  Fail");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

        ;
        btAddressCheck(btAddressListener);
    }

    /**
     * Posts the address check. The body holds "btad" (strDeviceAddress) and "serial_name", which
     * is the GATT device name when available and otherwise the "My_DeviceName" preference. A JSON
     * error leaves the body empty, and the request is still queued.
     */
    private void btAddressCheck(ResponseListener listener) {

        JSONObject object = new JSONObject();

        String requestBody = "";
        try {

            strDeviceName = MyApplication.prefs.getString("My_DeviceName", "");
            object.put("btad", strDeviceAddress);
            if (mBleService != null && mBleService.getGatt() != null && mBleService.getGatt().getDevice().getName() != null) {
                object.put("serial_name", mBleService.getGatt().getDevice().getName());
            } else {
                object.put("serial_name", strDeviceName);

            }
            Logger.debug(TAG, "onResponse  strDeviceName : " + strDeviceName);

            requestBody = object.toString();
            Logger.debug(TAG, "onResponse  requestBody : " + requestBody);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest(this, Request.Method.POST,
                "https://api.service.example/api/validbtad", requestBody, listener);
        mDataRequestQueue.add(request);
    }


    /**
     * Stores the validated address in MainActivity and under both KEY_BT_ADDRESS and
     * KEY_SAVED_ADDRESS. If a GATT link exists, it reads the version after 500 ms; otherwise it
     * reconnects to the address just read back from preferences. The version result then continues
     * in mWriteHandler.
     */
    private void saveAddressAndReadVersion() {

        MainActivity.strBTAddress = strDeviceAddress;
        MyApplication.editor = MyApplication.prefs.edit();
        MyApplication.editor.putString(MyApplication.KEY_BT_ADDRESS, strDeviceAddress);
        Logger.info(TAG, " startConnectingBpayActivity startConnectingBpayActivity strDeviceAddress   : " + strDeviceAddress);

        MyApplication.editor.putString(MyApplication.KEY_SAVED_ADDRESS, strDeviceAddress);
        MyApplication.editor.commit();

        Logger.info(TAG, "isMcuUpdate MainActivity.strBTAddress  : " + MainActivity.strBTAddress);
        Logger.info(TAG, "isMcuUpdate MainActivity.getDeviceAddress  : " + mBleService.getCurrentAddress());
        Logger.info(TAG, "isMcuUpdate strDeviceAddress : " + strDeviceAddress);
        MyApplication.prefs = PrefsHelper.getPreferences(ConnectingBpayActivity.this);
        // connectedAddress is the value read back after commit. It is the reconnect target when no
        // GATT link exists.
        String connectedAddress = MyApplication.prefs.getString(MyApplication.KEY_BT_ADDRESS, "");


        Logger.debug(TAG, "startConnectingBpayActivity strDeviceAddress :getDeviceAddress " + mBleService.getCurrentAddress());

        if (mBleService.getGatt() != null) {

            Logger.info(TAG, "onSuccess requestLockUnlockSet : " + isConnectHandler);

            try {
                Thread.sleep(500);

            } catch (Exception e) {
                e.printStackTrace();
            }


            Logger.info(TAG, "onSuccess requestVerSion : ");

            mBluetoothSandData.requestVersion(mTranctionVersionResultListener);
        } else {

            Logger.debug(TAG, "startConnectingBpayActivity strDeviceAddress :getBluetoothGatt " + mBleService.getGatt());
            connectBleAddress(connectedAddress);

        }


    }


    /**
     * Keeps KEY_BT_ADDRESS but blanks KEY_SAVED_ADDRESS. A later onServiceConnected without an
     * intent address then reads "", fails the address check and stops.
     */
    private void startCardLockActivity() {

        MyApplication.editor = MyApplication.prefs.edit();
        MyApplication.editor.putString(MyApplication.KEY_BT_ADDRESS, strDeviceAddress);
        MyApplication.editor.putString(MyApplication.KEY_SAVED_ADDRESS, "");
        MyApplication.editor.commit();

        Intent mIntent = new Intent(getApplicationContext(), CardLockActivity.class);
        startActivity(mIntent);
        finish();
    }

    private void setTimeHandler() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 15000);
    }

    /**
     * The default back handling runs first. When this screen was opened with MainSkip, it also
     * drops the GATT link and closes the whole task with finishAffinity.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        if (isMainActivity) {
            MainActivity.mBluetoothLeService.disconnectGatt();
            finishAffinity();

        }
    }

    /**
     * Only the back key is dispatched. Every other key is reported as handled and ignored.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                return super.dispatchKeyEvent(event);
            default:
                return true;
        }

    }

    /**
     * Shows a full-screen low-battery popup with a charge button. The button is re-enabled 3000 ms
     * after the popup is built, and pressing it dismisses the popup and continues with
     * firwareUpdate.
     */
    private void initPopupWindow() {
        LayoutInflater inflater = getLayoutInflater();
        View popupView = inflater.inflate(R.layout.activity_charge, null);
        final PopupWindow popupMenu = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        popupMenu.setOutsideTouchable(true);
        popupMenu.setAnimationStyle(-1);
        popupMenu.setFocusable(true);

        TextView mTitle = (TextView) popupView.findViewById(R.id.act_title);
        mTitle.setText(getResources().getString(R.string.str_connecting_bpay));

        charge_btn = (Button) popupView.findViewById(R.id.charge_btn);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                charge_btn.setEnabled(true);
            }
        }, BTN_ENABLE_TIME_OUT);


        charge_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.dismiss();
                firwareUpdate();


            }
        });
        popupMenu.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        // The back key is consumed while the popup view has focus, so the popup stays until the
        // charge button is used.
        popupView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                    default:
                        return false;
                }
            }
        });


    }


    /**
     * Returns true when the address equals, as an exact string, the address of any bonded device.
     * With no bonded devices it returns false.
     */
    private boolean isParingCheck(String strOldAddress) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> listPaired = defaultAdapter.getBondedDevices();

        if (listPaired.size() > 0) {
            for (BluetoothDevice device : listPaired) {
                Logger.info(TAG, "device.getName();             : " + device.getName());
                String deviceAddress = device.getAddress();
                Logger.info(TAG, "device.getAddress();             : " + deviceAddress);

                if (deviceAddress.equals(strOldAddress)) {

                    return true;


                }
            }
        }

        return false;
    }

    /**
     * Starts bonding by calling createBond through reflection. Any failure, including a missing
     * method, is only logged.
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            Logger.info("pairDevice()", "Start Pairing...");

            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);

            Logger.info("pairDevice()", "Pairing finished.");
        } catch (Exception e) {
            Logger.debug("pairDevice()", e.getMessage());
        }
    }

    /**
     * Removes the bond of every bonded device whose address equals strDeviceAddress by calling
     * removeBond through reflection. Errors are logged per device and do not stop the loop.
     */
    private void unPairDeviceDelete() {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {

                try {
                    if (device.getAddress().equals(strDeviceAddress)) {

                        Method m = device.getClass()
                                .getMethod("removeBond", (Class[]) null);
                        m.invoke(device, (Object[]) null);
                    }
                } catch (Exception e) {
                    Logger.debug("fail", e.getMessage());
                }
            }
        }
    }

    /**
     * Shown after two automatic connection timeouts. Its button opens SerialNumberActivity and
     * finishes this screen.
     */
    private void notiFailConnectFromSerialDialog() {
        mCustomDialog = new CustomDialog(ConnectingBpayActivity.this, getString(R.string.str_notice_title),
                getString(R.string.str_fail_connection_msg), failConnectFromSerialListener);
        mCustomDialog.show();
    }

    private View.OnClickListener failConnectFromSerialListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
            Intent intent = new Intent(getApplicationContext(), SerialNumberActivity.class);
            startActivity(intent);
            finish();

        }
    };

    /**
     * Returns true if the address appears, as an exact string, among the devices currently
     * connected over GATT. An empty list gives false.
     */
    public boolean checkConnected(String strOldAddress) {
        BluetoothManager btm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> devices = btm.getConnectedDevices(BluetoothProfile.GATT);
        Logger.debug(TAG, "onDestroy 44444444444444  devices size : " + devices.size());

        for (BluetoothDevice device : devices) {
            Logger.debug(TAG, "onDestroy 5555555555  getName : " + device.getName());
            Logger.debug(TAG, "onDestroy 5555555555  getAddress : " + device.getAddress());

            Logger.debug(TAG, "onDestroy 5555555555  address : " + strOldAddress);

            if (device.getAddress().equals(strOldAddress)) {
                Logger.debug(TAG, "onDestroy 5555555555   33333 getAddress : " + device.getAddress());
                return true;


            }
        }
        return false;
    }


    /**
     * Handles connection events from BluetoothLeService after connectBleAddress installs it. Being
     * an inner class, it reads and writes the activity's fields directly. Connected devices go on
     * to the address check, and failures either retry, move to manual scan or serial entry, or log
     * the user out.
     */
    private class ClientDeviceHandler extends Handler {

        private WeakReference<ConnectingBpayActivity> mActivity;

        public ClientDeviceHandler(ConnectingBpayActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Events are dropped if the activity has been collected or if no connect attempt is
            // active.
            ConnectingBpayActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            if (!isConnectingActivity) {
                return;
            }

            switch (msg.what) {

                // GATT connected
                case 1:
                    Logger.debug(TAG, "AAAAA  BluetoothProfile.STATE_CONNECTED");

                    // Continues only when the device is bonded or not bonded at all; a device
                    // still bonding is ignored here.
                    if (BluetoothDevice.BOND_BONDED == mBleService.getBluetoothDevice().getBondState() ||
                            BluetoothDevice.BOND_NONE == mBleService.getBluetoothDevice().getBondState()) {

                        Logger.warn(TAG, "MSG_GATT_CONNECTED 1111");

                        Logger.debug(TAG, "MSG_GATT_CONNECTED 1111 : " + mBleService.getGatt());

                        Logger.info(TAG, "onSuccess mBleService.getBluetoothGatt().getDevice().getName() : " + mBleService.getGatt().getDevice().getName());
                        // A device named with "BOOTLOADER" is unpaired and sent straight to the
                        // BLE update dialog, skipping the address check.
                        if (mBleService.getGatt().getDevice().getName() != null && mBleService.getGatt().getDevice().getName().toUpperCase().contains("BOOTLOADER")) {

                            if (mBleService.getGatt().getDevice().getName().toUpperCase().contains("BOOTLOADER")) {
                                unPairDeviceDelete();
                            }

                            isBootLoaderMode = true;
                            isOTAUpdate = true;
                            isMCU_UpdateCheck = false;
                            updateBLEDialg();
                        } else {

                            // A device with no bond, or one whose address is among the bonded
                            // devices, goes on to the address check, or in bootloader mode
                            // straight to the version read. Any other state is only logged.
                            if (BluetoothDevice.BOND_NONE == mBleService.getBluetoothDevice().getBondState() || isParingCheck(strDeviceAddress)){

                                isConnectHandler = true;

                                if (isBootLoaderMode) {

                                    saveAddressAndReadVersion();

                                    Logger.debug(TAG, "onResponse  OK");
                                    isUnlockCheck = true;
                                } else {

                                    btAddressCheckSend();
                                }
                            } else {
                                Logger.warn(TAG, "dddddddddddddddddddddddddddddd");

                            }


                        }
                        // KEY_BT_ADDRESS is always updated here. KEY_SAVED_ADDRESS is written only
                        // when no address was loaded at startup.
                        MyApplication.editor = MyApplication.prefs.edit();
                        MyApplication.editor.putString(MyApplication.KEY_BT_ADDRESS, strDeviceAddress);
                        if (strLoadBTaddress == null || strLoadBTaddress.length() < 1) {
                            MyApplication.editor.putString(MyApplication.KEY_SAVED_ADDRESS, strDeviceAddress);
                        }

                        MyApplication.editor.commit();

                    }

                    break;

                // Only logged; no state changes.
                case 10: {
                    Logger.warn("ClientDeviceHandler", "BluetoothProfile.STATE_TURNING_ON");
                    break;
                }

                // GATT disconnected
                case 2:


                    Logger.debug(TAG, "dddddddddddddddddddddddddddddd MSG_GATT_DISCONNECTED  BluetoothLeService.isReConnected : " + BluetoothLeService.isReconnected);
                    // During an OTA update a disconnect is expected and ignored.
                    if (isOTAUpdate) {
                        return;
                    }


                    // isReconnected is set by the connect-failed branch just before it retries. A
                    // disconnect arriving during that retry is left for the retry's own outcome to
                    // handle.
                    if (BluetoothLeService.isReconnected) {
                        return;
                    }

                    // On the manual path, a count above four clears login data and the saved
                    // address and opens LoginActivity. Otherwise ManualScanActivity gets the count
                    // plus one. For example, a count of 4 passes 5 back, and the next failure with
                    // 5 logs out.
                    if (isManualConnected) {
                        if (intManualConnectingFailCount > 4) {
                            MyApplication.prefs.edit().remove(MyApplication.KEY_LOGIN_ID).commit();
                            MyApplication.prefs.edit().remove(MyApplication.KEY_LOGIN_PW).commit();
                            MyApplication.prefs.edit().remove(MyApplication.KEY_SERVICE_TOKEN).commit();
                            MyApplication.prefs.edit().remove(MyApplication.KEY_SAVED_ADDRESS).commit();
                            MyApplication.prefs.edit().remove("My_DeviceAddress").commit();

                            MainActivity.strBTAddress = null;
                            MyApplication.prefs.edit().remove("BLE_MODE_SAVE").commit();

                            BluetoothLeService.isCloseRequested = true;


                            BluetoothLeService.disconnectAndCancel();
                            Logger.debug(TAG, "로그아웃 완료 : ");
                            Intent mIntent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(mIntent);

                            finish();

                        } else {
                            Logger.debug(TAG, "onDestroy MSG_GATT_DISCONNECTED 222222222222222222");
                            BluetoothLeService.isCloseRequested = true;

                            BluetoothLeService.disconnectAndCancel();
                            Intent mIntent = new Intent(getApplicationContext(), ManualScanActivity.class);
                            mIntent.putExtra("noSerch", PrefsHelper.encodeBoolean(true));
                            mIntent.putExtra("connectFailCount", PrefsHelper.encodeInt(intManualConnectingFailCount + 1));

                            startActivity(mIntent);

                            finish();

                        }

                    } else {


                        // Only a link that is not bonded is retried from here. A bonded device
                        // that disconnects just increments intDisconnectCount and waits for another
                        // event.
                        if (mBleService.getBluetoothDevice().getBondState() != BluetoothDevice.BOND_BONDED) {

                            mLoadingDialg.dismiss();
                            isConnectHandler = false;
                            connectBleAddress(strLoadBTaddress);
                            mLoadingDialg.show();
                        }


                        // Counted on every automatic-path disconnect, whether or not a retry was
                        // started; it is only logged.
                        intDisconnectCount++;


                    }

                    Logger.debug(TAG, "BluetoothProfile.MSG_DISCONNECTED intDisconnectCount : " + intDisconnectCount);


                    break;

                // After a one-second pause, the failed link is closed and isReconnected is set
                // before reconnecting. A disconnect during this retry is then ignored by case 2.
                case 8: {
                    Logger.warn("ClientDeviceHandler", "BluetoothProfile.MSG_CONNECT_FAILED");

                    SystemClock.sleep(1000);
                    mLoadingDialg.dismiss();
                    isConnectHandler = false;
                    BluetoothLeService.disconnectAndCancel();
                    Logger.debug(TAG, "onDestroy MSG_CONNECT_FAILED");

                    BluetoothLeService.isReconnected = true;


                    connectBleAddress(strLoadBTaddress) ;
                    mLoadingDialg.show();
                    break;
                }

                // Connection timed out. After a connect failure, a bonded device is simply
                // reconnected. Otherwise the manual path behaves like case 2. The automatic path
                // retries once and gives up on the second timeout: the first makes intTimeOutCount
                // 1 and reconnects, and the second makes it 2 and shows the serial-entry dialog.
                case 9: {
                    Logger.debug("ClientDeviceHandler", "BluetoothProfile.MSG_CONNECTION_TIMEOUT");
                    intTimeOutCount++;
                    if (BluetoothLeService.isReconnected) {
                        Logger.debug("ClientDeviceHandler", "BluetoothProfile.MSG_CONNECTION_TIMEOUT 22222222");

                        if (BluetoothDevice.BOND_BONDED == mBleService.getBluetoothDevice().getBondState()) {
                            mLoadingDialg.dismiss();
                            isConnectHandler = false;
                            connectBleAddress(strLoadBTaddress) ;
                            mLoadingDialg.show();
                            Logger.debug("ClientDeviceHandler", "BluetoothProfile.MSG_CONNECTION_TIMEOUT 333333333333");
                            return;
                        }


                    }

                    Logger.debug("ClientDeviceHandler", "BluetoothProfile.MSG_CONNECTION_TIMEOUT 1111111111111");

                    if (isManualConnected) {

                        mLoadingDialg.dismiss();
                        isConnectHandler = false;
                        BluetoothLeService.isCloseRequested = true;

                        BluetoothLeService.disconnectAndCancel();
                        Logger.debug(TAG, "onDestroy MSG_CONNECTION_TIMEOUT");
                        if (intManualConnectingFailCount > 4) {
                            MyApplication.prefs.edit().remove(MyApplication.KEY_LOGIN_ID).commit();
                            MyApplication.prefs.edit().remove(MyApplication.KEY_LOGIN_PW).commit();
                            MyApplication.prefs.edit().remove(MyApplication.KEY_SERVICE_TOKEN).commit();
                            MyApplication.prefs.edit().remove(MyApplication.KEY_SAVED_ADDRESS).commit();
                            MyApplication.prefs.edit().remove("My_DeviceAddress").commit();

                            MainActivity.strBTAddress = null;
                            MyApplication.prefs.edit().remove("BLE_MODE_SAVE").commit();

                            BluetoothLeService.isCloseRequested = true;
                            BluetoothLeService.disconnectAndCancel();


                            Logger.debug(TAG, "로그아웃 완료 : ");
                            Intent mIntent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(mIntent);
                            finish();
                        } else {
                            Logger.debug(TAG, "onDestroy MSG_CONNECTION_TIMEOUT 222222222222222222");
                            Intent mIntent = new Intent(getApplicationContext(), ManualScanActivity.class);
                            mIntent.putExtra("noSerch", PrefsHelper.encodeBoolean(true));
                            mIntent.putExtra("connectFailCount", PrefsHelper.encodeInt(intManualConnectingFailCount + 1));

                            startActivity(mIntent);
                            finish();

                        }

                    } else {
                        Logger.debug(TAG, "intTimeOutCount : " + intTimeOutCount);
                        if (intTimeOutCount >= 2) {
                            mLoadingDialg.dismiss();
                            // Giving up clears the saved address and mode keys, but unlike the
                            // manual logout it keeps login data.
                            MyApplication.prefs.edit().remove(MyApplication.KEY_SAVED_ADDRESS).commit();
                            MyApplication.prefs.edit().remove("My_DeviceAddress").commit();

                            MainActivity.strBTAddress = null;
                            MyApplication.prefs.edit().remove("BLE_MODE_SAVE").commit();

                            BluetoothLeService.isCloseRequested = true;
                            BluetoothLeService.disconnectAndCancel();
                            notiFailConnectFromSerialDialog();
                        } else {
                            connectBleAddress(strLoadBTaddress) ;
                        }


                    }


                    break;
                }

                // Except on the LOLLIPOP API level, the link is closed and isOTAUpdate is set
                // first, so the resulting disconnect event is ignored. The screen then returns to
                // ConnectingActivity with MainSkip.
                case 14: {

                    Logger.debug(TAG, "BluetoothProfile.MSG_PAIRING_DEL");
                    if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.LOLLIPOP) {
                        isOTAUpdate = true;
                        BluetoothLeService.isCloseRequested = true;
                        BluetoothLeService.disconnectAndCancel();
                        SystemClock.sleep(500);
                    }
                    mLoadingDialg.dismiss();
                    Intent mIntent = new Intent(ConnectingBpayActivity.this.getApplicationContext(), ConnectingActivity.class);
                    mIntent.putExtra("MainSkip", PrefsHelper.encodeBoolean(true));
                    startActivity(mIntent);
                    ConnectingBpayActivity.this.finish();
                    break;


                }
                // Returns to ConnectingActivity with MainSkip without closing the link.
                case 11: {
                    mLoadingDialg.dismiss();
                    Intent mIntent = new Intent(ConnectingBpayActivity.this.getApplicationContext(), ConnectingActivity.class);
                    mIntent.putExtra("MainSkip", PrefsHelper.encodeBoolean(true));
                    startActivity(mIntent);
                    ConnectingBpayActivity.this.finish();
                    break;
                }

                // Cancels any pending WriteTimeout and applies the same check: if the service
                // reports no current address, it reconnects through MainActivity's service.
                case 12: {
                    mWriteTimeout.removeCallbacks(WriteTimeout);
                    Logger.info(TAG, "Timeout discover");

                    if (mBleService.getCurrentAddress() != null) {
                        Logger.info(TAG, "onSuccess requestLockUnlockSet : ");

                    } else {
                        MainActivity.mBluetoothLeService.connectToDevice(strDeviceAddress);
                    }
                    break;
                }


                default:
                    break;
            }


        }
    }

    /**
     * Printer output is discarded by this activity.
     */
    @Override
    public void print(String message) {
    }

    /**
     * Always returns null; callers get no service from this activity.
     */
    public BluetoothLeService getBluetoothService() {
        return null;
    }

    /**
     * Sends the card versions to the server. On result "200" it stores the update URLs and the
     * non-empty latest versions. It then either checks memberships (del_type "M") or reads the
     * battery. A network error closes the link and shows the failure dialog.
     */
    private void FWVersionCheckSend() {
        ResponseListener mVersionCheckListener = new ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Logger.debug(TAG, "onErrorResponse " + error.toString());
                BluetoothLeService.disconnectAndCancel();
                showFailRequestDialog();
            }


            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse " + response.toString());


                try {
                    JSONObject userObject = new JSONObject(response.toString());
                    String result = userObject.getString("result");
                    String message = userObject.getString("message");

                    if ("200".equals(result)) {
                        String mcu_version = userObject.getString("mcu_version");
                        MCU_URL = userObject.getString("mcu_url");
                        String mcu_force_yn = userObject.getString("mcu_force_yn");
                        String ble_version = userObject.getString("ble_version");
                        BLE_URL = userObject.getString("ble_url");
                        String ble_force_yn = userObject.getString("ble_force_yn");
                        String del_type = userObject.getString("del_type");


                        Logger.debug(TAG, "mcu_version : " + mcu_version);
                        Logger.debug(TAG, "MCU_URL : " + MCU_URL);
                        Logger.debug(TAG, "mcu_force_yn : " + mcu_force_yn);
                        Logger.debug(TAG, "ble_version : " + ble_version);
                        Logger.debug(TAG, "BLE_URL : " + BLE_URL);
                        Logger.debug(TAG, "ble_force_yn : " + ble_force_yn);

                        // Empty server versions leave the values from the card reply in place,
                        // since case 901 also writes PrefKeys.
                        if (!"".equals(mcu_version)) {
                            PrefKeys.mcuVersion = mcu_version;
                        }
                        if (!"".equals(ble_version)) {
                            PrefKeys.bleVersion = ble_version;
                        }

                        // With del_type "M", the membership status is requested and the answer
                        // arrives in mWriteHandler as 1120.
                        if (del_type != null && del_type.equals("M")) {
                            getMembershipCountCheck();
                        } else {
                            try {
                                Thread.sleep(200);
                                mBluetoothSandData.requestBatteryData(mTranctionResultListener);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                    } else {

                        // A result other than "200" is only logged, so the flow stops on the
                        // loading dialog.
                        Logger.debug(TAG, "FWVersionCheck ResponseError result: " + result);
                        Logger.debug(TAG, "FWVersionCheck ResponseError message: " + message);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        FWVersionCheck(mVersionCheckListener);
    }

    /**
     * Posts hw_version, mcu_version, ble_version and model_name. model_name is empty when the card
     * reply had only three parts.
     */
    private void FWVersionCheck(ResponseListener listener) {
        JSONObject object = new JSONObject();

        String requestBody = "";
        try {
            object.put("hw_version", strHWver);
            object.put("mcu_version", strMCUver);
            object.put("ble_version", strBleVer);
            object.put("model_name", strModelName);
            requestBody = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(this, Request.Method.POST,
                "https://api.service.example/api/fwvercheck", requestBody, listener);
        mDataRequestQueue.add(request);
    }

    /**
     * Shared failure dialog for both server requests. Its button finishes this screen and opens
     * SerialNumberActivity.
     */
    private void showFailRequestDialog() {
        mCustomDialog = new CustomDialog(this, getString(R.string.str_warning),
                getString(R.string.str_process_has_been_failed), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                startActivity(new Intent(ConnectingBpayActivity.this, SerialNumberActivity.class));
            }
        });
        mCustomDialog.show();
    }

    /**
     * Passes mWriteHandler so the membership result comes back as case 1120.
     */
    private void getMembershipCountCheck() {
        mBluetoothSandData.requestStatusWithHandler(true, mWriteHandler);

    }

    /**
     * Asks before deleting all memberships. Confirming sends requestCardDeleteAll with
     * mWriteHandler, so the delete result is handled in that handler's cases.
     */
    private void cardDataDeleteDialg() {
        mUpdateDialog = new CustomDialog(this, getString(R.string.str_membership_delete_popup_title),
                getString(R.string.str_membership_delete_popup_msg), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUpdateDialog.dismiss();
                mBluetoothSandData.requestCardDeleteAll(true, mWriteHandler);
            }
        });
        mUpdateDialog.show();
    }

}
