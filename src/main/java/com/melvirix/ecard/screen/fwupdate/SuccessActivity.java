/*
 * Shows the result screen after a firmware transfer and routes the user onward. onCreate reads
 * three boolean extras (MCU_FW_UPDATE, UPDATE_SUCCESS, BLE_TIMEOUT) through
 * PrefsHelper.decodeBoolean, then shows either the success panel or the failure panel. The single
 * button takes two presses: the first swaps in the restart-card panel; the second either opens
 * OtaUpdateActivity for the BLE step, if BLE_TIMEOUT was set, or tears down the Bluetooth
 * connection held in MainActivity.mBluetoothLeService and returns to MainActivity. The back key is
 * not handled, so this screen can only be left through the button.
 */
package com.melvirix.ecard.screen.fwupdate;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.CardManager;

public class SuccessActivity extends AppCompatActivity {

    private String TAG = getClass().getSimpleName();
    private LinearLayout layout_restart_card, layout_update_success, layout_update_fail;
    private Button verification_btn;
    private ImageView act_back_btn;
    private TextView act_title;
    private boolean isMcuUpdate = false;
    private boolean isUpdateSuccess = false;
    private boolean isBleTimeout = false;

    public CardManager mBluetoothSandData;
    private Dialog mLoadingDialg;

    private Handler mInternalHandler;

    private String BLE_URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bpay_update_success);
        // With no extras at all, every flag stays false, so the failure panel is shown and the
        // second press leads to MainActivity.
        if(getIntent().getExtras() != null){
            Intent intent = getIntent();
            // false is passed to decodeBoolean as the fallback for each flag.
            isMcuUpdate = PrefsHelper.decodeBoolean(intent.getStringExtra("MCU_FW_UPDATE"), false);
            isUpdateSuccess = PrefsHelper.decodeBoolean(intent.getStringExtra("UPDATE_SUCCESS"), false);
            isBleTimeout = PrefsHelper.decodeBoolean(intent.getStringExtra("BLE_TIMEOUT"), false);

            Logger.debug(TAG,"isMcuUpdate  : "+isMcuUpdate);
            Logger.debug(TAG,"isBleTimeout  : "+isBleTimeout);
        }

        act_title = (TextView)findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.str_updateing_bpay));

        layout_update_success = (LinearLayout)findViewById(R.id.layout_update_success);
        layout_restart_card = (LinearLayout)findViewById(R.id.layout_restart_card);
        verification_btn = (Button)findViewById(R.id.verification_btn);
        verification_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug(TAG ,"aaaaaaaaa"+" isBleTimeout  : "+isBleTimeout);
                // First press: the restart panel is GONE after onCreate, so this branch hides both
                // result panels and shows the restart instructions. layout_update_fail is assigned
                // later in onCreate, but that happens before any click can arrive.
                if(layout_restart_card.getVisibility() == View.GONE){
                    layout_update_success.setVisibility(View.GONE);
                    layout_update_fail.setVisibility(View.GONE);
                    layout_restart_card.setVisibility(View.VISIBLE);
                }else{
                    // Second press: after a BLE timeout the flow continues in OtaUpdateActivity
                    // against the same device. Otherwise the connection is closed and the app goes
                    // home.
                    if(isBleTimeout){
                        //BLE URL
                        BLE_URL = MyApplication.prefs.getString("BLE_URL", "");
                        Intent intent = new Intent(SuccessActivity.this, OtaUpdateActivity.class);
                        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, MainActivity.mBluetoothLeService.getBluetoothDevice());
                        intent.putExtra("MainSkip", PrefsHelper.encodeBoolean(true));
                        intent.putExtra("BLE_URL",PrefsHelper.encodeString(BLE_URL));
                        startActivity(intent);
                        BLE_URL = "";
                        finish();
                    }else{
                        //Main
                        MainActivity.mBluetoothLeService.isCloseRequested =false;
                        MainActivity.mBluetoothLeService.disconnectAndCancel();
                        MainActivity.mBluetoothLeService.closeGatt();
                        startMainActivity();
                    }

                }


            }
        });
        act_back_btn = (ImageView)findViewById(R.id.act_back_btn);
        act_back_btn.setVisibility(View.INVISIBLE);
        layout_update_fail = (LinearLayout)findViewById(R.id.layout_update_fail);

        if( ! isUpdateSuccess) {
            layout_restart_card.setVisibility(View.GONE);
            layout_update_success.setVisibility(View.GONE);
            layout_update_fail.setVisibility(View.VISIBLE);

        } else {
            layout_restart_card.setVisibility(View.GONE);
            layout_update_fail.setVisibility(View.GONE);
            layout_update_success.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Relaunches MainActivity with MainSkip encoded as true, then finishes this screen so it does
     * not stay on the back stack.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("MainSkip", PrefsHelper.encodeBoolean(true));
        startActivity(intent);
        finish();
    }

    // Back key pass
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false for the back key without calling super keeps the activity from acting on
        // it.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.dispatchKeyEvent(event);
    }
}
