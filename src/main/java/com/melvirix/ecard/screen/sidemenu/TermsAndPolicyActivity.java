/*
 * A read-only screen whose back and OK buttons both simply close it.
 */
package com.melvirix.ecard.screen.sidemenu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvirix.ecard.R;

/**
 * The terms and policy the user accepts when adding a card.
 */
public class TermsAndPolicyActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_terms_and_policy);

        ((TextView) findViewById(R.id.act_title)).setText(R.string.screens_terms_title);
        findViewById(R.id.act_back_btn).setOnClickListener(this);
        findViewById(R.id.screens_terms_ok_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every click finishes the screen. No result is set, so accepting is not recorded here.
        finish();
    }
}
