/*
 * Keeps one Bluetooth LE GATT link to a card alive as an Android service that clients both start
 * and bind to. connectToDevice opens an auto-connecting GATT client, the connection callback
 * starts service discovery, onServicesDiscovered enables notifications on the card's read
 * characteristic, and once the device is bonded an unlock command sequence runs through
 * CardStatusRequest. Card reads, notifications and write results go to the handler given to
 * setMessageHandler as integer codes with Bundles, while connection progress goes to the handler
 * given to setDeviceConnectHandler. A broadcast receiver follows pairing, bond, ACL and adapter
 * changes to retry, reconnect or tear down, and a 10 second connect timeout and a 5 second
 * discovery timeout start reconnects. A local broadcast starts the lost-card sequence, which sends
 * init and lock commands and clears stored preferences.
 */
package com.melvirix.ecard.sdk.core;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.common.GPSManager;
import com.melvirix.ecard.common.PrefKeys;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.network.ApiRequest;
import com.melvirix.ecard.network.ResponseListener;
import com.melvirix.ecard.sdk.command.CardStatusRequest;
import com.melvirix.ecard.sdk.command.StatusRequester;
import com.melvirix.ecard.sdk.firmware.listener.CardStatusListener;
import com.melvirix.ecard.sdk.protocol.BufferFactory;
import com.melvirix.ecard.sdk.protocol.CardCommands;
import com.melvirix.ecard.sdk.protocol.ReceiveBuffer;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Much of the connection state is static, so it is shared by every instance and can be read by
 * other classes without binding. The instance fields hold the retry counters, the flags that steer
 * the pairing and payment paths, and the handlers that carry results back to callers.
 */
public class BluetoothLeService extends Service {
    
    /**
     * Handed out by onBind so that clients in the same process can call the service's public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
    
    private final static String TAG = BluetoothLeService.class.getSimpleName();
    private int connectStep = 0;
    /**
     * Broadcast with the local broadcast manager only, because registerReceivers registers the
     * receiver for it there and not with the system. The receiver matches it with
     * contains("LOST_CARD_INIT_ACTION") rather than an exact comparison.
     */
    public static final String lostCardInitAction = PrefKeys.PACKAGE_NAME + ".LOST_CARD_INIT_ACTION";
    /**
     * Registered with the system receiver in registerReceivers. The receiver matches it with
     * contains("CARD_CONNECTED_ACTION") and reconnects when the GATT link is down.
     */
    public static final String cardConnectedAction = PrefKeys.PACKAGE_NAME + ".CARD_CONNECTED_ACTION";
    /**
     * The single active GATT client. connectToDevice closes the previous one before storing a new
     * one, and only closeGatt sets it to null. Most methods return early or reconnect when it is
     * null.
     */
    public static BluetoothGatt bluetoothGatt;
    /**
     * Set true after the CCC descriptor write, after a bonded discovery, or after a successful
     * unlock. Cleared on each disconnect and in closeGatt.
     */
    private static boolean isCardConnected = false;

    private SharedPreferences mPrefs;
    
    /**
     * The target address to connect with.
     */
    public static String targetAddress;

    private GPSManager mGPSManager;
    /**
     * true while a connection to the card is in progress or established
     */
    public static boolean isConnecting = false;
    /**
     * When true, the GATT connection callback and the broadcast receiver return early, and
     * requestLockUnlock sends nothing. The connection callback still records the new state before
     * it returns.
     */
    public static boolean isServiceDisabled = false;
    /**
     * Read by reconnectToLastDevice, which skips the reconnect when it is true, and by
     * onStartCommand, which tears down when it is true. onStartCommand resets it to false on API
     * levels below 23.
     */
    public static boolean isAclConnected = false;
    private boolean isPowerOn;
    /**
     * Stamped just before each characteristic write.
     */
    private long lastWriteTime;
    private BluetoothDevice bluetoothDevice;
    /**
     * Set to the saved partner address whenever reconnectToLastDevice starts a connection.
     */
    public String currentAddress;
    public static BluetoothAdapter bluetoothAdapter;
    /**
     * Told status 0 on every disconnect.
     */
    public static CardStatusListener statusListener;
    private BluetoothManager bluetoothManager;

    private LocalBroadcastManager localBroadcastManager;
    private RequestQueue mRequestQueue;
    /**
     * Static so that the static disconnectAndCancel can cancel notifications. It is assigned in
     * onCreate and again in onStartCommand. The disconnect path cancels notification id 100.
     */
    public static NotificationManager notificationManager;
    /**
     * Receives bare integer message codes about connection progress. Every sender checks for null,
     * so having no handler only silences those messages.
     */
    private Handler deviceConnectHandler;
    /**
     * Index 1 of DeviceAddressStore.getAddresses, refreshed by prefsChangeListener whenever the
     * "latest_addr" key changes.
     */
    private String latestAddress;
    /**
     * writeCharacteristic reconnects to this address when there is no GATT client. clearDeviceList
     * empties it, and connectToDevice then fails on the empty address and only logs.
     */
    public static String lastAddress = "";

    /**
     * Set true when a connection completes during a payment connection. Cleared as soon as
     * services are discovered.
     */
    public static boolean isReconnected = false;
    /**
     * When set, the next STATE_DISCONNECTED callback closes the GATT client and clears the flag.
     * While it is set, onServicesDiscovered does not mark the card connected or schedule an
     * unlock.
     */
    public static boolean isCloseRequested = false;
    private Handler internalHandler;
    private Handler servicesTimeoutHandler;
    /**
     * Receives the characteristic codes 4 to 7. setMessageHandler ignores null, so once set it can
     * only be replaced.
     */
    private Handler messageHandler;

    /**
     * The "My_DeviceAddress" preference, which the connection callback saves on each connect. It
     * is the address that the timeout tasks reconnect to.
     */
    private String partnerAddress = "";
    /**
     * True from the moment enableNotifications queues the CCC write until onDescriptorWrite sees
     * that write succeed.
     */
    private boolean isWaitingNotification;
    /**
     * Stays -1 until it is read from "BLE_MODE_SAVE", which defaults to 1. Values above 1 turn on
     * the connection notification and the position report sent on disconnect.
     */
    private int bleMode = -1;

    private boolean isSuspended = false;
    private Handler lockHandler = new Handler();
    private Handler lockUnlockHandler = new Handler();
    /**
     * Replaced by scheduleUnlock on each call and nulled after a successful unlock, so it only
     * ever holds the latest delayed unlock.
     */
    private Handler unlockHandler = new Handler();

    private int retryCount = 0;
    /**
     * Set when the system sends a pairing request. While it is set, the connect timeout is
     * cancelled and the not-supported disconnect and the unbonded code 14 are suppressed.
     * connectToDevice and the adapter STATE_ON path clear it.
     */
    private boolean isPairingRequested = false;
    /**
     * Counts failed unlock attempts. Values 0 to 3 allow another try, so the fifth consecutive
     * failure disconnects.
     */
    private int lockFailCount = 0;
    /**
     * Incremented by every connectToDevice call outside payment mode. It is reset on connect, on
     * disconnect, on a bonded discovery and on a successful unlock. The connect timeout compares
     * it with 3 to stop retrying.
     */
    private int connectFailCount = 0;
    /**
     * True only between a successful unlock and the next disconnect.
     */
    private boolean isLockUnlocked = false;
    private boolean isRetrying = false;
    /**
     * Set when a write finds the card service missing from the discovered services.
     */
    private boolean isServiceMissing = false;
    /**
     * Set when a bond state change arrives with reason 0. While it is set, a disconnect leaves the
     * pending connect timeout in place so that its retry still runs.
     */
    public boolean isBondRequested = false;

