/*
 * Runs a Bluetooth LE over-the-air firmware update for one device and then opens SuccessActivity
 * with an encoded success or failure flag. If the launching intent carries a non-empty BLE_URL,
 * the image is downloaded first, through DownloadManager or the ImageDownload task. Otherwise the
 * bundled asset image is used, and startBleOTA runs after UPDATE_DELAY. Both paths end in
 * startBleOTA, which connects through the OtaController singleton with this activity as the
 * OtaListener. The controller then reports connection, state, CS block and transfer-control
 * events. Device values read from CS blocks are stored in fields and merged into the image before
 * beginDownload. The WriteTimeout runnable on mConnectHandler guards the flow: it is armed in
 * onCreate, re-armed on connect and removed once transfer control starts or an early disconnect is
 * handled.
 */
package com.melvirix.ecard.screen.fwupdate;

import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.common.PrefKeys;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.FirmwareFileReader;
import com.melvirix.ecard.util.PrefsHelper;
import com.calterex.btsmart.BtSmartService;
import com.calterex.ota.FirmwareSegment;
import com.calterex.ota.OtaController;
import com.calterex.ota.OtaListener;
import com.calterex.ota.OtaProtocol;
import com.calterex.ota.OtaProtocol.CsBlockId;
import com.calterex.ota.OtaProtocol.OtaState;
import com.calterex.ota.PsKeyDatabaseParser;
import com.calterex.ota.UserKeyConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Listener callbacks drive the update one step at a time: each step reads or writes something on
 * the device and waits for the next callback rather than blocking.
 */
public class OtaUpdateActivity extends Activity implements OtaListener {

    /**
     * Milliseconds to wait before starting the update when no BLE_URL was given: 5000 ms, so five
     * seconds after onCreate.
     */
    private static final long UPDATE_DELAY = 5000L;

    /**
     * Connection message id compared in onConnectionStateUpdate; it marks a device that does not
     * support the OTA feature.
     */
    private static final int MESSAGE_UNKNOWN = -1;
    /**
     * Request codes matched in onActivityResult, which handles only REQUEST_SCAN_DEVICES and
     * REQUEST_ENABLE_BT.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_SCAN_DEVICES = 2;
    private static final int REQUEST_CHOOSE_IMAGE_FILE = 3;
    /**
     * Build id value meaning "not read yet"; mCSVersion is reset to it on every connect and
     * disconnect, and LoadCskeysFromXmlFileTask rejects ids at or below it.
     */
    private static final int DEFAULT_CS_VERSION = 0;
    /**
     * Exclusive upper bound for an accepted CS build id, so only ids 1 through 99 load the key
     * database.
     */
    private static final int MAX_CS_KEY_NUMBER = 100;
    private DownloadManager downloadManager;
    private DownloadManager.Request request;
    /**
     * Id returned by DownloadManager.enqueue; downloadReceiver compares broadcast ids against it
     * so that only this download starts the update.
     */
    private long Download_Id = -1;
    /**
     * Set at STATE_OTA_SET_TRANSFER_CTRL; a later disconnect with progress below 100 counts as a
     * failed update only when this is true.
     */
    private boolean isStartDownload = false;

    /**
     * File URI of the downloaded image, read by MergeCsKeysToImage when BLE_URL is non-empty.
     */
    private Uri localfile;
    /**
     * Last path segment of BLE_URL, used as the saved file's name; for a URL path /fw/image.img it
     * is image.img.
     */
    private String mBLEFileName;
    private BluetoothDevice mBleDevice = null;
    /**
     * Device values read from CS blocks in onCsBlockData or reported through listener callbacks;
     * they are passed to mergeCsKeys, and mBtAddress also selects which bond unPairDeviceDelete
     * removes.
     */
    private String mBtAddress;
    private String mIdentityRoot;
    private String mEncryptionRoot;
    /**
     * -1 means the crystal trim has not been read; startDownloading refuses to merge while it is
     * -1 or mBtAddress is null.
     */
    private int mCrystalTrim = -1;
    /**
     * Rebuilt on every onResume from the file at USER_KEY_PATH if it exists, otherwise from the
     * raw userkey resource.
     */
    private UserKeyConfig mUserConfig;
    private ProgressBar mProgressBar;
    private Button mCancelDownloadBtn;
    private TextView mDataField;
    private Button mDownloadBtn;
    private TextView mProgressingval;
    /**
     * Lines appended to mDataField since it was last cleared; showMessageLog compares it with the
     * view's max lines.
     */
    private int mMessageLine = 0;
    private TextView mSelecteBleDevice;
    private ScrollView mScrollView;
    /**
     * Filled in by onServiceConnected, so it stays null until the binding made in onCreate
     * completes; used to disconnect after a successful update.
     */
    private BtSmartService mGattClient = null;

    /**
     * Guards the success path so that a disconnect arriving after completion does not start a
     * second result screen.
     */
    private boolean isSuccess = false;

    /**
     * Hosts the WriteTimeout runnable; every arm and cancel of the timeout goes through this
     * handler.
     */
    private Handler mConnectHandler;
    private Handler mWriteTimeout = new Handler();
    private ImageView act_back_btn;
    private TextView act_title;
    private Button verification_btn;
    private LinearLayout verification_btn_layout;
    private LinearLayout layout_update_start,layout_update_fail;
    private Handler mOtaUpdateHandler;

    /**
     * Empty means use the bundled asset image; any other value is the download URL of the image.
     */
    private String BLE_URL = "";

