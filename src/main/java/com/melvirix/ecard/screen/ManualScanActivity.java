/*
 * Scans for nearby Bluetooth LE cards, lists those whose advertised name contains "BPay" or
 * "eCARD", and hands the tapped one to ConnectingBpayActivity. initBletoothService starts the
 * first scan, and the rescan button and the empty-list text start later ones. A scan runs until
 * mScanTimeoutRunnable fires on mScanHandler or a name match stops it early. The scan callback
 * feeds mScanAddreses for de-duplication, and it feeds mArrayScanDevice and the adapter in the
 * same order, so the item click can index both by position.
 */
package com.melvirix.ecard.screen;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.melvirix.ecard.R;
import com.melvirix.ecard.common.BackPressCloseHandler;
import com.melvirix.ecard.common.CustomDialog;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.device.BleDevice;
import com.melvirix.ecard.sdk.data.CardManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ManualScanActivity extends AppCompatActivity {

    private String TAG = getClass().getSimpleName();

    private RequestQueue mDataRequestQueue;

    private View mManualScanView, mSerialNumberView;
    private LinearLayout layout_serial_number, verification_btn_layout;
    private TextView act_title, empty_textview;
    private Button manually_connect_btn;
    private Button password_ok_btn;
    private ImageButton image_rescan_btn;
    private ImageView act_back_btn;
    private EditText serial_edt1;
    private EditText serial_edt2;
    private EditText serial_edt3;
    private EditText serial_edt4;
    private EditText serial_edt5;
    private EditText serial_edt6;
    private File file;

    private Dialog mLoadingDialg;
    private Handler mScanHandler;
    ListView mBleListView;
    private BackPressCloseHandler mBackPressCloseHandler;
    /**
     * Set in scanLeDevice before the scanner is asked to start and cleared only by its stop
     * branch, so it also reads true when no scanner was available.
     */
    boolean scanning = false;


    private ScanCallback scanCallback;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner mBLEScanner;
    private BluetoothGatt mBluetoothGatt;
    private List myList;
    private SharedPreferences mPref;
    private Set<BluetoothDevice> pairedDevices;
    /**
     * Holds the addresses already listed in the current scan; a repeated advertisement from the
     * same card is ignored, and the set is emptied when a new scan starts.
     */
    private final HashSet<String> mScanAddreses = new HashSet<>();
    /**
     * Holds device names in the order they were added to mBluetoothListAdapter, so index i here
     * and adapter item i are the same card; the two must be cleared and appended together.
     */
    private ArrayList<String> mArrayScanDevice = new ArrayList<>();

    /**
     * mDeviceName drives the early-stop match in the scan callback; while it is five characters or
     * shorter, the match is skipped and the scan runs until its timeout.
     */
    private String mDeviceName = "", strDeviceAddress = "";
    private boolean isSearchAddress = false;
    private CardManager mBluetoothSandData;
    private CustomDialog mCustomDialog;


    private int FailCount = 0;
    private boolean isBleUpdateCheck = false;
    private String strLoadBTaddress = "";
    BluetoothListAdapter mBluetoothListAdapter = null;
    private int intManualConnectingFailCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_scan);
        act_title = (TextView) findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.str_scan_manual_titlebar));

        mLoadingDialg = EcardUtils.createLoadingDialog(this, false);

        // Must run before the item listener is set below, since it assigns mBleListView; it also
        // starts the first scan.
        initBletoothService();
        image_rescan_btn = (ImageButton) findViewById(R.id.image_rescan_btn);
        image_rescan_btn.setVisibility(View.VISIBLE);
        image_rescan_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLeDevice(true);
            }
        });

        empty_textview = (TextView) findViewById(R.id.empty_textview);

        empty_textview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                scanLeDevice(true);
            }
        });
        mBleListView.setOnItemClickListener(mDeviceClickListener);

        if (getIntent().getExtras() != null) {

            intManualConnectingFailCount = PrefsHelper.decodeInt(getIntent().getStringExtra("connectFailCount"), 0);
        }

        act_back_btn = (ImageView) findViewById(R.id.act_back_btn);
        act_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title-bar back opens SerialNumberActivity and finishes this screen, the same
                // route as the back key in onKeyDown.
                Intent mainintent = new Intent(getApplicationContext(), SerialNumberActivity.class);
                startActivity(mainintent);
                finish();

            }
        });
        ScreenTracker.track("2.2.manually connect(search)");

    }

    private void initBletoothService() {
        bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        mScanHandler = new Handler();
        mBluetoothListAdapter = new BluetoothListAdapter(this);
        mBleListView = (ListView) findViewById(R.id.list_bluetooth_device);
        mBleListView.setAdapter(mBluetoothListAdapter);
        mBleListView.setEmptyView(findViewById(R.id.empty_textview));

        scanLeDevice(true);


    }

    private static final long SCAN_PERIOD = 5000;

    /**
     * With true, starts a fresh low-latency scan and shows the loading dialog; with false, hides
     * the dialog, stops the scanner with the current scanCallback and clears scanning.
     */
    private void scanLeDevice(final boolean enable) {
        Logger.info(TAG, "scanLeDevice " + enable);
        if (enable) {
            // This runs on every call with true, even when the guard below skips the restart, so a
            // rescan tap during a scan adds another stop 5000 ms later.
            mScanHandler.postDelayed(mScanTimeoutRunnable, SCAN_PERIOD);
            // This guard stops a second startScan while one is already active; the running scan
            // keeps its results and its callback, which stopScan needs.
            if (!scanning) {
                // A new scan forgets earlier addresses and names, so cards found before can be
                // listed again.
                clearScanResults();
                // A fresh callback is made for each scan, and the stop branch passes whichever
                // callback is current to stopScan, so it must be set before startScan.
                setScanCallback();
                scanning = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // With Bluetooth off there is no scanner: nothing is scanned and the list
                    // stays empty.
                    mBLEScanner = bluetoothAdapter.getBluetoothLeScanner();
                    List<ScanFilter> filters = new ArrayList<>();
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();
                    if (mBLEScanner != null) mBLEScanner.startScan(filters, settings, scanCallback);
                    if (null != mLoadingDialg && !mLoadingDialg.isShowing()) {
                        mLoadingDialg.show();
                    }
                    Logger.info(TAG, "scanning startLeScan");
                    // Clearing the adapter here keeps it aligned with mArrayScanDevice, which
                    // clearScanResults has just replaced.
                    mBluetoothListAdapter.clear();
                    mBluetoothListAdapter.notifyDataSetChanged();
                }

            }
        } else {
            if (null != mLoadingDialg && mLoadingDialg.isShowing()) {
                mLoadingDialg.dismiss();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                if (mBLEScanner != null) mBLEScanner.stopScan(scanCallback);
                Logger.info(TAG, "Scanning stopScan");
                if (mLoadingDialg != null) {
                    mLoadingDialg.cancel();
                }
            }

            scanning = false;
        }


    }

    private void clearScanResults() {
        mScanAddreses.clear();
        mArrayScanDevice = new ArrayList<>();
    }


    private void setScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    String resultDeviceName;
                    Logger.debug(TAG, "onScanResult" + result.getDevice().getAddress());
                    result.getDevice().getUuids();

                    if (result.getDevice().getName() == null) {

                        Logger.debug(TAG, "Not Support Device getName :  " + result.getDevice().getName());

                    } else {

                        Logger.debug(TAG, "Not Support Device getName :  " + result.getDevice().getName());
                        // String.contains is case-sensitive, so a name like "ecard-01" is dropped
                        // while "eCARD-01" passes.
                        if (!result.getDevice().getName().contains("BPay") && !result.getDevice().getName().contains("eCARD")) {

                            Logger.debug(TAG, "$$ Not Support Device getName :  " + result.getDevice().getName());
                        } else {

                            // Results keep arriving for a card while it advertises; only the first
                            // one for each address in a scan is listed.
                            if (mScanAddreses.contains(result.getDevice().getAddress())) {
                                Logger.debug(TAG, "Device Address duplication return : : " + result.getDevice().getAddress());
                            } else {
                                final BleDevice bleDevice = new BleDevice(result.getDevice().getName(), result.getDevice().getAddress(), result.getRssi());

                                Logger.debug(TAG, "Device getName :  " + result.getDevice().getName());
                                Logger.debug(TAG, "Device address :  " + result.getDevice().getAddress());
                                resultDeviceName = result.getDevice().getName();
                                mScanAddreses.add(result.getDevice().getAddress());

                                final String strDeviceName = result.getDevice().getName();
                                Logger.debug(TAG, "Search resultDeviceName :  " + strDeviceName);
                                Logger.debug(TAG, "Search mDeviceName :  " + mDeviceName);

                                // Early stop needs mDeviceName longer than five characters,
                                // contained in upper case both in the name and in the address
                                // without colons. Example: mDeviceName "a1b2c3", name
                                // "eCARD_A1B2C3", address "00:11:22:A1:B2:C3" gives
                                // "001122A1B2C3", which contains "A1B2C3", so the scan stops.
                                if (null != mDeviceName && (mDeviceName.length() > 5 && strDeviceName.contains(mDeviceName.toUpperCase()))) {
                                    strDeviceAddress = result.getDevice().getAddress();
                                    Logger.debug(TAG, "Search strDeviceAddress 4555 :  " + strDeviceAddress);

                                    String strAddr = strDeviceAddress.replaceAll(":", "");

                                    if (strAddr.contains(mDeviceName.toUpperCase())) {

                                        Logger.debug(TAG, "setScanCallback mDeviceName :  " + strAddr);
                                        // Takes the normal stop path (dialog dismissed, scanning
                                        // cleared) before isSearchAddress records the match; the
                                        // matched card is still appended to the list below.
                                        scanLeDevice(false);
                                        isSearchAddress = true;

                                        mBLEScanner.stopScan(scanCallback);
                                    }

                                }
                                // The name list and the adapter are appended in the same step so
                                // their positions match for onItemClick.
                                mArrayScanDevice.add(resultDeviceName);
                                mScanAddreses.add(result.getDevice().getAddress());
                                mBluetoothListAdapter.addDevice(bleDevice);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        mBluetoothListAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                }
            };
        }

    }


    /**
     * Opens ConnectingBpayActivity for the tapped card and closes this screen; every extra goes
     * through a PrefsHelper encoder, so the receiver must decode it the same way.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Relies on mArrayScanDevice and the adapter sharing positions; the name read here is
            // not used further.
            String deviceName = mArrayScanDevice.get(position);

            Logger.debug(TAG, "onItemClick position " + position);

            BleDevice bleDevice = mBluetoothListAdapter.getItem(position);
            Logger.debug(TAG, "onItemClick BLE_ADDRESS " + bleDevice.address);
            Intent scanIntent = new Intent(getApplicationContext(), ConnectingBpayActivity.class);
            scanIntent.putExtra("ble_address", PrefsHelper.encodeString(bleDevice.address));
            scanIntent.putExtra("IS_manualSacn", PrefsHelper.encodeBoolean(true));
            // Upper-casing makes the check case-insensitive, so "eCARD_Bootloader" sets the flag;
            // otherwise the extra is left out entirely.
            if (bleDevice.name.toUpperCase().contains("BOOTLOADER")) {
                scanIntent.putExtra("BLE_BOOTLOADER", PrefsHelper.encodeBoolean(true));
            }

            scanIntent.putExtra("connectFailCount", PrefsHelper.encodeInt(intManualConnectingFailCount));


            startActivity(scanIntent);
            finish();
        }
    };


    /**
     * Stops scanning after 5 seconds.
     */
    private final Runnable mScanTimeoutRunnable = new Runnable() {
        public void run() {
            Logger.info(TAG, "Timeout scan!!");
            scanLeDevice(false);
        }
    };


    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        // scanCallback is non-null only once a scan has been started, so the stop is skipped when
        // none ever ran.
        if (scanCallback != null) {
            scanLeDevice(false);
        }
        super.onDestroy();
        scanCallback = null;
        if (null != mLoadingDialg) {
            if (mLoadingDialg.isShowing()) {
                mLoadingDialg.dismiss();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);

        // The back key is handled here by opening SerialNumberActivity and finishing, like the
        // title-bar back button; both branches return false.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent intent = new Intent(getApplicationContext(), SerialNumberActivity.class);
            startActivity(intent);
            finish();
            return false;

        }
        return false;
    }
}
