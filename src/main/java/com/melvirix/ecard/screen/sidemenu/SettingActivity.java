/*
 * The activity is the click listener for its own three views. Back closes the list, and each row
 * opens its settings screen on top, so returning from that screen lands here again.
 */
package com.melvirix.ecard.screen.sidemenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvirix.ecard.R;

/**
 * The settings list opened from the side menu: tap code and factory data reset.
 */
public class SettingActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_setting);

        ((TextView) findViewById(R.id.act_title)).setText(R.string.setting_title);
        findViewById(R.id.act_back_btn).setOnClickListener(this);
        findViewById(R.id.screens_setting_tap_code_layout).setOnClickListener(this);
        findViewById(R.id.screens_setting_factory_reset_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. An id not listed falls through and does nothing.
        switch (v.getId()) {
            case R.id.act_back_btn:
                finish();
                break;
            case R.id.screens_setting_tap_code_layout:
                // Tap code on/off, handled by its own screen.
                startActivity(new Intent(this, SettingTapCodeActivity.class));
                break;
            case R.id.screens_setting_factory_reset_layout:
                // Factory data reset, handled by its own screen.
                startActivity(new Intent(this, FactoryDataResetActivity.class));
                break;
        }
    }
}
