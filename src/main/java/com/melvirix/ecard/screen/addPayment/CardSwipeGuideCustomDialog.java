/*
 * Shows a dimmed, modal card reader guide with Skip and OK buttons. onClick sends each button to
 * its own listener given at construction. The dialog does not close itself on either button and
 * leaves that to the listeners. Back closes it through the onBackPressed override, despite
 * setCancelable(false).
 */
package com.melvirix.ecard.screen.addPayment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.melvirix.ecard.R;

public class CardSwipeGuideCustomDialog extends Dialog implements View.OnClickListener{

    private Button        btn_ok;
    private Button        btn_skip;
    private Context       mContext;
    private View.OnClickListener mOkClickListener = null;
    private View.OnClickListener mSkipClickListener = null;

    /**
     * The skip listener comes before the OK listener in the argument order; if either is null,
     * tapping its button throws.
     */
    public CardSwipeGuideCustomDialog(Context context, View.OnClickListener skipListener,View.OnClickListener okListener) {
        super(context);
        mContext = context;
        mSkipClickListener = skipListener;
        mOkClickListener = okListener;

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();

        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.6f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.view_card_reader_guide);
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        findViewById(R.id.btn_skip).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    public void dismiss() {
        super.dismiss();
    }

    public void show() {
        super.show();
    }

    @Override
    public void onBackPressed() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_skip:
                mSkipClickListener.onClick(v);
                break;
            case R.id.btn_ok:
                mOkClickListener.onClick(v);

                break;
            default:
                break;
        }
    }
}
