/*
 * Shows the post-sign-up screen that waits for email verification. The id and password passed in
 * by intent are kept in fields. The verification button posts them to the login endpoint, and on a
 * "200" result the token, credentials and profile values are saved to MyApplication and its
 * preferences before MainActivity opens. Tapping the refresh icon spins it and, a second later,
 * asks the server to resend the verification mail. Both requests go through the application-wide
 * Volley queue, and their answers arrive on ResponseListener callbacks that parse the body as
 * JSON.
 */
package com.melvirix.ecard.screen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterationSuccessfulActivity extends AppCompatActivity {
    private static final String TAG = "SignUpActivity";
    private TextView act_title = null;
    private ImageView act_back_btn = null;
    private Button verification_btn = null;

    private ImageView icon_refresh_image = null;

    /**
     * Filled in onCreate from the "id" and "pwd" intent extras and read by both LogIn and
     * VerificationEmail.
     */
    private String ID = "";
    private String PWD = "";

    /**
     * Read from the stored auto-login flag, defaulting to true when none is stored, and written
     * back unchanged after a successful login.
     */
    private Boolean loginChecked = true;

    private RequestQueue mDataRequestQueue;
    private Animation animation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registeration_successful);

        // Shared queue from MyApplication; requests added in LogIn and VerificationEmail run
        // asynchronously, so the click handlers return at once.
        mDataRequestQueue = MyApplication.getRequestQueue(this);

        ID = PrefsHelper.decodeString(this.getIntent().getStringExtra("id"));
        PWD = PrefsHelper.decodeString(this.getIntent().getStringExtra("pwd"));

        loginChecked = MyApplication.prefs.getBoolean(MyApplication.KEY_AUTO_LOGIN, true);

        act_back_btn = (ImageView) findViewById(R.id.act_back_btn);
        act_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        act_title = (TextView) findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.registration_verification_title));

        verification_btn = (Button) findViewById(R.id.verification_btn);
        verification_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogInSend();
            }
        });

        icon_refresh_image = (ImageView) findViewById(R.id.icon_refresh_image);

        // A full counter-clockwise turn about the icon's centre (pivot 0.5, 0.5 of its own size);
        // 700 ms with repeatCount 1 plays twice, about 1400 ms in all.
        animation = new RotateAnimation(0.0f, -360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(700);
        animation.setRepeatCount(1);
        animation.initialize(50, 0, 0, 0);

        icon_refresh_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icon_refresh_image.startAnimation(animation);
                // The resend starts 1000 ms after the tap, while the spin is still running; each
                // tap schedules another resend.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG, "VerificationEmailReSend");
                        VerificationEmailResend();
                    }
                }, 1000);
            }
        });

        // screen chart code named 1.2.1
        ScreenTracker.track("1.2.1.verification");
    }

    private void LogInSend() {

        LogIn(new ResponseListener() {
            @Override
            public void onResponse(Object response) {
                // the response carries the service token, so its body is not logged
                Logger.debug(TAG, "onResponse");

                // A missing "result" or "message" key throws JSONException, caught at the end, so
                // nothing is shown and the screen stays as it is.
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    String result = jsonObject.getString("result");
                    String message = jsonObject.getString("message");

                    if ("200".equals(result)) {
                        EcardUtils.showCustomToast(RegisterationSuccessfulActivity.this, getString(R.string.str_congratulations), getString(R.string.str_congratulations_msg), getResources().getDrawable(R.drawable.img_sucess));

                        // Inner try: if serviceToken, nickName or email is absent, the rest of
                        // this block is skipped, but MainActivity is still opened below.
                        try {
                            MyApplication.serviceToken = jsonObject.getString("serviceToken");

                            // commit writes synchronously, so the token, id, encoded password,
                            // auto-login flag and "IntroSkip" are stored before MainActivity
                            // starts; a missing nickName or email afterwards does not undo them.
                            MyApplication.editor = MyApplication.prefs.edit();
                            MyApplication.editor.putString(MyApplication.KEY_SERVICE_TOKEN, MyApplication.serviceToken);
                            MyApplication.editor.putString(MyApplication.KEY_LOGIN_ID, ID);
                            MyApplication.editor.putString(MyApplication.KEY_LOGIN_PW, PrefsHelper.encodePassword(PWD));
                            MyApplication.editor.putBoolean(MyApplication.KEY_AUTO_LOGIN, loginChecked);   // auto login
                            MyApplication.editor.putBoolean("IntroSkip", true);
                            MyApplication.editor.commit();

                            String nickName = jsonObject.getString("nickName");
                            // Keeps the nickname to at most 10 characters: "ABCDEFGHIJKL" (12)
                            // becomes "ABCDEFGHIJ", while "Anna" stays as is.
                            if (nickName.length() > 10) {
                                MyApplication.nickName = nickName.substring(0, 10);
                            } else {
                                MyApplication.nickName = nickName;
                            }
                            MyApplication.email = jsonObject.getString("email");

                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }

                        Intent signinactivity = new Intent(getApplicationContext(), MainActivity.class);
                        // MainSkip travels as a string made by PrefsHelper.encodeBoolean, the form
                        // PasswordGIFActivity reads back with decodeBoolean.
                        signinactivity.putExtra("MainSkip", PrefsHelper.encodeBoolean(true));
                        startActivity(signinactivity);
                        // Finishing removes this screen, so back from MainActivity does not return
                        // to verification.
                        finish();
                    } else {
                        // Any result other than "200" goes to EcardUtils.handleServerError
                        // together with the server message, and the user stays on this screen.
                        EcardUtils.handleServerError(RegisterationSuccessfulActivity.this, result, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged here, with no message shown on screen.
                Logger.debug(TAG, "onErrorResponse " + error.toString());
            }
        });

    }

    /**
     * Builds a JSON body with id, pwd and MyApplication.fcmToken as epid, then posts it to the
     * login endpoint; if building fails, params stays "" and the request is still queued.
     */
    private void LogIn(ResponseListener listener) {

        String params = "";
        JSONObject js = new JSONObject();
        try {
            js.put("id", ID);
            js.put("pwd", PWD);
            js.put("epid", MyApplication.fcmToken);

            params = js.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest(RegisterationSuccessfulActivity.this,
                Request.Method.POST,
                "https://service.example/api/login",
                params,
                listener);

        mDataRequestQueue.add(request);
    }

    /**
     * Parses the body as LogInSend does, but every outcome only shows a toast: a success text on
     * "200", the server message otherwise, and error.toString() on a network failure.
     */
    private void VerificationEmailResend() {

        VerificationEmail(new ResponseListener() {
            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse " + response.toString());

                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    String result = jsonObject.getString("result");
                    String message = jsonObject.getString("message");

                    if ("200".equals(result)) {
                        EcardUtils.showCustomToast(RegisterationSuccessfulActivity.this, getString(R.string.str_success), getString(R.string.str_resend_msg), getResources().getDrawable(R.drawable.img_sucess));
                    } else {
                        EcardUtils.showCustomToast(RegisterationSuccessfulActivity.this, getString(R.string.str_wrong), message, getResources().getDrawable(R.drawable.img_errorscopy_2));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG, "onErrorResponse " + error.toString());
                EcardUtils.showCustomToast(RegisterationSuccessfulActivity.this, getString(R.string.str_wrong), error.toString(), getResources().getDrawable(R.drawable.img_errorscopy_2));
            }
        });
    }

    /**
     * Posts id with type "2" to the sendmail endpoint through the same shared queue; as in LogIn,
     * a JSON failure leaves params as "".
     */
    private void VerificationEmail(ResponseListener listener) {

        String params = "";
        JSONObject js = new JSONObject();
        try {
            js.put("id", ID);
            js.put("type", "2");

            params = js.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest(RegisterationSuccessfulActivity.this,
                Request.Method.POST,
                "https://service.example/api/sendmail",
                params,
                listener);

        Logger.debug(TAG, "FindPassword" + params);

        mDataRequestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
