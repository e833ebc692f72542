/*
 * Decides where the app goes after launch. With a network connection it loads saved login data and
 * flags from shared preferences, tries to turn Bluetooth on, clears the stored device addresses
 * and posts a version check. Without a connection it only shows a dialog whose OK closes the app.
 * A non-blank new_version in the reply brings up an update dialog. Otherwise, after
 * SPLASH_TIME_OUT ms, it shows AccessPermissionDialog if that step wasn't acknowledged, or routes
 * to the intro, the login screen or an auto-login request; the dialog's OK routes the same way.
 * Auto-login success stores the token and profile and opens MainActivity, while result 902 wipes
 * stored credentials and device data and opens login.
 */
package com.melvirix.ecard.screen.splash;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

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
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.LoginActivity;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.sdk.core.BluetoothLeService;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";

    private Handler VersionCheckHandler;
    /**
     * Static slot shared by the network, restart and update dialogs; each path replaces it only
     * while it isn't showing, so these paths never stack two dialogs.
     */
    private static CustomDialog mCustomDialog;
    /**
     * Delay in ms before routing when no update is needed.
     */
    private static int SPLASH_TIME_OUT = 1000;

    /**
     * Holds the last new_version string received, or the empty string before any reply.
     */
    public static String store_version = "";

    private AccessPermissionDialog mAccessPermissionDialog;

    /**
     * Both are loaded from preferences in onCreate. Access_Permission_Skip also follows the
     * checkbox and is saved when the dialog's OK is pressed.
     */
    private boolean Intro_Skip = false;
    private boolean Access_Permission_Skip = false;

    /**
     * Static so the request builder and the response handler can read them; User_PWD holds the
     * value returned by PrefsHelper.decodePassword.
     */
    public static boolean Auto_Login = true;
    public static String User_ID = "";
    public static String User_PWD = "";


    private RequestQueue mDataRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        mDataRequestQueue = MyApplication.getRequestQueue(this);
        mCustomDialog = new CustomDialog(this);
        VersionCheckHandler = new Handler(Looper.getMainLooper());

        // Only this branch loads preferences and starts the version check, so with no network the
        // flags keep their defaults and no routing happens.
        if (EcardUtils.isNetworkAvailable(this)) {

            Auto_Login = MyApplication.prefs.getBoolean(MyApplication.KEY_AUTO_LOGIN, true);
            User_ID = MyApplication.prefs.getString(MyApplication.KEY_LOGIN_ID, "");
            User_PWD = PrefsHelper.decodePassword(MyApplication.prefs.getString(MyApplication.KEY_LOGIN_PW, ""));
            Intro_Skip = MyApplication.prefs.getBoolean("IntroSkip", false);
            Access_Permission_Skip = MyApplication.prefs.getBoolean("AccessPermissionSkip", false);

            // Wrapped in try because getDefaultAdapter returns null on devices without Bluetooth
            // and enable can throw; any failure is only printed and startup continues.
            try {	// BlueTooth

                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    mBluetoothAdapter.enable();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each launch resets both stored device addresses to empty strings.
            MyApplication.editor = MyApplication.prefs.edit();	// BLE SaveClear
            MyApplication.editor.putString(MyApplication.KEY_BT_ADDRESS, "");
            MyApplication.editor.putString("My_DeviceAddress", "");
            MyApplication.editor.commit();

            // The rest of the flow continues in the callbacks of this request.
            AppVersionCheckSend();

        } else {

            // Replaces the shared dialog only when none is showing; its OK closes the app.
            if(mCustomDialog != null && !mCustomDialog.isShowing()) {

                mCustomDialog.dismiss();
                mCustomDialog = new CustomDialog(SplashActivity.this, getResources().getString(R.string.str_network_check), getResources().getString(R.string.str_network_check_msg), okListener);
                mCustomDialog.show();
            }

        }


    }

    //인트로 화면으로 이동하는 메소드
    private void startIntroActivity() {
        final Intent first_intent = new Intent(getApplicationContext(), IntroActivity.class);
        startActivity(first_intent);

        // Finishing keeps the splash screen off the back stack.
        finish();
    }

    //로그인 화면으로 이동하는 메소드
    private void startLoginActivity() {
        final Intent splash_intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(splash_intent);

        finish();
    }

    private void AutoLogInSend() {
        AutoLogIn(new ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG, "onErrorResponse " + error.toString());

                // A network failure on auto-login shows a restart dialog whose OK closes the app.
                if(mCustomDialog != null && !mCustomDialog.isShowing()) {

                    mCustomDialog.dismiss();
                    mCustomDialog = new CustomDialog(SplashActivity.this, getResources().getString(R.string.str_re_start_title), getResources().getString(R.string.str_re_start_msg), okListener);
                    mCustomDialog.show();
                }
            }

            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse " + response.toString());

                JSONObject jsonObjResponse;

                try {
                    // A reply without result or message throws JSONException, which is only
                    // printed, so the screen stays on the splash.
                    jsonObjResponse = new JSONObject(response.toString());
                    String result = jsonObjResponse.getString("result");
                    String message = jsonObjResponse.getString("message");

                    if ("200".equals(result)) {

                        String serviceToken =  jsonObjResponse.getString("serviceToken");
                        MyApplication.serviceToken = serviceToken;

                        /**
                         *  자동 로그인을 위한 Preferce 정보 저장
                         */
                        try {

                            // This inner try lets a missing nickName or email fail without
                            // stopping the move to MainActivity; the token, the ID and the
                            // re-encoded password are committed first.
                            MyApplication.editor = MyApplication.prefs.edit();
                            MyApplication.editor.putString(MyApplication.KEY_SERVICE_TOKEN, serviceToken);
                            MyApplication.editor.putString(MyApplication.KEY_LOGIN_ID, SplashActivity.User_ID);
                            MyApplication.editor.putString(MyApplication.KEY_LOGIN_PW, PrefsHelper.encodePassword(SplashActivity.User_PWD));
                            MyApplication.editor.commit();

                            //닉네임은 최대 10자까지 저장.
                            String name = jsonObjResponse.getString("nickName");
                            // Example: a 12-character nickname keeps only characters 0 to 9, while
                            // one of 10 or fewer characters is stored whole.
                            if(name.length() > 10) {

                                MyApplication.nickName = name.substring(0, 10);

                            } else {
                                MyApplication.nickName = name;
                            }

                            MyApplication.email = jsonObjResponse.getString("email");

                        } catch (Exception e) {

                            e.printStackTrace();

                        }

                        final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.putExtra("MainSkip", PrefsHelper.encodeBoolean(true));
                        startActivity(intent);
                        finish();

                    } else {
                        // Every non-200 result goes to handleServerError; only 902 also clears
                        // stored data and leaves the splash.
                        EcardUtils.handleServerError(SplashActivity.this, result, message);

                        if("902".equals(result)) {

                            MainActivity.strBTAddress = null;

                            // Each removal commits on its own editor, dropping the saved ID,
                            // password, saved address, device address and BLE mode.
                            MyApplication.prefs.edit().remove(MyApplication.KEY_LOGIN_ID).commit();
                            MyApplication.prefs.edit().remove(MyApplication.KEY_LOGIN_PW).commit();
                            MyApplication.prefs.edit().remove(MyApplication.KEY_SAVED_ADDRESS).commit();
                            MyApplication.prefs.edit().remove("My_DeviceAddress").commit();
                            MyApplication.prefs.edit().remove("BLE_MODE_SAVE").commit();

                            // The BLE service is marked as close-requested before it disconnects,
                            // and only when MainActivity holds one.
                            if (MainActivity.mBluetoothLeService != null) {
                                BluetoothLeService.isCloseRequested = true;
                                BluetoothLeService.disconnectAndCancel();
                            }

                            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                            intent.putExtra("MainSkip", PrefsHelper.encodeBoolean(true));
                            startActivity(intent);
                            finish();

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void AutoLogIn(ResponseListener responseListener) {

        JSONObject json = new JSONObject();
        // If building the JSON fails, this empty string is sent as the body.
        String requestBody = "";

        try {
            json.put("id", SplashActivity.User_ID);
            json.put("pwd", SplashActivity.User_PWD);
            json.put("epid", MyApplication.fcmToken);
            requestBody = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest stringRequest = new ApiRequest(
                this,
                Request.Method.POST,
                "https://service.example/api/login",
                requestBody,
                responseListener);

        // The queue runs the request asynchronously, and the result arrives through the listener's
        // callbacks.
        mDataRequestQueue.add(stringRequest);
    }

    /**
     * Shared OK for the network and restart dialogs: closes the dialog, then this activity and
     * those below it in the task with the same affinity.
     */
    private View.OnClickListener okListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            mCustomDialog.dismiss();

            finishAffinity();

        }

    };

    private View.OnClickListener cancelUpdateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            mCustomDialog.dismiss();

            finishAffinity();

        }

    };

    /**
     * Opens the store listing for this package through a VIEW intent, then closes the app the same
     * way as cancel does.
     */
    private View.OnClickListener okUpdateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final String appPackageName = getPackageName(); // 패키지명을 얻기 위한 작업

            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + appPackageName)));

            mCustomDialog.dismiss();

            finishAffinity();

        }

    };

    /**
     * Mirrors the checkbox into Access_Permission_Skip and enables the dialog's OK only while the
     * box is checked. It reaches the button through its static field, so the dialog must have been
     * created first.
     */
    private CompoundButton.OnCheckedChangeListener onSkipClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if(isChecked) {
                Access_Permission_Skip = isChecked;
                AccessPermissionDialog.access_permission_ok_btn.setEnabled(true);

            } else {
                Access_Permission_Skip = isChecked;
                AccessPermissionDialog.access_permission_ok_btn.setEnabled(false);
            }

        }

    };

    /**
     * Saves the current skip flag, then routes the same way as the delayed step after the version
     * check.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            MyApplication.editor = MyApplication.prefs.edit();
            MyApplication.editor.putBoolean("AccessPermissionSkip", Access_Permission_Skip);
            MyApplication.editor.commit();

            if(!Intro_Skip) { //인트로 미확인 시

                startIntroActivity();

            } else { //인트로 확인 시

                // Auto-login runs only when it is enabled, both ID and password are non-empty and
                // MyApplication.serviceToken already has a value; otherwise the login screen
                // opens.
                if(!Auto_Login || "".equals(User_ID) || "".equals(User_PWD) || MyApplication.serviceToken.length() == 0) {

                    //로그아웃.
                    startLoginActivity();

                } else {

                    //자동로그인.
                    AutoLogInSend();

                }
            }

            // Dismissed after the route starts; the intro and login routes also finish the splash.
            mAccessPermissionDialog.dismiss();

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning false for Back without calling super means the key isn't tracked, so the
        // default Back action on key-up doesn't run; other keys go to super.
        switch (keyCode) {
            // BackKey 막기.
            case KeyEvent.KEYCODE_BACK:
                return false;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses any dialog still showing, so its window isn't left on a destroyed activity.
        if (mCustomDialog != null && mCustomDialog.isShowing()) mCustomDialog.dismiss();
        if (mAccessPermissionDialog != null && mAccessPermissionDialog.isShowing()) mAccessPermissionDialog.dismiss();

    }



    private void AccessPermissionDialog(){

        mAccessPermissionDialog = new AccessPermissionDialog(SplashActivity.this, onSkipClickListener, onClickListener);
        // requestWindowFeature must come before show, since the dialog's onCreate sets its content
        // view and features can't be requested after that.
        mAccessPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAccessPermissionDialog.setCancelable(false);
        mAccessPermissionDialog.setCanceledOnTouchOutside(false);
        mAccessPermissionDialog.show();

    }


    /**
     * 업데이트 버젼
     */
    private void AppVersionCheckSend(){

        AppVersionCheck(new ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed version check shows the restart dialog, and its OK closes the app.
                Logger.debug(TAG, "onErrorResponse " + error.toString());

                if(mCustomDialog != null && !mCustomDialog.isShowing()) {

                    mCustomDialog.dismiss();
                    mCustomDialog = new CustomDialog(SplashActivity.this, getResources().getString(R.string.str_re_start_title), getResources().getString(R.string.str_re_start_msg), okListener);
                    mCustomDialog.show();
                }
            }

            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse " + response.toString());

                JSONObject jsonObjResponse;

                try {
                    jsonObjResponse = new JSONObject(response.toString());
                    // A reply without new_version throws JSONException, which is printed at the
                    // end, and no routing happens.
                    store_version = jsonObjResponse.getString("new_version");
                    Logger.debug(TAG, "new_version: " + store_version);

                    try {

                        // The installed version is only logged; the decision depends solely on
                        // whether new_version is blank. For example, "1.2" shows the update
                        // dialog, while "" or "  " trims to length 0 and takes the delayed route.
                        PackageInfo mPackageInfo =  getPackageManager().getPackageInfo(getPackageName(), 0);
                        Logger.debug(TAG, "device_version : " + mPackageInfo.versionName);
                        // 서버가 new version 값을 주면 업데이트가 필요한 것으로 본다
                        if ((store_version != null) && (store_version.trim().length() > 0)) {
                            // 업데이트가 필요한 경우
                            Logger.debug(TAG, "업데이트 필요.");

                            // mCustomDialog was created in onCreate, so no null check is needed
                            // before isShowing.
                            if(!mCustomDialog.isShowing()) {

                                mCustomDialog.dismiss();
                                mCustomDialog = new CustomDialog(SplashActivity.this, getResources().getString(R.string.str_update_title), getResources().getString(R.string.str_update_msg), cancelUpdateListener, okUpdateListener);
                                mCustomDialog.show();
                            }

                        } else {
                            // 업데이트가 필요없는 경우
                            Logger.debug(TAG, "업데이트 불필요.");
                            // Waits SPLASH_TIME_OUT, 1000 ms, before choosing the next screen.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    // The permission step is already acknowledged, so go to the
                                    // intro if it hasn't been seen, or else to login or auto-login
                                    // by the same test as onClickListener.
                                    if(Access_Permission_Skip) { //접근권한 설정 Skip

                                        if(!Intro_Skip) { //인트로 미확인 시

                                            startIntroActivity();

                                        } else { //인트로 확인 시

                                            if(!Auto_Login || "".equals(User_ID) || "".equals(User_PWD) || MyApplication.serviceToken.length() == 0) {

                                                //로그아웃.
                                                startLoginActivity();

                                            } else {

                                                //자동로그인.
                                                AutoLogInSend();

                                            }
                                        }

                                    } else { //접근권한 설정 Not Skip

                                        // Otherwise show the permission dialog, whose OK continues
                                        // with the same routing.
                                        AccessPermissionDialog();

                                    }

                                }
                            }, SPLASH_TIME_OUT);

                        }
                    } catch(PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * Sends a POST with no body through the shared queue and hands the reply to the given
     * listener.
     */
    private void AppVersionCheck(ResponseListener responseListener) {

        ApiRequest stringRequest = new ApiRequest(
                this,
                Request.Method.POST,
                "https://service.example/api/versioncheck",
                null,
                responseListener);

        mDataRequestQueue.add(stringRequest);
    }
}
