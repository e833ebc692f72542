/*
 * Shows a full-screen, non-cancelable dialog with a checkbox and an OK button, and passes their
 * events straight to the two listeners given to the constructor. The checkbox and the button are
 * kept in public static fields, so the creator's checkbox listener can enable or disable the
 * button itself. The Back key leads to a double-press exit. The first press shows a toast, and a
 * second press within 2000 ms finishes the activity stack of the dialog's context, so that context
 * must be an Activity.
 */
package com.melvirix.ecard.screen.splash;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melvirix.ecard.R;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.common.BackPressCloseHandler;

public class AccessPermissionDialog extends Dialog implements View.OnClickListener,  CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "AccessPermissionDialog";

    private Context mContext;

    private CompoundButton.OnCheckedChangeListener mSkipClickListener;
    private View.OnClickListener mOkClickListener;

    /**
     * Static, so they point at the views of the most recently created dialog and stay null until
     * that dialog's onCreate runs.
     */
    public static CheckBox access_permission_check;
    public static Button access_permission_ok_btn;

    private BackPressCloseHandler mBackPressCloseHandler;
    /**
     * Time in ms of the last Back press that showed the toast; starting at 0 makes the first press
     * always take the toast branch.
     */
    private long backKeyPressedTime = 0;


    /**
     * Neither listener is checked for null; each is called directly when the checkbox changes or
     * OK is clicked.
     */
    public AccessPermissionDialog(Context context, CompoundButton.OnCheckedChangeListener skipClickListener, View.OnClickListener okClickListener) {
        super(context);

        this.mContext = context;
        this.mSkipClickListener = skipClickListener;
        this.mOkClickListener = okClickListener;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(TAG,"onCreate");

        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.6f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.dialog_access_permission);

        // Copies the attributes just set, so the dim flag is kept and only width and height
        // change.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        lp.copyFrom(window.getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        // With both turned off, the dialog can be left only through OK or the double-Back exit.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        access_permission_check = findViewById(R.id.access_permission_check);
        access_permission_check.setOnCheckedChangeListener(this);

        access_permission_ok_btn = findViewById(R.id.access_permission_ok_btn);
        access_permission_ok_btn.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.access_permission_ok_btn:
                mOkClickListener.onClick(v);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        mSkipClickListener.onCheckedChanged(buttonView, isChecked);

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The result of super is ignored and false is always returned; only a Back key-down
        // reaches the exit logic.
        super.onKeyDown(keyCode, event);

        if( event.getAction() == KeyEvent.ACTION_DOWN ) {

            switch( keyCode ) {

                case KeyEvent.KEYCODE_BACK:

                    onBackPressed();
                    break;

            }
        }

        return false;

    }

    @Override
    public void dismiss() {

        super.dismiss();

    }

    @Override
    public void show() {

        super.show();

    }


    @Override
    public void onBackPressed() {

        // Example: a first press at 10000 ms, with the stored time still 0, passes 10000 > 2000,
        // stores 10000 and shows the toast. A press at 11500 fails 11500 > 12000 and falls through
        // to the exit, while a press at 12500 would restart the window.
        if ( System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();

            EcardUtils.showCustomToast(mContext, mContext.getString(R.string.str_exit_popup_title), mContext.getString(R.string.str_back_button_once_more_to_exit), mContext.getResources().getDrawable(R.drawable.img_sucess));

            return;
        }

        if ( System.currentTimeMillis() <= backKeyPressedTime + 2000) {

            // Cancels the toast first so it doesn't stay on screen, then finishes this activity
            // and those below it in the task with the same affinity.
            if (EcardUtils.customToast != null) EcardUtils.customToast.cancel();
            android.support.v4.app.ActivityCompat.finishAffinity((Activity) mContext);

        }

    }

}
