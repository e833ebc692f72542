/*
 * Shows the signed-in member's profile and lets the user rename the card and log out. On create it
 * asks the server for member info. The reply fills the name views and shows the returned id in the
 * mail view. It also caches the phone and nation numbers in shared preferences, where
 * RegisteredInfoActivity reads them. Renaming has two phases: the new alias is first written to
 * the card through the shared CardManager, and only when its handler reports success (what 900) is
 * the nickname sent to the server and the screen switched back from edit mode. Logout posts to the
 * server and, on a 200 result, clears saved credentials and device state, drops the BLE connection
 * and returns to LoginActivity.
 */
package com.melvirix.ecard.screen.sidemenu;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.View;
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
import com.melvirix.ecard.screen.LoginActivity;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 설정.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener{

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
    private TextView text_card_name, text_first_name, text_last_name, text_mail_address;
    //버튼
    private Button log_out_btn;
    /* 하단 === End */

    //카드 이름 편집
    private LinearLayout  layout_card_name_edit, layout_registered_information_item;
    /**
     * Read-only card name row; it is swapped with layout_card_name_edit, so only one of the two is
     * visible at a time.
     */
    private FrameLayout layout_card_name;
    //커스텀 편집기능
    private EditText edit_card_name;
    /**
     * Confirms the edited name; it starts the card write rather than the server update.
     */
    private ImageView image_complete_btn;
    /**
     * Switches the name row into edit mode, but only while the BLE service reports a connection.
     */
    private ImageView image_edit_btn;
    //카드 정보
    private CardManager mBluetoothSandData;
    //멤버 정보
    private String User_ID = "", Phonr_number = "", Nation_number = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The request queue comes from MyApplication; the member info, nickname and logout
        // requests all go through it.
        mDataRequestQueue = MyApplication.getRequestQueue(this);
        // Views must be bound here before MemberInfoSend runs, because its reply writes into
        // text_card_name and the name and mail views.
        initUI();
        // The request goes out before MyApplication.prefs and editor are reassigned below.
        // The response callback writes through that editor, so it relies on those being set by the
        // time the reply arrives.
        MemberInfoSend();
        MyApplication.prefs = PrefsHelper.getPreferences(this);
        MyApplication.editor = MyApplication.prefs.edit();

        // Records this screen under its tracking label.
        ScreenTracker.track("3.1.1.Profile");
    }
    
    /**
     * UI 관련 초기화 작업
     */
    private void initUI() {

        layout_card_name_edit = (LinearLayout) findViewById(R.id.layout_card_name_edit);
        layout_card_name = (FrameLayout) findViewById(R.id.layout_card_name);
        image_complete_btn = (ImageView) findViewById(R.id.image_complete_btn);
        image_complete_btn.setOnClickListener(this);
        image_edit_btn = (ImageView) findViewById(R.id.image_edit_btn);
        image_edit_btn.setOnClickListener(this);
        layout_registered_information_item = (LinearLayout)findViewById(R.id.layout_registered_information_item);
        layout_registered_information_item.setOnClickListener(this);

        // The filters accept only printable characters and cap the alias at 13 characters, so the
        // field cannot hold a longer name than the card write is given.
        edit_card_name = (EditText)findViewById(R.id.edit_card_name);
        // set the maximum length of the text
        edit_card_name.setFilters(new InputFilter[] {EcardUtils.printableFilter,new InputFilter.LengthFilter(13)});
        text_card_name = (TextView) findViewById(R.id.text_card_name);

        /* 상단 === Start */
        //타이틀 바 백버튼(좌)
        act_back_btn = (ImageView) findViewById(R.id.act_back_btn);
        act_back_btn.setOnClickListener(this);
        //타이틀 바 텍스트
        act_title = (TextView) findViewById(R.id.act_title);
        /* 상단 === End */

        //버튼
        log_out_btn = (Button) findViewById(R.id.log_out_btn);
        log_out_btn.setOnClickListener(this);

        //텍스트뷰
        text_first_name = (TextView) findViewById(R.id.text_first_name);
        text_last_name = (TextView) findViewById(R.id.text_last_name);
        text_mail_address = (TextView) findViewById(R.id.text_mail_address);

        // The CardManager and BLE service are static fields of MainActivity, so MainActivity must
        // have set them before this screen opens.
        mBluetoothSandData = MainActivity.mBluetoothSandData;
        mBluetoothSandData.setBleService(MainActivity.mBluetoothLeService);
        // The handler must be created before it is passed to setWriteHandler; otherwise
        // CardManager would receive null and card replies would reach no one here.
        setWriteHandler();
        mBluetoothSandData.setWriteHandler(mWriteHandler);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.act_back_btn :
			
			onBackPressed();
			
			break;

		case R.id.image_complete_btn :

			// The alias goes to the card, so a lost BLE connection shows the connection-lost
			// dialog instead of sending.
			if(MainActivity.mBluetoothLeService.isConnected()) {
                // The length check rejects an empty field and the trim check rejects
                // whitespace-only input such as "   ". Any other text is sent untrimmed.
                if (edit_card_name.getText().length() == 0 || "".equals(edit_card_name.getText().toString().trim())) {
                    EcardUtils.showCustomToast(this, getString(R.string.str_wrong), "Enter name.", getResources().getDrawable(R.drawable.img_errorscopy_2));
                } else {
                    // The result arrives later as a message on mWriteHandler, not as a return
                    // value.
                    mBluetoothSandData.requestCardAlias(edit_card_name.getText().toString());
                }
            } else {
                EcardUtils.showConnectionLostDialog(this);
            }

			break;
			
		case R.id.image_edit_btn :

            // Edit mode is opened only while connected, since saving needs the card.
            if(MainActivity.mBluetoothLeService.isConnected()) {
                layout_card_name_edit.setVisibility(View.VISIBLE);
                // Prefills the editor with the current name and places the cursor after its last
                // character.
                edit_card_name.setText(text_card_name.getText().toString());
                edit_card_name.setSelection(edit_card_name.length());
                layout_card_name.setVisibility(View.GONE);
            } else {
                EcardUtils.showConnectionLostDialog(this);
            }

            break;

        case R.id.layout_registered_information_item :

            // The id is passed encoded with PrefsHelper; it stays empty until the member info
            // reply has set User_ID.
            Intent intent = new Intent(getApplicationContext(), RegisteredInfoActivity.class);
            intent.putExtra("id", PrefsHelper.encodeString(User_ID));
            startActivity(intent);

            break;
        // Only the request is sent here; local logout state is cleared in its success callback.
        case R.id.log_out_btn :
        //로그아웃 버튼
            LogoutSend();

		default :
			break;
		}
	}

    /**
     * 닉네임 업데이트
     * 회원 정보 업데이트 (타입에 따라 변동)
     * nickname> type : 1
     *
     * @param : type, value1(,value2)
     * @return(response) : result, message
     */
    private void UpdateNickNameSend() {

        // Called only from the write handler after the card has accepted the alias. A network
        // error is only logged, and the card and screen keep the new name.
        UpdateNickName(new ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG, "onErrorResponse " + error.toString());
            }

            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse " + response.toString());

                try {
                    // A reply missing "result" or "message" throws JSONException, which is printed
                    // and leaves the screen unchanged.
                    JSONObject respObj = new JSONObject(response.toString());
                    String result = respObj.getString("result");
                    final String message = respObj.getString("message");

                    //결과 성공(200)
                    if ("200".equals(result)) {
                        // The result field is compared as the string "200", not as a number.
                        EcardUtils.showCustomToast(ProfileActivity.this, getString(R.string.str_success), getString(R.string.str_nickname_changed_successfully), getResources().getDrawable(R.drawable.img_sucess));

                    }else{
                        EcardUtils.handleServerError(ProfileActivity.this, result, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void UpdateNickName(ResponseListener l) {

        String bodyStr = "";
        JSONObject updateObj = new JSONObject();
        try {
            // Type "1" selects the nickname update; value1 carries the text still in the edit
            // field and value2 is sent empty.
            updateObj.put("type", "1");
            updateObj.put("value1", edit_card_name.getText().toString());
            updateObj.put("value2", "");
            bodyStr = updateObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest requestBody = new ApiRequest(this, Request.Method.POST, updateMemberUrl, bodyStr, l);
        mDataRequestQueue.add(requestBody);
    }

    /**
     * 로그아웃
     * 로그아웃 되었습니다
     * @param : None
     * @return(response) : result, message
     */
    private void LogoutSend() {

        // Logout is confirmed by the server before any local state is removed.
        Logout(new ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG, "onErrorResponse " + error.toString());
            }

            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse " + response.toString());

                try {
                    JSONObject respObj = new JSONObject(response.toString());
                    String result = respObj.getString("result");
                    final String message = respObj.getString("message");

                    //결과 성공(200)
                    if ("200".equals(result)) {
                        // BLE_MODE_SAVE defaults to 1 when unset. Only a stored value above 1
                        // leads to cancelling notification id 100.
                        int bleMode = MyApplication.prefs.getInt("BLE_MODE_SAVE", 1);
                        Logger.debug(TAG, "onResponse ################################# :  " + bleMode);

                        if (bleMode > 1) {
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(100);
                        }

                        // Clears the cached device address held statically on MainActivity.
                        MainActivity.strBTAddress = null;

                        // Each remove is committed on its own. After this block, the saved
                        // login id, session token and password, the device address and the BLE
                        // mode are all cleared.
                        MyApplication.prefs.edit().remove(MyApplication.KEY_LOGIN_ID).commit();
                        MyApplication.prefs.edit().remove(MyApplication.KEY_SERVICE_TOKEN).commit();
                        MyApplication.prefs.edit().remove(MyApplication.KEY_LOGIN_PW).commit();
                        MyApplication.prefs.edit().remove("My_DeviceAddress").commit();

                        MainActivity.strBTAddress = null;

                        // BLE_MODE_SAVE is removed as well, so the next login reads the default of
                        // 1.
                        MyApplication.prefs.edit().remove("BLE_MODE_SAVE").commit();

                        // The static close flag and device list on BluetoothLeService are reset
                        // before the GATT connection is dropped.
                        BluetoothLeService.isCloseRequested = true;
                        BluetoothLeService.clearDeviceList();
                        MainActivity.mBluetoothLeService.disconnectGatt();

                        Logger.debug(TAG, "로그아웃 완료 : " + result);

                        //Once server accepts the logout request, move to the login activity
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        EcardUtils.handleServerError(ProfileActivity.this, result, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void Logout(ResponseListener l) {

        // The logout request carries no body.
        ApiRequest requestBody = new ApiRequest(this, Request.Method.POST, "https://service.example/api/logout", null, l);
        mDataRequestQueue.add(requestBody);
    }

    /**
     * 회원정보
     * 1. 아이디(id)
     * 2. 전화번호(phone_num)
     * 3. 이름(first_name)
     * @param : 없음
     * @return(response) : result, message
     */
    private void MemberInfoSend() {

        // Fetches the member's profile.
        MemberInfo(new ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG, "onErrorResponse " + error.toString());
            }

            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG, "onResponse " + response.toString());

                try {
                    JSONObject respObj = new JSONObject(response.toString());
                    String result = respObj.getString("result");
                    final String message = respObj.getString("message");

                    //결과 성공(200)
                    if ("200".equals(result)) {

                        // The id is kept in User_ID for the registered-info screen and also shown
                        // in the mail view.
                        User_ID = respObj.getString("id");
                        Phonr_number = respObj.getString("phone_num");
                        // Only the first space becomes '+'; for example "12 345 6" is stored as
                        // "12+345 6".
                        Phonr_number = Phonr_number.replaceFirst(" ", "+");
                        Nation_number = respObj.getString("nation_num");
                        // Both values are committed through MyApplication.editor, and
                        // RegisteredInfoActivity reads them back from preferences under the same
                        // keys.
                        MyApplication.editor.putString("phone_num", Phonr_number).commit();
                        MyApplication.editor.putString("nation_num", Nation_number).commit();
                        // The card name comes from the device data on MainActivity, not from this
                        // reply; when it is null the view keeps its layout text.
                        if (MainActivity.mCardDeviceData.strDeviceName != null) {
                            text_card_name.setText(MainActivity.mCardDeviceData.strDeviceName);
                        }

                        text_first_name.setText(respObj.getString("first_name"));
                        text_last_name.setText(respObj.getString("last_name"));
                        text_mail_address.setText(User_ID);

                    }else{
                        EcardUtils.handleServerError(ProfileActivity.this, result, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void MemberInfo(ResponseListener l) {

        ApiRequest requestBody = new ApiRequest(this, Request.Method.POST, "https://service.example/api/memberinfo", null, l);
        mDataRequestQueue.add(requestBody);
    }

    /**
     * Receives card write results from CardManager; it is created in setWriteHandler and
     * registered in initUI.
     */
    private Handler mWriteHandler;
    private void setWriteHandler() {
        // The no-argument Handler binds to the looper of the creating thread, here the main thread
        // from onCreate, so the UI can be changed in handleMessage.
        mWriteHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Codes 900 and 910 are the card's success and failure replies to the alias write.
                switch (msg.what) {
                    // NEW_MSG_CARD_DEVICE_SET_SUCCESS
                    case 900:
                        // The server update follows the card write, and the new name is then
                        // copied to the device data, the side menu label and this screen.
                        UpdateNickNameSend();
                        MainActivity.mCardDeviceData.strDeviceName = edit_card_name.getText().toString();
                        // SideMenuFragment.text_name is a static view, so the side menu shows the
                        // new name without reloading.
                        SideMenuFragment.text_name.setText(edit_card_name.getText().toString());
                        layout_card_name_edit.setVisibility(View.GONE);
                        layout_card_name.setVisibility(View.VISIBLE);
                        text_card_name.setText(edit_card_name.getText().toString());
                        // Edit mode closes and the keyboard is hidden only after the card confirms
                        // the write.
                        EcardUtils.hideKeyboard(ProfileActivity.this, edit_card_name);
                        Logger.info(TAG, "NEW_MSG_CARD_DEVICE_SET_SUCCESS");
                        break;
                    // NEW_MSG_CARD_DEVICE_SET_FAIL
                    case 910:
                        // On failure the message is only logged, and the edit row stays open with
                        // the typed name.
                        Logger.info(TAG, "NEW_MSG_CARD_DEVICE_SET_FAIL");
                        break;
                }
            }
        };
    }
}
