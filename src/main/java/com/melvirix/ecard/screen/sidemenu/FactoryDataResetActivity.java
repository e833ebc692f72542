/*
 * Erases the card's data and deletes the user's account on the server over a three-page flow. The
 * next button moves through the pages, but on the password page it sends the typed password to the
 * server and moves on only after a 200 result. Five failed checks bring up a dialog that returns
 * the flow to the first page. Pressing the button on the last page sends the card init command
 * over Bluetooth through the shared CardManager, whose replies arrive at mWriteHandler. The
 * handler then asks for the lock setting and, once the card confirms, requests account deletion
 * from the server. A 200 reply clears stored preferences, disconnects Bluetooth and opens the
 * login screen.
 */
package com.melvirix.ecard.screen.sidemenu;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.common.CustomDialog;
import com.melvirix.ecard.network.ApiRequest;
import com.melvirix.ecard.network.ResponseListener;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.LoginActivity;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.CardManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 카드의 전체 데이터를 지우고 서버에 계정 삭제를 요청하는 Activity입니다.
 * mBluetoothSandData instance를 이용하여 카드에 명령을 전송합니다.
 */
public class FactoryDataResetActivity extends AppCompatActivity implements View.OnClickListener{
    private String TAG = getClass().getSimpleName();
    private LinearLayout layout_page_1;
    private LinearLayout layout_page_2;
    private LinearLayout layout_page_3;
    private ImageView act_back_btn;
    private TextView act_title;
    private Button btn_next_ok;
    private ImageView image_bpay_card;
    private TextView text_initalization;
    private TextView text_password_input;
    private EditText edit_password_input;
    private LinearLayout layout_wrong;
    private ProgressBar progressbar_init;
    private RequestQueue mDataRequestQueue;
    private CardManager mBluetoothSandData;
    private Handler mWriteHandler;
    private Dialog mLoadingDialg;
    /**
     * Index into mArrayPageLayout: 0 to 2 name a visible page, and the value goes past 2 once the
     * reset button on the last page is pressed.
     */
    private int mIntPagePosition = 0;
    private ArrayList<LinearLayout> mArrayPageLayout = new ArrayList<>();
    private CustomDialog mCustomDialog;
    /**
     * Counts non-200 password replies; it is set back to 0 only by setinitPage.
     */
    private int intFailCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_reset);
        mCustomDialog = new CustomDialog(this);
        initUI();
        mDataRequestQueue = MyApplication.getRequestQueue(this);
        // Created once here and shown just before the card command; it is dismissed on a card
        // failure, on the server's deletion reply, or in onDestroy.
        mLoadingDialg = EcardUtils.createLoadingDialog(this, false);

    }

    private void initUI(){
        layout_page_1 = findViewById(R.id.layout_page_1);
        layout_page_2 = findViewById(R.id.layout_page_2);
        layout_page_3 = findViewById(R.id.layout_page_3);

        // The order in which pages are added sets their index, so mIntPagePosition 1 is the
        // password page.
        mArrayPageLayout.add(layout_page_1);
        mArrayPageLayout.add(layout_page_2);
        mArrayPageLayout.add(layout_page_3);

        text_password_input = findViewById(R.id.text_password_input);
        edit_password_input = findViewById(R.id.edit_password_input);
        layout_wrong = findViewById(R.id.layout_wrong);
        progressbar_init = findViewById(R.id.progressbar_init);

        btn_next_ok = findViewById(R.id.btn_next_ok);
        btn_next_ok.setOnClickListener(this);

        act_back_btn = findViewById(R.id.act_back_btn);
        act_back_btn.setOnClickListener(this);
        act_title = findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.factory_data_reset_title));
    }

    /**
     * Shows only the page whose index equals mIntPagePosition and hides the rest; on the third
     * page, index 2, the button turns into the reset button.
     */
    private void setNextPage(){
        int i = 0;
        for (LinearLayout layout_page : mArrayPageLayout) {
            if(mIntPagePosition == i){
                Logger.info(TAG,"btn_next_ok setNextPage mIntPagePosition : "  + mIntPagePosition);
                layout_page.setVisibility(View.VISIBLE);
            }else{
                Logger.info(TAG,"btn_next_ok mIntPagePosition : "  + mIntPagePosition);
                layout_page.setVisibility(View.GONE);
            }
            i++;
        }
        if(mIntPagePosition == 2)
        {
            btn_next_ok.setText(getResources().getString(R.string.reset));
        }
        else
        {
            btn_next_ok.setText(getResources().getString(R.string.btn_next));
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.act_back_btn:
                finish();
                break;
            case R.id.btn_next_ok:
                Logger.info(TAG,"btn_next_ok mIntPagePosition : "  + mIntPagePosition);
                // On the password page the position is advanced only by a 200 reply in
                // validPasswordSend; an empty field does nothing.
                if(mIntPagePosition == 1){
                    int intLenth = edit_password_input.getText().length();
                    if(intLenth > 0)
                    {
                        if(EcardUtils.isNetworkAvailable(this))
                        {
                            validPasswordSend();
                        }
                        else
                        {
                            EcardUtils.showCustomToast(this, getString(R.string.str_wrong) , getResources().getString(R.string.str_network_check_msg) , getResources().getDrawable(R.drawable.img_errorscopy_2));
                        }
                    }
                }
                else
                {
                    Logger.info(TAG,"btn_next_ok mIntPagePosition : "  + mIntPagePosition);
                    // From page 0 this goes to 1; from page 2 it goes to 3, which is not below the
                    // size of 3, so the reset branch runs, and each further press increments again
                    // and lands there too.
                    mIntPagePosition++;
                    if(mIntPagePosition < mArrayPageLayout.size())
                    {
                        setNextPage();
                    }
                    else
                    {
                        // The static flag on MainActivity decides whether the command is sent; if
                        // it is false, only the connection-lost dialog appears.
                        if(MainActivity.isBLEConnectCheck)
                        {
                            mLoadingDialg.show();
                            setBluetothSandData();
                        }
                        else
                        {
                            EcardUtils.showConnectionLostDialog(this);
                        }
                    }
                }
                break;
        }
    }

    /**
     *  블루투스 명령을 전송하기 위한 Instance 생성 함수입니다.
     */
    private void setBluetothSandData(){
        // Uses the CardManager and Bluetooth service held statically by MainActivity; the handler
        // is attached before requestInitCardData so that the card's replies reach this screen.
        mBluetoothSandData = MainActivity.mBluetoothSandData;
        mBluetoothSandData.setBleService(MainActivity.mBluetoothLeService);
        setWriteHandler();
        mBluetoothSandData.setWriteHandler(mWriteHandler);
        this.mBluetoothSandData.requestInitCardData();

    }

    private void setWriteHandler()
    {
        // Reacts to card replies in this order. After 1128 the settings are requested. The 1116
        // reply starts the server account deletion. For 1129 or 1117 the loading dialog closes and
        // the failure is shown; the reset button starts the sequence again.
        mWriteHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch (msg.what)
                {
                    case 1128: //블루투스 통신에서 메시지를 받아오는 부분
                        mBluetoothSandData.requestLockSet(false);
                        Logger.info(TAG, "NEW_MSG_INIT_CARD_DATA_SUCCESS");
                        break;

                    case 1129: //블루투스 통신에서 메시지를 받아오는 부분
                    case 1117:
                        Logger.info(TAG, "NEW_MSG_INIT_CARD_DATA_FAIL");
                        mLoadingDialg.dismiss();
                        EcardUtils.showCustomToast(FactoryDataResetActivity.this, getString(R.string.str_wrong), getString(R.string.str_process_has_been_failed), getResources().getDrawable(R.drawable.img_errorscopy_2));
                        break;

                    case 1116: //블루투스 통신에서 메시지를 받아오는 부분
                        btAddressDelSend();
                        break;
                }
            }
        };
    }

    /**
     * server에 계정 삭제를 요청하고 응답을 받아오는 부분
     */
    private void btAddressDelSend(){
        // Both callbacks close the loading dialog, so it never stays up once the server has
        // answered or failed.
        btAddressDel(new ResponseListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG,"onErrorResponse " + error.toString());
                mLoadingDialg.dismiss();
                EcardUtils.showCustomToast(FactoryDataResetActivity.this, getString(R.string.str_wrong), getResources().getString(R.string.str_network_check_msg), getResources().getDrawable(R.drawable.img_errorscopy_2));
            }

            // 응답 코드를 받아오는 부분
            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG,"onResponse " + response.toString());
                try {
                    // The loading dialog is dismissed before parsing, so it also closes for an
                    // error result, as it does in onErrorResponse.
                    if(mLoadingDialg != null){
                        if (mLoadingDialg.isShowing()) {
                            mLoadingDialg.dismiss();
                        }
                    }
                    JSONObject object = new JSONObject(response.toString());
                    // A reply without a result field throws JSONException, which is only printed;
                    // the dialog is already closed by then.
                    String result = object.getString("result");
                    if("200".equals(result)){

                        // 저장된 모든 쉐어드 값 삭제
                        MyApplication.prefs = PrefsHelper.getPreferences(getApplicationContext());
                        // Clears every key in the preferences returned by PrefsHelper, and commit
                        // writes them at once, before the login screen starts.
                        SharedPreferences.Editor edit = MyApplication.prefs.edit();
                        edit.clear();
                        edit.commit();
                        BluetoothLeService.isCloseRequested = true;
                        MainActivity.mBluetoothLeService.disconnectGatt();

                        // 로그인 액티비티 이동
                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                        startActivity(intent);
                        // Finishing removes this screen, so Back from the login screen does not
                        // come back to the reset flow.
                        finish();
                        Logger.debug(TAG,"onResponse  OK");
                    }
                    else
                    {
                       EcardUtils.handleServerError(FactoryDataResetActivity.this, result, object.getString("message") );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 카드데이터를 삭제를 하기 위해 카드 삭제 요청 관련 서버에 날리는 함수
     */
    private void btAddressDel(ResponseListener listener){
        // The POST goes with an empty body. The server works out the account from the request
        // itself.
        ApiRequest request = new ApiRequest(this, Request.Method.POST, "https://wallet-server.example/api/secession", "", listener);
        mDataRequestQueue.add(request);
    }

    /**
     * Factory Reset 진행 전 입력한 비밀번호를 서버에서 확인하는 함수
     */
    private void validPasswordSend(){
        // A network error is only logged here, so the page stays as it is and the user can press
        // next again.
        validPasswordCheck(new ResponseListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.debug(TAG,"onErrorResponse " + error.toString());

            }

            // 응답 코드를 받아오는 부분
            @Override
            public void onResponse(Object response) {
                Logger.debug(TAG,"onResponse " + response.toString());
                try {
                    JSONObject object = new JSONObject(response.toString());
                    String result = object.getString("result");
                    if("200".equals(result)){
                        // The request is sent from the password page, index 1, so success gives 2,
                        // which is below 3, and the third page with the reset button is shown.
                        mIntPagePosition++;
                        if(mIntPagePosition < mArrayPageLayout.size())
                        {
                            setNextPage();
                        }
                        else
                        {
                            setBluetothSandData();
                        }
                        Logger.debug(TAG,"onResponse  OK");
                    }
                    else
                    {
                        // Each failed check clears the field and shows the wrong-password banner;
                        // on exactly the fifth failure any visible custom toast is cancelled and
                        // the fail dialog opens, and handleServerError still runs after it.
                        intFailCount++;
                        layout_wrong.setVisibility(View.VISIBLE);
                        edit_password_input.setText("");
                        if(intFailCount == 5)
                        {
                            if(EcardUtils.customToast != null) EcardUtils.customToast.cancel();
                            passwordFailDialg();
                        }
                        EcardUtils.handleServerError(FactoryDataResetActivity.this, result, object.getString("message") );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Factory Reset 진행 비밀번호 확인 요청을 서버에 보내는 부분
     */
    private void validPasswordCheck(ResponseListener listener){
        Logger.debug(TAG,"onResponse  OK");
        // Builds a body such as {"pwd":"abc"} from the typed text; if the put throws, params stays
        // empty and the request is still queued.
        JSONObject object = new JSONObject();
        String params = "";
        try {
            object.put("pwd", edit_password_input.getText().toString());
            params = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(this, Request.Method.POST, "https://wallet-server.example/api/validpasswd", params, listener);
        mDataRequestQueue.add(request);
    }

    /**
     * Factory Rest password 범위를 넘었을때 alert Dialog가 뜨는 부분
     */
    private void passwordFailDialg()
    {
        // Replaces the dialog made in onCreate, so setinitPage later dismisses this fail dialog.
        mCustomDialog  = new CustomDialog(this,
                getString(R.string.password_fail_popup_title),getString(R.string.password_fail_popup_msg)
                ,okListener);
        mCustomDialog.show();
    }

    /*
     * Factory Rest error Dialog ok 버튼을 누르면 초기화 설정하기 위한 함수
     */
    private View.OnClickListener okListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            setinitPage();
        }
    };

    /**
     * Resets the page state by hand instead of through setNextPage, clearing the counter and field
     * and putting back the next label before the dialog closes.
     */
    private void setinitPage()
    {
        Logger.debug(TAG, "########################### okListener ");
        mIntPagePosition = 0;
        intFailCount = 0;
        edit_password_input.setText("");
        layout_wrong.setVisibility(View.GONE);
        layout_page_1.setVisibility(View.VISIBLE);
        layout_page_2.setVisibility(View.GONE);
        layout_page_3.setVisibility(View.GONE);
        btn_next_ok.setText(getResources().getString(R.string.btn_next));
        mCustomDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the loading dialog here stops its window from outliving the activity when the
        // screen is destroyed while it is showing.
        if (mLoadingDialg != null) {
            if (mLoadingDialg.isShowing()) {
                mLoadingDialg.dismiss();
            }
        }
    }
}
