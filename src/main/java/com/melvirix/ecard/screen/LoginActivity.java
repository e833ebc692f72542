/*
 * Runs the sign-in screen. On creation it stops the Bluetooth LE service and fetches an FCM token
 * if none is cached. It also loads the auto-login preference into the checkbox and removes the
 * stored Bluetooth address and login-cleared flag. The email field may be prefilled from an
 * encoded "Find_user_ID" extra, as ForgotPasswordActivity sends. The login button checks the email
 * and then the password locally. If both pass, LogInSend posts id, password and FCM token, and on
 * result "200" it stores the session data in MyApplication and preferences before opening
 * MainActivity. The back key is routed to BackPressCloseHandler.
 */
package com.melvirix.ecard.screen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.melvirix.ecard.common.BackPressCloseHandler;
import com.melvirix.ecard.common.PrefKeys;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener , CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "LoginActivity";

    private RequestQueue mDataRequestQueue;

    private EditText login_email, login_pw;
    private Button login_btn, signup_btn;
    private TextView id_search;
    private CheckBox check_remember;
    /**
     * Mirrors the checkbox, starts true, and is written to KEY_AUTO_LOGIN on every change.
     */
    private Boolean loginChecked = true;

    private String Find_User_ID = "";

    private BackPressCloseHandler mBackPressCloseHandler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 블루투스 서비스 중지
        BluetoothLeService.disconnectAndCancel();
        // Drops any live Bluetooth LE connection first, then stops the service itself, so a fresh
        // login starts without a device link.
        stopService(new Intent(this, BluetoothLeService.class));

        mDataRequestQueue = MyApplication.getRequestQueue(this);

        // Fetches a token only when none is cached. A thrown exception is caught and leaves
        // fcmToken unchanged, possibly null.
        if(MyApplication.fcmToken == null || "".equals(MyApplication.fcmToken)) {
            try {
                MyApplication.fcmToken = FirebaseInstanceId.getInstance().getToken();
                Logger.debug(TAG, "FCM_Token : " + MyApplication.fcmToken);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // Defaults to checked when the key has never been stored.
        loginChecked = MyApplication.prefs.getBoolean(MyApplication.KEY_AUTO_LOGIN, true);
        // Both keys are cleared each time this screen is created, whatever the previous session
        // left.
        MyApplication.prefs.edit().remove(MyApplication.KEY_BT_ADDRESS).commit();
        MyApplication.prefs.edit().remove(PrefKeys.LOGIN_CLEARED_KEY).commit();

        SetLayout();

        mBackPressCloseHandler = new BackPressCloseHandler(this);

        ScreenTracker.track("1.Sign In");
    }

    private void SetLayout(){
        login_email = (EditText) findViewById(R.id.login_email);
        login_pw = (EditText) findViewById(R.id.login_pw);
        check_remember = (CheckBox) findViewById(R.id.check_remember);
        login_btn = (Button) findViewById(R.id.login_btn);
        signup_btn = (Button) findViewById(R.id.signup_btn);
        id_search = (TextView)findViewById(R.id.id_search);

        check_remember.setOnCheckedChangeListener(this);
        id_search.setOnClickListener(this);
        login_btn.setOnClickListener(this);
        signup_btn.setOnClickListener(this);

        // The listener is already attached, so if this changes the checkbox state,
        // onCheckedChanged fires and writes the value back to preferences.
        check_remember.setChecked(loginChecked);

        login_email.setFilters(new InputFilter[]{EcardUtils.printableFilter});
        login_pw.setFilters(new InputFilter[]{EcardUtils.printableFilter});

        EcardUtils.attachFocusValidator( LoginActivity.this, login_email );
        EcardUtils.watchTextBackground(LoginActivity.this, login_email);
        EcardUtils.attachFocusValidator( LoginActivity.this, login_pw );
        EcardUtils.watchTextBackground(LoginActivity.this, login_pw);

        Find_User_ID = PrefsHelper.decodeString( getIntent().getStringExtra( "Find_user_ID" ) );

        // Prefills only a non-empty decoded id and puts the cursor after its last character.
        if( !"".equals(Find_User_ID) ){
            login_email.setText(Find_User_ID);
            login_email.setSelection( login_email.length() );
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_search:
                startActivity(new Intent(getApplicationContext(), FindMyIDActivity.class));
                break;
            case R.id.signup_btn://회원가입 이동
                ScreenTracker.track("1.2.sign up");
                startActivity(new Intent(getApplicationContext(), SignUpActivity.class));
                break;
            case R.id.login_btn:
                ScreenTracker.track("1.1.sign in");
                // Checks the email first and the password only once the email passes. An empty,
                // blank or invalid email, or an empty or blank password, marks that field failed
                // and shows the same toast. The password is checked for blankness but sent
                // untrimmed.
                if( login_email.getText().length() == 0 || "".equals(login_email.getText().toString().trim()) || !EcardUtils.isValidEmail(login_email.getText()) ){
                    login_email.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    EcardUtils.showCustomToast(LoginActivity.this , getString(R.string.str_wrong), getString(R.string.str_please_check_the_required_entry_again), getResources().getDrawable(R.drawable.img_errorscopy_2));
                }else if( login_pw.getText().length() == 0 || "".equals(login_pw.getText().toString().trim()) ){
                    login_pw.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    EcardUtils.showCustomToast(LoginActivity.this , getString(R.string.str_wrong), getString(R.string.str_please_check_the_required_entry_again), getResources().getDrawable(R.drawable.img_errorscopy_2));
                }else {
                    LogInSend();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
            loginChecked = true;
        }else{
            loginChecked = false;
        }

        // Every toggle commits at once, so the preference survives even if login never happens.
        MyApplication.editor = MyApplication.prefs.edit();
        MyApplication.editor.putBoolean(MyApplication.KEY_AUTO_LOGIN, loginChecked);
        MyApplication.editor.commit();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 로그인 시작
    private void LogInSend() {
        LogIn(new ResponseListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged; no toast is shown.
                Logger.debug(TAG, "onErrorResponse " + error.toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onResponse(Object response) {
                // 응답에 서비스 토큰이 있으므로 본문은 기록하지 않음
                Logger.debug(TAG, "onResponse");

                try {

                    JSONObject obj = new JSONObject(response.toString());
                    String result = obj.getString("result");
                    String message = obj.getString("message");


                    if ("200".equals(result)) {//로그인 성공
                        try {
                            // Reads serviceToken, then writes token, id and encoded password, then
                            // nickName and email. If a key is missing, the remaining steps are
                            // skipped but MainActivity still opens; for example, a missing
                            // "nickName" leaves token and id saved but email unset.
                            MyApplication.serviceToken = obj.getString("serviceToken");

                            MyApplication.editor = MyApplication.prefs.edit();
                            MyApplication.editor.putString(MyApplication.KEY_SERVICE_TOKEN, MyApplication.serviceToken);
                            MyApplication.editor.putString(MyApplication.KEY_LOGIN_ID, login_email.getText().toString());
                            // The password is stored only in the form returned by
                            // PrefsHelper.encodePassword.
                            MyApplication.editor.putString(MyApplication.KEY_LOGIN_PW, PrefsHelper.encodePassword(login_pw.getText().toString()));
                            MyApplication.editor.commit();

                            String nickname = obj.getString("nickName");

                            //닉네임이 10글자 넘어가면 10글자까지만 저장
                            if( nickname.length() > 10 ){
                                MyApplication.nickName = nickname.substring(0, 10);
                            }else{
                                MyApplication.nickName = nickname;
                            }

                            MyApplication.email = obj.getString("email");//이메일 서버에서 전송받은 값 저장
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);//로그인 성공시 MainActivity로
                        // The MainSkip flag is passed encoded, matching how extras are decoded
                        // elsewhere.
                        intent.putExtra( "MainSkip", PrefsHelper.encodeBoolean( true ) );
                        startActivity(intent);
                        finish();
                    } else {
                        // Any result other than "200", such as a rejected login, goes to the
                        // shared server-error handler.
                        EcardUtils.handleServerError( LoginActivity.this, result, message );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void LogIn(final ResponseListener listener) {
        String url = "https://service.example/api/login";

        String paramsJson = "";

        JSONObject paramsObject = new JSONObject();
        try {
            // The body carries the field contents as "id" and "pwd" and the FCM token as "epid".
            paramsObject.put("id", login_email.getText());
            paramsObject.put("pwd", login_pw.getText());
            // When fcmToken is null, JSONObject.put drops the mapping, so "epid" is left out of
            // the body.
            paramsObject.put("epid", MyApplication.fcmToken); //FCM_Token

            paramsJson = paramsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest( this, Request.Method.POST, url, paramsJson, listener );
        mDataRequestQueue.add( request );
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass still sees every key. Its result is ignored, and this method returns
        // false in every case.
        super.onKeyDown(keyCode, event);
/*############################## 백버튼 종료 처리 ##############################*/
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode){
/*============= 백버튼 종료 =============*/
                case KeyEvent.KEYCODE_BACK:
                    if (mBackPressCloseHandler != null) {
                        // Each back key-down goes to BackPressCloseHandler, which decides whether
                        // the app closes.
                        mBackPressCloseHandler.onBackPressed();
                    }
                    return false;
/*============= //백버튼 종료 =============*/
            }
        }
        return false;
/*############################## //백버튼 종료 처리 ##############################*/
    }
}
