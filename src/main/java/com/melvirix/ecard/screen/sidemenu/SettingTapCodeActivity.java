/*
 * The static tap_code_toggle exposes this screen's switch to MainActivity for as long as the
 * screen exists. onResume draws the switch from MainActivity.isTapCodeEnable, so returning from
 * PasswordActivity shows the current state. A tap does nothing without a card connection.
 * Otherwise it either hands off to PasswordActivity or sends the turn-off request through
 * MainActivity's CardManager.
 */
package com.melvirix.ecard.screen.sidemenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.screen.PasswordActivity;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;

/**
 * Tap code on/off. Turning it on goes through PasswordActivity, which sets the new code on the
 * card; turning it off is written here. MainActivity's handler answers the card's reply (1118)
 * and switches tap_code_toggle while this screen is open.
 */
public class SettingTapCodeActivity extends Activity implements View.OnClickListener {
    /**
     * Static so MainActivity can reach the switch. It is null before onCreate and after onDestroy,
     * so any outside use must check for null.
     */
    public static View tap_code_toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_setting_tap_code);

        ((TextView) findViewById(R.id.act_title)).setText(R.string.str_tap_code);
        findViewById(R.id.act_back_btn).setOnClickListener(this);
        tap_code_toggle = findViewById(R.id.screens_tap_code_toggle);
        tap_code_toggle.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawn on every resume, not only once, so a change made on another screen is shown.
        tap_code_toggle.setBackgroundResource(MainActivity.isTapCodeEnable ? R.drawable.switch_on : R.drawable.switch_off);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so the static field does not keep this destroyed screen's view alive.
        tap_code_toggle = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_back_btn:
                finish();
                break;
            case R.id.screens_tap_code_toggle:
                // Without a card connection the user only gets the connection-lost dialog, and no
                // state changes.
                if (!MainActivity.isBLEConnectCheck) {
                    EcardUtils.showConnectionLostDialog(this);
                } else if (!MainActivity.isTapCodeEnable) {
                    Intent intent = new Intent(this, PasswordActivity.class);
                    // Tells PasswordActivity, encoded as the app's other extras are, which screen
                    // started it.
                    intent.putExtra("SEND_CLASS", PrefsHelper.encodeString("SettingTapCodeActivity"));
                    startActivity(intent);
                } else {
                    // The flag is cleared before the request is sent. The switch drawable changes
                    // only when MainActivity handles the card's reply.
                    MainActivity.isTapCodeEnable = false;
                    // Routes the card's reply to MainActivity's write handler.
                    MainActivity.mBluetoothSandData.setWriteHandler(MainActivity.mWriteHandler);
                    // false with an empty code is the turn-off request.
                    MainActivity.mBluetoothSandData.requestPasswordSet(false, "");
                }
                break;
        }
    }
}
