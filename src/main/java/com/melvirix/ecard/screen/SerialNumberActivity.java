/*
 * Registers a card device by turning a six-character serial number into a Bluetooth address,
 * saving it to shared preferences and handing off to ConnectingBpayActivity. onCreate wires the
 * views: serial_number_edt is limited to six upper-case characters, and the OK button builds the
 * address, checks it with BluetoothAdapter and calls startConnectingBpayActivity. That method
 * writes KEY_BT_ADDRESS, and KEY_SAVED_ADDRESS only when none was loaded, before starting the next
 * screen and finishing. The six fields serial_edt1 to serial_edt6 share one key listener and one
 * focus listener, and each has a text watcher that moves focus between neighbours. The back key,
 * the back image and the manual-connect button each leave this screen by starting another activity
 * and calling finish.
 */
package com.melvirix.ecard.screen;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.common.BackPressCloseHandler;
import com.melvirix.ecard.common.CustomDialog;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.core.DeviceAddressStore;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;

/**
 * Screen - 기기 등록화면
 */
public class SerialNumberActivity extends AppCompatActivity {
    /**
     * Log tag taken from the runtime class name and passed to every Logger call in this activity.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Holds the help dialog built by notiCustomDialog on each help tap, so rightListener can
     * dismiss whichever instance is current.
     */
    private CustomDialog mCustomDialog;
    private BackPressCloseHandler mBackPressCloseHandler;
    /**
     * Assigned in onCreate, where it supplies the saved address, and edited later in
     * startConnectingBpayActivity, so onCreate must have run before any OK tap.
     */
    private SharedPreferences mPref;

    private EditText serial_edt1, serial_edt2, serial_edt3, serial_edt4, serial_edt5, serial_edt6;
    private Button password_ok_btn, manually_connect_btn;
    private TextView act_title;
    private EditText serial_number_edt;
    private ImageButton serial_help;

    /**
     * Address built from the serial; it is set only after checkBluetoothAddress accepts it, and
     * startConnectingBpayActivity reads it from here.
     */
    private String strDeviceAddress = "";
    /**
     * Shown just before the hand-off; it is dismissed in startConnectingBpayActivity, or in
     * onDestroy if it is still showing.
     */
    private Dialog mLoadingDialg;

    /**
     * The OK button processes the serial only while this is false; it starts as false.
     */
    private boolean isSearchAddress = false;

    private ImageView act_back_btn;

    private LinearLayout layout_serial_number;

    private RequestQueue mDataRequestQueue;

    private LinearLayout verification_btn_layout;
    private int FailCount = 0;


