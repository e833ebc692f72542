/*
 * Runs a two-mode password screen, and the encoded "Reg_Info" intent extra picks the mode. In find
 * mode the user enters name, phone, email and an answer to a security hint picked from a list
 * fetched from the server; a successful hint check brings up the new-password form. In confirm
 * mode the user first re-enters the current password, which is matched locally against the one
 * stored in preferences, and then gets the same form. Both paths post the new password to the
 * member-update endpoint, then clear stored login and device settings, close any Bluetooth LE
 * connection and open the login screen. Currento_PWD_Check is the shared flag that tells the
 * create button which of its two steps to run.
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindMyPasswordActivity extends AppCompatActivity implements View.OnClickListener{
    private String TAG = getClass().getSimpleName();
    /**
     * Shared Volley queue from MyApplication; every request on this screen is added to it and
     * answered through a ResponseListener callback.
     */
    private RequestQueue mDataRequestQueue;

    private ImageView act_back_btn;
    private TextView act_title;
    private Button find_my_pw_btn, create_my_pw_btn;
    private TextView forget_id, forget_pw;

    private LinearLayout activity_find_my_pwd_layout, activity_create_password;
    private LinearLayout create_new_pw_layout, current_pw_layout;
    private Spinner signup_spinner;
    private EditText signup_email, signup_first, signup_last, signup_number1, signup_number2;
    private EditText signup_spinner_hint;
    private EditText signup_pw, signup_pw_check, current_pw_check;
    /**
     * Spinner entries, each formatted as "id. text" from the loginhint response; the adapter built
     * in LoginHintLoadSend displays this same list object.
     */
    private List<String> hintlist = new ArrayList<String>();
    /**
     * Hint number sent as "hint" in the check request; it stays empty until the spinner listener
     * reports a selection.
     */
    private String Selected_Hint ="";
    /**
     * True selects confirm mode and false selects find mode, which also triggers the hint
     * download; CreatePassword also reads it to choose which ID to send.
     */
    private boolean Reg_Info = false;
    /**
     * Decoded "id" extra; confirm mode sends it as the member ID, and it is forwarded to
     * ForgotPasswordActivity.
     */
    private String User_ID = "";
    /**
     * Static, so every instance shares one value; each onCreate reloads it from the stored,
     * decoded login password, and onClick compares it character for character with the
     * current-password field.
     */
    public static String User_PWD= "";

    /**
     * Gate for the create button: false means a click verifies the current password, true means a
     * click submits the new password. It becomes true either after a local password match or after
     * a successful hint check.
     */
    private boolean Currento_PWD_Check = false;

    /**
     * Reads the mode and user ID from the intent, loads the stored password, builds the views and,
     * in find mode, starts the hint download. The extras are decoded with PrefsHelper, the
     * counterpart of the encodeString/encodeBoolean calls this class uses when starting
     * ForgotPasswordActivity; a missing Reg_Info extra decodes to the false default.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_my_password);

        mDataRequestQueue = MyApplication.getRequestQueue(this);

        User_ID = PrefsHelper.decodeString(getIntent().getStringExtra("id"));
        Reg_Info = PrefsHelper.decodeBoolean(getIntent().getStringExtra("Reg_Info"), false);
        // MyApplication.prefs must be assigned before the next line reads the stored password from
        // it.
        MyApplication.prefs = PrefsHelper.getPreferences(this);
        User_PWD = PrefsHelper.decodePassword(MyApplication.prefs.getString(MyApplication.KEY_LOGIN_PW,""));
        SetLayout();
        // SetLayout has already run, which matters because the hint response binds its adapter to
        // signup_spinner, so that view must already be looked up.
        if(Reg_Info ==false){
            LoginHintLoadSend();
        }
    }

    /**
     * Looks up every view, attaches click, editor and text listeners, input filters and
     * validators, then shows the layout for the current mode. The three TextWatchers enforce a
     * five-character minimum on the password fields: a length of 4 or less turns the field red and
     * disables the create button.
     */
    private void SetLayout(){
        act_title = (TextView)findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.str_find_my_pw));
        act_back_btn = (ImageView)findViewById(R.id.act_back_btn);

        activity_find_my_pwd_layout = (LinearLayout)findViewById(R.id.activity_find_my_pwd_layout);
        activity_create_password = (LinearLayout)findViewById(R.id.activity_create_password);
        create_new_pw_layout = (LinearLayout)findViewById(R.id.create_new_pw_layout);
        current_pw_layout = (LinearLayout)findViewById(R.id.current_pw_layout);

        signup_spinner = (Spinner)findViewById(R.id.signup_spinner);
        signup_email = (EditText)findViewById(R.id.signup_email);
        signup_first = (EditText)findViewById(R.id.signup_first);
        signup_last = (EditText)findViewById(R.id.signup_last);

        signup_number1 = (EditText)findViewById(R.id.signup_number1);
        signup_number2 = (EditText)findViewById(R.id.signup_number2);
        signup_spinner_hint = (EditText)findViewById(R.id.signup_spinner_hint);
        find_my_pw_btn = (Button)findViewById(R.id.find_my_pw_btn);

        forget_id = (TextView)findViewById(R.id.forget_id);
        forget_pw = (TextView)findViewById(R.id.forget_pw);

        act_back_btn.setOnClickListener(this);
        find_my_pw_btn.setOnClickListener(this);
        forget_id.setOnClickListener(this);
        forget_pw.setOnClickListener(this);

        // The printable-character filter goes only on the free-text fields; the phone field gets
        // the focus validator and background watcher but no filter.
        signup_email.setFilters(new InputFilter[] {EcardUtils.printableFilter});
        signup_first.setFilters(new InputFilter[] {EcardUtils.printableFilter});
        signup_last.setFilters(new InputFilter[] {EcardUtils.printableFilter});
        signup_spinner_hint.setFilters(new InputFilter[] {EcardUtils.printableFilter});

        EcardUtils.attachFocusValidator(this, signup_email);
        EcardUtils.attachFocusValidator(this, signup_first);
        EcardUtils.attachFocusValidator(this, signup_last);
        EcardUtils.attachFocusValidator(this, signup_number2);
        EcardUtils.attachFocusValidator(this, signup_spinner_hint);
        EcardUtils.watchTextBackground(this, signup_email);
        EcardUtils.watchTextBackground(this, signup_first);
        EcardUtils.watchTextBackground(this, signup_last);
        EcardUtils.watchTextBackground(this, signup_number2);
        EcardUtils.watchTextBackground(this, signup_spinner_hint);

        signup_pw = (EditText)findViewById(R.id.signup_pw);
        signup_pw_check = (EditText)findViewById(R.id.signup_pw_check);
        current_pw_check = (EditText)findViewById(R.id.current_pw_check);
        create_my_pw_btn = (Button)findViewById(R.id.create_my_pw_btn);

        signup_pw.setOnEditorActionListener(mPasswordListener);
        signup_pw_check.setOnEditorActionListener(mPasswordCheckListener);
        current_pw_check.setOnEditorActionListener(mCurrentPasswordCheckListener);
        create_my_pw_btn.setOnClickListener(this);

        // Confirm mode hides the find form and shows the current-password step with its link to
        // ForgotPasswordActivity. The new-password fields stay hidden until onClick finds a match.
        if(Reg_Info == true){
            ScreenTracker.track("3.1.1.1.1password setting"); //스크린트래커
            activity_find_my_pwd_layout.setVisibility(View.GONE);
            activity_create_password.setVisibility(View.VISIBLE);
            act_title.setText(R.string.str_confirm_password);
            create_my_pw_btn.setText(R.string.btn_next);
            current_pw_layout.setVisibility(View.VISIBLE);
            forget_pw.setVisibility(View.VISIBLE);
            create_new_pw_layout.setVisibility(View.GONE);
        }else{
            ScreenTracker.track("3.1.5. security lv.1 popup"); //스크린트래커
        }
        // Runs on every edit. Example: "abcd" (4 characters) turns the field red and disables the
        // button; a fifth character restores the normal background and, when the confirm field
        // also has text, clears its red mark and enables the button. Equality of the two fields is
        // not checked here; onClick does that.
        signup_pw.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().length() <= 4){
                    signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    create_my_pw_btn.setEnabled(false);
                }else{
                    signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    if(signup_pw.getText().length() == 0 || signup_pw_check.getText().length()== 0){
                    }else{
                        signup_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                        create_my_pw_btn.setEnabled(true);
                    }
                }
            }
        });
        // Applies the same five-character rule to the confirm field; enabling needs both fields
        // non-empty, and this watcher leaves the first field's background unchanged.
        signup_pw_check.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().length() <= 4){
                    signup_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    create_my_pw_btn.setEnabled(false);
                }else{
                    signup_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    if(signup_pw.getText().length() == 0 || signup_pw_check.getText().length()== 0){
                    }else {
                        create_my_pw_btn.setEnabled(true);
                    }
                }
            }
        });

        // Any edit clears the red mark left by a failed match in onClick; the button is disabled
        // while the entry is four characters or shorter.
        current_pw_check.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                current_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                if(s.toString().length() <= 4){
                    create_my_pw_btn.setEnabled(false);
                }else{
                    if(current_pw_check.getText().length() == 0){
                    }else {
                        create_my_pw_btn.setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Dispatches clicks by view ID. The create button works in two steps keyed on
     * Currento_PWD_Check, so the same button first confirms the current password and then submits
     * the new one.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.act_back_btn:
                Logger.debug(TAG, "act_back_btn");
                finish();
                break;

            case R.id.find_my_pw_btn:
                Logger.debug(TAG, "패스워드 찾기");
                // EditTextNullCheck turns the first empty or invalid field red; the hint check is
                // sent only when every field passes.
                if(EditTextNullCheck()){
                    FindPasswordSend();
                }else{
                    EcardUtils.showCustomToast(this, this.getString(R.string.str_wrong), getString(R.string.str_please_check_the_required_entry_again), getResources().getDrawable(R.drawable.img_errorscopy_2));
                }
                break;

            case R.id.create_my_pw_btn:
                Logger.debug(TAG, "패스워드 변경");
                if(Currento_PWD_Check ==true){
                    // Network availability is checked before the fields, so an offline user sees
                    // the network message even when the passwords differ.
                    if (EcardUtils.isNetworkAvailable(this)) {
                        // Rejects blank or whitespace-only entries and any mismatch, compared
                        // exactly without trimming. For example, "abcde" against "abcdE" fails,
                        // and the confirm field is cleared for re-entry.
                        if(signup_pw.getText().length() == 0 || "".equals(signup_pw.getText().toString().trim()) || signup_pw_check.getText().length() == 0 || "".equals(signup_pw_check.getText().toString().trim()) || !signup_pw.getText().toString().equals(signup_pw_check.getText().toString())) {
                            signup_pw_check.setText(null);
                            signup_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                            EcardUtils.showCustomToast(this, this.getString(R.string.str_wrong), getString(R.string.str_please_password_check), getResources().getDrawable(R.drawable.img_errorscopy_2));
                        }else{
                            CreatePasswordSend();
                        }
                    }else {
                        EcardUtils.showCustomToast(this, this.getString(R.string.str_wrong), this.getResources().getString(R.string.str_network_check_msg), this.getResources().getDrawable(R.drawable.img_errorscopy_2));
                    }
                }else{
                    // Exact match against the stored password; on success the screen switches to
                    // the new-password step and disables the button until the watchers see valid
                    // input.
                    if(User_PWD.equals(current_pw_check.getText().toString())){
                        Currento_PWD_Check = true;
                        current_pw_layout.setVisibility(View.GONE);
                        create_new_pw_layout.setVisibility(View.VISIBLE);
                        forget_pw.setVisibility(View.GONE);
                        act_title.setText(R.string.str_change_password_title);
                        create_my_pw_btn.setText(R.string.btn_ok);
                        create_my_pw_btn.setEnabled(false);
                    }else{
                        current_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                        EcardUtils.showCustomToast(this, this.getString(R.string.str_wrong), this.getResources().getString(R.string.str_current_password_toast), this.getResources().getDrawable(R.drawable.img_errorscopy_2));
                    }
                }
                break;

            // Both links finish this screen after starting the next one, so going back does not
            // return here.
            case R.id.forget_id:
                Logger.debug(TAG, "forget_id");
                startActivity(new Intent(getApplicationContext(), FindMyIDActivity.class));
                finish();
                break;
            case R.id.forget_pw:
                Intent intent = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
                // ID and mode are encoded with the PrefsHelper counterparts of the decoders used
                // in onCreate, and Reg_Info is always passed as true.
                intent.putExtra("Find_user_ID", PrefsHelper.encodeString(User_ID));
                intent.putExtra("Reg_Info", PrefsHelper.encodeBoolean(true));
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Stores the spinner position plus one as text, so position 0 gives integerToText(1). The
     * number comes from the position, not from the id parsed into each list entry.
     */
    private AdapterView.OnItemSelectedListener mHintItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            Selected_Hint = EcardUtils.integerToText((position+1));
            Logger.debug(TAG, "Selected_Hint "+Selected_Hint);
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            return;
        }
    };

    /**
     * Fetches the hint questions and fills the spinner. A "200" result must carry an items array
     * whose entries each have id and text; a missing key throws JSONException, which is printed,
     * and the spinner gets no adapter. Other result codes go to handleServerError, and transport
     * errors are only logged.
     */
    private void LoginHintLoadSend(){
        LoginHintLoad(new ResponseListener() {
            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse "+response.toString());
                String str_result = null;
                String str_message = null;
                try {
                    final JSONObject jsonObj = new JSONObject(response.toString());
                    str_result = jsonObj.getString("result");
                    str_message = jsonObj.getString("message");
                    if("200".equals(str_result)){
                        JSONArray jsonArray = jsonObj.getJSONArray("items");

                        for(int i=0;i < jsonArray.length();i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String id = jsonObject.getString("id"); //필수값
                            String text = jsonObject.getString("text"); //필수값
                            hintlist.add(id+". "+text);
                        }
                        ArrayAdapter<String> hintadapter = new ArrayAdapter<String>( FindMyPasswordActivity.this, R.layout.spinner_item, R.id.spinner_text, hintlist);
                        signup_spinner.setAdapter(hintadapter);
                        // The selection listener is attached after the adapter, so selections are
                        // reported only once entries exist.
                        signup_spinner.setOnItemSelectedListener(mHintItemSelectedListener);
                    }else{
                        EcardUtils.handleServerError(FindMyPasswordActivity.this, str_result, str_message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG, "onErrorResponse "+error.toString());
            }
        });
    }

    /**
     * Posts with no body; the response goes to the listener passed in.
     */
    private void LoginHintLoad(ResponseListener listener) {
        ApiRequest request = new ApiRequest(FindMyPasswordActivity.this, Request.Method.POST, "https://service.example/api/loginhint", null, listener);
        mDataRequestQueue.add(request);
    }

    /**
     * On result "200" the find form is hidden, the create form shown and Currento_PWD_Check set
     * true, so the next create-button click submits a new password without asking for the current
     * one. The response must also contain valid_yn, otherwise getString throws and the switch is
     * skipped.
     */
    private void FindPasswordSend(){
        FindPassword(new ResponseListener() {
            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse "+response.toString());
                String str_result = null;
                String str_message = null;
                try {
                    final JSONObject jsonObj = new JSONObject(response.toString());
                    str_result = jsonObj.getString("result");
                    str_message = jsonObj.getString("message");
                    jsonObj.getString("valid_yn");
                    if("200".equals(str_result)){
                        activity_find_my_pwd_layout.setVisibility(View.GONE);
                        activity_create_password.setVisibility(View.VISIBLE);
                        Currento_PWD_Check = true;
                    }else{
                        EcardUtils.handleServerError(FindMyPasswordActivity.this, str_result, str_message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG, "onErrorResponse "+error.toString());
            }
        });
    }

    /**
     * Builds the hint-check body from the form: email as id, both names, the second phone field,
     * the selected hint number and the answer. Each Editable is written as its text when the
     * object is serialised. If building fails the body stays empty and the request is still
     * queued.
     */
    private void FindPassword(ResponseListener listener) {
        String requestBody = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", signup_email.getText());
            obj.put("last_name", signup_last.getText());
            obj.put("first_name", signup_first.getText());
            obj.put("phone_num", signup_number2.getText());
            obj.put("hint", Selected_Hint);
            obj.put("hint_answer", signup_spinner_hint.getText());
            requestBody = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(this, Request.Method.POST, "https://service.example/api/checkhint", requestBody, listener);
        mDataRequestQueue.add(request);
    }

    /**
     * On "200" signs the user out locally. It removes the stored ID, password, service token,
     * device address and BLE mode with one commit each and clears the saved Bluetooth address. Any
     * running BLE service is disconnected and its GATT closed, then LoginActivity starts and this
     * screen finishes.
     */
    private void CreatePasswordSend(){
        CreatePassword(new ResponseListener() {
            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG,"onResponse "+ response.toString());
                String str_result = null;
                String str_message = null;
                try {
                    final JSONObject jsonObj = new JSONObject(response.toString());
                    str_result = jsonObj.getString("result");
                    str_message = jsonObj.getString("message");
                    if("200".equals(str_result)){ //로그인
                        MainActivity.strBTAddress = null;
                        MyApplication.prefs.edit().remove(MyApplication.KEY_LOGIN_ID).commit();
                        MyApplication.prefs.edit().remove(MyApplication.KEY_LOGIN_PW).commit();
                        MyApplication.prefs.edit().remove(MyApplication.KEY_SERVICE_TOKEN).commit();
                        MyApplication.prefs.edit().remove("My_DeviceAddress").commit();
                        MyApplication.prefs.edit().remove("BLE_MODE_SAVE").commit();

                        // The static service reference may be null when no Bluetooth session
                        // exists, and the disconnect steps are skipped then.
                        if(MainActivity.mBluetoothLeService !=null){
                            BluetoothLeService.disconnectAndCancel();
                            MainActivity.mBluetoothLeService.disconnectGatt();
                            MainActivity.mBluetoothLeService.closeGatt();
                        }
                        Intent i = new Intent(FindMyPasswordActivity.this, LoginActivity.class);
                        startActivity(i);
                        finish();
                    }else{
                        EcardUtils.handleServerError(FindMyPasswordActivity.this, str_result, str_message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG, "onErrorResponse "+error.toString());
            }
        });
    }

    /**
     * Sends update type "4" with the new password as value1. value2 names the member: the typed
     * email in find mode, or the intent ID in confirm mode. A failure while building leaves an
     * empty body that is still queued.
     */
    private void CreatePassword(ResponseListener listener) {
        String requestBody="";
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "4");
            // Reading the confirm field gives the same text as the first field, because onClick
            // calls CreatePasswordSend only when the two match.
            obj.put("value1", signup_pw_check.getText());
            if(Reg_Info ==false){
                obj.put("value2", signup_email.getText());
            }else{
                obj.put("value2", User_ID);
            }
            requestBody = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(this, Request.Method.POST, "https://service.example/api/updatemember", requestBody, listener);
        mDataRequestQueue.add(request);
    }

    /**
     * Checks first name, last name, phone, email and hint answer, in that order, and stops at the
     * first failure, turning only that field red. For example, an empty last name together with a
     * bad email marks only the last name. The email must also pass isValidEmail, and fields that
     * pass keep their current background.
     */
    private boolean EditTextNullCheck(){
        boolean Result = false ;
        if(signup_first.getText().length() ==0 || "".equals(signup_first.getText().toString().trim())) {
            signup_first.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
            Result =  false ;
        }else if(signup_last.getText().length() ==0 || "".equals(signup_last.getText().toString().trim())) {
            signup_last.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
            Result = false ;
        }else if(signup_number2.getText().length() ==0 || "".equals(signup_number2.getText().toString().trim())) {
            signup_number2.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
            Result =  false ;
        }else if(signup_email.getText().length() ==0 || "".equals(signup_email.getText().toString().trim()) || !EcardUtils.isValidEmail(signup_email.getText())) {
            signup_email.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
            Result =  false ;
        }else if(signup_spinner_hint.getText().length() ==0 || "".equals(signup_spinner_hint.getText().toString().trim())) {
            signup_spinner_hint.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
            Result =  false ;
        }else{
            Result =  true ;
        }
        return Result;
    }

    /**
     * On Next or Done, a password of four or fewer characters, or only whitespace, turns the field
     * red, disables the button and returns true. That consumes the action, so focus stays put.
     * Valid input returns false, which lets the keyboard's default action run.
     */
    private TextView.OnEditorActionListener mPasswordListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (id == EditorInfo.IME_ACTION_NEXT
                    || id == EditorInfo.IME_ACTION_DONE) {
                if(signup_pw.getText().length() <= 4 || "".equals(signup_pw.getText().toString().trim())) {
                    signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    create_my_pw_btn.setEnabled(false);
                    return true;
                }else{
                    signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                }
            }
            return false;
        }
    };

    /**
     * Also requires the confirm entry to equal the first password. On failure it re-checks the
     * first field by its own length rule, so that field is red only when it is at fault; on
     * success both fields reset and the button is enabled.
     */
    private TextView.OnEditorActionListener mPasswordCheckListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (id == EditorInfo.IME_ACTION_NEXT
                    || id == EditorInfo.IME_ACTION_DONE) {
                if(signup_pw_check.getText().length() <= 4 || "".equals(signup_pw_check.getText().toString().trim()) || !signup_pw.getText().toString().equals(signup_pw_check.getText().toString())){
                    signup_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    if(signup_pw.getText().length() <= 4 || "".equals(signup_pw.getText().toString().trim())) {
                        signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    }else{
                        signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    }
                    create_my_pw_btn.setEnabled(false);
                    return true;
                }else{
                    signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    signup_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    create_my_pw_btn.setEnabled(true);
                }
            }
            return false;
        }
    };

    /**
     * Applies the same length and whitespace rule to the current-password field and enables the
     * button when it passes; the actual comparison with the stored password happens in onClick.
     */
    private TextView.OnEditorActionListener mCurrentPasswordCheckListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (id == EditorInfo.IME_ACTION_NEXT
                    || id == EditorInfo.IME_ACTION_DONE) {
                if(current_pw_check.getText().length() <= 4 || "".equals(current_pw_check.getText().toString().trim())) {
                    current_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    create_my_pw_btn.setEnabled(false);
                    return true;
                }else{
                    current_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    create_my_pw_btn.setEnabled(true);
                }
            }
            return false;
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Reg_Info = false ;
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

}
