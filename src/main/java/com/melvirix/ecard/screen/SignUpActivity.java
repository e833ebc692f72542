/*
 * Runs the registration screen: it collects email, password and its confirmation, first and last
 * name, country code, phone number, a hint question and its answer, checks them as the user types,
 * presses next or done, or leaves a field, and posts them as JSON. On start it fetches the hint
 * questions from the server and fills the spinner with them. The flags ID_CHECK and PW_CHECK are
 * set by the email and confirmation validators, and are combined with EditTextNullCheck before the
 * sign-up request is queued. On a "200" result it opens the success screen with the encoded email
 * and password and finishes itself.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 회원가입 페이지
 */
public class SignUpActivity extends AppCompatActivity  implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Log tag passed to every Logger.debug call in this activity except the one in the hint-answer
     * watcher, which writes the class name directly.
     */
    private final static String TAG = "SignUpActivity";

    /**
     * Shared application queue; both the hint request and the sign-up request are added to it, so
     * it has to be assigned before LoginHintLoadSend runs.
     */
    private RequestQueue mDataRequestQueue;

    /**
     * View references bound by SetLayout from activity_sign_up; every listener below reads them,
     * so none of them may fire before SetLayout has run.
     */
    private TextView act_title;
    private Button signup_btn;
    private Button terms_btn;
    private Button privacy_btn;
    private ImageView act_back_btn;
    private Spinner signup_spinner;
    private EditText signup_email;
    private EditText signup_pw;
    private EditText signup_pw_check;
    private EditText signup_first;
    private EditText signup_last;
    private EditText signup_number2;
    private EditText signup_spinner_hint;
    /**
     * Button that shows the chosen country code as "+" plus a value; its text is read back as the
     * country code both in the checks and in the sign-up payload.
     */
    private Button spinner_number_button;
    private TextView email_check_view;
    private TextView password_check_view;

    /**
     * Adapters and arrays rebuilt each time the country-code dialog opens; country_code holds the
     * labels shown in the list and country_code_value the codes written to the button, matched by
     * index.
     */
    private ArrayAdapter<String> spinner_adapter;
    private ArrayAdapter<String> spinner_adapter_value;
    private String[] country_code;
    private String[] country_code_value;

    /**
     * Filled with "id. text" entries from the hint response and used as the spinner's data; it is
     * only appended to, and it is loaded only from onCreate.
     */
    private List<String> hintlist = new ArrayList<String>();
    /**
     * Hint value sent as "hint" in the sign-up payload; it stays empty until the hint spinner
     * reports a selection.
     */
    private String Selected_Hint = "";

    /**
     * Set true only when the email passes EcardUtils.isValidEmail in the watcher, editor or focus
     * listener, and set false when it fails; the watcher's empty-text branch leaves it unchanged,
     * but EditTextNullCheck still rejects an empty email before sending.
     */
    private boolean ID_CHECK = false;
    /**
     * Set true when the confirmation is longer than four characters, not blank, and equal to the
     * password; editing only the password does not reset it, so the submit path compares the two
     * fields again through EditTextNullCheck.
     */
    private boolean PW_CHECK = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // Taken before SetLayout and LoginHintLoadSend because the hint request added at the end
        // of onCreate is queued on it.
        mDataRequestQueue = MyApplication.getRequestQueue(this);
        SetLayout();
        // Runs after SetLayout because the response handler fills signup_spinner, which must
        // already be bound.
        LoginHintLoadSend();

        /**
         * 1.2.sign up
         */
        ScreenTracker.track("1.2.sign up");
    } // end onCreate

    /**
     * Binds every view, installs the input filters and attaches all watchers and listeners; it
     * must run before any field can take input.
     */
    private void SetLayout() {
        act_title = findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.registration_signup_btn));
        signup_btn = findViewById(R.id.signup_btn);
        terms_btn = findViewById(R.id.terms_btn);
        privacy_btn = findViewById(R.id.privacy_btn);
        act_back_btn = findViewById(R.id.act_back_btn);
        signup_spinner = findViewById(R.id.signup_spinner);
        signup_email = findViewById(R.id.signup_email);
        signup_pw = findViewById(R.id.signup_pw);
        signup_pw_check = findViewById(R.id.signup_pw_check);
        signup_first = findViewById(R.id.signup_first);
        signup_last = findViewById(R.id.signup_last);
        signup_number2 = findViewById(R.id.signup_number2);
        signup_spinner_hint = findViewById(R.id.signup_spinner_hint);
        email_check_view = findViewById(R.id.email_check_view);
        password_check_view = findViewById(R.id.password_check_view);
        spinner_number_button = findViewById(R.id.spinner_number_button);

        // setFilters replaces the whole filter array, so any filter declared for these fields in
        // the layout (such as a maximum length) no longer applies; the phone field is not given
        // the printable filter.
        signup_email.setFilters(new InputFilter[]{EcardUtils.printableFilter});
        signup_pw.setFilters(new InputFilter[]{EcardUtils.printableFilter});
        signup_pw_check.setFilters(new InputFilter[]{EcardUtils.printableFilter});
        signup_first.setFilters(new InputFilter[]{EcardUtils.printableFilter});
        signup_last.setFilters(new InputFilter[]{EcardUtils.printableFilter});
        signup_spinner_hint.setFilters(new InputFilter[]{EcardUtils.printableFilter});

        // All five buttons go through onClick, which picks the action by view id.
        signup_btn.setOnClickListener(this);
        terms_btn.setOnClickListener(this);
        privacy_btn.setOnClickListener(this);
        act_back_btn.setOnClickListener(this);
        spinner_number_button.setOnClickListener(this);

        // The email is checked both on the next/done key and when the field loses focus, so moving
        // away by touch is validated too.
        signup_email.setOnEditorActionListener(mEmailCheckListener);
        signup_email.setOnFocusChangeListener(mEmailCheckFocusListener);

        signup_pw.setOnEditorActionListener(mPasswordListener);
        signup_pw_check.setOnEditorActionListener(mPasswordCheckListener);
        signup_pw_check.setOnFocusChangeListener(mPasswordCheckFocusListener);

        signup_first.setOnEditorActionListener(mFirstCheckListener);
        signup_last.setOnEditorActionListener(mLastCheckListener);
        signup_number2.setOnEditorActionListener(mNumberCheckListener);

        // The last field in the next/done chain; its editor listener runs the full
        // EditTextNullCheck.
        signup_spinner_hint.setOnEditorActionListener(mHintrCheckListener);

        // Marks an empty hint answer as failed and, once it has text, turns the submit button on,
        // but only when every field passes and both flags are already true.
        signup_spinner_hint.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(s.length() == 0 ){
                    Logger.debug("SignUpActivity", "count:"+count);
                    signup_spinner_hint.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                } else{
                    signup_spinner_hint.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    // EditTextNullCheck paints the first failing field as a side effect, so typing
                    // an answer here can turn an earlier field red.
                    if(EditTextNullCheck() && ID_CHECK && PW_CHECK) {
                        signup_btn.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Re-validates the email on each change so that ID_CHECK follows the current text.
        signup_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text shows the email message but does not touch ID_CHECK.
                if(s.length() == 0 ){
                    signup_email.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    email_check_view.setVisibility(View.VISIBLE);
                } else if (!EcardUtils.isValidEmail(signup_email.getText())) {
                    signup_email.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    ID_CHECK = false;
                } else {
                    signup_email.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    email_check_view.setVisibility(View.GONE);

                    if (signup_email.getText() != null) {
                        ID_CHECK = true;
                        // SetButtonEnable only looks at whether fields are empty, so a valid email
                        // can turn the button on before the password is long enough.
                        SetButtonEnable();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Re-checks the confirmation on each change: four characters or fewer fail, so "abcd"
        // fails and "abcde" passes only when the password is also "abcde".
        signup_pw_check.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This short-text branch leaves PW_CHECK as it was; a confirmation shortened after
                // a match is still caught by EditTextNullCheck at submit.
                if (s.length() <= 4) {
                    signup_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    password_check_view.setVisibility(View.VISIBLE);
                } else if (signup_pw_check.getText().length() > 4
                        && !"".equals(signup_pw_check.getText().toString().trim())
                        && signup_pw.getText().toString().equals(signup_pw_check.getText().toString())) {
                    signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    signup_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    password_check_view.setVisibility(View.GONE);
                    if (signup_pw_check.getText() != null) {
                        PW_CHECK = true;
                        SetButtonEnable();
                    }
                } else {
                    signup_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    PW_CHECK = false;

                    if(signup_pw.getText().length() > 4
                            && !"".equals(signup_pw.getText().toString().trim())
                            ) {
                        signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    }else {
                        signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Marks a password of four characters or fewer as failed, and otherwise only recomputes
        // the button; it does not compare the password with the confirmation.
        signup_pw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() <= 4) {
                    signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                } else{
                    SetButtonEnable();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The first-name, last-name and phone watchers share one pattern: empty text gets the
        // failed background, and anything else recomputes the button.
        signup_first.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0){
                    signup_first.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                }else {
                    SetButtonEnable();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        signup_last.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0){
                    signup_last.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                }else {
                    SetButtonEnable();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        signup_number2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0){
                    signup_number2.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                } else {
                    SetButtonEnable();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        /* edit text backgound change */
        EcardUtils.attachFocusValidator(this, signup_pw);
        // Email and confirmation are not given this helper here; their focus handling comes from
        // mEmailCheckFocusListener and mPasswordCheckFocusListener.
        EcardUtils.attachFocusValidator(this, signup_first);
        EcardUtils.attachFocusValidator(this, signup_last);
        EcardUtils.attachFocusValidator(this, signup_number2);
        EcardUtils.attachFocusValidator(this, signup_spinner_hint);

        // These helpers are attached after this activity's own watchers on the same fields.
        EcardUtils.watchTextBackground(this, signup_email);
        EcardUtils.watchTextBackground(this, signup_pw);
        EcardUtils.watchTextBackground(this, signup_pw_check);
        EcardUtils.watchTextBackground(this, signup_first);
        EcardUtils.watchTextBackground(this, signup_last);
        EcardUtils.watchTextBackground(this, signup_number2);
        EcardUtils.watchTextBackground(this, signup_spinner_hint);
    }

    /**
     * Dispatches button clicks by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.signup_btn:
                // This log call also runs EditTextNullCheck, so the check and its background
                // painting happen twice for each click.
                Logger.debug(TAG, "EditTextNullCheck() : " + EditTextNullCheck());
                // Sending needs the full field check plus both flags; either flag can be stale,
                // but EditTextNullCheck repeats the email and confirmation rules, so a send still
                // requires both to hold now.
                if(EditTextNullCheck()&&ID_CHECK&&PW_CHECK){
                    SignUpSend();
                } else {
                    EcardUtils.showCustomToast(SignUpActivity.this, getString(R.string.str_wrong), getString(R.string.str_please_check_the_required_entry_again), getResources().getDrawable(R.drawable.img_errorscopy_2));
                }

                break;

            case R.id.terms_btn:
                Intent terms_intent = new Intent(getApplicationContext(), WebViewActivity.class);
                // The URL and title go through PrefsHelper.encodeString and the flag through
                // encodeBoolean before being put as extras, so whatever reads them has to use the
                // matching PrefsHelper encoding.
                terms_intent.putExtra("url", PrefsHelper.encodeString("https://service.example/page/rule_agree.html"));
                terms_intent.putExtra("title", PrefsHelper.encodeString(getResources().getString(R.string.registration_terms_title)));
                terms_intent.putExtra("TryBpay", PrefsHelper.encodeBoolean(false));
                startActivity(terms_intent);
                break;

            case R.id.privacy_btn:
                Intent privacy_intent = new Intent(getApplicationContext(), WebViewActivity.class);
                privacy_intent.putExtra("url", PrefsHelper.encodeString("https://cardsite.example/privacy.html"));
                privacy_intent.putExtra("title", PrefsHelper.encodeString(getResources().getString(R.string.registration_privacy_title)));
                privacy_intent.putExtra("TryBpay", PrefsHelper.encodeBoolean(false));
                startActivity(privacy_intent);
                break;

            case R.id.act_back_btn:
                // Leaves the screen without sending anything.
                finish();
                break;

            case R.id.spinner_number_button:
                // Opens the list dialog that writes the chosen code onto this button.
                SetCountryCodeDialog();
                break;

        }
    }

/**
 * onClick End
 */

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * The hint spinner is given mHintItemSelectedListener, not this activity, so these empty
     * callbacks are never used for hint selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Hint Spinner
     */
    private AdapterView.OnItemSelectedListener mHintItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        // Stores the 1-based position rather than the id parsed from the response; for example,
        // the third row gives EcardUtils.integerToText(3).
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Selected_Hint = EcardUtils.integerToText(position+1);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * 이메일 체크
     */
    private TextView.OnEditorActionListener mEmailCheckListener = new TextView.OnEditorActionListener() {
        // Returning true for an invalid email consumes the next/done action so focus stays on the
        // field; returning false lets the IME carry out its default action.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (!EcardUtils.isValidEmail(signup_email.getText())) {
                    signup_email.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    email_check_view.setVisibility(View.VISIBLE);
                    ID_CHECK = false;
                    return true;
                } else {
                    signup_email.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    email_check_view.setVisibility(View.GONE);

                    if (signup_email.getText() != null) {
                        ID_CHECK = true;
                        // Enables the password field as the next link in the chain: email,
                        // password, confirmation, first name, last name, phone, hint answer.
                        signup_pw.setEnabled(true);
                    }
                }
            }
            return false;
        }
    };

    /**
     * 비밀번호 확인
     */
    private TextView.OnEditorActionListener mPasswordCheckListener = new TextView.OnEditorActionListener() {
        // Applies the same rule as the confirmation watcher when next/done is pressed, and
        // consumes the action on failure so focus stays put.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (signup_pw_check.getText().length() <= 4
                        || "".equals(signup_pw_check.getText().toString().trim())
                        || !signup_pw.getText().toString().equals(signup_pw_check.getText().toString())) {
                    signup_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    password_check_view.setVisibility(View.VISIBLE);
                    PW_CHECK = false;

                    // Repaints the password by its own rule (more than four characters and not
                    // blank) so that only the field at fault shows as failed.
                    if(signup_pw.getText().length() > 4
                            && !"".equals(signup_pw.getText().toString().trim())
                            ){
                        signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    } else {
                        signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    }

                    return true;
                } else {
                    signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    signup_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    password_check_view.setVisibility(View.GONE);
                    if (signup_pw_check.getText() != null) {
                        PW_CHECK = true;
                        signup_first.setEnabled(true);
                    }
                }
            }
            return false;
        }
    };

    /**
     * Runs the email rule when focus leaves the field, mirroring the editor listener but returning
     * nothing, since a focus change cannot be blocked.
     */
    private View.OnFocusChangeListener mEmailCheckFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Logger.debug(TAG, "mEmailCheckFocusListener : " + hasFocus);

            if (!hasFocus) {
                if (!EcardUtils.isValidEmail(signup_email.getText())) {
                    signup_email.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    email_check_view.setVisibility(View.VISIBLE);
                    ID_CHECK = false;


                } else {
                    signup_email.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    email_check_view.setVisibility(View.GONE);

                    if (signup_email.getText() != null) {
                        ID_CHECK = true;
                        signup_pw.setEnabled(true);
                    }
                }
            }
        }
    };

    /**
     * On focus loss a bad confirmation clears PW_CHECK and empties the field.
     */
    private View.OnFocusChangeListener mPasswordCheckFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Logger.debug(TAG, "mPasswordCheckFocusListener : " + hasFocus);

            if (!hasFocus) {
                if (signup_pw_check.getText().length() <= 4
                        || signup_pw_check.getText().toString().trim().equals("")
                        || !signup_pw.getText().toString().equals(signup_pw_check.getText().toString())) {
                    signup_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    password_check_view.setVisibility(View.VISIBLE);
                    PW_CHECK = false;
                    // Clearing the text fires the confirmation watcher with length 0, which is
                    // four or fewer, so the failed background and message are applied there as
                    // well.
                    signup_pw_check.setText(null);

                    if(signup_pw.getText().length() > 4
                            && !"".equals(signup_pw.getText().toString().trim())
                            ){
                        signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    } else {
                        signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    }

                } else {
                    signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    signup_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    password_check_view.setVisibility(View.GONE);
                    if (signup_pw_check.getText() != null) {
                        PW_CHECK = true;
                        signup_first.setEnabled(true);
                    }
                }
            }
        }
    };

    /**
     * First Name || 이름
     */
    private TextView.OnEditorActionListener mFirstCheckListener = new TextView.OnEditorActionListener() {
        // Blank or whitespace-only first names consume the action; a valid name removes the
        // field's background entirely with null instead of setting edittext_bg.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (signup_first.getText().length() == 0
                        || "".equals(signup_first.getText().toString().trim())) {
                    signup_first.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    return true;
                } else {
                    signup_first.setBackground(null);

                    signup_last.setEnabled(true);
                }
            }
            return false;
        }
    };

    /**
     * Last Name || 성
     */
    private TextView.OnEditorActionListener mLastCheckListener = new TextView.OnEditorActionListener() {
        // Same rule as the first name; success removes the background and enables the phone field.
        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (signup_last.getText().length() == 0
                || "".equals(signup_last.getText().toString().trim())) {
                    signup_last.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    return true;
                } else {
                    signup_last.setBackground(null);

                    signup_number2.setEnabled(true);
                }
            }
            return false;
        }
    };

    /**
     * 전화 번호 확인
     */
    private TextView.OnEditorActionListener mNumberCheckListener = new TextView.OnEditorActionListener() {
        // Same blank rule for the phone number, but success sets edittext_bg and enables the hint
        // answer.
        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (signup_number2.getText().length() == 0
                || "".equals(signup_number2.getText().toString().trim())) {
                    signup_number2.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    return true;
                } else {
                    signup_number2.setBackground(getResources().getDrawable(R.drawable.edittext_bg));

                    signup_spinner_hint.setEnabled(true);
                }
            }
            return false;
        }
    };

    /**
     * signup_spinner_hint 재질답
     */
    private TextView.OnEditorActionListener mHintrCheckListener = new TextView.OnEditorActionListener() {
        // A non-blank answer runs the full check and shows the error toast if any field fails; it
        // never sends the request itself.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (signup_spinner_hint.getText().length() == 0
                || "".equals(signup_spinner_hint.getText().toString().trim())) {
                    signup_spinner_hint.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    return true;
                } else {
                    signup_spinner_hint.setBackground(getResources().getDrawable(R.drawable.edittext_bg));

                    if(!EditTextNullCheck()) {
                        /* signup_send 정해진 양식대로 입력했는지 체크 후 안되면 toast 메세지 띄움 */
                        EcardUtils.showCustomToast(SignUpActivity.this, getString(R.string.str_wrong), getString(R.string.str_please_check_the_required_entry_again), getResources().getDrawable(R.drawable.img_errorscopy_2));
                    }
                }}
            return false;
        }
    };

    /**
     * 비밀번호
     */
    private TextView.OnEditorActionListener mPasswordListener= new TextView.OnEditorActionListener() {
        // Requires more than four non-blank characters before the confirmation field is enabled; a
        // shorter password consumes the action.
        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (signup_pw.getText().length() <= 4
                || "".equals(signup_pw.getText().toString().trim())) {
                    signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    return true;
                } else {
                    signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_bg));

                    signup_pw_check.setEnabled(true);
                }
            }
            return false;
        }
    };


    /**
     * Fetches the hint questions; network errors are only logged, so the spinner stays empty and
     * Selected_Hint stays empty.
     */
    private void LoginHintLoadSend() {
        LoginHintLoad(new ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG, "onErrorResponse " + error.toString());

            }

            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse " + response.toString());

                try {
                    // The response is re-parsed from its string form; getString converts a numeric
                    // 200 to "200", so both number and text results match the check below.
                    JSONObject rootObj = new JSONObject(response.toString());
                    String result =rootObj.getString("result");
                    // A missing result, message or items key throws JSONException, which is
                    // printed and otherwise ignored.
                    String message = rootObj.getString("message");

                        if ("200".equals(result)) {
                            JSONArray jArray = rootObj.getJSONArray("items");

                            for (int i = 0; i < jArray.length(); i++) {
                                // 배열에서 i번째 객체를 뽑아냄.
                                JSONObject iBox = jArray.getJSONObject(i);

                                String idx = iBox.getString("id");
                                String text = iBox.getString("text");

                                // Each entry is shown as its id and text joined by ". ", for
                                // example id "2" and text "City" become "2. City".
                                hintlist.add(idx + ". " + text);
                            }

                            // Adapter inflates spinner_item and shows each string in its
                            // spinner_text view.
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(SignUpActivity.this, R.layout.spinner_item, R.id.spinner_text, hintlist);
                            signup_spinner.setAdapter(adapter);
                            // The listener is attached only on success, so Selected_Hint can be
                            // set only after a "200" response.
                            signup_spinner.setOnItemSelectedListener(mHintItemSelectedListener);

                        } else {
                            EcardUtils.handleServerError(SignUpActivity.this, result, message);
                        }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts to the hint endpoint with a null body.
     */
    private void LoginHintLoad(ResponseListener listener) {
        String url = "https://service.example/api/loginhint";

        ApiRequest request = new ApiRequest(SignUpActivity.this, Request.Method.POST, url, null, listener);
        mDataRequestQueue.add(request);
    }

    /**
     * Sends the registration; errors are only logged, and a non-200 result goes to
     * EcardUtils.handleServerError.
     */
    private void SignUpSend() {
        SignUp(new ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG, "onErrorResponse " + error.toString());

            }

            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse " + response.toString());

                try {
                    JSONObject rootObj = new JSONObject(response.toString());
                    String result =rootObj.getString("result");
                    String message = rootObj.getString("message");

                    if ("200".equals(result)) {

                        Intent reg_successful_intent = new Intent(getApplicationContext(), RegisterationSuccessfulActivity.class);
                        // The email and password are read from the fields when the response
                        // arrives, not when the request was sent, and are encoded with
                        // PrefsHelper.encodeString.
                        reg_successful_intent.putExtra("id", PrefsHelper.encodeString(signup_email.getText().toString()));
                        reg_successful_intent.putExtra("pwd", PrefsHelper.encodeString(signup_pw.getText().toString()));
                        startActivity(reg_successful_intent);
                        // Finishing removes this screen so that back from the success screen does
                        // not return to the filled form.
                        finish();

                    } else {
                        EcardUtils.handleServerError(SignUpActivity.this, result, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }  // end Data request

    /**
     * Builds the sign-up body; the Editable values are written as JSON strings of their text when
     * root.toString serializes them.
     */
    private void SignUp(ResponseListener listener) {
        JSONObject root = new JSONObject();
        String jsonString = "";
        try {
            root.put("id", signup_email.getText());
            root.put("pwd", signup_pw.getText());
            root.put("last_name", signup_last.getText());
            root.put("first_name", signup_first.getText());
            // Drops the "+" added by the country dialog, so "+44" is sent as "44".
            root.put("nation_num", spinner_number_button.getText().toString().replaceAll("\\+", ""));
            root.put("phone_num", signup_number2.getText());
            // Sent as an empty string when no hint was selected.
            root.put("hint", Selected_Hint);
            root.put("hint_answer", signup_spinner_hint.getText());

            // If any put throws, jsonString stays empty and the request below is still queued with
            // that empty body.
            jsonString = root.toString();

        } catch(JSONException e) {
            e.printStackTrace();
        }

        String url = "https://service.example/api/newmember";
        ApiRequest request = new ApiRequest(SignUpActivity.this, Request.Method.POST, url, jsonString, listener);
        mDataRequestQueue.add(request);
    }

    /**
     * 빈칸이 있는지 없는지 체크
     */
    private boolean EditTextNullCheck() {

        // Checks fields in screen order and stops at the first failure, painting only that field;
        // whitespace-only text is rejected through trim, and passwords need at least five
        // characters.
        if (signup_email.getText().length() == 0
                || "".equals(signup_email.getText().toString().trim())
                || !EcardUtils.isValidEmail(signup_email.getText())) {
            signup_email.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
            email_check_view.setVisibility(View.VISIBLE);
            return false;
        } else if (signup_pw.getText().length() <= 4
                || "".equals(signup_pw.getText().toString().trim())) {
            signup_pw.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
            return false;
        } else if (signup_pw_check.getText().length() <= 4
                || "".equals(signup_pw_check.getText().toString().trim())
                || !signup_pw.getText().toString().equals(signup_pw_check.getText().toString())) {
            signup_pw_check.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
            password_check_view.setVisibility(View.VISIBLE);
            return false;
        } else if (signup_first.getText().length() == 0
                || "".equals(signup_first.getText().toString().trim())) {
            signup_first.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
            return false;
        } else if (signup_last.getText().length() == 0
                || "".equals(signup_last.getText().toString().trim())) {
            signup_last.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
            return false;
        } else if (signup_number2.getText().length() == 0
                || "".equals(signup_number2.getText().toString().trim())) {
            signup_number2.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
            return false;
        } else if (spinner_number_button.getText().length() == 0) {
            // Only emptiness is checked for the country code; the dialog always writes text
            // starting with "+".
            spinner_number_button.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
            return false;
        } else if (signup_spinner_hint.getText().length() == 0
                || "".equals(signup_spinner_hint.getText().toString().trim())) {
            signup_spinner_hint.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
            return false;
        }

        // Reached only when every field passes, including the email format and the password match.
        return true;
    }

    /**
     * Turns the button on when the listed fields are non-empty; it ignores validity, the flags and
     * the hint answer, so a three-character password still enables it, and the click handler then
     * runs the full check.
     */
    public void SetButtonEnable(){
        if(signup_email.getText().length() != 0 &&
                signup_pw.getText().length() !=0 &&
                signup_pw_check.getText().length() != 0 &&
                signup_first.getText().length() != 0 &&
                signup_last.getText().length() !=0 &&
                signup_number2.getText().length() != 0 &&
                spinner_number_button.getText().length() != 0) {
            signup_btn.setEnabled(true);
        } else {
            signup_btn.setEnabled(false);
        }
    }

    /**
     * Country Code Spinner PopUp
     */
    private void SetCountryCodeDialog() {

        // The dialog, arrays and adapters are created fresh on each open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(View.inflate(this, R.layout.alert_dlg_title, null));

        country_code = getResources().getStringArray(R.array.country_code);
        country_code_value = getResources().getStringArray(R.array.country_code_value);
        spinner_adapter = new ArrayAdapter<String>(this, R.layout.country_code_spinner,R.id.spinner_text, country_code);
        spinner_adapter_value = new ArrayAdapter<String>(this, R.layout.country_code_spinner,R.id.spinner_text, country_code_value);

        // Returning false lets the dialog handle back normally; onKey runs for both the key-down
        // and key-up events, so the repaint may happen twice.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Mark the country code as missing when the dialog is left with back and nothing was chosen.
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    if(spinner_number_button.length() == 0) {
                        spinner_number_button.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                    }
                }
                return false;
            }
        });

        builder.setAdapter(spinner_adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The tapped row index selects the matching entry in country_code_value; because
                // the text always starts with "+", it is never empty, so the else branch always
                // runs.
                spinner_number_button.setText("+" + spinner_adapter_value.getItem(which));

                if(spinner_number_button.length() == 0) {
                    spinner_number_button.setBackground(getResources().getDrawable(R.drawable.edittext_failed_bg));
                } else {
                    spinner_number_button.setBackground(getResources().getDrawable(R.drawable.edittext_bg));
                    SetButtonEnable();
                }
            }
        });
        // The dialog closes on selection, and the button text it set is read later by
        // EditTextNullCheck and SignUp.
        builder.show();
    }
}
