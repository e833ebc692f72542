package com.melvirix.ecard;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import com.melvirix.ecard.util.PrefsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Application class: the shared request queue, the app preferences with their editor, the
 * session state and the preference keys.
 */
public class MyApplication extends Application {

    public static final String PREFS_NAME = "ecard_prefs";

    // Login id (written at login and sign-up, read by the splash auto-login, removed at logout).
    public static final String KEY_LOGIN_ID = "USER_ID";

    // Login password, sealed by PrefsHelper.encodePassword (also compared with the typed current password when changing it).
    public static final String KEY_LOGIN_PW = "USER_PWD";

    // Service token of the current session.
    public static final String KEY_SERVICE_TOKEN = "SERVICE_TOKEN";

    // Auto-login ("remember me") flag, default true.
    public static final String KEY_AUTO_LOGIN = "AUTO_LOGIN";

    // Address of the card being connected now.
    public static final String KEY_BT_ADDRESS = "BT_ADDRESS";

    // Address of the card registered to this phone (written once, used to reconnect).
    public static final String KEY_SAVED_ADDRESS = "SAVED_BT_ADDRESS";

    public static final String KEY_TAP_CODE = "TAP_CODE";
    public static final String KEY_IS_EMBEDED_SE = "IS_EMBEDED_SE";

    /**
     * Set in onCreate, so they are null until the Application has been created.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;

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
        editor = prefs.edit();
        // The token is empty when no session has been saved.
        serviceToken = prefs.getString(KEY_SERVICE_TOKEN, "");
        // This can be null until a token has been issued.
        fcmToken = FirebaseInstanceId.getInstance().getToken();
        // Locale.US keeps the digits ASCII for parseInt. The value is taken once per process, so
        // it does not move on when the month changes while the app runs.
        currentYearMonth = Integer.parseInt(new SimpleDateFormat("yyMM", Locale.US).format(new Date()));
    }

    /**
     * Synchronized so that two first calls still build only one queue. The application context
     * keeps the queue from holding an Activity.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
