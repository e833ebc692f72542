/*
 * Lets a user recover their account ID by entering a first name, a last name, a country dialing
 * code and a phone number. The text watchers, the keyboard action listener and the country code
 * dialog each repeat the same four-input check to enable or disable the find button, and they mark
 * empty inputs with the failed background. Tapping find posts the inputs as JSON through the
 * shared Volley queue. A "200" result stores the returned ID in user_ID, hides the entry form and
 * shows the result panel. The login and forgot-password buttons pass that ID, encoded with
 * PrefsHelper.encodeString under "Find_user_ID", to the next screen, and this activity then
 * finishes.
 */
package com.melvirix.ecard.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so onClick dispatches on view ID for every clickable view
 * registered in SetLayout.
 */
public class FindMyIDActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String TAG = "FindMyIDActivity";

    private TextView act_title;
    private ImageView act_back_btn;
    /**
     * The entry form and the result panel. A successful lookup hides the first and shows the
     * second.
     */
    private LinearLayout activity_find_my_id_layout,activity_create_id;
    private EditText signup_first,signup_last,signup_number2;
    private Button find_id_btn,spinner_number_button,find_id_login_btn;
    private TextView forget_pw,find_user_id,forget_pw_1;

    private RequestQueue mDataRequestQueue;

    /**
     * The dialog shows the labels in country_code and reads country_code_value by the same
     * position, so both arrays must have the same length and order.
     */
    private String[] country_code;
    private String[] country_code_value;
    private ArrayAdapter<String> spinner_adapter;
    private ArrayAdapter<String> spinner_adapter_value;

    /**
     * Stays empty until a response with result "200" arrives. All three navigation buttons forward
     * it, so going on before a lookup forwards the empty value.
     */
    private String user_ID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_my_id);

        // FindID adds its requests to this queue, so it must be set here before any click can send
        // one.
        mDataRequestQueue = MyApplication.getRequestQueue(this);

        // Must run after setContentView, because every findViewById call in SetLayout needs the
        // inflated layout.
        SetLayout();

        ScreenTracker.track("1.3.find ID");


    }

    private void SetLayout(){

        act_title = (TextView)findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.str_find_my_id));
        act_back_btn = (ImageView)findViewById(R.id.act_back_btn);
        activity_find_my_id_layout = (LinearLayout)findViewById(R.id.activity_find_my_id_layout);
        signup_first = (EditText)findViewById(R.id.signup_first);
        signup_last = (EditText)findViewById(R.id.signup_last);
        signup_number2 = (EditText)findViewById(R.id.signup_number2);
        find_id_btn = (Button)findViewById(R.id.find_id_btn);
        forget_pw = (TextView)findViewById(R.id.forget_pw);
        spinner_number_button = (Button)findViewById(R.id.spinner_number_button);

        // Set Click Event
        act_back_btn.setOnClickListener(this);
        find_id_btn.setOnClickListener(this);
        forget_pw.setOnClickListener(this);
        spinner_number_button.setOnClickListener(this);

        // setFilters replaces the whole filter array, so printableFilter is the only filter on the
        // two name inputs. The phone number input gets no filter.
        signup_first.setFilters(new InputFilter[]{EcardUtils.printableFilter});
        signup_last.setFilters(new InputFilter[]{EcardUtils.printableFilter});

        activity_create_id = (LinearLayout)findViewById(R.id.activity_create_id);
        find_user_id = (TextView)findViewById(R.id.find_user_id);
        find_id_login_btn = (Button)findViewById(R.id.find_id_login_btn);
        forget_pw_1 = (TextView)findViewById(R.id.forget_pw_1);

        //Set Click Event
        find_id_login_btn.setOnClickListener(this);
        forget_pw_1.setOnClickListener(this);


        // Set Edit Done Click Event
        signup_number2.setOnEditorActionListener(mEditorActionCheckListener);


        // Set Find Button Enabled from text change
        signup_first.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each watcher first checks its own new text. An empty input gets the failed
                // background and disables the button without looking at the other inputs.
                if(s.length() == 0){
                    signup_first.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    find_id_btn.setEnabled(false);
                } else {
                    // A non-empty input clears its background, then all four inputs are checked
                    // again, the country code label included. For example, with both names filled
                    // but no phone number the button stays disabled.
                    signup_first.setBackground(null);
                    if(signup_first.getText().length() == 0
                            || signup_last.getText().length() == 0
                            || signup_number2.getText().length() == 0
                            || spinner_number_button.getText().length() == 0) {
                        find_id_btn.setEnabled(false);
                    } else {
                        find_id_btn.setEnabled(true);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        signup_last.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0){
                    signup_last.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    find_id_btn.setEnabled(false);
                } else {
                    signup_last.setBackground(null);
                    if(signup_first.getText().length() == 0
                            || signup_last.getText().length() == 0
                            || signup_number2.getText().length() == 0
                            || spinner_number_button.getText().length() == 0) {
                        find_id_btn.setEnabled(false);
                    } else {
                        find_id_btn.setEnabled(true);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        signup_number2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0){
                    signup_number2.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    find_id_btn.setEnabled(false);
                } else {
                    // Unlike the name inputs, the number input gets edittext_bg back instead of
                    // having its background cleared.
                    signup_number2.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    if(signup_first.getText().length() == 0
                            || signup_last.getText().length() == 0
                            || signup_number2.getText().length() == 0
                            || spinner_number_button.getText().length() == 0) {
                        find_id_btn.setEnabled(false);
                    } else {
                        find_id_btn.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });



    }

    // Button Click Event Method
    @Override
    public void onClick(View v) {
        Intent intent = null;

        switch (v.getId()){
            case R.id.find_id_btn:

                // Checks all four inputs again before sending. If any is empty, a toast asks for
                // the name and phone number and the button is disabled again.
                if (signup_first.getText().length() == 0
                        || signup_last.getText().length() == 0
                        || signup_number2.getText().length() == 0
                        || spinner_number_button.getText().length() == 0) {

                    EcardUtils.showCustomToast(FindMyIDActivity.this, getString(R.string.str_wrong), getString(R.string.str_please_enter_both_your_name_and_phone_number), getResources().getDrawable(R.drawable.img_errorscopy_2));
                    find_id_btn.setEnabled(false);
                } else {
                    FindIDSend();
                }
                break;

            case R.id.forget_pw:
                // Go ForgotPasswrodActivity
                intent = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
                // The ID is passed through PrefsHelper.encodeString. The receiving screen reads it under
                // the key "Find_user_ID".
                intent.putExtra("Find_user_ID", PrefsHelper.encodeString(user_ID));
                startActivity(intent);
                // finish removes this screen from the back stack, so pressing back on the
                // forgot-password screen does not return here.
                finish();
                break;

            case R.id.forget_pw_1:
                // Go ForgotPasswrodActivity
                intent = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
                // Same hand-off as forget_pw, for the link shown on the result panel.
                intent.putExtra("Find_user_ID", PrefsHelper.encodeString(user_ID));
                startActivity(intent);
                finish();
                break;

            case R.id.act_back_btn:
                finish();
                break;

            case R.id.spinner_number_button:
                SetCountryCodeDialog();
                break;

            case R.id.find_id_login_btn:
                intent = new Intent(getApplicationContext(), LoginActivity.class);
                // The login screen receives the found ID under the same extra key and with the
                // same encoding.
                intent.putExtra("Find_user_ID", PrefsHelper.encodeString(user_ID));
                startActivity(intent);
                finish();
                break;
        }
    }

    private void FindIDSend() {
        FindID(new ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged. The entry form stays visible, so the user can tap find
                // again.
                Logger.debug(TAG, "onErrorResponse "+error.toString() );
            }

            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse "+response.toString() );

                try{
                    // The response is parsed from its toString form. A missing "result" or
                    // "message" key makes getString throw, which jumps to the catch and leaves the
                    // screen unchanged.
                    JSONObject jo_phpresult = new JSONObject(response.toString());

                    String strRlt = jo_phpresult.getString("result");
                    String strMsg = jo_phpresult.getString("message");

                    // getString turns a numeric 200 into the string "200" as well, so the check
                    // matches either form.
                    if("200".equals(strRlt)) {

                        // If "id" is missing, getString throws before the panels swap, so either
                        // the ID is stored and shown together or nothing changes.
                        user_ID = jo_phpresult.getString("id");

                        // Show the found ID layout
                        activity_find_my_id_layout.setVisibility(View.GONE);
                        activity_create_id.setVisibility(View.VISIBLE);

                        find_user_id.setText(user_ID);

                    } else {
                        // Every other result code, together with its message, goes to
                        // EcardUtils.handleServerError.
                        EcardUtils.handleServerError(FindMyIDActivity.this, strRlt,strMsg);
                    }

                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void FindID(ResponseListener listener) {

        JSONObject jo_data = new JSONObject();
        String  data = "";
        try {
            // The Editable contents are put into the JSON as they are, with no trimming.
            jo_data.put("first_name",  signup_first.getText());
            jo_data.put("last_name",  signup_last.getText());
            // Only plus signs are stripped from the button label, so "+44" is sent as "44".
            jo_data.put("nation_num",  spinner_number_button.getText().toString().replaceAll("\\+",""));
            jo_data.put("phone_num",  signup_number2.getText());

            // If a put throws, data keeps its initial empty value, and the request is still built
            // with that body below.
            data = jo_data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A POST of data to the fixed endpoint, reporting to the listener passed in by FindIDSend.
        ApiRequest request = new ApiRequest(
                FindMyIDActivity.this,
                Request.Method.POST,
                "https://service.example/api/findmyid",
                data,
                listener

        );
        // Volley sends the request asynchronously and calls the listener on the main thread, so
        // the callbacks can change views directly.
        mDataRequestQueue.add(request);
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


    // Keyboard editor action listener
    private TextView.OnEditorActionListener mEditorActionCheckListener= new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the next and done keyboard actions are handled. Every other action falls
            // through and returns false.
            if(actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE){
                if(signup_number2.getText().length() == 0){
                    signup_number2.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    // Returning true consumes the action, so the keyboard stays on the empty
                    // number input.
                    return true;
                } else {
                    if(signup_first.getText().length() == 0
                            || signup_last.getText().length() == 0
                            || signup_number2.getText().length() == 0
                            || spinner_number_button.getText().length() == 0) {
                        find_id_btn.setEnabled(false);
                    } else {
                        find_id_btn.setEnabled(true);
                    }
                }
            }
            // Returning false lets the default next or done behaviour run after the button state
            // is set.
            return false;
        }
    };

    private void SetCountryCodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(View.inflate(this, R.layout.alert_dlg_title, null));
        // Both arrays and both adapters are rebuilt every time the dialog opens. The list shows
        // spinner_adapter, while the click handler reads spinner_adapter_value at the same
        // position.
        country_code = getResources().getStringArray(R.array.country_code);
        country_code_value = getResources().getStringArray(R.array.country_code_value);
        spinner_adapter = new ArrayAdapter<String>(FindMyIDActivity.this, R.layout.country_code_spinner, R.id.spinner_text, country_code);
        spinner_adapter_value = new ArrayAdapter<String>(FindMyIDActivity.this, R.layout.country_code_spinner, R.id.spinner_text, country_code_value);
        // Mark the country code button when the dialog is left with back and no code is set
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // onKey fires for both the press and the release of back. Returning false lets
                // back still close the dialog, while an empty code button is marked as failed.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    if(spinner_number_button.length() == 0 ) {
                        spinner_number_button.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    }
                }
                return false;
            }
        });

        // Set country code items at dialog
        builder.setAdapter(spinner_adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog_select, int pos) {
                // Selecting value "44" sets the label to "+44". The prefix makes the label
                // non-empty, so the else branch runs and checks the find button again.
                spinner_number_button.setText("+"+spinner_adapter_value.getItem(pos));
                if(spinner_number_button.length() == 0 ) {
                    spinner_number_button.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                } else {
                    spinner_number_button.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    SetButtonEnable();
                }
            }
        });
        builder.show();
    }

    /**
     * The same four-input check as the watchers, called after a country code is chosen so the
     * button can be enabled when the code is the last input filled.
     */
    public void SetButtonEnable(){
        if(signup_first.getText().length() == 0
                || signup_last.getText().length() == 0
                || signup_number2.getText().length() == 0
                || spinner_number_button.getText().length() == 0) {
            find_id_btn.setEnabled(false);
        } else {
            find_id_btn.setEnabled(true);
        }
    }


}
