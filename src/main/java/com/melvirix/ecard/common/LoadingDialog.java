package com.melvirix.ecard.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.melvirix.ecard.R;

/** A progress spinner shown while the app waits for the card or the server. */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent background shows only the spinner layout, not the default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.core_loading);
    }
}