    /**
     * When true, timeouts do not disconnect, the services timeout is never armed, connection
     * attempts do not count as failures, and several adapter events are reported to
     * deviceConnectHandler.
     */
    public boolean isConnectingPayment = false;
    public int lastStatus = -1;
    /**
     * The last newState passed to onConnectionStateChange, used to drop repeated identical
     * callbacks. connectToDevice resets it to -1 so that a new attempt always reports.
     */
    public int connectionState = -1;
    /**
     * Set when a bond state broadcast finds the adapter off. The next disconnectGatt uses the flag
     * up instead of calling disconnect.
     */
    public boolean isBluetoothOff = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate");
        // The request queue is created here and again on every onStartCommand, so later reports go
        // through the newest queue.
        mRequestQueue = Volley.newRequestQueue(this);
        internalHandler = new Handler();
        servicesTimeoutHandler = new Handler();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Index 1 of the stored addresses is the latest card address; the listener registered on
        // the next line keeps it current.
        latestAddress = DeviceAddressStore.getAddresses(this)[1];
        DeviceAddressStore.registerListener(this, prefsChangeListener);
        // The adapter must be obtained before registerReceivers, because registerReceivers starts
        // discovery on it. bleMode is still -1 at this point, so initBluetooth's cancel branch is
        // not taken before notificationManager is assigned below.
        initBluetooth();
        registerReceivers();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    private SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Only the "latest_addr" key is watched; other preference changes are ignored.
            if ("latest_addr".equals(key)) {
                latestAddress = DeviceAddressStore.getAddresses(BluetoothLeService.this)[1];
            }
        }
    };
    
    /**
     * Accepts null, which silences all connection-progress codes.
     */
    public void setDeviceConnectHandler(Handler handler) {
        deviceConnectHandler = handler;
    }
    
    public BluetoothGatt getGatt() {
        return bluetoothGatt;
    }
    
    public void setMessageHandler(Handler handler) {
        if (handler != null)
            messageHandler = handler;
    }
    
    /**
     * Reflects the static flag, so it reports the same answer for every bound client.
     */
    public boolean isConnected() {
        return isCardConnected;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    
    private final IBinder binder = new LocalBinder();
    
    /**
     * Initializes a reference to the local Bluetooth adapter.
     * 
     * @return Return true if the initialization is successful.
     */
    private boolean initBluetooth() {
        Logger.debug(TAG, "initBluetooth");
        // The manager is looked up only once and then reused. The adapter below is fetched again
        // on every call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.v(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.v(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        Logger.debug(TAG, "Initialized BluetoothAdapter");
        if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON
                || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            // Cancels notification 100 only when bleMode is above 1. Called from onCreate, bleMode
            // is still -1, so nothing is cancelled.
            if (bleMode > 1) {
                notificationManager.cancel(100);
            }
        }
        
        return true;
    }
    
    /**
     * Disconnects an existing connection or cancel a pending connection. The
     * disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnectGatt() {

        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.error(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // When the adapter was seen turning off, the disconnect call is skipped and the flag is
        // consumed, so the following call disconnects normally.
        if (!isBluetoothOff) {
            bluetoothGatt.disconnect();
        } else {
            isBluetoothOff = false;
        }
        
        // cancelAll removes every notification this app has posted, not just the connection
        // notification with id 100.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }
    
    /**
     * Static form used by the timeout tasks and the lock paths. It always calls disconnect,
     * ignores isBluetoothOff, swallows exceptions and keeps the GATT object open, so
     * connectToDevice is what later closes it.
     */
    public static void disconnectAndCancel() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.error(TAG, "BluetoothAdapter not initialized");
            return;
        }
        try {

            bluetoothGatt.disconnect();
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Forgets the card addresses the service would reconnect to (logout). */
    public static void clearDeviceList() {
        lastAddress = "";
        targetAddress = null;
    }

    /**
     * After using a given BLE device, the {@code BluetoothGatt#close()} method
     * is called to ensure that resources are released properly.
     */
    public void closeGatt() {
        if (bluetoothGatt == null) {
            Logger.v(TAG, "ERROR, mBluetoothGatt == null");
            return;
        }
        
        bluetoothGatt.close();
        bluetoothGatt = null;
        isCardConnected = false;
        isWaitingNotification = false;
        isConnecting = false;
    }
    
    /**
     * Returns null both when there is no client and when the service has not been discovered on
     * the current one.
     */
    public BluetoothGattService getService(UUID uuid) {
        if (bluetoothGatt == null)
            return null;
        else
            return bluetoothGatt.getService(uuid);
    }
    
    /**
     * Sends only the what code with no payload. The message is dropped if no message handler was
     * set.
     */
    private void notifyHandler(int message) {
        Logger.v("sendMessage 1", "in");

        if (messageHandler != null) {
            Message.obtain(messageHandler, message).sendToTarget();
        }
    }
    
    private void notifyHandlerWithData(int message, Bundle bundle) {
        Logger.v("sendMessage 2", "in");

        if (messageHandler != null) {
            // The bundle is attached both as obj and as data, so receivers can read it either way.
            Message msg = Message.obtain(messageHandler, message, bundle);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }
    
    /**
     * Enables or disables notification for a given
     * {@code BluetoothGattCharacteristic}. If it is, install
     * {@code BluetoothGattDescriptor}.
     */
    private boolean setNotificationEnabled(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Notification is first enabled locally on the client. Only if that succeeds is the Client
        // Characteristic Configuration descriptor written to the card; the card pushes values only
        // after that write.
        if (isBleNotEnabled(characteristic, enabled))
            return false;
        
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattAttributes.UUID_CCC);
        
        Logger.error(TAG, "BluetoothAdapter not initialized : " + enabled);
        Logger.error(TAG, "BluetoothAdapter not initialized  BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : "
                + BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        Logger.error(TAG, "BluetoothAdapter not initialized BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE :");
        if (descriptor != null) {
            try {
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The return value only means the write was queued. Its completion arrives in
            // onDescriptorWrite, which finishes the connection when isWaitingNotification is set.
            return bluetoothGatt.writeDescriptor(descriptor);
        } else {
            return false;
        }
    }

    /**
     * True means failure here: no adapter, no client, or the local enable call returned false. A
     * Throwable from that call is logged and falls through to false, so the descriptor write still
     * goes ahead.
     */
    private boolean isBleNotEnabled(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.error(TAG, "BluetoothAdapter not initialized");
            return true;
        }
        
        try {
            if (!bluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
                return true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Requires an existing GATT client because getGatt().getServices() is dereferenced directly;
     * it is called from onServicesDiscovered, where one exists. Both card characteristics must be
     * present, but only the read characteristic gets notifications enabled.
     */
    public boolean enableNotifications() {
        BluetoothGattService cardService = getService(GattAttributes.BLE_CARD_SERVICE);
        List<BluetoothGattService> mBluetoothGattServices = getGatt().getServices();
        for (BluetoothGattService gattServices : mBluetoothGattServices) {
            Logger.v(TAG, "Service UUID Found: " + gattServices.getUuid().toString());
        }
        if (cardService == null) {
            Logger.v(TAG, "ERROR, setEnabledNotificationInternal: cardService == NULL.");
            return false;
        } else {
            BluetoothGattCharacteristic mReadCharacteristic = cardService.getCharacteristic(GattAttributes.UUID_CARD_READ);
            BluetoothGattCharacteristic mWriteCharacteristic = cardService.getCharacteristic(GattAttributes.UUID_CARD_WRITE);
            Logger.info(TAG, "read : " + mReadCharacteristic + ", write : " + mWriteCharacteristic);
            List<BluetoothGattCharacteristic> mcharac = cardService.getCharacteristics();
            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : mcharac) {
                Logger.v(TAG, "Service BluetoothGattCharacteristic UUID Found: "
                        + bluetoothGattCharacteristic.getUuid().toString());
            }
            for (BluetoothGattService gattServices : mBluetoothGattServices) {
                Logger.v(TAG, "Service UUID Found: " + gattServices.getUuid().toString());
            }
            if ((mReadCharacteristic == null) || (mWriteCharacteristic == null)) {
                Logger.v(TAG, "ERROR, setEnabledNotificationInternal: Char == NULL.");
                return false;
            } else {
                // The result becomes isWaitingNotification, so true means the CCC write is pending
                // and the card is not yet counted as connected.
                boolean enabled = setNotificationEnabled(mReadCharacteristic, true);
                Logger.info(TAG, "enabled noti : " + enabled);
                return enabled;
            }
        }
    }
    
    /**
     * Implements callback methods for GATT events that the app cares about. For
     * example, connection change and services discovered.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.debug(TAG, "onConnectionStateChange: " + status + " -> " + newState);

            // Drops a callback that repeats the previous state. For example, a second
            // STATE_DISCONNECTED in a row returns here. Because connectToDevice resets the value
            // to -1, the first callback of each new attempt always gets through.
            if (connectionState == newState) {
                return;
            } else {
                connectionState = newState;
            }
            if (isServiceDisabled) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectFailCount = 0;
                // Adopts the client from the callback, which is the one connectGatt returned.
                bluetoothGatt = gatt;
                Logger.v(TAG, "onConnectionStateChange:BluetoothProfile.STATE_CONNECTED ");
                // Discovery is started from the main looper. Its result is only logged; the real
                // outcome arrives in onServicesDiscovered.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        boolean isDiscover = false;
                        try {
                            isDiscover = bluetoothGatt.discoverServices();
                            Logger.info(TAG, "Discover Services started: " + isDiscover);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                Logger.v(TAG, "onConnectionStateChange:BluetoothProfile.STATE_CONNECTED  isDiscover : " );

                mPrefs = PrefsHelper.getPreferences(getApplicationContext());
                SharedPreferences.Editor editor = mPrefs.edit();

                // Saves the connected card's address as "My_DeviceAddress". reconnectToLastDevice
                // and onStartCommand later read it back as partnerAddress. bluetoothDevice is the
                // device passed to the last connectToDevice call.
                if (bluetoothDevice != null && bluetoothDevice.getAddress() != null) {
                    Logger.debug(TAG, "onConnectionStateChange getAddress : " + bluetoothDevice.getAddress());
                    editor.putString("My_DeviceAddress", bluetoothDevice.getAddress().toString());
                    editor.putString("My_DeviceName", bluetoothDevice.getName());
                    editor.commit();
                }

                Logger.v(TAG, "onConnectionStateChange:BluetoothProfile.isConnectingBpayActivity :  " + isConnectingPayment);

                // During a payment connection the connect timeout stays pending and no discovery
                // timeout is armed. Otherwise the 10 second connect timeout is replaced by a 5
                // second discovery timeout, which onServicesDiscovered cancels.
                if (isConnectingPayment) {
                    isReconnected = true;
                    Logger.v(TAG, "onConnectionStateChange:isReConnected  :  "+isReconnected);
                } else {
                    Logger.v(TAG, "onConnectionStateChange:sssssssssssssssssssss.isConnectingBpayActivity :  " + isConnectingPayment);
                    if (internalHandler != null) {
                        internalHandler.removeCallbacks(connectTimeoutTask);
                    }

                    if (servicesTimeoutHandler != null) {
                        servicesTimeoutHandler.postDelayed(servicesDiscoveredTimeoutTask, 5000);
                    }
                }
                
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectFailCount = 0;
                Logger.v(TAG, "onConnectionStateChange:BluetoothProfile.isBLE_Disconnected_close :  " + isCloseRequested);
                // A close requested by the lost-card or lock path happens here, once the
                // disconnect has been confirmed, and the request is consumed.
                if (isCloseRequested) {
                    closeGatt();
                    isCloseRequested = false;
                }
                Logger.v(TAG, "onConnectionStateChange:BluetoothProfile.STATE_DISCONNECTED :  ");

                // Stops any unlock that was queued on lockHandler for the link that just dropped.
                if (lockHandler != null) {
                    lockHandler.removeCallbacks(lockUnlockTask);
                }
                
                mPrefs = PrefsHelper.getPreferences(getApplicationContext());
                // bleMode is re-read on every disconnect, defaulting to 1. The connection-state
                // query below is only logged.
                bleMode = mPrefs.getInt("BLE_MODE_SAVE", 1);
                int intConnectedStatus = bluetoothManager.getConnectionState(getBluetoothDevice(),
                        BluetoothProfile.GATT_SERVER);
                Logger.v(TAG, "STATE_DISCONNECTED intConnectedStatus :  " + intConnectedStatus);
                // In mode 2 or higher, a disconnect also triggers one location update and position
                // report.
                if (bleMode > 1) {
                    BluetoothLeService.notificationManager.cancel(100);
                    stopGpsAndReport();
                } else {
                    notificationManager.cancel(100);
                }
                Logger.v(TAG, "onConnectionStateChange:BluetoothProfile.STATE_DISCONNECTED :  ");

                // When a bond was requested, the pending connect timeout is kept so that its
                // reconnect still runs after the bond change.
                if (internalHandler != null && !isBondRequested) {
                    internalHandler.removeCallbacks(connectTimeoutTask);
                }

                // Tells in-process listeners that the card is off, then posts code 2 and status 0
                // before the connection flags are cleared.
                broadcastPowerState(false);
                if (deviceConnectHandler != null) {

                    Message.obtain(deviceConnectHandler, 2).sendToTarget();
                }

                isLockUnlocked = false;
                if (statusListener != null) {
                    statusListener.onStatusChanged(0);
                }
                isConnecting = false;
                isCardConnected = false;
                
                
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Logger.v(TAG, "onConnectionStateChange:BluetoothProfile.STATE_CONNECTING ");
            }

        }
        
        // Does nothing while a pairing request is pending. Otherwise it posts code 8 and
        // disconnects without closing the client.
        private void disconnectNotSupportCard() {

            if (isPairingRequested) {

                return;
            }

            if (deviceConnectHandler != null) {
                Logger.v(TAG, "ERROR, disconnectNotSupportCard: not support card");
                Message.obtain(deviceConnectHandler, 8).sendToTarget();
            }
            disconnectGatt();
            Logger.v(TAG, "ERROR, disconnectNotSupportCard: not support card");
        }


        
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.v(TAG, "onServicesDiscovered: " + status + " isParingRequest ; " + isPairingRequested);
            isReconnected = false;

            if (internalHandler != null) {
                internalHandler.removeCallbacks(connectTimeoutTask);
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                isWaitingNotification = enableNotifications();

                Logger.v(TAG, "ERROR, disconnectNotSupportCard: mIsWaitNotificationOn : " + isWaitingNotification);
                if (isWaitingNotification) {
                    // A device whose name contains "BOOTLOADER" gets code 1 and both timeouts
                    // cancelled, but no unlock and no notification.
                    if (bluetoothGatt.getDevice().getName() != null && bluetoothGatt.getDevice().getName().toUpperCase().contains("BOOTLOADER")) {

                        if (internalHandler != null) {
                            internalHandler.removeCallbacks(connectTimeoutTask);
                        }

                        if (servicesTimeoutHandler != null) {

                            servicesTimeoutHandler.removeCallbacks(servicesDiscoveredTimeoutTask);
                        }
                        if (deviceConnectHandler != null) {

                            Message.obtain(deviceConnectHandler, 1).sendToTarget();
                        }

                    } else {

                        Logger.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ 3ddddddddddddddddd: ");

                        showBleNotification();
                        if (internalHandler != null) {

                            internalHandler.removeCallbacks(connectTimeoutTask);
                        }

                        if (servicesTimeoutHandler != null) {
                            servicesTimeoutHandler.removeCallbacks(servicesDiscoveredTimeoutTask);
                        }
                        // Only a bonded device that is not being closed is marked connected and
                        // has its unlock scheduled. An unbonded device posts code 14 unless
                        // pairing is pending; its unlock then waits for the bond broadcast path.
                        if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED && !isCloseRequested) {
                            isConnecting = true;
                            isCardConnected = true;
                            lockFailCount = 0;
                            connectFailCount = 0;
                            Logger.info(TAG, "cccccccccccc intFailCount : ");
                            scheduleUnlock();

                        } else {

                            Logger.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ 999999999999999999999: ");

                            if (!isPairingRequested && deviceConnectHandler != null) {
                                Logger.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ 333333333333  mDeviceConnectHandler : ");

                                Message.obtain(deviceConnectHandler, 14).sendToTarget();
                            }
                        }

                    }
                } else {
                    if (bluetoothGatt.getDevice().getName() != null && bluetoothGatt.getDevice().getName().toUpperCase().contains("BOOTLOADER")) {

                        if (internalHandler != null) {

                            internalHandler.removeCallbacks(connectTimeoutTask);
                        }

                        if (servicesTimeoutHandler != null) {

                            servicesTimeoutHandler.removeCallbacks(servicesDiscoveredTimeoutTask);
                        }
                        if (deviceConnectHandler != null) {

                            Message.obtain(deviceConnectHandler, 1).sendToTarget();
                        }
                    } else {
                        // A normal device whose notifications could not be enabled is disconnected
                        // as unsupported. Both timeouts are then removed, so no automatic retry
                        // follows from here.
                        disconnectNotSupportCard();
                        Logger.v(TAG, "ERROR, disconnectNotSupportCard: E443333333333333333333 ");
                        if (internalHandler != null) {

                            internalHandler.removeCallbacks(connectTimeoutTask);
                        }

                        if (servicesTimeoutHandler != null) {

                            servicesTimeoutHandler.removeCallbacks(servicesDiscoveredTimeoutTask);
                        }
                    }
                }
                if (deviceConnectHandler != null) {
                    Logger.debug(TAG, "##### onServicesDiscovered: " + status);
                }
            } else {
                Logger.error(TAG, "onServicesDiscovered received: " + status);

                try {
                    // Pauses 1.4 s on the callback thread and then starts discovery again. Every
                    // failed status repeats this pause and retry.
                    Thread.sleep(1400);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                bluetoothGatt.discoverServices();

                Logger.v(TAG, "onServicesDiscovered: failed discover!!");
            }
        }
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped without a message to the handler.
            if (status != BluetoothGatt.GATT_SUCCESS) {

                return;
            }
            Bundle bundle = new Bundle();
            // Keys "CVAL", "SERVUUID" and "CHARUUID" carry the raw bytes and the service and
            // characteristic UUIDs, sent as code 4.
            bundle.putByteArray("CVAL", characteristic.getValue());
            bundle.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService()
                    .getUuid()));
            bundle.putParcelable("CHARUUID", new ParcelUuid(characteristic.getUuid()));

            Logger.v(TAG, "111111111  " + "MSG_CHARACTERISTIC_VALUE");

            notifyHandlerWithData(4, bundle);

        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            Logger.info(TAG, "onCharacteristicChanged");
            Bundle bundle = new Bundle();
            bundle.putByteArray("CVAL", characteristic.getValue());
            bundle.putParcelable("SERVUUID", new ParcelUuid(characteristic.getService()
                    .getUuid()));
            bundle.putParcelable("CHARUUID", new ParcelUuid(characteristic.getUuid()));
            Logger.v(TAG, "222222  " + "MSG_CHARACTERISTIC_VALUE");

            notifyHandlerWithData(4, bundle);
        }
        
        
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.info(TAG, "onCharacteristicWrite " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Bundle bundle = new Bundle();
                notifyHandlerWithData(5, bundle);
            } else {
                Logger.v(TAG, "ERROR, onCharacteristicWrite: status = " + status + ", characteristic = "
                        + characteristic.toString());
                notifyHandler(6);
            }
        }
        
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.info(TAG, "onDescriptorRead " + status);
        }
        
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.info(TAG, "onDescriptorWrite " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyHandler(7);
            }
            
            if (isWaitingNotification && status == BluetoothGatt.GATT_SUCCESS && GattAttributes.UUID_CCC.equals(descriptor.getUuid())) {
                isCardConnected = true;
                isConnecting = true;
                isWaitingNotification = false;
                Logger.info(TAG, "onDescriptorWrite: Connected Card..");
            }
        }
    };

    /**
     * Posted 10 s after each connectGatt, and 10 ms after an unlock failure in payment mode. With
     * a connect handler and outside payment mode, it disconnects and retries while
     * connectFailCount is at most 3. If nothing resets the count, the calls reach 1, 2 and 3 and
     * retry, and at 4 the retries stop.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.v(TAG, "123 Timeout discover");

            if (deviceConnectHandler != null) {
                Logger.v(TAG, "1111111111111111111111111111111111");
                if (!isPairingRequested) {
                    Message.obtain(deviceConnectHandler, 9).sendToTarget();
                }

                if (!isConnectingPayment) {
                    Logger.info(TAG, "Timeout discover");
                    disconnectAndCancel();
                    if (connectFailCount <= 3) {

                        connectToDevice(partnerAddress);
                    }
                }

                Logger.info(TAG, "1234 Timeout discover isConnectingBpayActivity : " + isConnectingPayment);
            } else {
                // Without a connect handler, retries continue while the count is below 3, or
                // always in payment mode. For example, counts 1 and 2 retry and count 3 stops.
                Logger.info(TAG, "Timeout discover intConnectFailCount : " + connectFailCount);
                Logger.info(TAG, "Timeout discover isConnectingBpayActivity : " + isConnectingPayment);
                if (isConnectingPayment || connectFailCount < 3) {
                    connectToDevice(partnerAddress);
                } else {
                    return;
                }

            }

        }
    };

    /**
     * Armed for 5 s after a non-payment connection and cancelled by onServicesDiscovered. It
     * reconnects with no count check, although connectToDevice still increments connectFailCount.
     */
    private Runnable servicesDiscoveredTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.v(TAG, "mServicesDiscoveredTimeout  ");
            if (!isConnectingPayment) {
                Logger.info(TAG, "Timeout discover");
                disconnectAndCancel();
                connectToDevice(partnerAddress);
            }
        }
    };




    /**
     * Registered with the system for device and adapter broadcasts and with the local broadcast
     * manager for the lost-card action. It returns immediately while the service is disabled.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            
            Logger.v(TAG, "mParingReceiver  333444 onReceive : " + action);
            if (isServiceDisabled) {
                return;
            }
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                // Marks pairing as pending and cancels the connect timeout, so that the timeout
                // cannot disconnect and reconnect while pairing is under way.
                isPairingRequested = true;

                if (internalHandler != null) {
                    internalHandler.removeCallbacks(connectTimeoutTask);
                }

                Logger.v(TAG, " ACTION_PAIRING_REQUEST isParingRequest : " + isPairingRequested);


            } else if (action.contains("CARD_CONNECTED_ACTION")) {

                Logger.v(TAG, " CARD_CONNECTED_ACTION isParingRequest : "  );
                // Reconnects unless the stored device already reports a GATT connection. With no
                // device yet, it reconnects unconditionally.
                if(bluetoothDevice != null){
                    try {

                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        int connected = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT_SERVER);

                        if(connected != BluetoothProfile.STATE_CONNECTED){
                            reconnectToLastDevice();
                        }

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }else {
                    reconnectToLastDevice();
                }

            } else if (action.contains("LOST_CARD_INIT_ACTION")) {
                Logger.v(TAG, "mParingReceiver onReceive  LOST_CARD_INIT_ACTION: " + action);
                BluetoothLeService.this.handleLostCard();

            }  else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.v(TAG, "mParingReceiver  " + remoteDevice.getName() + "\n" + remoteDevice.getAddress());
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Logger.v(TAG, "mParingReceiver  ACTION_ACL_CONNECTED  333333");

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Logger.v(TAG, "mParingReceiver  ACTION_ACL_DISCONNECTED  22222222");
                // The reason extra defaults to Integer.MIN_VALUE and is only logged. Only payment
                // mode reports the disconnect, with code 2.
                int intAction = intent.getIntExtra("android.bluetooth.device.extra.REASON", -2147483648);
                Logger.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ ACTION_ACL_DISCONNECTED  reason : " + intAction);
                if (deviceConnectHandler != null) {
                    if (isConnectingPayment) {
                        
                        Message.obtain(deviceConnectHandler, 2).sendToTarget();
                    }
                    
                }

                
                
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                if (bluetoothAdapter == null) {
                    return;
                }
                
                // Reason 0 on a bond change makes the service drop the bond and disconnect. It
                // then posts code 14 and skips the adapter-state switch.
                int intAction = intent.getIntExtra("android.bluetooth.device.extra.REASON", 999);

                Logger.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ mParingReceiver  reason : " + intAction);

                Logger.v(TAG, "mParingReceiver  STATE_OSSSSSSSSSSSN : " + bluetoothAdapter.getState());
                if (intAction == 0) {
                    isBondRequested = true;
                    Logger.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ 1111111111111  reason : " + intAction);
                    removeBondAndDisconnect();
                    if (internalHandler != null) {

                        Logger.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ 222222222222222  mInternalHandler : ");
                    }
                    internalHandler.removeCallbacks(connectTimeoutTask);
                    if (deviceConnectHandler != null) {

                        Logger.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ 333333333333  mDeviceConnectHandler : ");

                        Message.obtain(deviceConnectHandler, 14).sendToTarget();
                    }
                    
                    return;
                }
                
                // The switch is on the adapter's state, not on the new bond state. With the
                // adapter on and pairing pending, a bonded device goes on to the unlock; an
                // unbonded one clears the pairing and connecting flags.
                switch (bluetoothAdapter.getState()) {
                    case BluetoothAdapter.STATE_ON:
                        Logger.v(TAG, "222222 222222 222222 mParingReceiver  STATE_ON ");
                        mPrefs = PrefsHelper.getPreferences(getApplicationContext());
                        boolean isBLE_ON = mPrefs.getBoolean(PrefKeys.KEY_BLE_ON, false);
                        Logger.v(TAG, "222222 222222 222222 mParingReceiver  STATE_ON : " + isBLE_ON);
                        if (isBLE_ON) {

                            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        }
                        if (deviceConnectHandler != null) {
                            if (isPairingRequested) {
                                Logger.v(TAG, "2isParingRequest : " + isPairingRequested);
                                if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                                    isConnecting = true;
                                    lockFailCount = 0;
                                    connectFailCount = 0;
                                    isPairingRequested = false;
                                    Logger.info(TAG, "dddddddddddddddd intFailCount : ");
                                    scheduleUnlock();
                                } else {
                                    Logger.v(TAG, "mIsConnecting false : " + isConnecting);
                                    isPairingRequested = false;
                                    isConnecting = false;
                                }
                            } else {
                                if (deviceConnectHandler != null) {
                                    if (isConnectingPayment) {
                                        
                                        Message.obtain(deviceConnectHandler, 1)
                                                .sendToTarget();
                                    }
                                }
                            }
                            
                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Logger.v(TAG, "mParingReceiver  STATE_OFF ");
                        if (deviceConnectHandler != null) {
                            if (isConnectingPayment) {
                                
                                Message.obtain(deviceConnectHandler, 2)
                                        .sendToTarget();
                            }
                            
                        }
                        connectFailCount = 0;
                        // Recorded so that the next disconnectGatt skips its disconnect call.
                        isBluetoothOff = true;
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Logger.v(TAG, "mParingReceiver  STATE_TURNING_OFF ");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Logger.v(TAG, "mParingReceiver  STATE_TURNING_ON ");
                        if (deviceConnectHandler != null) {
                            if (isConnectingPayment) {
                                
                                Message.obtain(deviceConnectHandler, 10)
                                        .sendToTarget();
                            }
                            
                        }
                        break;
                    default:
                        
                        break;
                }
                
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && bluetoothAdapter != null) {
                switch (bluetoothAdapter.getState()) {
                    case BluetoothAdapter.STATE_ON:
                        Logger.v(TAG, "ACTION_STATE_CHANGED mParingReceiver  STATE_ON ");

                        mPrefs = PrefsHelper.getPreferences(getApplicationContext());
                        boolean isBLE_ON = mPrefs.getBoolean(PrefKeys.KEY_BLE_ON, false);


                        // Reconnects from the saved partner address only when the BLE_ON
                        // preference is set. lastAddress decides only whether an exception from
                        // that reconnect is caught here.
                        if (isBLE_ON) {

                            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

                            if(lastAddress != null && !lastAddress.equals("")) {
                                try {

                                    reconnectToLastDevice();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                reconnectToLastDevice();
                            }

                        }
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Logger.v(TAG, "ACTION_STATE_CHANGED mParingReceiver  STATE_OFF ");

                        try {

                            // Called when the adapter goes off. If the bond broadcast already set
                            // isBluetoothOff, this call only clears that flag.
                            disconnectGatt();
                            if (deviceConnectHandler != null) {
                                if (isConnectingPayment) {
                                    
                                    Message.obtain(deviceConnectHandler, 2)
                                            .sendToTarget();
                                }
                                
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Logger.v(TAG, "ACTION_STATE_CHANGED mParingReceiver  STATE_TURNING_OFF ");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Logger.v(TAG, "ACTION_STATE_CHANGED mParingReceiver  STATE_TURNING_ON ");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private Runnable gpsReportTask = new Runnable() {
        @Override
        public void run() {
            Logger.info(TAG, "Timeout discover");
            Logger.info(TAG, "Timeout discover");
            mGPSManager.updateLocation();
            reportPosition();
        }
    };

    /**
     * Runs the unlock request; the disconnect path removes it from lockHandler.
     */
    private Runnable lockUnlockTask = new Runnable() {
        @Override
        public void run() {
            requestLockUnlock();
        }
    };

    /**
     * Needs bluetoothManager to be set, and refreshes the static adapter from it. It does nothing
     * when no address is saved or the ACL flag is set.
     */
    private void reconnectToLastDevice() {

        mPrefs = PrefsHelper.getPreferences(this);
        partnerAddress = mPrefs.getString("My_DeviceAddress", "");
        Logger.v(TAG, "ERROR, requestConnectionPriority: STATE_ON  partnerDevAdd : " + partnerAddress);

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (!partnerAddress.equals("") && !isAclConnected) {

            connectToDevice(partnerAddress);
            currentAddress = partnerAddress;
            connectStep = 1;

        }
    }



    /**
     * Only a "result" value of "200" or "911" is recognised, and either is only logged. A response
     * that is not JSON is logged and ignored.
     */
    private void reportPosition() {
        sendPosition(new ResponseListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Logger.v(TAG, "onErrorResponse " + error.toString());
            }

            @Override
            public void onResponse(Object response) {

                Logger.v(TAG, "onResponse " + response.toString());

                JSONObject jobj;
                try {
                    jobj = new JSONObject(response.toString());

                    String strResult = jobj.getString("result");

                    if ("200".equals(strResult)) {
                        Logger.v(TAG, "onResponse  OK");

                    } else if ("911".equals(strResult)) {
                        Logger.v(TAG, "onResponse  Fail");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }
        });
    }

    /**
     * Builds a JSON body with "lat", "lng", the reverse-geocoded "address" and the local "time" as
     * yyyy-MM-dd HH:mm:ss in the default time zone. If the JSON fails, an empty body is still
     * posted.
     */
    private void sendPosition(ResponseListener listener) {

        JSONObject jsonBody = new JSONObject();
        String mReqestBody;
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            Date strDate = new Date();
            String mNow = dateFormatter.format(strDate);

            jsonBody.put("lat", mGPSManager.getLatitude());
            jsonBody.put("lng", mGPSManager.getLongitude());
            String mAddress = EcardUtils.getAddressFromLocation(this, mGPSManager.getLatitude(), mGPSManager.getLongitude());
            Logger.v(TAG, "#### mAddress : " + mAddress);
            jsonBody.put("address", mAddress);
            jsonBody.put("time", mNow);
            mReqestBody = jsonBody.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            mReqestBody = "";
        }

        ApiRequest apiRequest = new ApiRequest(this, Request.Method.POST, "https://position-service.example/api/sendposition", mReqestBody, listener);
        // Volley runs the POST asynchronously and delivers the response to the listener later.
        mRequestQueue.add(apiRequest);
    }

    
    /**
     * Despite the name, it refreshes the location and sends one report. The work runs on the main
     * looper and is skipped while onStartCommand has not yet created the GPS manager.
     */
    private void stopGpsAndReport() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {

                    Logger.v(TAG, "mGPSManager :" + mGPSManager);
                    if (mGPSManager != null) {
                        mGPSManager.updateLocation();
                        reportPosition();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * A local broadcast, so it reaches only receivers in this app's process; the flag travels in
     * "extra.POWER".
     */
    private void broadcastPowerState(boolean isOn) {
        isPowerOn = isOn;
        
        Intent intent = new Intent("action.SMC_POWER");
        intent.putExtra("extra.POWER", isOn);
        localBroadcastManager.sendBroadcast(intent);
    }

    public boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] value) {

        // With no client, it starts a reconnect to lastAddress and returns false, so the caller
        // must write again once connected.
        if (bluetoothAdapter == null || bluetoothGatt == null) {

            Logger.v(TAG, "ERROR, writeCharacteristic: mBluetoothAdapter == null!!! : " + bluetoothAdapter);
            Logger.v(TAG, "ERROR, writeCharacteristic:mBluetoothGatt  == characteristicUuid!!! : " + characteristicUuid);
            Logger.v(TAG, "ERROR, writeCharacteristic:mBluetoothGatt  == serviceUuid!!! : " + serviceUuid);
            connectToDevice(lastAddress);
            return false;
        }
        BluetoothGattService gattService = bluetoothGatt.getService(serviceUuid);
        if (gattService == null) {
            
            Logger.v(TAG, "ERROR, 333 writeCharacteristic: gattService == null!!!");
            isServiceMissing = true;
            return false;
        }
        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(characteristicUuid);
        if (gattChar == null) {
            
            Logger.v(TAG, "ERROR, writeCharacteristic: characteristic == null!!!");
            return false;
        }

        gattChar.setValue(value);
        lastWriteTime = System.currentTimeMillis();
        // True means only that the write was queued. Android GATT runs one operation at a time, so
        // a second write before onCharacteristicWrite fires can return false. The result arrives
        // as code 5 or 6.
        boolean ret = bluetoothGatt.writeCharacteristic(gattChar);
        if (!ret) {
            Logger.v(TAG, "ERROR, writeCharacteristic: writeCharacteristic(" + gattChar.toString()
                    + ") returns false!!!");
        }
        return ret;

    }
    
    /**
     * Requests a connection parameter update. This is a asynchronous operation.
     */
    public void requestHighPriority() {
        if (bluetoothGatt == null) {
            
            Logger.v(TAG, "ERROR, requestConnectionPriority: mBluetoothGatt == null!!!");
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            
            bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start resets the failure count, creates a new GPS manager and request queue, and
        // re-reads bleMode and the saved partner address.
        lastStatus = -1;
        connectFailCount = 0;
        mGPSManager = new GPSManager(this);
        mRequestQueue = Volley.newRequestQueue(this);
        mPrefs = PrefsHelper.getPreferences(this);
        bleMode = mPrefs.getInt("BLE_MODE_SAVE", 1);


        Logger.v(TAG, "ERROR, requestConnectionPriority: onStartCommand l!!! : " + isAclConnected);
        Logger.v(TAG, "ERROR, ###################### mBluetoothGatt: " + bluetoothGatt);

        String strGetIntent = null;
        Logger.v(TAG, "ERROR, ###################### getStringExtra  backKey : " + strGetIntent);
        mPrefs = PrefsHelper.getPreferences(this);
        partnerAddress = mPrefs.getString("My_DeviceAddress", "");
        Logger.v(TAG, "ERROR, ######################  mBluetoothGatt : " + bluetoothGatt);
        Logger.v(TAG, "ERROR, ######################  strGetIntent : " + strGetIntent);
        Logger.v(TAG, "ERROR, ######################  partnerDevAdd : " + partnerAddress);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (bleMode > 1) {
            if (bluetoothGatt == null) {
                notificationManager.cancel(100);
            }
            
        }
        // With a client already open, nothing is reconnected, and the system is asked to restart
        // the service only if a partner address is saved.
        if (bluetoothGatt != null) {
            if (partnerAddress.equals("")) {

                return START_NOT_STICKY;
            } else {

                return Service.START_STICKY;
            }
        } else {

            if (bluetoothReceiver != null) {
                // Unregistered before registering again, so the receiver is not registered twice.
                // onCreate registered it first, so the system unregister has something to remove.
                unregisterReceiver(bluetoothReceiver);
                localBroadcastManager.unregisterReceiver(bluetoothReceiver);
            }

            registerReceivers();

            if (bluetoothManager == null) {
                initializeAdapter();
                initBluetooth();
            }

            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            Logger.v(TAG, "ERROR, requestConnectionPriority: onStartCommand  partnerDevAdd : " + partnerAddress);
            bluetoothAdapter = bluetoothManager.getAdapter();

            if (partnerAddress.equals("")) {
                
                Logger.v(TAG, "ERROR, ###################### close: ");
                Logger.v(TAG, "ERROR, requestConnectionPriority: onStartCommand   mBluetoothAdapter.getBondedDevices(); : " + bluetoothAdapter.getBondedDevices());

                closeGatt();
            }

            // Below API 23 the ACL flag is always cleared, so only a missing address can stop the
            // connect below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                isAclConnected = false;
            }

            Logger.error(TAG, "onStartCommand $$$%$$$$%%%%$$$$  isConnect_ACTION_ACL_CONNECTED : " + isAclConnected);
            // In this branch there is no client, so with no saved card or a set ACL flag the null
            // check returns START_NOT_STICKY and the system does not restart the service.
            if (partnerAddress.equals("") || isAclConnected) {

                disconnectGatt();
                if (bluetoothAdapter == null || bluetoothGatt == null) {

                    Logger.error(TAG, "BluetoothAdapter not initialized  0000 ");
                    return Service.START_NOT_STICKY;
                }

                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                stopService(new Intent(this, BluetoothLeService.class));
                Logger.v(TAG, "222222222111111111111111111111112222222222222222222" + "");
                return Service.START_NOT_STICKY;

            }

            else {

                mPrefs = PrefsHelper.getPreferences(this);
                // Connects only when the BLE_ON preference is set. Any old link is dropped first,
                // then a fresh auto-connect starts to the saved partner.
                if (mPrefs.getBoolean(PrefKeys.KEY_BLE_ON, false)) {

                    Logger.error(TAG, "onStartCommand $$$%$$$$%%%%$$$$  111111");
                    disconnectAndCancel();
                    connectToDevice(partnerAddress);

                }


                // Both branches ask to be restarted; devices without LE support also get a short
                // toast.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Toast.makeText(this, "No LE Support.", Toast.LENGTH_SHORT).show();
                    return Service.START_STICKY;
                } else {
                    return Service.START_STICKY;
                }
            }

        }
    }


    public String getCurrentAddress() {
        return currentAddress;
    }

    /**
     * Null until connectToDevice first resolves an address.
     */
    public BluetoothDevice getBluetoothDevice() {

        return bluetoothDevice;
    }

    protected void registerReceivers() {
        // Also starts a classic device discovery on the adapter each time the receivers are
        // registered.
        bluetoothAdapter.startDiscovery();

        IntentFilter myFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        myFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        myFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        myFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        myFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        myFilter.addAction(BluetoothLeService.cardConnectedAction);

        myFilter.addAction(String.valueOf(13));
        IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, myFilter);
        registerReceiver(bluetoothReceiver, stateFilter);
        // The lost-card wipe is taken only from the app itself (MyFirebaseMessagingService).
        localBroadcastManager.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothLeService.lostCardInitAction));
    }


    
    /**
     * Returns true once an adapter is obtained. The bonded devices are only logged, and the list
     * built here is not used further.
     */
    public boolean initializeAdapter() {
        Logger.v(TAG, "initialize 111111");
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) this.getSystemService(this.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.v(TAG, "Unable to initialize BluetoothManager.");;
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        bluetoothAdapter.getBondedDevices();

        if (bluetoothAdapter == null) {
            Logger.v(TAG, "Unable to obtain a BluetoothAdapter.");;
            Logger.v(TAG, "initialize 111111 222222");
            return false;
        }
        ArrayList<String> intent_list = new ArrayList<String>();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Logger.v(TAG, "initialize 111111 333333");
        }
        Set<BluetoothDevice> airedDevices = mBluetoothAdapter.getBondedDevices();
        Logger.v(TAG, "initialize 111111 333333 airedDevices.size()  : " + airedDevices.size());
        if (airedDevices.size() > 0) {
            for (BluetoothDevice devices : airedDevices) {

                Logger.v(TAG, "Unable to obtain a device 2222222:  " + devices.getName() + "\n" + devices.getAddress());
            }

        }

        return true;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.debug("onTaskRemoved", "2");
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,
                restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (bluetoothReceiver != null) {
            try {
                // Local unregistration goes first because it does not throw. The system unregister
                // can throw IllegalArgumentException if the receiver is not registered, and that
                // is caught.
                localBroadcastManager.unregisterReceiver(bluetoothReceiver);
                unregisterReceiver(bluetoothReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Logger.v(TAG, "initialize 111111 333333 airedDevices.size()  aaaaaaaaaaaaaaaa : " );
    }

    public void handleLostCard() {
        // With a link in progress, the card is sent its init commands. Result 1128 clears all
        // preferences and 1129 only sets the pending flag, and both then lock the card and close.
        if (isConnecting) {
            Logger.info(TAG, "requestinitCardData ");
            // The no-argument Handler binds to the calling thread's looper. The callers shown run
            // from the broadcast receiver or a handler callback, both on the main thread.
            Handler initResultHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 1128:
                            MyApplication.prefs = PrefsHelper.getPreferences(BluetoothLeService.this.getApplicationContext());
                            SharedPreferences.Editor editor = MyApplication.prefs.edit();
                            editor.clear();
                            editor.commit();
                            lockCardAndClose();
                            break;
                        case 1129:
                            MyApplication.prefs = PrefsHelper.getPreferences(BluetoothLeService.this.getApplicationContext());
                            MyApplication.prefs.edit().putBoolean(PrefKeys.KEY_LOST_CARD_PENDING, true).commit();
                            lockCardAndClose();
                            break;
                        default:
                            break;
                    }
                }
            };
            List<byte[]> initCommands = CardCommands.makeInitCardData();
            ReceiveBuffer mResultBuffer = BufferFactory.newBufferC6();
            new StatusRequester(this).requestStatus(initCommands, mResultBuffer, this, initResultHandler);
        } else {
            // With no link, preferences are cleared and the pending flag is set, so the next
            // successful unlock runs this again. Disconnect, close and code 15 happen only when a
            // connect handler exists.
            MyApplication.prefs = PrefsHelper.getPreferences(this);
            MyApplication.editor = MyApplication.prefs.edit();
            MyApplication.editor.clear();
            MyApplication.editor.putBoolean(PrefKeys.KEY_LOST_CARD_PENDING, true).commit();
            if (deviceConnectHandler != null) {
                disconnectAndCancel();
                closeGatt();
                isCloseRequested = true;
                Message.obtain(deviceConnectHandler, 15).sendToTarget();
            }
        }
    }

    /**
     * Sends the lock command set. Both result codes, 1116 and 1117, disconnect and request a
     * close, so the next disconnect callback releases the client and code 15 follows.
     */
    public void lockCardAndClose() {
        Handler lockResultHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1116:
                    case 1117:
                        disconnectAndCancel();
                        isCloseRequested = true;
                        if (deviceConnectHandler != null) {
                            Message.obtain(deviceConnectHandler, 15).sendToTarget();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        List<byte[]> lockCommands = CardCommands.makeLockSet(true);
        ReceiveBuffer mResultBuffer = BufferFactory.newBufferC4();
        new CardStatusRequest(this).sendCardStatusRequest(lockCommands, mResultBuffer, this, lockResultHandler);
    }

    /**
     * Sends the unlock command set with a fresh result handler. On success it posts code 1, marks
     * the card connected, resets both failure counts and resumes a pending lost-card wipe.
     */
    public void requestLockUnlock() {
        if (!isServiceDisabled) {
            Logger.v(TAG, "requestLockUnlockSet  : ");
            lockUnlockHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 1116:

                            Logger.info(TAG, "NEW_MSG_CARD_LOCK_UNLOCK_SUCCESS ");

                            if (deviceConnectHandler != null) {

                                Message.obtain(deviceConnectHandler, 1)
                                        .sendToTarget();
                            }

                            isLockUnlocked = true;
                            lockUnlockHandler = null;
                            unlockHandler = null;
                            isCardConnected = true;
                            // mPrefs is the preferences object loaded by onStartCommand or the
                            // connection callback.
                            if (mPrefs.getBoolean(PrefKeys.KEY_LOST_CARD_PENDING, false)) {
                                BluetoothLeService.this.handleLostCard();
                            }

                            lockFailCount = 0;
                            connectFailCount = 0;

                            break;
                        case 1117:

                            Logger.info(TAG, "NEW_MSG_CARD_LOCK_UNLOCK_FAIL : " + isConnecting);
                            Logger.info(TAG, "NEW_MSG_CARD_LOCK_UNLOCK_FAIL intFailCount : " + lockFailCount);
                            // In payment mode a failed unlock runs the connect timeout after 10
                            // ms, so its payment branch handles the retry.
                            if (isConnectingPayment) {
                                if (internalHandler != null) {
                                    internalHandler.postDelayed(connectTimeoutTask, 10);
                                }
                                break;
                            }


                            try {
                                // Retries while lockFailCount is 0 to 3. For example, after four
                                // failures the count is 4, and the fifth failure disconnects
                                // instead.
                                if (lockFailCount <= 3) {
                                    lockFailCount++;

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scheduleUnlock();

                                        }
                                    });


                                } else {
                                    disconnectAndCancel();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        default:
                            break;
                    }

                }
            };
            List<byte[]> lockCommands = CardCommands.makeLockSet(false);
            ReceiveBuffer mResultBuffer = BufferFactory.newBufferC4();
            new CardStatusRequest(this).sendCardStatusRequest(lockCommands, mResultBuffer, this, lockUnlockHandler);

        }

    }

    /**
     * isConnecting is set at once, and the unlock runs 500 ms later on the main looper, only if
     * the device is bonded then. Each call makes a new Handler, so an earlier delayed unlock is
     * not cancelled.
     */
    private void scheduleUnlock() {
        Logger.v(TAG, "setUnLockEvent(); : " + lockFailCount);
        isConnecting = true;

        unlockHandler = new Handler(Looper.getMainLooper());
        unlockHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    Logger.v(TAG, "setUnLockEvent requestLockUnlockSet(); :");
                    if (bluetoothDevice != null && bluetoothDevice.getAddress() != null) {

                        if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                            requestLockUnlock();
                        } else {

                            Logger.v(TAG, "requestLockUnlockSet();BluetoothDevice.BOND_BONDED   false : ");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        }, 500);

    }

    /**
     * Outside payment mode each call counts as a failed attempt until a connection resets the
     * count. getRemoteDevice throws IllegalArgumentException for an invalid address such as the
     * empty string; that is caught, logged, and no connection is attempted.
     */
    public void connectToDevice(String deviceAddress) {
        Logger.info(TAG, "55555555555555555555555555555555555555555555555555555555555555555555 connectToDevice getMainLooper : ");
        
        isPairingRequested = false;

        if (! isConnectingPayment) {
            connectFailCount++;
        }

        targetAddress = deviceAddress;

        try {

            final BluetoothDevice device = bluetoothDevice = bluetoothAdapter.getRemoteDevice(targetAddress);

            // The connect runs on the main looper. The previous client is closed before it is
            // replaced, and connectGatt's autoConnect flag makes Android wait for the device to
            // come into range.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    if (device != null) {
                        isPairingRequested = false;
                        connectionState = -1;
                        isPairingRequested = false;
                        if (bluetoothGatt != null) {
                            bluetoothGatt.close();
                        }
                        bluetoothGatt = device.connectGatt(getApplicationContext(), true, gattCallback);
                        if (internalHandler != null) {
                            // Each call posts another 10 s timeout. Timeouts are removed only by
                            // the connection, discovery, pairing and bond paths, not here.
                            internalHandler.postDelayed(connectTimeoutTask, 10000);
                        }
                    }
                }
            });

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Drops the bond with the device whose address equals targetAddress through the hidden
     * removeBond method, called by reflection. Failures are only logged, and the GATT link is then
     * disconnected.
     */
    public void removeBondAndDisconnect() {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice bluetoothDevice : pairedDevices) {
                try {

                    if (bluetoothDevice.getAddress().equals(targetAddress)) {
                        bluetoothDevice.getClass().getMethod("removeBond", (Class[]) null).invoke(bluetoothDevice, (Object[]) null);
                    }
                } catch (Exception e) {
                    Logger.v("fail", e.getMessage());
                }

            }
        }

        disconnectGatt();

    }

    /**
     * Does nothing until mPrefs is loaded. In mode 2 or higher it shows the connection
     * notification with an icon resolved by resource name; otherwise it cancels all notifications.
     */
    private void showBleNotification() {
        if (mPrefs != null) {
            bleMode = mPrefs.getInt("BLE_MODE_SAVE", 1);
            if (bleMode > 1) {

                EcardUtils.showNotification(this, getString(R.string.str_bpay), 
                        getString(R.string.str_test_connect_title), true, 
                        getResources().getIdentifier("@mipmap/bleon", "id", getPackageName()));
                
            } else {
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }
                
            }
        }
    }

}
