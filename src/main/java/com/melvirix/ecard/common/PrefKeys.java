package com.melvirix.ecard.common;

/**
 * Preference keys, broadcast action prefix, file locations and request codes shared by screens.
 */
public class PrefKeys {

    /**
     * DOWNLOAD_DIR is built from this, so it must equal the application package for files to land
     * in the app's own data folder.
     */
    public static final String PACKAGE_NAME = "com.melvirix.ecard";
    // Firmware files are downloaded to where the update screens read them: /Android/data/<package>/MCU_BLE/.
    public static final String DOWNLOAD_DIR = "/Android/data/" + PACKAGE_NAME + "/MCU_BLE";

    public static final String CONNECT_FLAG = "CONNECT_FLAG";
    // Set once the tap-code setup screen has been passed; the side menu then sends "enable" through it.
    public static final String KEY_IS_TAPCODE_ENABLE = "IS_TAPCODE_ENABLE";
    public static final String KEY_PASSWORD_FAILCOUNT = "PASSWORD_FAILCOUNT";
    public static final String KEY_BLE_ON = "BLE_ON";
    public static final String KEY_LOST_CARD_PENDING = "LOST_CARD_PENDING";
    public static final String KEY_MAIN_VISITED = "MAIN_VISITED";
    public static final String KEY_RESET_ON_CONNECT = "RESET_ON_CONNECT";
    public static final String LOGIN_CLEARED_KEY = "LOGIN_CLEARED";
    public static final String PASSWORD_FIRST_CHECK = "PASSWORD_FIRST_CHECK";
    public static final String SYNC_STARTED = "SYNC_STARTED";

    // The card lists start the edit screens with one request code and check it on return.
    public static final int REQUEST_CARD_EDIT = 100;

    // Versions read from the card, replaced by the server's answer to the firmware check.
    public static String mcuVersion = "";
    /**
     * Static and shared by every screen; both versions are empty until read from the card.
     */
    public static String bleVersion = "";
}
