/*
 * Opens the card lock screen over the BLE link that MainActivity already holds in its static
 * fields. On create it reuses MainActivity's CardManager and BluetoothLeService, asks the card for
 * its initial data, and when the handler gets the init-success code it requests the lock be set.
 * Both the verification button and the back key clear the two saved device address keys in
 * MyApplication's preferences and tear down the BLE connection. The button then opens
 * LoginActivity and closes this screen. MainActivity's static fields must be set before this
 * activity starts, since onCreate calls methods on them straight away.
 */
package com.melvirix.ecard.screen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.common.BackPressCloseHandler;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.CardManager;

public class CardLockActivity extends AppCompatActivity {

    /**
     * The runtime class's simple name is used as the log tag for the handler messages.
     */
    private String TAG = this.getClass().getSimpleName();

    private Button verification_btn;
    private TextView act_title;
    private BackPressCloseHandler mBackPressCloseHandler;
    /**
     * This is the same CardManager instance held by MainActivity, not one created here, so handler
     * and service changes made below also affect MainActivity's copy.
     */
    private CardManager mBluetoothSandData;
    private Handler mWriteHandler;
    private ImageView act_back_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bpay_card_locked);

        act_title = (TextView)findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.str_connecting_bpay));

        act_back_btn = (ImageView)findViewById(R.id.act_back_btn);
        act_back_btn.setVisibility(View.INVISIBLE); // 뒤로가기 버튼을 안보이게 처리.

        verification_btn = (Button)findViewById(R.id.verification_btn);
        verification_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both address keys are set to empty strings rather than removed, and commit
                // writes them at once, before the connection is closed below.
                MyApplication.editor = MyApplication.prefs.edit();
                    MyApplication.editor.putString(MyApplication.KEY_BT_ADDRESS, "");
                    MyApplication.editor.putString("My_DeviceAddress", "");
                MyApplication.editor.commit();

                // The flag is set before disconnectAndCancel, so anything in the disconnect path
                // that reads it already sees true.
                MainActivity.mBluetoothLeService.isCloseRequested = true;
                MainActivity.mBluetoothLeService.disconnectAndCancel();
                Intent intent = new Intent(CardLockActivity.this, LoginActivity.class);
                startActivity(intent);
                // Finishing here takes the lock screen off the back stack, so going back from
                // LoginActivity does not return to it.
                finish();
            }
        });

        setBluetothSandData();

        /**
         * BackPressCloseHandler는 단말의 뒤로가기 버튼을 눌렀을때를 예외처리 해주기 위한 객채.
         */
        mBackPressCloseHandler = new BackPressCloseHandler(this);
    }

    private void setBluetothSandData() {
        mBluetoothSandData = MainActivity.mBluetoothSandData;
        // The service and write handler must both be attached before requestInitCardData(),
        // otherwise replies would have no handler to reach.
        mBluetoothSandData.setBleService(MainActivity.mBluetoothLeService);

        // setWriteHandler must run first, because mWriteHandler is null until it has been built.
        setWriteHandler();
        mBluetoothSandData.setWriteHandler(mWriteHandler);
        mBluetoothSandData.requestInitCardData();
    }

    private void setWriteHandler() {
        // A Handler made with no Looper binds to the thread creating it, which here is the main
        // thread in onCreate, so replies are handled on the UI thread.
        mWriteHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // The lock request is sent only after a successful init reply, so a failed
                    // init (the next case) leaves the card unlocked and is only logged, with no
                    // retry.
                    case 1128:
                        mBluetoothSandData.requestLockSet(true);
                        Logger.info(TAG, "NEW_MSG_INIT_CARD_DATA_SUCCESS");
                        break;
                    case 1129:
                        Logger.info(TAG, "NEW_MSG_INIT_CARD_DATA_FAIL");
                        break;

                    // The lock and unlock outcomes are only logged, and the screen stays until the
                    // user presses the button or the back key.
                    case 1116:
                        Logger.info(TAG, "NEW_MSG_CARD_LOCK_UNLOCK_SUCCESS");
                        break;
                    case 1117:
                        Logger.info(TAG, "NEW_MSG_CARD_LOCK_UNLOCK_FAIL");
                        break;
                }
            }
        };
    }

    /**
     * @method : onKeyDown
     * @brief : 단말 하단버튼중 '이전버튼'을 눌렀을때를 처리해주기 위한 오버라이딩 메소드.
     * @param keyCode
     * @param event
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result of super.onKeyDown is ignored, and both branches return false, so the key
        // event is always reported as not consumed.
        super.onKeyDown(keyCode, event);
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {

            // If the handler is null, a back press clears nothing and leaves the connection open.
            if (mBackPressCloseHandler != null) {
                MyApplication.editor = MyApplication.prefs.edit();
                MyApplication.editor.putString(MyApplication.KEY_BT_ADDRESS, "");
                MyApplication.editor.putString("My_DeviceAddress", "");
                MyApplication.editor.commit();

                // Unlike the button path, the back path also calls closeGatt after disconnecting,
                // and it does not set isCloseRequested.
                BluetoothLeService.disconnectAndCancel();
                MainActivity.mBluetoothLeService.closeGatt();
                mBackPressCloseHandler.onBackPressed();
            }

            return false;
        }
        return false;
    }
}
