/*
 * Runs the card sync screen: it marks in preferences that a sync has begun, hooks a Handler into
 * the card manager it shares with MainActivity, clears both card lists and the local creditSql.db
 * database, then asks the manager to sync. Results come back as Handler messages with numeric
 * codes. A successful read uploads the credit card list to the server and asks for device status.
 * That status decides between the password screen and the main screen. A failed read opens a
 * delete-one or delete-all dialog, and a delete success starts the sync again. The verification
 * button either moves on or retries, depending on flags set by those messages.
 */
package com.melvirix.ecard.screen.cardsync;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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
import com.melvirix.ecard.common.CustomDialog;
import com.melvirix.ecard.common.PrefKeys;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.screen.PasswordGIFActivity;
import com.melvirix.ecard.screen.SerialNumberActivity;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.BleStatus;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.sdk.data.CardResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen can't be left by the user while it runs: the title bar back button is hidden and the
 * hardware back key is swallowed, so it ends only through startMainActivity, startPasswordctivity
 * or one of the failure dialogs.
 */
public class CardSyncActivity extends AppCompatActivity {
    private String TAG = getClass().getSimpleName();
    
    private TextView act_title;
    private ImageView act_back_btn;
    /**
     * Spinner shown while a sync runs; the failure codes 1125 and 1126 and onDestroy dismiss it.
     */
    private Dialog mLoadingDialg;
    /**
     * Created in onCreate with the no-argument Handler constructor, so it is bound to the UI
     * thread's looper and every card manager result is handled on that thread.
     */
    private Handler mWriteHandler;
    private SharedPreferences mPref;

    /**
     * Set true only by code 1124. From then on the verification button navigates instead of
     * retrying.
     */
    private boolean isGetDataCheck = false;

    private LinearLayout layout_sync, layout_sync_fail, verification_btn_layout;

    /**
     * Replaced by the manager's credit list on 1124; cardDataPut uploads this list.
     */
    private ArrayList<CardData> mCreditCardData = new ArrayList<CardData>();
    /**
     * Replaced by the manager's membership list on 1124; here it is only logged.
     */
    private ArrayList<CardData> mMemberShipData = new ArrayList<CardData>();
    private RequestQueue mDataRequestQueue;
    
    private Button verification_btn;
    // 비밀번호 생성에 처음인지 아닌지 체크.
    private boolean isPasswordFristCheck = false;
    /**
     * Set when a 1125 carries a failing card and cleared by either delete choice. While it is set
     * and the button row is shown, the button reopens the delete dialog instead of retrying.
     */
    private boolean isGetCardDataFail = false;

    /**
     * The CardResult from the last 1125 that carried one. delErrorCardData and cardDataAllDelete
     * read its brand flag and index, so they need such a 1125 to have arrived first.
     */
    CardResult mSyncDataFail;
    private CustomDialog mCustomDialog;

