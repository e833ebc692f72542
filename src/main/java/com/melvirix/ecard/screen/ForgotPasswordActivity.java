/*
 * Runs a password-reset screen with two panels: an email entry panel and a "mail sent" panel with
 * a resend control, chosen by a boolean decoded from the launching intent. The target email comes
 * either from an encoded intent extra or from the entry field once it passes validation. It is
 * kept in User_ID and posted to the send-mail endpoint through the shared Volley queue. A refresh
 * icon spins from the moment a request is queued until its success or error callback runs, and
 * that callback also makes the resend control clickable. The login button returns to LoginActivity
 * with the email. In change-password mode it first logs out and clears the stored credentials and
 * Bluetooth state.
 */
package com.melvirix.ecard.screen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.core.BluetoothLeService;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = getClass().getSimpleName();

    /**
     * True selects change-password mode, which shows the sent panel at once and makes the login
     * button log out first. False, which is the default passed to the decoder, starts on the email
     * entry panel.
     */
    private boolean Reg_Info = false;
    /**
     * Sent as "id" in the reset request and handed back, encoded, to the login screen. It is set
     * from the intent in onCreate and replaced by the typed email when Next is pressed.
     */
    private String User_ID = "";
    /**
     * Built once in SetLayout and restarted on the refresh icon by every FindPassword call.
     */
    private Animation animation = null;

    private LinearLayout activity_forgot_password_layout;
    private LinearLayout activity_password_assistance, forgot_password_resend_btn;

    private Button forgot_password_login_btn;
    private Button password_assistance_next_btn;

    private EditText password_assistance_check;
    private TextView act_title, email_check_view;
    private ImageView act_back_btn;
    private ImageView icon_refresh_image;

    private RequestQueue mDataRequestQueue;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        mDataRequestQueue = MyApplication.getRequestQueue(this);
        // Intent extras arrive as encoded strings, so both values go through PrefsHelper's
        // decoders.
        User_ID = PrefsHelper.decodeString(getIntent().getStringExtra("Find_user_ID"));
        Reg_Info = PrefsHelper.decodeBoolean(getIntent().getStringExtra("Reg_Info"), false);
        Logger.debug(TAG, "Reg_Info : " + Reg_Info);
        // LogoutSend later removes keys through MyApplication.prefs, so the shared preferences are
        // assigned here.
        MyApplication.prefs = PrefsHelper.getPreferences(this);

        // SetLayout must come before FindPasswordSend, because the request starts the animation on
        // icon_refresh_image and its callbacks touch forgot_password_resend_btn; both are looked
        // up in SetLayout.
        SetLayout();

        // A request is sent automatically only for a non-blank id. For example, "  " trims to ""
        // and is only logged.
        if (User_ID != null && !"".equals(User_ID.trim())) {
            FindPasswordSend();
        } else {
            Logger.debug(TAG, "User_ID null : " + User_ID);
        }
    }

    //비밀번호 찾기 설정
    private void SetLayout(){
        //header
        act_title = (TextView)findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.str_change_password_title));
        act_back_btn = (ImageView)findViewById(R.id.act_back_btn);

        forgot_password_login_btn = (Button)findViewById(R.id.forgot_password_login_btn);
        forgot_password_resend_btn = (LinearLayout)findViewById(R.id.forgot_password_resend_btn);
        activity_forgot_password_layout = (LinearLayout)findViewById(R.id.activity_forgot_password_layout);

        activity_password_assistance = (LinearLayout)findViewById(R.id.activity_password_assistance);
        password_assistance_next_btn = (Button)findViewById(R.id.password_assistance_next_btn);
        password_assistance_check = (EditText)findViewById(R.id.password_assistance_check);

        email_check_view = (TextView)findViewById(R.id.email_check_view);
        icon_refresh_image = (ImageView)findViewById(R.id.icon_refresh_image);

        //Animation
        animation = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(700);
        // 700 ms per turn, repeated with no limit; only clearAnimation in a request callback stops
        // it.
        animation.setRepeatCount(Animation.INFINITE);
        animation.initialize(50, 0, 0, 0);

        // In reset mode the entry panel replaces the sent panel and the title is changed.
        // Change-password mode leaves both panels as the layout defines them.
        if (Reg_Info == false) {
            ScreenTracker.track("1.3.1.forgot PW");
            activity_forgot_password_layout.setVisibility(View.GONE);
            activity_password_assistance.setVisibility(View.VISIBLE);
            act_title.setText(getResources().getString(R.string.str_password_assistance_title));
        }
        else{
            ScreenTracker.track("1.3.2.change PW");
        }

        act_back_btn.setOnClickListener(this);
        forgot_password_login_btn.setOnClickListener(this);
        forgot_password_resend_btn.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so this must come after it. The resend
        // control stays inert until the first request's callback enables it.
        forgot_password_resend_btn.setClickable(false);
        password_assistance_next_btn.setOnClickListener(this);
        password_assistance_check.setOnEditorActionListener(mEmailCheckListener);
        // Replaces any existing filters with the printable-character filter alone.
        password_assistance_check.setFilters(new InputFilter[]{EcardUtils.printableFilter});
        EcardUtils.watchTextBackground(ForgotPasswordActivity.this, password_assistance_check);

        //이메일 형식 체크
        password_assistance_check.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Every edit re-validates the field. Empty or invalid text gets the failed background,
            // shows the warning and disables Next. Valid text restores the normal background,
            // hides the warning and enables Next.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0){
                    password_assistance_check.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    email_check_view.setVisibility(View.VISIBLE);
                    password_assistance_next_btn.setEnabled(false);
                }else {
                    if (!EcardUtils.isValidEmail(password_assistance_check.getText())) {
                        //부적절하면
                        password_assistance_check.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                        email_check_view.setVisibility(View.VISIBLE);
                        password_assistance_next_btn.setEnabled(false);
                    } else {
                        password_assistance_check.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                        email_check_view.setVisibility(View.GONE);
                        if (password_assistance_check.getText() != null) {
                            password_assistance_next_btn.setEnabled(true);
                        }
                    }
                }
            }

            public void afterTextChanged(Editable s) {

            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_back_btn:     //비밀번호 찾기뒤로가기
                Logger.debug(TAG, "act_back_btn");
                finish();

                break;
            case R.id.forgot_password_login_btn:  //로그인 화면으로 이동
                Logger.debug(TAG, "login_btn");

                // Change-password mode logs out first, and LogoutSend opens the login screen only
                // after the server reports success. Otherwise the encoded User_ID goes straight to
                // LoginActivity so it can prefill the email.
                if(Reg_Info == true){
                    LogoutSend();
                }else{
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.putExtra("Find_user_ID", PrefsHelper.encodeString(User_ID));
                    startActivity(intent);
                    finish();
                }


                break;
            case R.id.forgot_password_resend_btn://메일 재전송
                Logger.debug(TAG, "resend_btn");
                // Sends again for the current User_ID. The control is not disabled here, so
                // repeated presses queue repeated requests.
                FindPasswordSend();

                break;
            case R.id.password_assistance_next_btn://비밀번호 찾기 진행
                Logger.debug(TAG, "password_assistance_next_btn");
                // Swaps to the sent panel and restores the change-password title before the
                // request is sent.
                activity_forgot_password_layout.setVisibility(View.VISIBLE);
                activity_password_assistance.setVisibility(View.GONE);
                act_title.setText(getResources().getString(R.string.str_change_password_title));

                // The field's text becomes the reset id and later the login prefill. Next is only
                // enabled while this text passes isValidEmail.
                User_ID = password_assistance_check.getText().toString();
                FindPasswordSend();

                break;
            default:
                break;
        }
    }

    //비밀번호 찾기 전송
    private void FindPasswordSend() {
        // Both callbacks end by making resend clickable and stopping the icon. Success and failure
        // differ only in the toast shown.
        FindPassword(new ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG, "onErrorResponse " + error.toString());

                EcardUtils.showCustomToast(ForgotPasswordActivity.this, getString(R.string.str_wrong), error.toString(), getResources().getDrawable(R.drawable.img_errorscopy_2));

                forgot_password_resend_btn.setClickable(true);
                icon_refresh_image.clearAnimation();
            }

            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse " + response.toString());

                try {
                    JSONObject obj = new JSONObject(response.toString());

                    String result = obj.getString("result");
                    String message = obj.getString("message");

                    // The result code is compared as the string "200". Any other value shows the
                    // server's message as an error toast.
                    if ("200".equals(result)) {//성공
                        EcardUtils.showCustomToast(ForgotPasswordActivity.this, getString(R.string.str_success), getString(R.string.str_resend_msg), getResources().getDrawable(R.drawable.img_sucess));
                    } else {
                        EcardUtils.showCustomToast(ForgotPasswordActivity.this, getString(R.string.str_wrong), message, getResources().getDrawable(R.drawable.img_errorscopy_2));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                forgot_password_resend_btn.setClickable(true);
                icon_refresh_image.clearAnimation();
            }
        });
    }

    // 비밀번호 찾기 메일 전송 요청
    private void FindPassword(final ResponseListener listener) {

        String url = "https://service.example/api/sendmail";

        String paramsJson = "";

        JSONObject paramsObject = new JSONObject();

        try {

            // The request body is {"id": User_ID, "type": "1"}. If building it throws, paramsJson
            // stays empty and is still sent.
            paramsObject.put("id", User_ID);
            paramsObject.put("type", "1");

            paramsJson = paramsObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest(this, Request.Method.POST, url, paramsJson, listener);
        Logger.debug(TAG, "FindPassword" + paramsJson);
        mDataRequestQueue.add(request);

        // Started after queuing, so the icon spins while the request is in flight.
        icon_refresh_image.startAnimation(animation);
    }

    /**
     * Runs the same email check when the keyboard's Next or Done action fires. An invalid email
     * returns true, which consumes the action. A valid one returns false and lets default handling
     * proceed.
     */
    private TextView.OnEditorActionListener mEmailCheckListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if ((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                if (!EcardUtils.isValidEmail(password_assistance_check.getText())) {//이메일이 부적절하면
                    password_assistance_check.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    email_check_view.setVisibility(View.VISIBLE);
                    password_assistance_next_btn.setEnabled(false);

                    return true;
                } else {
                    password_assistance_check.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    email_check_view.setVisibility(View.GONE);
                    if (password_assistance_check.getText() != null)
                        password_assistance_next_btn.setEnabled(true);
                }
            }
            return false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Resets the mode flag and cancels the app-wide custom toast, so it does not stay visible
        // after this screen is gone.
        Reg_Info = false;

        if (EcardUtils.customToast != null) {
            EcardUtils.customToast.cancel();
        }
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


    // 로그아웃
    private void LogoutSend() {
        // Only a "200" result clears local session data and moves on. Errors show a toast, and
        // other codes go to handleServerError, so the user stays on this screen.
        Logout(new ResponseListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG, "onErrorResponse " + error.toString());
                EcardUtils.showCustomToast(ForgotPasswordActivity.this, getString(R.string.str_wrong), error.toString(), getResources().getDrawable(R.drawable.img_errorscopy_2));
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse " + response.toString());

                try {

                    JSONObject obj = new JSONObject(response.toString());
                    String result = obj.getString("result");
                    String message = obj.getString("message");

                    if ("200".equals(result)) {//로그아웃 성공
                        MainActivity.strBTAddress = null;

                        // Each key is removed with its own commit: the service token, login id,
                        // encoded password, Bluetooth address and the device-address key.
                        MyApplication.prefs.edit().remove(MyApplication.KEY_SERVICE_TOKEN).commit();
                        MyApplication.prefs.edit().remove(MyApplication.KEY_LOGIN_ID).commit();
                        MyApplication.prefs.edit().remove(MyApplication.KEY_LOGIN_PW).commit();
                        MyApplication.prefs.edit().remove(MyApplication.KEY_BT_ADDRESS).commit();
                        MyApplication.prefs.edit().remove("My_DeviceAddress").commit();

                        MainActivity.strBTAddress = null;

                        MyApplication.prefs.edit().remove("BLE_MODE_SAVE").commit();

                        // Drops the Bluetooth LE connection and closes the GATT on MainActivity's
                        // static service before switching to the login screen.
                        BluetoothLeService.disconnectAndCancel();
                        MainActivity.mBluetoothLeService.closeGatt();


                        Logger.debug(TAG, "로그아웃 완료 : " + result);

                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        intent.putExtra("Find_user_ID", PrefsHelper.encodeString(User_ID));
                        startActivity(intent);
                        finish();

                    } else {
                        EcardUtils.handleServerError( ForgotPasswordActivity.this, result, message );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 로그아웃 요청
    private void Logout(final ResponseListener listener) {
        String url = "https://service.example/api/logout";
        // Logout is a POST with no body; only ApiRequest decides what else goes with it.
        ApiRequest request = new ApiRequest(this, Request.Method.POST, url, null, listener);
        mDataRequestQueue.add(request);
    }
}