    /**
     * Binding to BtSmartService only captures the service object; disconnection is ignored and
     * mGattClient keeps its last value.
     */
    public final ServiceConnection mBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.info("ContentValues", "#### onServiceConnected");
            // The cast to LocalBinder only works for a binder returned by BtSmartService in the
            // same process.
            mGattClient = ((BtSmartService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_bpay);

        // The URL arrives encoded and is decoded with PrefsHelper before any comparison with the
        // empty string.
        if(getIntent().getExtras() != null) {
            BLE_URL = getIntent().getStringExtra("BLE_URL");
            BLE_URL = PrefsHelper.decodeString(BLE_URL);
            Logger.debug("ContentValues","BLE_URL : "+BLE_URL);
        }


        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing or disabled adapter triggers the system enable prompt, but onCreate carries on
        // without waiting; a refusal only disables the download button in onActivityResult.
        if (manager.getAdapter() == null || !manager.getAdapter().isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
        // Set for the lifetime of this screen and cleared again in onDestroy and in WriteTimeout.
        BluetoothLeService.isServiceDisabled = true;
        act_back_btn= (ImageView) findViewById(R.id.act_back_btn);
        // The back arrow is hidden and dispatchKeyEvent swallows the back key, so the user cannot
        // leave while the device is being written.
        act_back_btn.setVisibility(View.INVISIBLE);
        act_title= (TextView) findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.str_updateing_bpay));


        layout_update_start= (LinearLayout) findViewById(R.id.layout_update_start);
        layout_update_fail= (LinearLayout) findViewById(R.id.layout_update_fail);
        verification_btn_layout= (LinearLayout) findViewById(R.id.verification_btn_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar_init);


