/*
 * Shows a dimmed, modal chooser for how a membership card is added: barcode, magnetic or manual
 * entry, plus a cancel button. onCreate sets up the window and wires every option to onClick. Each
 * entry option first hands the tapped view to the listener given at construction. Then barcode
 * starts a scan, while magnetic and manual both open TermsAndPolicyActivity. The context must be
 * an Activity, because the scan integrator is built from it in onCreate.
 */
package com.melvirix.ecard.screen.addMembership;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.melvirix.ecard.R;
import com.melvirix.ecard.screen.sidemenu.TermsAndPolicyActivity;
import com.google.zxing.integration.android.IntentIntegrator;

public class CardTypeCustomDialog extends Dialog implements View.OnClickListener {

    private IntentIntegrator integrator;
    private Context       mContext;
    private String        TAG                 = this.getClass().getSimpleName();
    private LinearLayout  layout_barcode_type;
    private LinearLayout  layout_magnetic_type;
    private LinearLayout  layout_menual_type;
    private ImageButton   cancel_btn;
    /**
     * Gets the clicked view for the three entry options before the dialog's own action runs, but
     * never for cancel; if it is null, the first option tap throws.
     */
    private View.OnClickListener mClickListener = null;


    /**
     * context is cast to Activity in onCreate, so an application or service context fails there
     * with ClassCastException.
     */
    public CardTypeCustomDialog(Context context, View.OnClickListener singleListener) {
        super(context);
        mContext = context;
        mClickListener = singleListener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();


        // FLAG_DIM_BEHIND with dimAmount 0.6 darkens the content behind by 0.6 on the 0 to 1
        // scale; the fresh LayoutParams means only these two fields are set here.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.6f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.activity_membership_add_type);
        // With cancelling off, only the cancel button and the onBackPressed override close the
        // dialog from within this class.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        integrator = new IntentIntegrator((Activity) mContext);

        layout_barcode_type = (LinearLayout) findViewById(R.id.layout_barcode_type);
        layout_barcode_type.setOnClickListener(this);

        layout_magnetic_type = (LinearLayout) findViewById(R.id.layout_magnetic_type);
        layout_magnetic_type.setOnClickListener(this);

        layout_menual_type = (LinearLayout) findViewById(R.id.layout_menual_type);
        layout_menual_type.setOnClickListener(this);

        cancel_btn = (ImageButton) findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(this);
    }

    public void dismiss() {
        super.dismiss();

    }

    public void show() {
        super.show();
    }

    @Override
    public void onBackPressed() {
        // Calls dismiss directly, so Back still closes the dialog even though setCancelable(false)
        // was set in onCreate.
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Set only in the magnetic and manual branches; stays null for barcode and cancel.
        Intent i = null;
        switch (v.getId()) {
            case R.id.layout_barcode_type:
                mClickListener.onClick(v);
                // Barcode entry is handed to the scan integrator with the calling activity's class
                integrator.initiateScan();
                integrator.setCaptureActivity(mContext.getClass());
                integrator.setOrientationLocked(false);
                break;
            case R.id.layout_magnetic_type:
                mClickListener.onClick(v);
                // Launched through mContext, which is an Activity here, so the new screen goes on
                // the caller's task.
                i = new Intent(mContext.getApplicationContext(), TermsAndPolicyActivity.class);
                mContext.startActivity(i);
                break;
            case R.id.layout_menual_type:
                mClickListener.onClick(v);

                i = new Intent(mContext.getApplicationContext(), TermsAndPolicyActivity.class);
                mContext.startActivity(i);
                break;
            case R.id.cancel_btn:
                this.dismiss();
                break;

            default:
                break;
        }

    }

}