    /**
     * The same instance as MainActivity's static field. Registering mWriteHandler on it routes its
     * results to this screen.
     */
    public CardManager mBluetoothSandData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_sync);


        act_title = (TextView) findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.str_connecting_bpay));

        // MainActivity's manager must already be set, because it is used below without a null
        // check.
        mBluetoothSandData = MainActivity.mBluetoothSandData;

        act_back_btn = (ImageView) findViewById(R.id.act_back_btn);
        act_back_btn.setVisibility(View.INVISIBLE);

        layout_sync = (LinearLayout) findViewById(R.id.layout_sync);
        layout_sync_fail = (LinearLayout) findViewById(R.id.layout_sync_fail);
        verification_btn_layout = (LinearLayout) findViewById(R.id.verification_btn_layout);



        // pref 에 sync 가 시작된것을 체크 한다.
        mPref = PrefsHelper.getPreferences(this);
        // commit writes synchronously, so the started flag is stored before any sync step runs.
        try {
            SharedPreferences.Editor edit = mPref.edit();
            edit.putBoolean(PrefKeys.SYNC_STARTED, true);
            edit.commit();
        }catch (Exception e){
            e.printStackTrace();
        }



        verification_btn = (Button) findViewById(R.id.verification_btn);
        // Stays disabled until code 1124 reports a successful read.
        verification_btn.setEnabled(false);
        verification_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // After a successful read the password flag picks the next screen: main if a
                // password was created before, else password creation.
                if (isGetDataCheck) {
                    // 패스워드를 한번 생성한적 있다면 메인으로 이동
                    // 패스워드를 처음 생성한다면 비밀번호 생성으로 이동
                    if (isPasswordFristCheck) {
                        startMainActivity();
                    } else {
                        startPasswordctivity();
                    }
                } else {

                    // 카드 읽기가 실패한경우 .
                    if (verification_btn_layout.getVisibility() == View.VISIBLE && isGetCardDataFail) {

                        // 버튼이 보여지는상태에서 데이터를 얻어오는데 실패한경우.
                        syncFailDelDataDialg();

                    } else {
                        // When MainActivity reports a disconnect the click is ignored, because no
                        // sync could run.
                        if (MainActivity.isDisconnectFromMainActivity) {
                            return;
                        }
                        mLoadingDialg = EcardUtils.createLoadingDialog(CardSyncActivity.this, false);
                        mLoadingDialg.show();

                        // Judging by getCardList below, false selects the credit list and true the
                        // membership list. Both are emptied so the new sync doesn't mix with stale
                        // cards.
                        mBluetoothSandData.clearCardList(false);
                        mBluetoothSandData.clearCardList(true);


                        layout_sync.setVisibility(View.VISIBLE);
                        layout_sync_fail.setVisibility(View.GONE);
                        verification_btn_layout.setVisibility(View.GONE);

                        // 카드데이터 동기화 를 위해 핸들러와 리퀘스트를 날린다.
                        startCardSync();
                    }
                }
            }
        });

        layout_sync.setVisibility(View.VISIBLE);
        layout_sync_fail.setVisibility(View.GONE);
        verification_btn_layout.setVisibility(View.GONE);

        // The handler must be registered before startCardSync so the first result reaches this
        // screen.
        setWriteHandler();
        mBluetoothSandData.setWriteHandler(mWriteHandler);


        mBluetoothSandData.clearCardList(false);
        mBluetoothSandData.clearCardList(true);

        // Removes the local card database so the sync starts from an empty store.
        deleteDatabase("creditSql.db");
        // 카드 데이터 동기화 시작.
        startCardSync();

        // 카드 데이터 업로드를 위한 큐
        mDataRequestQueue = MyApplication.getRequestQueue(CardSyncActivity.this);
        // Reads the same preferences as earlier in onCreate; from here mPref is used for the
        // password flag and the BLE mode.
        mPref = PrefsHelper.getPreferences(this);

        // 비밀번호 생성에 처음 들어오는 경우 & 이후 체크할 변수가 되기도 한다.
        isPasswordFristCheck = mPref.getBoolean(PrefKeys.PASSWORD_FIRST_CHECK, false);

        mLoadingDialg = EcardUtils.createLoadingDialog(CardSyncActivity.this, false);
        mLoadingDialg.show();

        ScreenTracker.track("2.1.1.1. data sync");
    }

    /**
     * The whole sync is started by this one call; progress and results arrive only as messages on
     * mWriteHandler.
     */
    private void startCardSync() {
        mBluetoothSandData.initMessageHandler();
    }

    private void setWriteHandler() {
        // Codes handled: 500/600 delete-all success, 501/521 single delete success, 531 single
        // delete failure, 1124 read success, 1125 read failure, 1126 device status, 1127 device
        // status failure. Any other code is ignored.
        mWriteHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // After every card of the failed kind is deleted, the sync restarts with the
                    // same steps as the button's retry path.
                    case 500:
                    case 600:
                        // 카드 전체 삭제 성공
                        Logger.info(TAG, "NEW_MSG_MEMBERSHIP_CARD_ALL_DELETE_SUCCESS  33322222");


                        mLoadingDialg = EcardUtils.createLoadingDialog(CardSyncActivity.this, false);
                        mLoadingDialg.show();

                        mBluetoothSandData.clearCardList(false);
                        mBluetoothSandData.clearCardList(true);


                        layout_sync.setVisibility(View.VISIBLE);
                        layout_sync_fail.setVisibility(View.GONE);
                        verification_btn_layout.setVisibility(View.GONE);

                        // 카드데이터 동기화 를 위해 핸들러와 리퀘스트를 날린다.
                        startCardSync();

                        break;

                    // Removing the one failing card is handled like a delete-all: the lists are
                    // cleared and the sync runs again.
                    case 501:
                    case 521:
                        // 카드 개별삭제 성공
                        Logger.info(TAG, "NEW_MSG_MEMBERSHIP_EACH_DELETE_SUCCESS  33322222");


                        mLoadingDialg = EcardUtils.createLoadingDialog(CardSyncActivity.this, false);
                        mLoadingDialg.show();

                        mBluetoothSandData.clearCardList(false);
                        mBluetoothSandData.clearCardList(true);


                        layout_sync.setVisibility(View.VISIBLE);
                        layout_sync_fail.setVisibility(View.GONE);
                        verification_btn_layout.setVisibility(View.GONE);

                        // 카드데이터 동기화 를 위해 핸들러와 리퀘스트를 날린다.
                        startCardSync();

                        break;

                    // If the single card can't be removed, the only choice offered closes the
                    // app's task.
                    case 531:
                        // 카드 개별 삭제 실패
                        Logger.info(TAG, "NEW_MSG_MEMBERSHIP_EACH_DELETE_FAIL " + "33322222 ");


                        CadeDelDataFailDialg();
                        break;

                    // The read worked. Enabling the button lets the user move on even before
                    // device status arrives.
                    case 1124:
                        // 동기화 성공.

                        isGetDataCheck = true;

                        if (msg.obj != null) {
                            Logger.debug(TAG, "NEW_MSG_GET_CARD_DATA_SUCCESS AAAAAAAAAAAAAAAAAAAAAAAAA");
                        }

                        Logger.debug(TAG, "NEW_MSG_GET_CARD_DATA_SUCCESS");

                        verification_btn.setEnabled(true);




                        // The two lists are read 300 ms apart with SystemClock.sleep, which blocks
                        // the UI thread for that time.
                        mCreditCardData = mBluetoothSandData.getCardList(false);
                        SystemClock.sleep(300);
                        mMemberShipData = mBluetoothSandData.getCardList(true);

                        Logger.debug(TAG, "NEW_MSG_GET_CARD_DATA_SUCCESS mCreditCardData : " + mCreditCardData.size());
                        Logger.debug(TAG, "NEW_MSG_GET_CARD_DATA_SUCCESS mMemberShipData : " + mMemberShipData.size());

                        // 카드 데이터 업로드
                        cardDataSend();

                        // Its answer comes back as 1126 with a BleStatus, or as 1127.
                        mBluetoothSandData.requestCardDeviceData();
                        break;

                    // Each 1127 sends the same request again. This screen keeps no retry count.
                    case 1127:
                        // 다시시도
                        mBluetoothSandData.requestCardDeviceData();

                        Logger.debug(TAG, "NEW_MSG_GET_CARD_DEVICE_DATA_FAIL");

                        break;

                    // A CardResult in obj means one card couldn't be read and the user can delete
                    // it. A null obj is treated as a lost Bluetooth link, which disconnects and
                    // shows the connection failure dialog.
                    case 1125:
                        // 동기화 실패 .


                        if(mLoadingDialg != null && mLoadingDialg.isShowing()){
                            mLoadingDialg.dismiss();
                        }
                        if (msg.obj != null) {
                            mSyncDataFail = (CardResult) msg.obj;
                            Logger.debug(TAG, "NEW_MSG_GET_CARD_DATA_FAIL : " + mSyncDataFail.mIsCardBrand);
                            Logger.debug(TAG, "NEW_MSG_GET_CARD_DATA_FAIL : " + mSyncDataFail.mCardIndex);
                            isGetCardDataFail = true;
                            syncFailDelDataDialg();
                        } else {
                            // 블루투스 연결이 끊어져있다.
                            BluetoothLeService.disconnectAndCancel();
                            showConnectionFailDialog();
                        }


                        // Runs in both branches, so no partly read cards remain.
                        mBluetoothSandData.clearCardList(false);
                        mBluetoothSandData.clearCardList(true);


                        Logger.debug(TAG, "NEW_MSG_GET_CARD_DATA_FAIL");




                        break;

                    // obj is cast to BleStatus with no check, so this code expects that type.
                    case 1126:

                        if(mLoadingDialg != null && mLoadingDialg.isShowing()){
                            mLoadingDialg.dismiss();
                        }

                        BleStatus bleStatus = (BleStatus) msg.obj;


                        // BLE 모드를 set 한다.
                        setBleModeSave(bleStatus.intBleMode);

                        // For example, mode 2 posts the ongoing notification, while mode 0 or 1
                        // cancels every notification this app has posted.
                        if (bleStatus.intBleMode > 1) {

                            // 1 보다 크면 아이콘을 상단바에 보여준다.
                            // 커스텀한 전용 아이콘을 보인다.

                            EcardUtils.showNotification(
                                    CardSyncActivity.this,
                                    getString(R.string.str_bpay),
                                    getString(R.string.str_test_connect_title),
                                    true,
                                    CardSyncActivity.this.getResources().getIdentifier("@mipmap/bleon", "id", CardSyncActivity.this.getPackageName())
                            );

                        } else {

                            // 상단바 알림을 모두 삭제한다.

                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancelAll();
                        }

                        // intPasswordSet 0 appears to mean no password on the device. Then the
                        // stored flag decides: a user who has created one before goes to main, a
                        // first-timer goes to password creation. Any other value stores the flag
                        // and goes to main.
                        if (bleStatus.intPasswordSet == 0) {
                            if (isPasswordFristCheck) {
                                // 이미 패스워드를 적어본적 있으므로
                                // 두번이상 비밀번호를 생성할 필요가 없다.
                                try {
                                    SharedPreferences.Editor edit = mPref.edit();
                                    edit.putBoolean(PrefKeys.PASSWORD_FIRST_CHECK, true);
                                    edit.commit();

                                    startMainActivity();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // 패스워드 만들러 이동
                                startPasswordctivity();
                            }

                        } else {
                            try {
                                SharedPreferences.Editor edit = mPref.edit();
                                edit.putBoolean(PrefKeys.PASSWORD_FIRST_CHECK, true);
                                edit.commit();

                                startMainActivity();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                }
            }
        };
    }

    /**
     * finish removes this screen, so back from main doesn't return to the sync.
     */
    private void startMainActivity() {

        Intent i = new Intent(CardSyncActivity.this, MainActivity.class);

        startActivity(i);
        finish();
    }

    /**
     * MainSkip is passed as true through PrefsHelper.encodeBoolean. The screen then finishes like
     * startMainActivity does.
     */
    private void startPasswordctivity() {
        // 패스워드 만들러 이동
        Intent intent = new Intent(CardSyncActivity.this, PasswordGIFActivity.class);
        intent.putExtra("MainSkip", PrefsHelper.encodeBoolean(true));
        startActivity(intent);

        finish();
    }



    /**
     * The upload result is only logged unless the server's result field is not "200". Then its
     * message goes to EcardUtils.handleServerError. A body that can't be parsed is only printed.
     */
    private void cardDataSend() {
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.info(TAG, "onErrorResponse " + error.toString());
            }

            @Override
            public void onResponse(Object response) {
                Logger.info(TAG, "onResponse " + response.toString());
                try {
                    JSONObject object = new JSONObject(response.toString());
                    String errorNo = object.getString("result");
                    if ("200".equals(errorNo)) {
                        Logger.info(TAG, "onResponse " + " OK");

                    } else {
                        String message = object.getString("message");
                        EcardUtils.handleServerError(CardSyncActivity.this, errorNo, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        cardDataPut(listener);
    }

    /**
     * Builds {"type":1,"items":[{"corp":brand,"text":name},...]} from the credit list. An empty
     * list gives items as [], and a request is still sent.
     */
    private void cardDataPut(ResponseListener mListener) {
        // params to pass to the server

        String requestBody = "";
        // Always 1 here; only credit cards are sent.
        int cardType = 1;

        JSONArray array = new JSONArray();

        JSONObject object = new JSONObject();
        JSONObject cardobject;

        try {
            if (mCreditCardData.size() > 0) {

                for (CardData cardData : mCreditCardData) {
                    cardobject = new JSONObject();
                    cardobject.put("corp", cardData.getBrand());
                    cardobject.put("text", cardData.getCardName());
                    array.put(cardobject);
                }
            }

            object.put("type", cardType);
            object.put("items", array);

            requestBody = object.toString();

            Logger.debug(TAG, "requestBody : " + requestBody);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posted through the application-wide Volley queue, which calls mListener with the
        // response or the error.
        ApiRequest request = new ApiRequest(this, Request.Method.POST, "https://service.example/api/uploadcardlist", requestBody, mListener);

        mDataRequestQueue.add(request);
    }

    /**
     * Returning false for KEYCODE_BACK without calling super drops both the press and the release,
     * so back does nothing. Other keys get normal handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed would leak its window, so the
        // spinner is closed here.
        if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
            mLoadingDialg.dismiss();
        }



    }

    /**
     * The result arrives on mWriteHandler as 501/521 on success or 531 on failure.
     */
    private void delErrorCardData() {

         String position;
         int cardID = 1;


        // Card index 3 gives "0103" and index 12 gives "0112". An index of 100 or more gives a
        // longer string, because %02d only pads.
        position = "01" + String.format("%02d", mSyncDataFail.mCardIndex);

        // The failed card's brand flag is set as the add mode before the command, so the command
        // applies to that kind of card.
        mBluetoothSandData.setAddMode(mSyncDataFail.mIsCardBrand);
        mBluetoothSandData.requestCardCommand(cardID, position, mWriteHandler);
    }

    private void cardDataAllDelete() {
        // Deletes every card of the failed card's kind; the result comes back as 500 or 600
        // on success.
        mBluetoothSandData.requestCardDeleteAll(mSyncDataFail.mIsCardBrand, mWriteHandler);
    }

    /**
     * Any dialog still shown is closed first, so only one CustomDialog is open and mCustomDialog
     * refers to it.
     */
    private void syncFailDelDataDialg() {
        if (mCustomDialog != null && mCustomDialog.isShowing()) {
            mCustomDialog.dismiss();

        }

        // Two choices: the first button deletes only the failing card (DeleteListener), the second
        // deletes every card of its kind (DeleteAllListener).
        mCustomDialog = new CustomDialog(this
          , getString(R.string.str_sync_fail_dialog_title)
          , getString(R.string.str_sync_fail_dialog_body)
          , getString(R.string.str_delete)
          , getString(R.string.str_delete_all)
          , DeleteListener
          , DeleteAllListener
        );

        mCustomDialog.show();

    }

    /**
     * Like syncFailDelDataDialg it closes an open dialog first, but it offers only the button that
     * closes the app's task.
     */
    private void CadeDelDataFailDialg() {
        if (mCustomDialog != null && mCustomDialog.isShowing()) {
            mCustomDialog.dismiss();

        }

        mCustomDialog = new CustomDialog(this
            , getString(R.string.str_sync_card_delete_fail_title)
            , getString(R.string.str_sync_card_delete_fail_body)
            , null
            , finish_rightListener
        );


        mCustomDialog.show();
    }

    /**
     * finishAffinity closes this activity and every activity below it in the same task that shares
     * its affinity.
     */
    private View.OnClickListener finish_rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mCustomDialog.dismiss();
            finishAffinity();
        }
    };

    /**
     * The flag is cleared before the command so a later button press retries instead of reopening
     * this dialog.
     */
    private View.OnClickListener DeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mCustomDialog.dismiss();
            isGetCardDataFail = false;
            delErrorCardData();
        }
    };

    /**
     * Same as DeleteListener, but it asks for deletion of all cards of the failed kind. Success
     * comes back as 500 or 600.
     */
    private View.OnClickListener DeleteAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mCustomDialog.dismiss();
            isGetCardDataFail = false;
            cardDataAllDelete();
        }
    };

    /**
     * Goes through the static MyApplication.editor, so any other code holding that editor sees it
     * replaced by this one.
     */
    private void setBleModeSave(int bleModeSave) {

        MyApplication.editor = mPref.edit();
        MyApplication.editor.putInt("BLE_MODE_SAVE", bleModeSave);
        MyApplication.editor.commit();

        Logger.info(TAG, "setBleModeSave BLE_MODE_SAVE : " + bleModeSave);
    }

    /**
     * The only button finishes this screen and opens SerialNumberActivity.
     */
    private void showConnectionFailDialog() {

        mCustomDialog = new CustomDialog(CardSyncActivity.this, getString(R.string.str_warning),
                getString(R.string.str_process_has_been_failed),
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                        Intent intent = new Intent(CardSyncActivity.this, SerialNumberActivity.class);
                        startActivity(intent);
                    }
                }
        );
        mCustomDialog.show();
    }

}
