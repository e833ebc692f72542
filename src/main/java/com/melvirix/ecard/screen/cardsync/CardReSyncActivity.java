/*
 * Opens a re-sync prompt as soon as the activity is created and, on confirm, hands off to
 * CardSyncActivity with the stored device address.
 */
package com.melvirix.ecard.screen.cardsync;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melvirix.ecard.MyApplication;
import com.melvirix.ecard.R;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.common.CustomDialog;

public class CardReSyncActivity extends AppCompatActivity {
    /**
     * Kept as a field so reSyncDialogListener can dismiss the same instance it was shown from.
     */
    private CustomDialog mCustomDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_re_sync);
        notiReSyncDialog();

    }

    private void notiReSyncDialog() {
        // reSyncDialogListener is a field initializer, so it is already assigned by the time
        // onCreate runs this.
        mCustomDialog = new CustomDialog(this,getString(R.string.str_re_sync_popup_title),getString(R.string.str_re_sync_popup_msg),reSyncDialogListener);
        mCustomDialog.show();
    }

    /**
     * Closes the prompt, then opens CardSyncActivity for the saved device. A null address is
     * passed on when "My_DeviceAddress" was never stored.
     */
    private View.OnClickListener reSyncDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
            Intent intent = new Intent(CardReSyncActivity.this, CardSyncActivity.class);
            // The stored address goes through PrefsHelper.encodeString before it is put under the
            // "ble_address" extra, so CardSyncActivity gets the encoded form.
            intent.putExtra("ble_address", PrefsHelper.encodeString(MyApplication.prefs.getString("My_DeviceAddress", null)));
            startActivity(intent);
        }
    };
}