        // Assumes the intent has extras; the target device comes from the EXTRA_DEVICE parcelable.
        mBleDevice = getIntent().getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
        Logger.info("ContentValues", "mBleDevice : " + mBleDevice);
        mProgressingval = (TextView) findViewById(R.id.progress_indicator);
        mDataField = (TextView) findViewById(R.id.data_value);
        mScrollView = (ScrollView) findViewById(R.id.textview_scrollview);
        mDownloadBtn = (Button) findViewById(R.id.start_download);
        mCancelDownloadBtn = (Button) findViewById(R.id.cancel_download);
        mSelecteBleDevice = (TextView) findViewById(R.id.selected_ble_device);
        MainActivity.isBLEUpdate=true;
        verification_btn=(Button) findViewById(R.id.verification_btn);
        // Leaves for SuccessActivity without an UPDATE_SUCCESS extra.
        verification_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OtaUpdateActivity.this, SuccessActivity.class);
                startActivity(intent);
                finish();
            }
        });
        mMessageLine = 0;
        // Must run before any OtaController.getInstance() call in this activity.
        OtaController.init(this);
        bindService(new Intent(this, BtSmartService.class), mBleServiceConnection, Context.BIND_AUTO_CREATE);

        // Chooses the image source: a download that later calls startBleOTA, or a delayed start
        // that reads the bundled asset.
        if(!"".equals(BLE_URL)) {
            BLEDownload(BLE_URL);
        }else {
            mOtaUpdateHandler = new Handler();
            mOtaUpdateHandler.postDelayed(mUpdateRunalbe, UPDATE_DELAY);

        }
        // Overall guard of 30000 ms from creation; onConnectionStateUpdate replaces it with 20000
        // ms after a connect, so a connect 10 s in moves the deadline from 30 s to 30 s after
        // creation plus the 10 s already spent, that is 20 s after the connect.
        mConnectHandler = new Handler();
        if (mConnectHandler != null) {
            mConnectHandler.postDelayed(WriteTimeout, 30000);
        }
    }

    /**
     * Posted once with UPDATE_DELAY when no BLE_URL is set.
     */
    private Runnable mUpdateRunalbe = new Runnable() {
        @Override
        public void run() {
            Logger.debug("ContentValues", "mUpdateRunalbe :  ");
            startBleOTA();
        }
    };

    /**
     * Clears BluetoothLeService.isConnecting before connecting and disables the download button so
     * a second tap cannot start another connect; with no device it only logs a prompt.
     */
    private void startBleOTA() {
        BluetoothLeService.isConnecting = false;
        if (mBleDevice == null) {
            showMessageLog(getResources().getString(R.string.choose_image_or_target_prompt));
            return;
        }
        if (mBleDevice != null) {
            OtaController.getInstance().connect(mBleDevice, this);
            mDownloadBtn.setEnabled(false);
        }
    }




    /**
     * Counts the attempt in mConnectedCount, turns mesh mode off, connects and resets the progress
     * bar to 0 of 100.
     */
    private void startBleUpdate() {
        mConnectedCount++;
        Logger.debug("ContentValues", "startBleUpdate : " + mBleDevice);
        BluetoothLeService.isConnecting = false;
        OtaController.getInstance().setMeshDevice(false);
        OtaController.getInstance().connect(mBleDevice, this);

        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);
    }

    /**
     * Swaps the progress layout for the failure layout and shows the verification button.
     */
    private void updateFailVisible() {
        layout_update_start.setVisibility(View.GONE);
        layout_update_fail.setVisibility(View.VISIBLE);
        verification_btn_layout.setVisibility(View.VISIBLE);
    }


    /**
     * The user key config and the download receiver are set up on every resume; the receiver is
     * unregistered in onPause so registrations stay paired.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mUserConfig = new UserKeyConfig();
        File pathRef = new File(OtaController.USER_KEY_PATH);
        if(pathRef.exists()) {
            mUserConfig.loadFromPath(OtaController.USER_KEY_PATH);
        } else {
            mUserConfig.loadFromStream(getResources().openRawResource(R.raw.userkey));
        }

        /** ble file download 연결.**/
        IntentFilter mDLIntentFilter = new
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, mDLIntentFilter);
    }

    /**
     * Undoes onCreate's global changes: re-enables BluetoothLeService, removes this listener from
     * OtaController and unbinds the GATT service.
     */
    @Override
    protected void onDestroy() {
        BluetoothLeService.isServiceDisabled = false;
        OtaController.getInstance().unregister(this);
        unbindService(mBleServiceConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    private void showMessageLog(String msg) {
        try {
            if (null == msg) {
                return;
            }
            boolean scroll = false;
            if (mMessageLine++ >= mDataField.getMaxLines()) {
                mDataField.setText("");
                mMessageLine = 0;
            } else {
                scroll = true;
            }
            // Medium time format in the UK locale gives a 24-hour time such as 14:05:09.
            DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.UK);
            String currentDate = df.format(new Date());
            mDataField.append("<" + currentDate + "> ");
            mDataField.append(msg);
            mDataField.append("\n");
            if (scroll) {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Takes a View so it can serve as a click handler; it connects like startBleOTA but does not
     * touch BluetoothLeService.isConnecting.
     */
    public void startOta(final View view) {
        if (mBleDevice == null) {
            showMessageLog(getResources().getString(R.string.choose_image_or_target_prompt));
            return;
        }
        if (mBleDevice != null) {
            OtaController.getInstance().connect(mBleDevice, this);
            mDownloadBtn.setEnabled(false);
        }
    }

    /**
     * The cancel request is posted to the UI thread because listener callbacks may arrive on other
     * threads.
     */
    public void cancelOta(final View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OtaController.getInstance().cancelOta();
            }
        });
    }

    /**
     * User key app ids 1 and 4 both set application id 1 on the controller; any other id leaves
     * the controller's setting unchanged.
     */
    private void setApplicaitonId() {
        if (mUserConfig.getAppId() == 1) {
            OtaController.getInstance().setApplicationId(1);
        } else if (mUserConfig.getAppId() == 4) {
            OtaController.getInstance().setApplicationId(1);
        }
    }

    /**
     * Resets the bar to 0 of 100 before beginDownload so progress callbacks start from an empty
     * bar.
     */
    private void showOtaProgressbar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressingval.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);
    }

    /**
     * Used after merge failures, write errors and aborts; it disables both buttons so nothing can
     * be retried from this screen.
     */
    private void hideOtaProgressbar() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressingval.setVisibility(View.INVISIBLE);

        mDownloadBtn.setEnabled(false);
        mCancelDownloadBtn.setEnabled(false);
        mCancelDownloadBtn.setVisibility(View.GONE);
    }

    public void chooseFile(final View view) {
    }

    /**
     * Requires mBleDevice to be non-null, since its name is shown.
     */
    public void setTarget(final View view) {
        OtaController.getInstance().setMeshDevice(false);
        mDownloadBtn.setEnabled(true);
        mSelecteBleDevice.setText(mBleDevice.getName());
        mDataField.setText("");
    }

    private void scanDevices() {
    }

    /**
     * The scan result's device is taken from the extras before the result code is checked, and
     * mesh mode is always set to false.
     */
    @Override
    public synchronized void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_SCAN_DEVICES) {
            if (data == null) {
                return;
            }
            // data is known non-null here, but getExtras() may still be null if the result carried
            // no extras.
            mBleDevice = data.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
            boolean isMeshDevice = false;
            Logger.info("ContentValues", "###################### isMeshDevice : " + isMeshDevice);
            OtaController.getInstance().setMeshDevice(isMeshDevice);
            if (resultCode == Activity.RESULT_OK) {
                mDownloadBtn.setEnabled(true);
                mSelecteBleDevice.setText(mBleDevice.getName());
                mDataField.setText("");
            } else if (mBleDevice == null) {
                mSelecteBleDevice.setText("");
            }
        } else if (requestCode == REQUEST_ENABLE_BT) {
            // A refused Bluetooth enable request only disables the download button; the update
            // flow already started in onCreate keeps running.
            if (resultCode != Activity.RESULT_OK) {
                mDownloadBtn.setEnabled(false);
            }
        }
    }



    /**
     * Reads the firmware image and merges the device's CS values into it on a background thread,
     * then starts the transfer or reports failure on the UI thread.
     */
    private class MergeCsKeysToImage extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            byte[] data = null;
            try {

            	// A downloaded image is read from localfile; otherwise the fixed asset file
            	// bundled with the app is used.
            	if(!"".equals(BLE_URL)) {
					data = FirmwareFileReader.readFromUri(getContentResolver(), localfile);
				}else {
					data = FirmwareFileReader.readFromAssets(OtaUpdateActivity.this, "SM_BLE_074_OTA.img");
				}
            } catch (Exception e) {
                // A read failure opens SuccessActivity with UPDATE_SUCCESS false and returns
                // false, so onPostExecute still hides the bar and logs the merge error.
                try {
                    Logger.info("ContentValues", "Failed load firmware data : " + e);
                    Intent intent = new Intent(OtaUpdateActivity.this, SuccessActivity.class);
                    intent.putExtra("UPDATE_SUCCESS", PrefsHelper.encodeBoolean(false));
                    startActivity(intent);
                    finish();
                    return false;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return result;
                }
            }
            try {
                Logger.debug("ContentValues", "############################# mFilePath :data  : " + data);
                Logger.debug("ContentValues", "############################# mFilePath :mBtAddress  : " + mBtAddress);
                Logger.debug("ContentValues", "############################# mFilePath :mCrystalTrim  : " + mCrystalTrim);
                Logger.debug("ContentValues", "############################# mFilePath :mIdentityRoot  : ");
                Logger.debug("ContentValues", "############################# mFilePath :mEncryptionRoot  : ");
                // result becomes true only when mergeCsKeys reports success; an exception leaves
                // it false.
                result = OtaController.getInstance().mergeCsKeys(data, mBtAddress, mCrystalTrim, mIdentityRoot, mEncryptionRoot);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The bar is shown before beginDownload so that progress callbacks update a visible
            // view.
            if (result) {
                showOtaProgressbar();
                OtaController.getInstance().beginDownload();
            } else {
                Logger.debug("ContentValues", "##############V onPostExecute ");
                hideOtaProgressbar();
                showMessageLog(getResources().getString(R.string.merging_image_cs_key_exception));
            }
        }
    }

    /**
     * Both the address and the crystal trim must have been read; the identity and encryption roots
     * are passed to the merge without any check.
     */
    private void startDownloading() {
        if (mBtAddress == null || mCrystalTrim == -1) {   // parsing of BT address failed for some reason..
            showMessageLog(getResources().getString(R.string.null_btaddress_xlst));
            return;
        } else {
            new MergeCsKeysToImage().execute();
        }
    }

    /**
     * Stores the address reported by the controller; onCsBlockData can also set this field from a
     * raw CS block.
     */
    @Override
    public void onBtAddressUpdate(String address) {
        mBtAddress = address;
        showMessageLog(getResources().getString(R.string.ble_read_btaddress) + getResources().getString(R.string.ble_ota_success));
    }

    /**
     * Stores the trim reported by the controller, which makes startDownloading accept it.
     */
    @Override
    public void onCrystalTrimUpdate(int value) {
        mCrystalTrim = value;
        showMessageLog(getResources().getString(R.string.ble_read_xlst) + getResources().getString(R.string.ble_ota_success));
    }

    @Override
    public void onIdentityRootUpdate(String value) {
        mIdentityRoot = value;
        Logger.debug("ContentValues", "############################# mIdentityRoot :value  : ");
        showMessageLog(getResources().getString(R.string.ble_identity_root_value) + value);
    }

    @Override
    public void onEncryptionRootUpdate(String value) {
        mEncryptionRoot = value;
        showMessageLog(getResources().getString(R.string.ble_encryption_root_value) + value);
    }

    /**
     * A bootloader version report is the point at which cancelling becomes possible, so the cancel
     * button is enabled and shown.
     */
    @Override
    public void onBootloaderVersionUpdate(String msg) {
        mCancelDownloadBtn.setEnabled(true);
        mCancelDownloadBtn.setVisibility(View.VISIBLE);
    }

    /**
     * msg must be a decimal major version; above 4 the version info is refreshed on the UI thread,
     * so "5" refreshes, "4" does not, and non-numeric text is only logged.
     */
    @Override
    public void onCsrOtaVersionUpdate(String msg) {
        showMessageLog(getResources().getString(R.string.ble_csr_ota_version_desc) +
                getResources().getString(R.string.ble_ota_success));
        try {
            int majorVersion = Integer.parseInt(msg);
            if (majorVersion > 4) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OtaController.getInstance().refreshVersionInfo();
                    }
                });
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSoftwareVersionUpdate(String msg) {
        showMessageLog(getResources().getString(R.string.btloader_software_version) + msg);
    }

    @Override
    public void onApplicationVersionUpdate(String msg) {
        showMessageLog(getResources().getString(R.string.ble_csr_ota_version_desc) + getResources().getString(R.string.ble_ota_success));
    }

    /**
     * Maps error ids to string resources for the log; unknown ids log nothing, and id 7 also hides
     * the progress bar on the UI thread.
     */
    @Override
    public void onOtaMessageUpdate(int msgid) {
        String mesg = null;
        switch (msgid) {

            case 8: {
                mesg = getString(R.string.error_message_id_bl_transfercontrol_notification);
            }
            break;

            case 1: {
                Logger.debug("ContentValues", "##############V ERROR_MESSAGE_ID_READCSKEY_BTADDRESS ");
                mesg = getString(R.string.error_message_id_readcskey_btaddress);
            }
            break;

            case 2: {
                Logger.debug("ContentValues", "##############V ERROR_MESSAGE_ID_READCSKEY_XLST ");
                mesg = getString(R.string.error_message_id_readcskey_xlst);
            }
            break;

            case 3: {
                Logger.debug("ContentValues", "##############V ERROR_MESSAGE_ID_READCSKEY_IDROOT ");
                mesg = getString(R.string.error_message_id_readcskey_idroot);
            }
            break;

            case 4: {
                Logger.debug("ContentValues", "##############V ERROR_MESSAGE_ID_READCSKEY_ENCROOT ");
                mesg = getString(R.string.error_message_id_readcskey_encroot);
            }
            break;

            case 5: {
                Logger.debug("ContentValues", "##############V ERROR_MESSAGE_ID_CHALLENGE_RESPONSE ");
                mesg = getString(R.string.error_message_id_challenge_response);
            }
            break;

            case 6: {
                Logger.debug("ContentValues", "##############V ERROR_MESSAGE_ID_ENABLE_OTA ");
                mesg = getString(R.string.error_message_id_enable_ota);
            }
            break;

            case 7: {
                Logger.debug("ContentValues", "##############V ERROR_MESSAGE_ID_WRITE_TO_TARGET ");
                mesg = getString(R.string.error_message_id_write_to_target);
                OtaUpdateActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideOtaProgressbar();
                    }
                });
            }
            break;

            case 10: {
                mesg = getString(R.string.error_message_id_null_service);
            }
            break;

            case 12: {
                mesg = getString(R.string.error_message_id_set_application_id);
            }
            break;
            default:
                break;
        }
        if (mesg != null) {
            showMessageLog(mesg);
        }
    }

    /**
     * Incremented only by startBleUpdate.
     */
    private int mConnectedCount = 0;
    private boolean isReConnectedCheck = false;
    /**
     * Becomes true on the first connect; onConnectionStateUpdate uses it to tell a disconnect
     * before any connection, which is treated as a timeout, from one during the update.
     */
    private boolean isConnectedEvnetCheck = false;

    /**
     * Connection events drive the outcome: a connect re-arms the timeout, and a disconnect either
     * fails fast, completes the update or reports failure, depending on the flags and progress.
     */
    @Override
    public void onConnectionStateUpdate(int msgid) {

        if (msgid == BtSmartService.MESSAGE_CONNECTED) {
            BluetoothLeService.isConnecting = false;
            Logger.debug("ContentValues", "##############V MESSAGE_CONNECTED ");
            showMessageLog(getResources().getString(R.string.gatt_connected_desc));
            mCSVersion = DEFAULT_CS_VERSION;
            isConnectedEvnetCheck = true;
            // Replaces the 30 s startup guard with 20 s measured from this connection.
            if (mConnectHandler != null) {
                mConnectHandler.removeCallbacks(WriteTimeout);
                mConnectHandler.postDelayed(WriteTimeout, 20000);
            }

        } else if (msgid == BtSmartService.MESSAGE_DISCONNECTED) {
            BluetoothLeService.isConnecting = false;
            Logger.debug("ContentValues", "##############V MESSAGE_DISCONNECTED ");
            Logger.debug("ContentValues", "##############V mProgressBar :  " + mProgressBar.getProgress() );
            showMessageLog(getResources().getString(R.string.menu_disconnect));
            mCSVersion = DEFAULT_CS_VERSION;

            // Never connected: the timeout is removed and the timeout result screen is shown at
            // once.
            if(!isConnectedEvnetCheck){

                if (mConnectHandler != null) {
                    mConnectHandler.removeCallbacks(WriteTimeout);
                }
                Intent intent = new Intent(OtaUpdateActivity.this, SuccessActivity.class);
                intent.putExtra("UPDATE_SUCCESS", PrefsHelper.encodeBoolean(false));
                intent.putExtra("BLE_TIMEOUT", PrefsHelper.encodeBoolean(true));
                startActivity(intent);
                finish();

            } else {
                if (!isSuccess) {

                    // Progress is a percentage on a bar of max 100, so 100 means every byte was
                    // sent even if no transfer-complete state arrived before the link dropped.
                    if (mProgressBar.getProgress() == 100 ) {
                        isSuccess = true;
                        showMessageLog(getResources().getString(R.string.ble_download_complete_desc));
                        unPairDeviceDelete();

                        if (!"".equals(BLE_URL)) {
                            try {
                                // The MCU_BLE directory is emptied file by file because
                                // File.delete removes only empty directories.
                                File MCUFilledictionary = new File(Environment.getExternalStoragePublicDirectory("/Android/data/" + PrefKeys.PACKAGE_NAME) + "/MCU_BLE/");
                                File[] childFileList = MCUFilledictionary.listFiles();
                                for (File childFile : childFileList) {
                                    childFile.delete();
                                }
                                MCUFilledictionary.delete();


                                Intent intent = new Intent(OtaUpdateActivity.this, SuccessActivity.class);
                                intent.putExtra("UPDATE_SUCCESS", PrefsHelper.encodeBoolean(true));
                                startActivity(intent);
                                finish();
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        else {
                            // With the bundled image there is nothing to delete; the GATT link is
                            // dropped before leaving.
                            mGattClient.disconnect();
                            Intent intent = new Intent(OtaUpdateActivity.this, SuccessActivity.class);
                            intent.putExtra("UPDATE_SUCCESS", PrefsHelper.encodeBoolean(true));
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // A disconnect below 100 before transfer control started does nothing
                        // here, leaving the running WriteTimeout to end the flow.
                        if(isStartDownload) {
                            Intent intent = new Intent(OtaUpdateActivity.this, SuccessActivity.class);
                            intent.putExtra("UPDATE_SUCCESS", PrefsHelper.encodeBoolean(false));
                            startActivity(intent);
                            finish();
                        }
                    }
                }

            }
        } else if (msgid == MESSAGE_UNKNOWN) {
            Logger.debug("ContentValues", "##############V MESSAGE_UNKNOWN ");
            mDownloadBtn.setEnabled(false);
            mCancelDownloadBtn.setEnabled(false);
            mCancelDownloadBtn.setVisibility(View.GONE);
            showMessageLog(getResources().getString(R.string.ble_not_support_ota_feature));
            mCSVersion = DEFAULT_CS_VERSION;
        }
    }

    /**
     * Most states are only logged; the ones that act are SET_TRANSFER_CTRL, which starts the merge
     * and transfer, TRANSFER_COMPLETE, which finishes successfully, and ABORT, which hides the
     * bar.
     */
    @Override
    public void onOtaStateUpdate(OtaState state) {
        switch (state) {
            case STATE_OTA_INIT_READ_BT_ADDRESS:
                showMessageLog(getResources().getString(R.string.ble_read_btaddress));
                break;
            case STATE_OTA_INIT_READ_XTAL_TRIM:
                showMessageLog(getResources().getString(R.string.ble_read_xlst));
                break;
            case STATE_OTA_SET_MODE:
                showMessageLog(getResources().getString(R.string.ble_boot_loader_mode));
                break;
            case STATE_OTA_INIT_READ_IDENTITY_ROOT:
                showMessageLog(getResources().getString(R.string.ble_read_identity_root));
                break;
            case STATE_OTA_INIT_READ_ENCRYPTION_ROOT:
                showMessageLog(getResources().getString(R.string.ble_read_encryption_root));
                // Reading the encryption root is the last init read, so the download button is
                // enabled at that point.
                mDownloadBtn.setEnabled(true);
                showMessageLog(getResources().getString(R.string.ota_started));
                break;
            case STATE_OTA_SET_CURRENT_APP:
                showMessageLog(getResources().getString(R.string.ble_set_onchip_application_desc));
                break;
            case STATE_OTA_SET_TRANSFER_CTRL:
                // Marked before startDownloading so a later disconnect below 100 reports failure,
                // and the timeout is removed because the transfer can outlast it.
                isStartDownload = true;
                if (mConnectHandler != null) {
                    mConnectHandler.removeCallbacks(WriteTimeout);
                }
                Logger.debug("ContentValues", "##############V STATE_OTA_SET_TRANSFER_CTRL ");
                showMessageLog(getResources().getString(R.string.ble_downloading_desc));
                startDownloading();
                break;
            case STATE_OTA_SET_TRANSFER_COMPLETE:
                Logger.debug("ContentValues", "##############V STATE_OTA_SET_TRANSFER_COMPLETE ");
                // Set before the cleanup so a disconnect triggered by it does not run the success
                // path again.
                isSuccess = true;

                showMessageLog(getResources().getString(R.string.ble_download_complete_desc));

                unPairDeviceDelete();

                // Pending controller work is cleared before the activity finishes.
                OtaController.getInstance().clearPending();

                if (!"".equals(BLE_URL)) {
                    try {
                        File MCUFilledictionary = new File(Environment.getExternalStoragePublicDirectory("/Android/data/" + PrefKeys.PACKAGE_NAME) + "/MCU_BLE/");
                        File[] childFileList = MCUFilledictionary.listFiles();
                        for (File childFile : childFileList) {
                            childFile.delete();
                        }
                        MCUFilledictionary.delete();


                        Intent intent = new Intent(OtaUpdateActivity.this, SuccessActivity.class);
                        intent.putExtra("UPDATE_SUCCESS", PrefsHelper.encodeBoolean(true));
                        startActivity(intent);
                        finish();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Intent intent = new Intent(OtaUpdateActivity.this, SuccessActivity.class);
                    intent.putExtra("UPDATE_SUCCESS", PrefsHelper.encodeBoolean(true));
                    startActivity(intent);
                    finish();
                }
                break;
            case STATE_OTA_PAUSE_DATA_TRANSFER:
                showMessageLog(getResources().getString(R.string.ble_download_paused_desc));
                break;
            case STATE_OTA_ABORT_DATA_TRANSFER:
                Logger.debug("ContentValues", "##############V STATE_OTA_ABORT_DATA_TRANSFER ");
                hideOtaProgressbar();
                showMessageLog(getResources().getString(R.string.ble_download_cancelled_desc));
                break;
            case STATE_OTA_INIT_READ_CHALLENGE:
                showMessageLog(getResources().getString(R.string.ble_read_challenge_key));
                break;
            case STATE_OTA_WRITE_RESPONSE:
                showMessageLog(getResources().getString(R.string.ble_respond_challenge_key));
                break;
            case STATE_OTA_READ_CS_BLOCK:
                showMessageLog(getResources().getString(R.string.ble_read_cs_block));
                break;
            case STATE_OTA_RECONNECT_GATT:
                showMessageLog(getResources().getString(R.string.reconnect_gatt));
                break;
            default:
                break;
        }
    }

    /**
     * pos is the percentage and progress the bytes sent; pos 42 of total 20000 with progress 8400
     * shows "42%,total=20000,sent=8400 bytes".
     */
    @Override
    public void onOtaProgressUpdate(int pos, int total, int progress) {
        mProgressBar.setProgress(pos);
        String progressVal = String.format("%d", pos) + "%," + String.format("total=%d,sent=%d bytes", total, progress);
        mProgressingval.setText(progressVal);
    }

    @Override
    public void onBondStateUpdate(int state) {
        if (state == BtSmartService.MESSAGE_BONDED) {
            showMessageLog(getResources().getString(R.string.ble_bonded_state_desc));
        } else if (state == BtSmartService.MESSAGE_BONDING) {
            showMessageLog(getResources().getString(R.string.ble_bonding_desc));
        } else {
            showMessageLog(getResources().getString(R.string.ble_nobond_desc));
        }
    }

    /**
     * Status 0 asks for the next data chunk; status 1 configures the transfer, reads versions,
     * optionally writes four registers each followed by sendNext, then starts OTAU; other values
     * are only logged.
     */
    @Override
    public void onOtaTransferControlStatus(short value) {
        switch (value) {
            case 0: {
                OtaController controller = OtaController.getInstance();
                // Both chunk and setup actions run only while the controller is active, so
                // statuses arriving after a cancel are ignored.
                if (controller.isActive()) {
                    controller.sendNext();
                }
            }
            break;
            case 1: {
                OtaController controller = OtaController.getInstance();
                if (controller.isActive()) {
                    controller.configureTransfer();

                    controller.readVersion();
                    controller.readSoftwareVersion();

                    if (controller.isCsKeyReadAvailable()) {
                        controller.writeRegister(21, 0x01);
                        controller.sendNext();
                        controller.writeRegister(22, 0x02);
                        controller.sendNext();
                        controller.writeRegister(23, 0x11);
                        controller.sendNext();
                        controller.writeRegister(24, 0x12);
                        controller.sendNext();
                    }
                    // Called directly here; it posts setApplicaitonId and enableOtau to the UI
                    // thread.
                    onOtauStarted();
                }
            }
            break;
            default:
                switch (value) {
                    case 15:
                        showMessageLog(getResources().getString(R.string.bl_contransfer_control_inprogress));
                        break;
                    case 3:
                        showMessageLog(getResources().getString(R.string.bl_contransfer_control_paused));
                        break;
                    case 4:
                        showMessageLog(getResources().getString(R.string.bl_contransfer_control_completed));
                        break;
                    case 5:
                        showMessageLog(getResources().getString(R.string.bl_contransfer_control_failed));
                        break;
                    case 6:
                        showMessageLog(getResources().getString(R.string.bl_contransfer_control_aborted));
                        break;
                    default:
                        showMessageLog(getResources().getString(R.string.bl_contransfer_control_unknown));
                        break;
                }
                break;
        }
    }

    /**
     * Build id read from the device's CS block; it stays 0 until read and is reset on every
     * connect and disconnect.
     */
    private int mCSVersion = DEFAULT_CS_VERSION;
    /**
     * Loads the CS key segment definitions for a build id in the background; a non-empty list is
     * installed on the controller, and onPostExecute then refreshes CS blocks and version info so
     * block reading continues.
     */
    private class LoadCskeysFromXmlFileTask extends AsyncTask<Integer, Integer, Boolean> {
        private String mXmlFilepath;

        @Override
        protected Boolean doInBackground(Integer... params) {
            Logger.error("OTAUpdateActivity", "Cskey build id is:" + params[0]);
            // Only ids 1 through 99 are accepted; 0 or 100 returns false, and onPostExecute then
            // only logs an error.
            if (params[0] <= DEFAULT_CS_VERSION || params[0] >= MAX_CS_KEY_NUMBER) {
                Logger.debug("OTAUpdateActivity", "Cskey build id is not right," + params[0]);
                return false;
            }

            // An external database file at DEFAULT_PATH is parsed for the given build id; without
            // it the raw resource is parsed with id 0.
            File defaultCsKeyFile = new File(PsKeyDatabaseParser.DEFAULT_PATH);

            InputStream input = null;
            try {
                ArrayList<FirmwareSegment> segments;
                PsKeyDatabaseParser parser = new PsKeyDatabaseParser();
                // The resource string name is the default for the success log line and is replaced
                // by the file path when the external file is used.
                mXmlFilepath = getResources().getString(R.string.default_cskey_db_xml);
                if(defaultCsKeyFile.exists()) {
                    input = new FileInputStream(defaultCsKeyFile);
                    segments = (ArrayList<FirmwareSegment>) parser.parse(input, params[0]);
                    mXmlFilepath = defaultCsKeyFile.getPath();
                } else {
                    input = getResources().openRawResource(R.raw.cskey_db);
                    segments = (ArrayList<FirmwareSegment>) parser.parse(input, 0);
                }
                // Closed here on success; each catch block closes the stream on its own failure
                // path.
                input.close();

                if (segments != null && segments.size() > 0) {
                    OtaController.getInstance().setSegments(segments);
                } else {
                    return false;
                }
            } catch (FileNotFoundException e) {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        return false;
                    }
                }
                e.printStackTrace();
                return false;
            } catch (XmlPullParserException e) {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                showMessageLog(getResources().getString(R.string.loading_cskey_db_xml) + ":" + mXmlFilepath);
                OtaController.getInstance().refreshCsBlocks();
                OtaController.getInstance().refreshVersionInfo();
            } else {
                Logger.error("OtaUpdateActivity", getResources().getString(R.string.cskey_db_xml_io_error));
            }
        }
    }

    @Override
    public void onCsBlockData(byte[] data) {
        Logger.info("ContentValues", "################## `11111 ");
        // Blocks shorter than two bytes are ignored because the trim and build id cases read
        // data[0] and data[1].
        if (data == null || data.length == 0 || data.length == 1) {
            return;
        }
        CsBlockId blockId = OtaProtocol.currentCsBlock();
        if (blockId == null) {
            return;
        }
        // Once a build id is known, a larger id is ignored; with mCSVersion 12, buildId 15
        // returns, while with mCSVersion 0 any id is accepted.
        if (blockId == CsBlockId.READ_CS_BLOCK_BUILD_ID) {
            int buildId = (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
            if (mCSVersion < buildId && mCSVersion != DEFAULT_CS_VERSION) {
                return;
            }
        }
        switch (blockId) {
            case READ_CS_BLOCK_BT_ADDRESS:
                String address = "";
                // Bytes are written in reverse order as uppercase hex joined by colons, and the
                // trailing colon is dropped; data {0x56,0x34,0x12} becomes "12:34:56", the same
                // form BluetoothDevice.getAddress uses.
                for (int i = data.length - 1; i >= 0; --i) {
                    address += String.format("%02X:", data[i]);
                }
                mBtAddress = address.substring(0, address.length() - 1);
                setMergedCskeyValue(CsBlockId.READ_CS_BLOCK_BT_ADDRESS.getCode(), data);
                break;
            case READ_CS_BLOCK_XLST:
                // Little-endian 16-bit value; data {0x20,0x01} gives 0x0120, which is 288.
                mCrystalTrim = (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
                setMergedCskeyValue(CsBlockId.READ_CS_BLOCK_XLST.getCode(), data);
                break;
            case READ_CS_BLOCK_BUILD_ID:
                // Same little-endian decoding as the trim; this id selects the key database
                // entries to load.
                mCSVersion = (data[1] & 0xFF) << 8 | (data[0] & 0xFF);

                // the CS blocks are refreshed once the key database has been loaded
                new LoadCskeysFromXmlFileTask().execute(mCSVersion);
                return;
            case READ_CS_BLOCK_IDENTITY_ROOT:
                String iRoot = "";
                // The roots keep byte order in lowercase hex, so {0x0a,0xff} becomes "0aff".
                for (byte b : data) {
                    iRoot += String.format("%02x", b);
                }
                mIdentityRoot = iRoot;
                Logger.debug("ContentValues", "############################# READ_CS_BLOCK_IDENTITY_ROOT mIdentityRoot :value  : ");
                setMergedCskeyValue(CsBlockId.READ_CS_BLOCK_IDENTITY_ROOT.getCode(), data);
                break;
            case READ_CS_BLOCK_ENCRYPTION_ROOT:
                String eRoot = "";
                for (byte b : data) {
                    eRoot += String.format("%02x", b);
                }
                mEncryptionRoot = eRoot;
                setMergedCskeyValue(CsBlockId.READ_CS_BLOCK_ENCRYPTION_ROOT.getCode(), data);
                break;
            default:
                showMessageLog(getResources().getString(R.string.invalid_csblock_id));
                break;
        }
        // After each stored block the controller is asked on the UI thread to read the next one,
        // which chains the CS block reads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OtaController.getInstance().refreshCsBlocks();
                OtaController.getInstance().refreshVersionInfo();
            }
        });
    }

    /**
     * The controller's enable confirmation starts OTAU; the boolean value is not inspected.
     */
    @Override
    public void onOtauEnabled(boolean value) {
        OtaController.getInstance().startOtau();
        showMessageLog(getResources().getString(R.string.ota_started));
    }

    @Override
    public void onOtauStarted() {
        OtaUpdateActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setApplicaitonId();
                OtaController.getInstance().enableOtau();
            }
        });
    }

    /**
     * Key types 2 and 4 turn the user key on in the controller; every other type turns it off.
     */
    private void loadUserKeyConfiguration() {
        if ((mUserConfig.getKeyType() == 2) || (mUserConfig.getKeyType() == 4)) {
            OtaController.getInstance().setUserKeyEnabled(true);
        } else {
            OtaController.getInstance().setUserKeyEnabled(false);
        }
    }

    /**
     * Copies value into a fresh segment with the same name, address, index and size as the first
     * segment whose address equals the block code, then hands it to updateSegment; with no match
     * nothing changes, and a value that does not fit seg.data makes arraycopy throw, which is only
     * logged.
     */
    private void setMergedCskeyValue(int csBlockId, byte[] value) {
        ArrayList<FirmwareSegment> segments = OtaController.getInstance().getSegments();
        if (segments == null) {
            return;
        }
        try {
            for (FirmwareSegment segment : segments) {
                if (segment.address == csBlockId) {
                    FirmwareSegment seg = new FirmwareSegment(segment.name, segment.address, segment.index, segment.size);
                    System.arraycopy(value, 0, seg.data, 0, value.length);
                    OtaController.getInstance().updateSegment(seg);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.error("OtaUpdateActivity", "Reading CS Block throw exception!");
        }
    }

    /**
     * Returning false for the back key, both down and up, keeps it from reaching the activity, so
     * back cannot finish the screen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume; a download that completes while paused is not
        // seen by this receiver.
        unregisterReceiver(downloadReceiver);
    }



    /**
     * On API 23 and later the image is queued with DownloadManager and completion arrives through
     * downloadReceiver; on older versions it is fetched by ImageDownload, which starts the update
     * in onPostExecute.
     */
    private void BLEDownload(String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Uri downUri = Uri.parse(url);
                if (downloadManager == null)
                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);


                request = new DownloadManager.Request(downUri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

                List<String> paths = downUri.getPathSegments();

                File file = Environment.getExternalStoragePublicDirectory(PrefKeys.DOWNLOAD_DIR);
                file.mkdirs();
                // The destination name is the URL's last path segment, the same value stored in
                // mBLEFileName.
                request.setDestinationInExternalPublicDir(PrefKeys.DOWNLOAD_DIR, paths.get(paths.size() - 1));
                mBLEFileName = paths.get(paths.size() - 1);
                Download_Id = downloadManager.enqueue(request);
                Logger.debug("ContentValues", "BLEDownload mBLEFileName : " + mBLEFileName);

            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            try {

                Uri downUri = Uri.parse(url);
                if (downloadManager == null)
                    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                request = new DownloadManager.Request(downUri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

                List<String> paths = downUri.getPathSegments();
                mBLEFileName = paths.get(paths.size() - 1);
                Logger.debug("ContentValues", "BLEDownload mBLEFileName : " + mBLEFileName);

                new ImageDownload().execute(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Streams the URL into savePath/mBLEFileName in 1 KB chunks on a background thread; it returns
     * the saved path, or null if any step throws.
     */
    private class ImageDownload extends AsyncTask<String, Integer, String> {

        private String fileName;
        String savePath = Environment.getExternalStoragePublicDirectory(PrefKeys.DOWNLOAD_DIR).getPath();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... string_url) {
            int count;

            File file = new File(savePath);

            if(!file.exists()) file.mkdirs();

            String fileUrl = string_url[0];
            String sFileName = savePath + "/" + mBLEFileName;
            try {
                URL url = new URL(fileUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Forces the request to be sent before the body is read.
                connection.getResponseCode();

                File file2 = new File(sFileName);

                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(file2);

                byte[] data = new byte[1024];
                // potentially long write operation
                while ( (count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                }
                output.close();
                input.close();
                connection.disconnect();
                return sFileName;
            } catch (Exception e) {
                e.printStackTrace();

            }

            return null;
        }


        // Runs in the UI thread after doInBackground() finishes
        protected void onPostExecute(String result) {
            Logger.debug("ContentValues", "BLE DOWNLOAD_COMPLETE");
            // localfile is built from the MCU_BLE directory under /Android/data/<package> plus the
            // file name, the same directory the success path later deletes.
            File file = new File(Environment.getExternalStoragePublicDirectory("/Android/data/" + PrefKeys.PACKAGE_NAME) + "/MCU_BLE/" + mBLEFileName);
            localfile = Uri.fromFile(file);
            // A failed download starts no update; the write timeout then shows the failure screen.
            if (result != null) {
                startBleOTA();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Reacts only to ACTION_DOWNLOAD_COMPLETE broadcasts whose download id equals Download_Id,
     * then points localfile at the image and starts the update.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)
                    && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == Download_Id) {
                Logger.debug("ContentValues", "MCU DOWNLOAD_COMPLETE");
                File file = new File(Environment.getExternalStoragePublicDirectory("/Android/data/" + PrefKeys.PACKAGE_NAME) + "/MCU_BLE/" + mBLEFileName);
                localfile = Uri.fromFile(file);
                startBleOTA();
            }
        }
    };


    /**
     * Ends the flow as a timeout: pending controller work is cleared, BluetoothLeService is
     * re-enabled, and SuccessActivity opens with UPDATE_SUCCESS false and BLE_TIMEOUT true.
     */
    private Runnable WriteTimeout = new Runnable() {
        @Override
        public void run() {
            OtaController.getInstance().clearPending();


            BluetoothLeService.isServiceDisabled = false;
            Logger.debug("ContentValues", "WriteTimeout Timeout discover");

            Intent intent = new Intent(OtaUpdateActivity.this, SuccessActivity.class);
            intent.putExtra("UPDATE_SUCCESS", PrefsHelper.encodeBoolean(false));
            intent.putExtra("BLE_TIMEOUT", PrefsHelper.encodeBoolean(true));
            startActivity(intent);
            finish();

        }
    };
    /**
     * Removes the bond of the updated device after success by matching each bonded device's
     * address against mBtAddress; a failure on one device is logged and the loop goes on.
     */
    public void unPairDeviceDelete() {
        BluetoothAdapter btBleAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bluetoothDevices = btBleAdapter.getBondedDevices();

        if (bluetoothDevices.size() > 0) {
            for (BluetoothDevice device : bluetoothDevices) {
                Logger.debug("ContentValues","pairedDevices "+device.getAddress());
                Logger.debug("ContentValues","pairedDevices  mBtAddress: "+mBtAddress);
                try {
                    // mBtAddress is built in uppercase colon form, so an exact equals match works
                    // against getAddress.
                    if(device.getAddress().equals(mBtAddress)) {
                        // removeBond is not public API, so it is called through reflection
                        Method m = device.getClass()
                                .getMethod("removeBond", (Class[]) null);
                        m.invoke(device, (Object[]) null);
                    }

                } catch (Exception e) {Logger.debug("fail", e.getMessage());}

            }
        }
    }


}
