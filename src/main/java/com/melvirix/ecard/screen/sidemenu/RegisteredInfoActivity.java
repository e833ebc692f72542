/*
 * Lets the member view and change the registered phone number and country code, and opens the
 * password screen. The id arrives encoded in the intent from ProfileActivity. The phone and nation
 * numbers are read from the shared preferences that ProfileActivity's member-info reply wrote. The
 * complete button sends an update of type 3 and switches the screen back at once. Its reply then
 * either commits the new values to preferences or puts the saved ones back on screen. The country
 * code is picked in a dialog backed by two parallel string arrays.
 */
package com.melvirix.ecard.screen.sidemenu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.network.ApiRequest;
import com.melvirix.ecard.network.ResponseListener;
import com.melvirix.ecard.screen.FindMyPasswordActivity;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 등록된 정보 수정.
 */
public class RegisteredInfoActivity extends AppCompatActivity implements View.OnClickListener{

    private String TAG = getClass().getSimpleName();

    //멤버 정보
    private String updateMemberUrl = "https://service.example/api/updatemember";

    //네트워크 통신
    private RequestQueue mDataRequestQueue;

    /* 상단 === Start */
    //타이틀 바 백버튼(좌)
    private ImageView act_back_btn;
    //타이틀 바 텍스트
    private TextView act_title;
    /* 상단 === End */

    /* 하단 === Start */
    //텍스트뷰
    private TextView text_mail_address, text_phone_number, text_nation_number;

    /**
     * layout_phone_number and layout_phone_edit are swapped. The read-only row and
     * text_nation_number are hidden together while editing.
     */
    private LinearLayout layout_password_item, layout_phone_edit;
    private FrameLayout layout_phone_number;
    private EditText edit_phone_number;
    //커스텀 편집기능
    private ImageView image_complete_btn;
    private ImageView image_edit_btn;
    /**
     * Holds the chosen country code with a leading '+'; the plus is stripped before the code is
     * sent or stored.
     */
    private Button spinner_number_button;
    /**
     * Parallel arrays: the dialog lists the labels, and the value at the same index becomes the
     * code.
     */
    private String[] country_code, country_code_value;
    private ArrayAdapter<String> spinner_adapter, spinner_adapter_value;

    /**
     * Phonr_number and Nation_number are loaded from preferences in onCreate before initUI shows
     * them.
     */
    private String User_ID = "", Phonr_number = "", Nation_number;