    /**
     * Read from the UPDATE_SUCCESS extra in onCreate, with false as the fallback given to
     * PrefsHelper.decodeBoolean; it is only logged in this activity.
     */
    private boolean isBleUpdateCheck = false;
    /**
     * Address already saved under KEY_SAVED_ADDRESS and loaded in onCreate; an empty value makes
     * startConnectingBpayActivity save the new address under that key too.
     */
    private String strLoadBTaddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_serial_number);

        // Extras are read only when the intent carries some, so a plain launch leaves
        // isBleUpdateCheck false.
        if (getIntent().getExtras() != null) {

            isBleUpdateCheck = PrefsHelper.decodeBoolean(getIntent().getStringExtra("UPDATE_SUCCESS"), false);

            Logger.info(TAG, "isMcuUpdate  : " + isBleUpdateCheck);

        }


        // This runs before the preference load further down, so it prints the field's initial
        // empty value.
        Logger.debug(TAG, "onCreate  strLoadBTaddress: "+strLoadBTaddress);

        // Created once here so the OK handler, startConnectingBpayActivity and onDestroy all work
        // on the same instance.
        mLoadingDialg = EcardUtils.createLoadingDialog(this,
                false);

        serial_help = (ImageButton) findViewById(R.id.serial_help);

        // The help icon opens the serial-help dialog through notiCustomDialog.
        serial_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notiCustomDialog();
            }
        });

        serial_edt1 = (EditText) findViewById(R.id.serial_edt1);
        serial_edt2 = (EditText) findViewById(R.id.serial_edt2);
        serial_edt3 = (EditText) findViewById(R.id.serial_edt3);
        serial_edt4 = (EditText) findViewById(R.id.serial_edt4);
        serial_edt5 = (EditText) findViewById(R.id.serial_edt5);
        serial_edt6 = (EditText) findViewById(R.id.serial_edt6);

        // All six fields share one key listener, which on a delete key-down moves focus back one
        // field.
        serial_edt1.setOnKeyListener(mEditTextOnKeyListener);
        serial_edt2.setOnKeyListener(mEditTextOnKeyListener);
        serial_edt3.setOnKeyListener(mEditTextOnKeyListener);
        serial_edt4.setOnKeyListener(mEditTextOnKeyListener);
        serial_edt5.setOnKeyListener(mEditTextOnKeyListener);
        serial_edt6.setOnKeyListener(mEditTextOnKeyListener);

        // The shared focus listener puts the cursor at the end of whichever field gains focus.
        serial_edt1.setOnFocusChangeListener(mEditTextOnFocusChangeListener);
        serial_edt2.setOnFocusChangeListener(mEditTextOnFocusChangeListener);
        serial_edt3.setOnFocusChangeListener(mEditTextOnFocusChangeListener);
        serial_edt4.setOnFocusChangeListener(mEditTextOnFocusChangeListener);
        serial_edt5.setOnFocusChangeListener(mEditTextOnFocusChangeListener);
        serial_edt6.setOnFocusChangeListener(mEditTextOnFocusChangeListener);

        serial_number_edt = (EditText) findViewById(R.id.serial_number_edt);

        // Filters run in array order: EcardUtils.alphanumericFilter, then a cap of six characters,
        // then upper-casing. This means the OK handler sees at most six upper-case characters.
        InputFilter[] serial_filters = new InputFilter[3];
        serial_filters[0] = EcardUtils.alphanumericFilter;
        serial_filters[1] = new InputFilter.LengthFilter(6);
        serial_filters[2] = new InputFilter.AllCaps();
        serial_number_edt.setFilters(serial_filters);
        // Sets the no-suggestions flag as the raw input type, so the keyboard offers no word
        // completions for the serial.
        serial_number_edt.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);


        password_ok_btn = (Button) findViewById(R.id.password_ok_btn);
        password_ok_btn.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   Logger.debug(TAG, "serial_edt password_ok_btn  : ");
                                                   // While isSearchAddress is true, a tap does nothing
                                                   // at all, not even the error toast.
                                                   if (!isSearchAddress) {

                                                       String strSerialNumber = serial_number_edt.getText().toString().trim();

                                                       // Only exactly six characters go on to build an
                                                       // address; any other length falls to the
                                                       // wrong-serial toast in the else branch.
                                                       if (serial_number_edt.getText().length() == 6) {
                                                           // 시리얼 번호 6자리를 MAC 주소 하위 3바이트로 변환
                                                           String strMACADDRESS =
                                                                   String.format("54:D9:E4:" + "%s:" +
                                                                                   "%s:%s",

                                                                           strSerialNumber.substring(0, 2),
                                                                           strSerialNumber.substring(2, 4),
                                                                           strSerialNumber.substring(4)

                                                                   );
                                                           // Each pair of serial characters becomes one octet
                                                           // after the three fixed ones, so serial AB12CD
                                                           // yields 54:D9:E4:AB:12:CD.
                                                           Logger.debug(TAG, "MAC_ADDRESS : " + strMACADDRESS);


                                                           // checkBluetoothAddress accepts only upper-case hex
                                                           // octets separated by colons. A serial such as
                                                           // ABGHIJ passes the input filters but is rejected
                                                           // here and shows the toast.
                                                           final boolean isValid = BluetoothAdapter.checkBluetoothAddress(strMACADDRESS);
                                                           if (!isValid) {
                                                               EcardUtils.showCustomToast(SerialNumberActivity.this, getString(R.string.str_wrong_serial_number), getString(R.string.str_wrong_serial_number_msg), getResources().getDrawable(R.drawable.img_errorscopy_2));
                                                           } else {
                                                               // Stored in the field rather than passed as an
                                                               // argument, because startConnectingBpayActivity
                                                               // reads strDeviceAddress directly.
                                                               strDeviceAddress = strMACADDRESS;
                                                               // The dialog is shown and then dismissed inside
                                                               // startConnectingBpayActivity during this same
                                                               // click, before the next screen starts.
                                                               mLoadingDialg.show();
                                                               startConnectingBpayActivity();
                                                           }

                                                       } else {
                                                           EcardUtils.showCustomToast(SerialNumberActivity.this, getString(R.string.str_wrong_serial_number), getString(R.string.str_wrong_serial_number_msg), getResources().getDrawable(R.drawable.img_errorscopy_2));
                                                       }
                                                   }
                                               }
                                           }
        );

        manually_connect_btn = (Button) findViewById(R.id.manually_connect_btn);
        manually_connect_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "manually_connect_btn");
                Intent mainIntent = new Intent(getApplicationContext(), ManualScanActivity.class);
                // The boolean travels as a string encoded by PrefsHelper, in the same way this
                // screen decodes its own UPDATE_SUCCESS extra.
                mainIntent.putExtra("noSerch", PrefsHelper.encodeBoolean(true));

                startActivity(mainIntent);
                // Finishing removes this screen from the back stack, so leaving the manual scan
                // does not return here.
                finish();
            }
        });

        act_back_btn = (ImageView) findViewById(R.id.act_back_btn);
        act_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The on-screen back arrow matches the hardware back key in onKeyDown: both go to
                // ConnectingActivity.
                startConnectingActivity();
            }
        });

        layout_serial_number = (LinearLayout) findViewById(R.id.layout_serial_number);
        verification_btn_layout = (LinearLayout) findViewById(R.id.verification_btn_layout);

        act_title = (TextView) findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.str_connecting_ecard));

        mDataRequestQueue = MyApplication.getRequestQueue(this);

        // Must come before the KEY_SAVED_ADDRESS read just below, which depends on mPref.
        mPref = PrefsHelper.getPreferences(this);

        // BLE 어드레스 가져오기.
        strLoadBTaddress = mPref.getString(MyApplication.KEY_SAVED_ADDRESS, "");


        Logger.debug(TAG, "onCreate 53333333333344444444 isBleUpdateCheck : " + isBleUpdateCheck);
        Logger.debug(TAG, "onCreate 53333333333344444444 strLoadBTaddress : " + strLoadBTaddress);


        // Back Button 핸들러
        mBackPressCloseHandler = new BackPressCloseHandler(this);

        // Each watcher moves focus to the next field once its own field holds one character; the
        // OK handler reads serial_number_edt, not these six fields. edt1 has no earlier field, so
        // it only moves forward.
        serial_edt1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (serial_edt1.length() == 1) {
                    serial_edt2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        serial_edt2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied field sends focus back to the previous one; together with the
                // delete-key listener this lets backspace walk left through the fields.
                if (serial_edt2.length() == 1) {
                    serial_edt3.requestFocus();
                } else if (serial_edt2.length() == 0) {
                    serial_edt1.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        serial_edt3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (serial_edt3.length() == 1) {
                    serial_edt4.requestFocus();
                } else if (serial_edt3.length() == 0) {
                    serial_edt2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        serial_edt4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (serial_edt4.length() == 1) {
                    serial_edt5.requestFocus();
                } else if (serial_edt4.length() == 0) {
                    serial_edt3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        serial_edt5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (serial_edt5.length() == 1) {
                    serial_edt6.requestFocus();
                } else if (serial_edt5.length() == 0) {
                    serial_edt4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        serial_edt6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // edt6 has no next field, so it only steps back when cleared; otherwise it checks
                // whether all six fields are filled.
                if (serial_edt6.length() == 0) {
                    serial_edt5.requestFocus();
                }

                // 입력값 정상 체크
                if (serial_edt1.getText().length() != 0 && !"".equals(serial_edt1.getText().toString().trim()) &&
                        serial_edt2.getText().length() != 0 && !"".equals(serial_edt2.getText().toString().trim()) &&
                        serial_edt3.getText().length() != 0 && !"".equals(serial_edt3.getText().toString().trim()) &&
                        serial_edt4.getText().length() != 0 && !"".equals(serial_edt4.getText().toString().trim()) &&
                        serial_edt5.getText().length() != 0 && !"".equals(serial_edt5.getText().toString().trim()) &&
                        serial_edt6.getText().length() != 0 && !"".equals(serial_edt6.getText().toString().trim())) {

                    //채번 완료 후 soft keaboard 숨기기
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden once every field holds a non-blank value; completing
                    // the fields triggers nothing else here.
                    imm.hideSoftInputFromWindow(serial_edt6.getWindowToken(), 0);


                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Records this screen under a fixed name for screen tracking.
        ScreenTracker.track("2.1.Conneting eCard(enter serial)");
    }

    // 현재 기기 정보를 로그로 출력
    private void updateCurrentDeviceInfo() {
        // Index 0 is printed in brackets and index 1 on the next line, so the array must have at
        // least two elements or the access throws.
        String deviceAddress[] = DeviceAddressStore.getCurrentDeviceInfo(this);
        Logger.info(TAG, "updateCurrentDeviceInfo  : [" + deviceAddress[0] + "]\n" + deviceAddress[1]);
    }


    /**
     * ConnectingActivity 시작
     */
    private void startConnectingActivity() {
        // Starts ConnectingActivity and then finishes, so this screen does not stay on the back
        // stack.
        Intent mainIntent = new Intent(getApplicationContext(), ConnectingActivity.class);
        startActivity(mainIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();

        // Dismisses the loading dialog if it is still showing, so it does not outlive the
        // activity's window.
        if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
            mLoadingDialg.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Bpay 액티비티 시작
     */
    private void startConnectingBpayActivity() {

        // The address is published three ways: through MainActivity's static field, in
        // preferences, and as an intent extra.
        MainActivity.strBTAddress = strDeviceAddress;

        // The editor is kept in MyApplication's static field; all the puts below go through it,
        // and commit writes them synchronously.
        MyApplication.editor = mPref.edit();
        MyApplication.editor.putString(MyApplication.KEY_BT_ADDRESS, strDeviceAddress);
        // KEY_SAVED_ADDRESS is written only when onCreate loaded nothing, so the first registered
        // address is kept there while KEY_BT_ADDRESS always gets the latest one.
        if (strLoadBTaddress == null || strLoadBTaddress.length() < 1) {
            MyApplication.editor.putString(MyApplication.KEY_SAVED_ADDRESS, strDeviceAddress);
        }
        MyApplication.editor.commit();

        if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
            mLoadingDialg.dismiss();
        }

        Intent mainIntent = new Intent(getApplicationContext(), ConnectingBpayActivity.class);
        // The address is passed under ble_address as a string encoded by PrefsHelper.
        mainIntent.putExtra("ble_address", PrefsHelper.encodeString(strDeviceAddress));
        startActivity(mainIntent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on the down event by going to ConnectingActivity; every path returns
        // false, whatever super returned.
        super.onKeyDown(keyCode, event);

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    startConnectingActivity();
                    return false;
            }
        }

        return false;
    }

    private View.OnKeyListener mEditTextOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

            // Every key-up event is consumed by returning true, while key-down events fall through
            // to the branches below.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {

                return true;

            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                // On a delete key-down, focus moves to the field before the one pressed, and edt1
                // keeps focus. Returning false lets the field still apply the delete.
                if (view.getId() == serial_edt2.getId()) {
                    serial_edt1.requestFocus();
                } else if (view.getId() == serial_edt3.getId()) {
                    serial_edt2.requestFocus();
                } else if (view.getId() == serial_edt4.getId()) {
                    serial_edt3.requestFocus();
                } else if (view.getId() == serial_edt5.getId()) {
                    serial_edt4.requestFocus();
                } else if (view.getId() == serial_edt6.getId()) {
                    serial_edt5.requestFocus();
                }
                return false;
            }
            return false;
        }
    };

    private View.OnFocusChangeListener mEditTextOnFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {


            // With the cursor at the end, a character typed after focus moves lands after any
            // existing one.
            if (hasFocus) {
                if (v.getId() == serial_edt1.getId()) {
                    serial_edt1.setSelection(serial_edt1.length());

                } else if (v.getId() == serial_edt2.getId()) {
                    serial_edt2.setSelection(serial_edt2.length());
                } else if (v.getId() == serial_edt3.getId()) {
                    serial_edt3.setSelection(serial_edt3.length());
                } else if (v.getId() == serial_edt4.getId()) {
                    serial_edt4.setSelection(serial_edt4.length());
                } else if (v.getId() == serial_edt5.getId()) {
                    serial_edt5.setSelection(serial_edt5.length());
                } else if (v.getId() == serial_edt6.getId()) {
                    serial_edt6.setSelection(serial_edt6.length());
                }
            }

        }
    };

    /**
     * A new dialog is built on each call and kept in mCustomDialog so rightListener can close it;
     * null fills the listener slot before rightListener.
     */
    private void notiCustomDialog() {
        mCustomDialog = new CustomDialog(this, getString(R.string.str_serial_help_title), getString(R.string.str_serial_help_msg), null, rightListener, getResources().getDrawable(R.drawable.findserial));
        mCustomDialog.show();
    }

    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mCustomDialog.dismiss();
        }
    };

}
