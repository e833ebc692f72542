/*
 * Modal dialog that shows a title, message and icon given at construction, in the CVC/4DBC guide
 * layout. It cannot be cancelled by touching outside it or by a normal cancel. The OK button
 * closes it, and so does the back key, through the override below.
 */
package com.melvirix.ecard.screen.payment_list;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirix.ecard.R;

/**
 * Custom Dialog
 *
 */
public class CvcCustomDialog extends Dialog implements android.view.View.OnClickListener {

	private Context mContext = null;

	private String mTitle = "";
	private String mMessage = "";
	private Button btn_ok = null;

	private ImageView cvc_4dbc_popup_img = null;
	private TextView cvc_4dbc_popup_title = null;
	private TextView cvc_4dbc_popup_msg = null;
	private Drawable mIcon = null;

	/**
	 * Only stores the values; they are applied in onCreate, because the views exist only after
	 * setContentView.
	 */
	public CvcCustomDialog(Context context, String title, String message, Drawable img) {

		super(context);
		this.mContext = context;
		this.mTitle = title;
		this.mMessage = message;
		this.mIcon = img;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_card_cvc_guide_1);

		cvc_4dbc_popup_title = (TextView) findViewById(R.id.cvc_4dbc_popup_title);
		cvc_4dbc_popup_msg = (TextView) findViewById(R.id.cvc_4dbc_popup_msg);
		cvc_4dbc_popup_img = (ImageView) findViewById(R.id.cvc_4dbc_popup_img);

		cvc_4dbc_popup_title.setText(mTitle);
		cvc_4dbc_popup_msg.setText(mMessage);
		cvc_4dbc_popup_img.setImageDrawable(mIcon);

		setCanceledOnTouchOutside(false);
		// Back would otherwise do nothing, so onBackPressed is overridden to dismiss directly.
		setCancelable(false);

		findViewById(R.id.btn_ok).setOnClickListener(this);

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

		// Calls dismiss instead of the default cancel path, so back closes the dialog even though
		// it is not cancelable.
		super.dismiss();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.btn_ok:
				dismiss();
				break;
		}
	}
}