    /**
     * Not read anywhere in this class.
     */
    private boolean isTextChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registered_info);

        mDataRequestQueue = MyApplication.getRequestQueue(this);
        // The id is decoded with PrefsHelper, matching the encodeString call in ProfileActivity.
        User_ID = PrefsHelper.decodeString(getIntent().getStringExtra("id"));
        // Preferences are reassigned before the two reads below, and initUI runs after them so the
        // views get the loaded values.
        MyApplication.prefs = PrefsHelper.getPreferences(this);
        MyApplication.editor = MyApplication.prefs.edit();
        Phonr_number = MyApplication.prefs.getString("phone_num", "");
        Nation_number = MyApplication.prefs.getString("nation_num", "");
        initUI();
        // Records this screen under its tracking label.
        ScreenTracker.track("3.1.1.1edit registered information");
    }
    
    /**
     * UI 관련 초기화 작업
     */
    private void initUI() {
        layout_phone_edit = (LinearLayout)findViewById(R.id.layout_phone_edit);
        layout_phone_number = (FrameLayout)findViewById(R.id.layout_phone_number);
        image_complete_btn = (ImageView) findViewById(R.id.image_complete_btn);
        image_complete_btn.setOnClickListener(this);
        image_edit_btn = (ImageView) findViewById(R.id.image_edit_btn);
        image_edit_btn.setOnClickListener(this);
        layout_password_item = (LinearLayout)findViewById(R.id.layout_password_item);
        layout_password_item.setOnClickListener(this);

        edit_phone_number = (EditText) findViewById(R.id.edit_phone_number);
        text_phone_number = (TextView) findViewById(R.id.text_phone_number);
        // Shows the number as saved in preferences, which may be an empty string if
        // ProfileActivity's member-info reply has not saved one.
        text_phone_number.setText(Phonr_number);

        /* 상단 === Start */
        //타이틀 바 백버튼(좌)
        act_back_btn = (ImageView) findViewById(R.id.act_back_btn);
        act_back_btn.setOnClickListener(this);
        //타이틀 바 텍스트
        act_title = (TextView) findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.setting_title));
        /* 상단 === End */

        //텍스트뷰
        text_mail_address = (TextView) findViewById(R.id.text_mail_address);
        text_mail_address.setText(User_ID);

        //텍스트뷰
        text_nation_number = (TextView) findViewById(R.id.text_nation_number);
        // The nation number is stored without '+', so one is added for display; an empty value
        // shows as "+".
        text_nation_number.setText("+" + Nation_number);

        //버튼
        spinner_number_button = (Button) findViewById(R.id.spinner_number_button);
        spinner_number_button.setOnClickListener(this);
        spinner_number_button.setText("+" + Nation_number);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.act_back_btn :
			
			onBackPressed();
			
			break;

        case R.id.spinner_number_button :

            // Opens the country code picker, which only changes the button text.
            SetCountryCodeDialog();

            break;

        case R.id.image_complete_btn :

            // This screen checks general network availability rather than the BLE connection.
            if(EcardUtils.isNetworkAvailable(this)) {
                // Rejects an empty or whitespace-only number; any other text is sent untrimmed.
                if (edit_phone_number.getText().length() == 0 || "".equals(edit_phone_number.getText().toString().trim())) {
                    EcardUtils.showCustomToast(this, getString(R.string.str_wrong), "Enter number.", getResources().getDrawable(R.drawable.img_errorscopy_2));
                } else {
                    // The request is sent and the UI is switched back at once, without waiting for
                    // the reply. A failed request puts the saved number back on screen.
                    UpdatePhoneNumberSend();
                    Logger.debug(TAG, "spinner_number_text isChecked : " + text_phone_number.getText().toString());
                    layout_phone_edit.setVisibility(View.GONE);
                    layout_phone_number.setVisibility(View.VISIBLE);
                    text_nation_number.setVisibility(View.VISIBLE);
                    // The label takes the button's code only when it is non-empty; otherwise the
                    // previous label stays.
                    if (spinner_number_button.getText().toString().length() > 0) {
                        text_nation_number.setText(spinner_number_button.getText().toString());
                    }
                    text_phone_number.setText(edit_phone_number.getText().toString());
                    EcardUtils.hideKeyboard(this, edit_phone_number);
                }
            } else {
                EcardUtils.showCustomToast(this, getString(R.string.str_wrong), getResources().getString(R.string.str_network_check_msg), getResources().getDrawable(R.drawable.img_errorscopy_2));
            }

            break;
			
		case R.id.image_edit_btn :

            if(EcardUtils.isNetworkAvailable(this)) {
                // The button takes the label text, '+' included, so an unchanged code is sent
                // again as it was.
                spinner_number_button.setText(text_nation_number.getText());
                layout_phone_edit.setVisibility(View.VISIBLE);
                edit_phone_number.setText(text_phone_number.getText().toString());
                edit_phone_number.setSelection(edit_phone_number.length());
                // Shows the edit row and hides both read-only views, with the cursor after the
                // last digit.
                layout_phone_number.setVisibility(View.GONE);
                text_nation_number.setVisibility(View.GONE);
            } else {
                EcardUtils.showCustomToast(this, getString(R.string.str_wrong), getResources().getString(R.string.str_network_check_msg), getResources().getDrawable(R.drawable.img_errorscopy_2));
            }

            break;

        case R.id.layout_password_item :

            // Opens the password screen with the encoded id and a Reg_Info flag of true.
            Intent intent = new Intent(getApplicationContext(), FindMyPasswordActivity.class);
            intent.putExtra("id", PrefsHelper.encodeString(User_ID));
            intent.putExtra("Reg_Info", PrefsHelper.encodeBoolean(true));
            startActivity(intent);

            break;

		default :
			break;
		}
	}

    /**
     * 회원 정보 업데이트 (타입에 따라 변동)
     * phonenumber> type : 3
     *
     * @param : type, value1(,value2)
     * @return(response) : result, message
     */
    private void UpdatePhoneNumberSend() {

        UpdatePhoneNumber(new ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the network error.
                Logger.debug(TAG, "onErrorResponse " + error.toString());
                // The change did not reach the server: the saved number is shown again.
                text_nation_number.setText("+" + MyApplication.prefs.getString("nation_num", ""));
                text_phone_number.setText(MyApplication.prefs.getString("phone_num", ""));
                EcardUtils.showCustomToast(RegisteredInfoActivity.this, getString(R.string.str_wrong), getResources().getString(R.string.str_network_check_msg), getResources().getDrawable(R.drawable.img_errorscopy_2));
            }

            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse " + response.toString());

                try {
                    // A reply missing "result" or "message" throws JSONException, which is printed
                    // and leaves the new values on screen.
                    JSONObject respObj = new JSONObject(response.toString());
                    String result = respObj.getString("result");
                    final String message = respObj.getString("message");

                    //결과 성공(200)
                    if ("200".equals(result)) {
                        // The values are read from the views when the reply arrives; the plus is
                        // stripped, so "+44" is stored as "44".
                        MyApplication.editor.putString("phone_num", edit_phone_number.getText().toString()).commit();
                        MyApplication.editor.putString("nation_num", spinner_number_button.getText().toString().replaceAll("\\+", "")).commit();
                        EcardUtils.showCustomToast(RegisteredInfoActivity.this, getString(R.string.str_success), getString(R.string.str_phone_number_changed), getResources().getDrawable(R.drawable.img_sucess));

                    }else{
                        // A non-200 result puts the saved values back before the server error is
                        // shown.
                        text_nation_number.setText("+" + MyApplication.prefs.getString("nation_num", ""));
                        text_phone_number.setText(MyApplication.prefs.getString("phone_num", ""));
                        EcardUtils.handleServerError(RegisteredInfoActivity.this, result, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void UpdatePhoneNumber(ResponseListener l) {

        String bodyStr = "";
        JSONObject updateObj = new JSONObject();
        try {
            // Type "3" selects the phone update: value1 is the code without '+', and value2 is the
            // number as typed.
            updateObj.put("type", "3");
            updateObj.put("value1", spinner_number_button.getText().toString().replaceAll("\\+", ""));
            updateObj.put("value2", edit_phone_number.getText().toString());
            bodyStr = updateObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest requestBody = new ApiRequest(this, Request.Method.POST, updateMemberUrl, bodyStr, l);
        mDataRequestQueue.add(requestBody);
    }

    private void SetCountryCodeDialog(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(RegisteredInfoActivity.this);
        alertDialog.setCustomTitle(View.inflate(RegisteredInfoActivity.this, R.layout.alert_dlg_title, null));
        // Both arrays and adapters are rebuilt each time the dialog opens; the arrays must be the
        // same length and in the same order.
        country_code = getResources().getStringArray(R.array.country_code);
        country_code_value = getResources().getStringArray(R.array.country_code_value);
        spinner_adapter = new ArrayAdapter<String>(RegisteredInfoActivity.this, R.layout.country_code_spinner, R.id.spinner_text, country_code);
        spinner_adapter_value = new ArrayAdapter<String>(RegisteredInfoActivity.this, R.layout.country_code_spinner, R.id.spinner_text, country_code_value);
        alertDialog.setAdapter(spinner_adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap on label index which sets the button to "+" followed by the value at that
                // index.
                spinner_number_button.setText("+" + spinner_adapter_value.getItem(which));
            }
        });

        alertDialog.show();
    }
}
