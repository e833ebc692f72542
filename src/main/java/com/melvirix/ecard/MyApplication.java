package com.melvirix.ecard;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.melvirix.ecard.util.PrefsHelper;
import com.preferences.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Application class: the shared request queue, the app preferences with their editors, the
 * session state and the preference keys. Keys that screens write and read under different names
 * share one value.
 */
public class MyApplication extends Application {

    public static final String PREFS_NAME = "ecard_prefs";

    // Login id (written at login and sign-up, read by the splash auto-login, removed at logout).
    public static final String PREF_USER_ID = "USER_ID";
    public static final String KEY_LOGIN_ID = PREF_USER_ID;
    public static final String KEY_ID = PREF_USER_ID;
    public static final String KEY_USER_ID = PREF_USER_ID;
    public static final String ACCOUNT_PREF_KEY = PREF_USER_ID;
    public static final String SAVED_ACCOUNT_KEY = PREF_USER_ID;

    // Login password, sealed by PrefsHelper.encodePassword (also compared with the typed current password when changing it).
    public static final String PREF_USER_PWD = "USER_PWD";
    public static final String KEY_LOGIN_PW = PREF_USER_PWD;
    public static final String KEY_PWD = PREF_USER_PWD;
    public static final String KEY_USER_PWD = PREF_USER_PWD;
    public static final String KEY_LOGIN_AUTH = PREF_USER_PWD;
    public static final String LOGIN_PREF_KEY = PREF_USER_PWD;
    public static final String SAVED_LOGIN_KEY = PREF_USER_PWD;
    public static final String SAVED_AUTH_KEY = PREF_USER_PWD;

    // Service token of the current session.
    public static final String PREF_SERVICE_TOKEN = "SERVICE_TOKEN";
    public static final String KEY_SERVICE_TOKEN = PREF_SERVICE_TOKEN;
    public static final String TOKEN_PREF_KEY = PREF_SERVICE_TOKEN;
    public static final String SAVED_SESSION_KEY = PREF_SERVICE_TOKEN;
    public static final String KEY_LOGIN_STATE = PREF_SERVICE_TOKEN;

    // Auto-login ("remember me") flag, default true.
    public static final String PREF_AUTO_LOGIN = "AUTO_LOGIN";
    public static final String KEY_LOGIN_CHECKED = PREF_AUTO_LOGIN;
    public static final String KEY_AUTO_LOGIN = PREF_AUTO_LOGIN;

    // Address of the card being connected now; MainActivity and ConnectingBpayActivity read "BT_ADDRESS".
    public static final String KEY_BT_ADDRESS = "BT_ADDRESS";
    public static final String KEY_CONNECTED_ADDRESS = KEY_BT_ADDRESS;
    public static final String PREF_CONNECTED_DEVICE = KEY_BT_ADDRESS;
    public static final String DEVICE_KEY = KEY_BT_ADDRESS;

    // Address of the card registered to this phone (written once, used to reconnect).
    public static final String KEY_SAVED_ADDRESS = "SAVED_BT_ADDRESS";
    public static final String KEY_REGISTERED_BT_ADDRESS = KEY_SAVED_ADDRESS;
    public static final String PREF_BT_ADDRESS = KEY_SAVED_ADDRESS;
    public static final String PREF_PAIRED_DEVICE = KEY_SAVED_ADDRESS;

    public static final String KEY_TAP_CODE = "TAP_CODE";
    public static final String EXTRA_IS_EMBEDED_SE = "IS_EMBEDED_SE";

    public static AppPreferences prefs;
    public static AppPreferences preferences;
    public static AppPreferences prefsHelper;
    public static AppPreferences sharedPreferences;
    public static SharedPreferences.Editor editor;
    public static SharedPreferences.Editor prefsEditor;
    public static SharedPreferences.Editor prefEditor;

    public static String serviceToken = "";
    public static String fcmToken;
    public static String nickName;
    public static String email;
    public static boolean hasNewNotice;
    /** Today as YYMM (e.g. 2506), compared with card expiry dates. */
    public static int currentYearMonth;

    private static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PrefsHelper.getPreferences(this);
        preferences = prefs;
        prefsHelper = prefs;
        sharedPreferences = prefs;
        editor = prefs.edit();
        prefsEditor = editor;
        prefEditor = editor;
        serviceToken = prefs.getString(KEY_SERVICE_TOKEN, "");
        fcmToken = FirebaseInstanceId.getInstance().getToken();
        currentYearMonth = Integer.parseInt(new SimpleDateFormat("yyMM", Locale.US).format(new Date()));
    }

    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
