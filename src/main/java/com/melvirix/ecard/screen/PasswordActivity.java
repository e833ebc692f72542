/*
 * Collects a six-tap code from three buttons, asks for it a second time, and, when both entries
 * match, sends it to the card through the CardManager taken from MainActivity. Password_Check
 * selects the phase: false fills PW_Number, true fills PW_Number_check, and PasswordCheck switches
 * between them. The card's answer comes back as a message to mWriteHandler, where 1118 moves on to
 * MainActivity. isBackSettingPage, set from the SEND_CLASS extra, decides whether back just closes
 * this screen or also drops the Bluetooth link and finishes the task's activities.
 */
package com.melvirix.ecard.screen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.common.PrefKeys;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.data.CardManager;

public class PasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private String TAG = getClass().getSimpleName();
    private ImageButton password_one_btn, password_two_btn, password_three_btn;
    private Button password_ok_btn, password_del_btn;
    private TextView password_title, password_msg, next_pw, act_title;
    private LinearLayout pw_image_view;
    /**
     * Counts the taps in the current phase; it keeps rising past six although only six are stored.
     */
    private int PASSWORD_COUNT = 0;
    private StringBuffer PW_Number = new StringBuffer();
    private StringBuffer PW_Number_check = new StringBuffer();
    /**
     * Is false while the first code is entered and true during confirmation; the tap, OK and
     * delete handlers all read it.
     */
    private boolean Password_Check = false;
    private CardManager mBluetoothSandData;
    private Handler mWriteHandler;
    private boolean isBackSettingPage = false;

    private ImageView act_back_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        // The prefs and editor are stored in MyApplication's static fields, which the click and
        // write handlers use for every commit.
        MyApplication.prefs = PrefsHelper.getPreferences(this);
        MyApplication.editor = MyApplication.prefs.edit();
        if (getIntent().getExtras() != null) {
            // Both named callers make back a plain finish; any other or missing SEND_CLASS hides
            // the title back button and makes the system back key disconnect.
            String strClassName = PrefsHelper.decodeString(getIntent().getStringExtra("SEND_CLASS"));
            if (null != strClassName && strClassName.equals("SettingTapCodeActivity")) {
                isBackSettingPage = true;

            } else if (null != strClassName && strClassName.equals("MainActivity")) {
                isBackSettingPage = true;

            }
        }

        act_back_btn = (ImageView) findViewById(R.id.act_back_btn);
        act_back_btn.setOnClickListener(this);

        act_title = (TextView) findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.str_tap_code));

        if (isBackSettingPage) {
            act_back_btn.setVisibility(View.VISIBLE);
        } else {
            act_back_btn.setVisibility(View.INVISIBLE);
        }
        password_one_btn = (ImageButton) findViewById(R.id.password_one_btn);
        password_two_btn = (ImageButton) findViewById(R.id.password_two_btn);
        password_three_btn = (ImageButton) findViewById(R.id.password_three_btn);

        password_ok_btn = (Button) findViewById(R.id.password_ok_btn);
        password_del_btn = (Button) findViewById(R.id.password_del_btn);
        pw_image_view = (LinearLayout) findViewById(R.id.pw_image_view);

        password_title = (TextView) findViewById(R.id.password_title);
        password_msg = (TextView) findViewById(R.id.password_msg);
        next_pw = (TextView) findViewById(R.id.next_pw);
        next_pw.setOnClickListener(this);
        password_one_btn.setOnClickListener(this);
        password_two_btn.setOnClickListener(this);
        password_three_btn.setOnClickListener(this);
        password_ok_btn.setOnClickListener(this);
        password_del_btn.setOnClickListener(this);
        password_ok_btn.setEnabled(false);
        // Reuses MainActivity's static card manager and Bluetooth service, so MainActivity must
        // have set them before this screen opens.
        mBluetoothSandData = MainActivity.mBluetoothSandData;
        mBluetoothSandData.setBleService(MainActivity.mBluetoothLeService);

        ScreenTracker.track("3.1.4.2.1.create new passcode");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super has already finished this screen; on the first-setup path the GATT link is then
        // closed and finishAffinity also finishes the activities beneath it.
        super.onBackPressed();
        if (!isBackSettingPage) {
            MainActivity.mBluetoothLeService.disconnectGatt();
            finishAffinity();
        }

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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.act_back_btn:
                finish();
                break;
            case R.id.next_pw:
                // next_pw leaves without writing a code to the card: it sets KEY_IS_TAPCODE_ENABLE
                // true and, outside the settings path, KEY_IS_EMBEDED_SE false, then opens
                // MainActivity.
                MyApplication.editor.putBoolean(PrefKeys.KEY_IS_TAPCODE_ENABLE, true).commit();

                if (!isBackSettingPage) {
                    MyApplication.editor.putBoolean(MyApplication.KEY_IS_EMBEDED_SE, false).commit();
                }
                Intent mainintent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(mainintent);
                finish();
                break;
            case R.id.password_one_btn:
                PasswordImageAdd("1");
                break;
            case R.id.password_two_btn:
                PasswordImageAdd("2");
                break;

            case R.id.password_three_btn:
                PasswordImageAdd("3");
                break;

            case R.id.password_ok_btn:
                // Nothing is checked or sent while the service reports no connection; the dialog
                // shows instead and the entered taps are kept.
                if (MainActivity.mBluetoothLeService.isConnected()) {
                    if (!Password_Check) {
                        // On the first OK press the count restarts at zero and the screen switches
                        // to confirmation, keeping PW_Number for the comparison.
                        PASSWORD_COUNT = 0;
                        PasswordCheck(true);
                    } else {
                        if (Password_Check) {
                            if (PW_Number != null) {
                                String PW = PW_Number.toString();
                                // Each buffer holds six digits from 1 to 3 here, since OK turns on
                                // only after the sixth tap of a phase; for example, "123312"
                                // entered twice is sent.
                                if (PW.equals(PW_Number_check.toString())) {
                                    setWriteHandler();
                                    mBluetoothSandData.setWriteHandler(mWriteHandler);
                                    MainActivity.isTapCodeEnable = true;
                                    // The preference flag below is committed right away, before
                                    // the card reports whether the write succeeded; a refusal
                                    // (1119) takes both flags back.
                                    mBluetoothSandData.requestPasswordSet(MainActivity.isTapCodeEnable, PW_Number.toString());
                                    MyApplication.editor.putBoolean(MyApplication.KEY_IS_EMBEDED_SE, true).commit();

                                } else {
                                    // On a mismatch both entries are discarded, so the user starts
                                    // again from the first code, not just the confirmation.
                                    EcardUtils.showCustomToast(this, getString(R.string.str_wrong), getString(R.string.str_tap_code_match_fail), getResources().getDrawable(R.drawable.img_errorscopy_2));
                                    PasswordCheck(false);
                                    password_ok_btn.setEnabled(false);
                                    PASSWORD_COUNT = 0;
                                    PW_Number_check.setLength(0);
                                    PW_Number.setLength(0);
                                    pw_image_view.removeAllViews();
                                }
                            } else {
                                PasswordCheck(false);
                                PASSWORD_COUNT = 0;
                            }
                        } else {
                            PasswordCheck(false);
                            PASSWORD_COUNT = 0;
                        }
                    }
                } else {

                    EcardUtils.showConnectionLostDialog(this);
                }
                break;
            case R.id.password_del_btn:
                // Delete clears the whole current entry, not one tap; during confirmation only
                // PW_Number_check is cleared, so the first code stays.
                pw_image_view.removeAllViews();
                PASSWORD_COUNT = 0;
                if (Password_Check) {
                    PW_Number_check.setLength(0);
                } else {
                    PW_Number.setLength(0);
                }

                password_ok_btn.setEnabled(false);
                next_pw.setVisibility(View.VISIBLE);
                password_del_btn.setVisibility(View.INVISIBLE);
                break;


        }
    }


    /**
     * Records one tap: 1 shows img_lefti, 2 img_righti, anything else img_mi. Only the first six
     * taps add a dot and a digit, and OK turns on at the sixth. Example: taps 1,2,3,3,2,1 give
     * "123321" with OK enabled; a seventh tap only raises the counter.
     */
    private void PasswordImageAdd(String no) {
        PASSWORD_COUNT++;
        next_pw.setVisibility(View.INVISIBLE);
        password_del_btn.setVisibility(View.VISIBLE);
        if (PASSWORD_COUNT <= 6) {
            ImageView pw_image = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 0, 10, 0);
            pw_image.setLayoutParams(params);

            if ("1".equals(no)) {
                pw_image.setImageResource(R.drawable.img_lefti);
            } else if ("2".equals(no)) {
                pw_image.setImageResource(R.drawable.img_righti);
            } else {
                pw_image.setImageResource(R.drawable.img_mi);
            }
            pw_image_view.addView(pw_image);
            if (Password_Check) {
                PW_Number_check.append(no);
            } else {
                PW_Number.append(no);
            }
            if (PASSWORD_COUNT <= 5) {

                password_ok_btn.setEnabled(false);
            } else {
                password_ok_btn.setEnabled(true);
            }

        }
    }

    /**
     * With true it enters confirmation, clearing the dots and disabling OK; with false it restores
     * the create-code texts and shows next_pw, but leaves the buffers, dots and OK state to the
     * caller.
     */
    private void PasswordCheck(boolean status) {
        if (status) {
            Password_Check = status;
            pw_image_view.removeAllViews();
            password_title.setText(getString(R.string.str_confirm_your_tap_code));
            password_msg.setText(R.string.str_confirm_your_tap_code_msg);
            password_del_btn.setVisibility(View.INVISIBLE);
            next_pw.setVisibility(View.INVISIBLE);
            password_ok_btn.setEnabled(false);
        } else {
            Password_Check = status;
            password_title.setText(getString(R.string.str_create_tap_code));
            password_msg.setText(getString(R.string.str_create_tap_code_msg));
            password_del_btn.setVisibility(View.INVISIBLE);
            next_pw.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The Handler binds to the thread calling this, the UI thread from onClick, so replies are
     * handled there; codes other than 1118 and 1119 are ignored.
     */
    private void setWriteHandler() {

        mWriteHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // On a 1119 reply the card holds no code: the flags set before the request are
                    // taken back, and the user stays on this screen and can try again.
                    case 1119:
                        Logger.info(TAG, "NEW_MSG_CARD_PASSWORORD_SET_FAIL");
                        MainActivity.isTapCodeEnable = false;
                        MyApplication.editor.putBoolean(MyApplication.KEY_IS_EMBEDED_SE, false).commit();
                        break;

                    case 1118:
                        Logger.info(TAG, "NEW_MSG_CARD_PASSWORORD_SET_SUCCESS");

                        EcardUtils.showCustomToast(PasswordActivity.this, getString(R.string.str_success), getString(R.string.str_success_tap_code_msg), getResources().getDrawable(R.drawable.img_sucess));
                        // On the settings paths the tap-code flag is left as it was, while
                        // KEY_PASSWORD_FAILCOUNT is reset on every success.
                        if (!isBackSettingPage) {
                            MyApplication.editor.putBoolean(PrefKeys.KEY_IS_TAPCODE_ENABLE, true).commit();
                        }
                        MyApplication.editor.putBoolean(PrefKeys.KEY_PASSWORD_FAILCOUNT, false).commit();
                        Intent mainintent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(mainintent);
                        finish();
                        break;
                }
            }
        };
    }

}
