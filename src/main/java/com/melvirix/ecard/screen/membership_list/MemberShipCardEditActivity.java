/*
 * Shows one stored card picked from a list passed in the starting intent, lets the user rename or
 * delete it through the card manager borrowed from MainActivity, and reports back whether anything
 * changed. onCreate reads the list and position, fills the views, then points the manager's write
 * replies at a local handler. Rename and delete each show a loading dialog and send a request, and
 * the handler dismisses the dialog on any reply. Successful replies update the manager and set
 * isDataChange. Back, a tap on the background outside edit mode, or a delete success then finish,
 * returning the encoded position with RESULT_OK when isDataChange is set.
 */
package com.melvirix.ecard.screen.membership_list;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.common.ScreenTracker;
import com.melvirix.ecard.util.BarcodeBitmapFactory;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.screen.MainActivity;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;

public class MemberShipCardEditActivity extends AppCompatActivity implements
        View.OnClickListener {

	private Dialog mLoadingDialg;

	private CardManager mBluetoothSandData;

	private String TAG = this.getClass().getSimpleName();

	private ArrayList<CardData> mArrayCardData = new ArrayList<CardData>();

	private LinearLayout layout_bg;
	private LinearLayout layout_option_menu, layout_edit_menu;
	private TextView text_card_name, text_card_number;
	private FrameLayout frame_card_view;
	private EditText edittext_card_name;
	private ImageView image_barcode, image_edit, image_complete, image_delete,
			image_input_mode;
	private Handler mWriteHandler;
	/**
	 * Index into mArrayCardData of the card shown; when extras are present it is decoded from
	 * CARD_EDIT_POS with 0 as the fallback.
	 */
	private int Position = -1;
	/**
	 * Card being shown; setData replaces it with the list entry, and it stays a fresh instance
	 * when the list is empty.
	 */
	private CardData mCardAddData = new CardData();
	/**
	 * Name sent in the latest rename request, read back by the 820 reply so the manager stores
	 * exactly what was sent.
	 */
	private String tmepCardName = "";
	/**
	 * Set only by a successful delete or rename reply; it decides whether callers get RESULT_OK
	 * with the position or RESULT_CANCELED.
	 */
	private boolean isDataChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_membership_edit);

		if (getIntent().getExtras() != null) {
			Intent intent = getIntent();
			mArrayCardData = intent
					.getParcelableArrayListExtra("EditCardDataList");
			Logger.debug(TAG, "EditCardDataList ####!   SIZE  : "
					+ mArrayCardData.size());
			Position = PrefsHelper.decodeInt(
					intent.getStringExtra("CARD_EDIT_POS"), 0);
			Logger.debug(TAG, "EditCardDataList ####!   Position  : " + Position);
		}

		initUI();
		setData();
		mBluetoothSandData = MainActivity.mBluetoothSandData;

		mBluetoothSandData.setBleService(MainActivity.mBluetoothLeService);
		// The handler must exist before it is passed to setWriteHandler on the next lines, or the
		// manager would get null.
		setWriteHandler();
		mBluetoothSandData.setAddMode(true);
		mBluetoothSandData.setWriteHandler(mWriteHandler);
		mLoadingDialg = EcardUtils.createLoadingDialog(this, false);

		// report the screen view
		ScreenTracker.track("3.4.1.card detail");

	}

	private void initUI() {
		text_card_name = (TextView) findViewById(R.id.text_card_name);
		frame_card_view = (FrameLayout) findViewById(R.id.frame_card_view);
		frame_card_view.setOnClickListener(this);

		edittext_card_name = (EditText) findViewById(R.id.edittext_card_name);
		// Accepts only characters passing the printable filter, at most 10 of them.
		edittext_card_name.setFilters(new InputFilter[] {
				EcardUtils.printableFilter, new InputFilter.LengthFilter(10) });

		edittext_card_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// On Done, an empty name shows an error toast and returns false so the key is not
				// consumed; otherwise the rename is sent and the event consumed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (edittext_card_name.getText().length() == 0) {
						EcardUtils
								.showCustomToast(
										MemberShipCardEditActivity.this,
										getString(R.string.str_wrong),
										getString(R.string.str_enter_name_of_card),
										getResources()
												.getDrawable(
														R.drawable.img_errorscopy_2));
					} else {
						setCompleted();
						return true;
					}

				}
				return false;
			}
		});
		layout_option_menu = (LinearLayout) findViewById(R.id.layout_option_menu);
		layout_edit_menu = (LinearLayout) findViewById(R.id.layout_edit_menu);

		text_card_number = (TextView) findViewById(R.id.text_card_number);
		image_edit = (ImageView) findViewById(R.id.image_edit);
		image_edit.setOnClickListener(this);

		image_complete = (ImageView) findViewById(R.id.image_complete);
		image_complete.setOnClickListener(this);
		image_delete = (ImageView) findViewById(R.id.image_delete);
		image_delete.setOnClickListener(this);

		image_barcode = (ImageView) findViewById(R.id.image_barcode);
		layout_bg = (LinearLayout) findViewById(R.id.layout_bg);
		layout_bg.setOnClickListener(this);
		image_input_mode = (ImageView) findViewById(R.id.image_input_mode);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_edit:

			// Edit mode opens only while the connection flag is set; otherwise a connection-lost
			// dialog appears and the screen stays in display mode.
			if (!MainActivity.isBLEConnectCheck) {
                    EcardUtils.showConnectionLostDialog(this);
			} else {
				layout_option_menu.setVisibility(View.GONE);
				edittext_card_name.setVisibility(View.VISIBLE);
				edittext_card_name.setSelection(edittext_card_name.length());
				text_card_name.setVisibility(View.GONE);
				layout_edit_menu.setVisibility(View.VISIBLE);
			}

			break;
		case R.id.image_delete:
			Logger.debug(TAG, "image_delete EditCardDataList ####!   SIZE  : "
					+ mArrayCardData.size());
			// Payload is "01" plus the slot index padded to at least two digits, e.g. slot 3 gives
			// "0103" and slot 12 gives "0112"; the reply arrives as message 521.
			String mDeletePostion = String.format("%02d",
					mCardAddData.getSlotIndex());

			String deletePayload = "01" + mDeletePostion;
			mLoadingDialg.show();
			mBluetoothSandData.requestCardCommand(1, deletePayload,
					mWriteHandler);

			break;
		case R.id.image_main_card:
			Logger.debug(TAG,
					"image_main_card EditCardDataList ####!   SIZE  : "
							+ mArrayCardData.size());
			EcardUtils.showCustomToast(this, getString(R.string.str_success),
					getString(R.string.str_main_card_success_msg), getResources()
							.getDrawable(R.drawable.img_sucess));
			finish();
			break;
		case R.id.image_complete:
			if (edittext_card_name.getText().length() == 0) {
				EcardUtils.showCustomToast(this, getString(R.string.str_wrong),
						getString(R.string.str_enter_name_of_card), getResources()
								.getDrawable(R.drawable.img_errorscopy_2));
			} else {
				setCompleted();
			}

			break;
		case R.id.layout_bg:
			// Closing is ignored while the edit menu is showing, so a stray tap during a rename
			// does not leave the screen.
			if (layout_edit_menu.getVisibility() ==View.GONE){
				Intent intent = new Intent();
				if (isDataChange) {
					intent.putExtra("CARD_EDIT_POS",
							PrefsHelper.encodeInt((Position)));
					setResult(RESULT_OK, intent);
				} else {
					setResult(RESULT_CANCELED, intent);
				}
				finish();
			}


			break;

		default:
			break;
		}
	}

	/**
	 * Returns to display mode at once, before any reply, but the shown name changes only when
	 * message 820 arrives, so after a failure the old name stays visible.
	 */
	private void setCompleted() {
		layout_option_menu.setVisibility(View.VISIBLE);
		edittext_card_name.setVisibility(View.GONE);
		text_card_name.setVisibility(View.VISIBLE);
		tmepCardName = edittext_card_name.getText().toString();
		layout_edit_menu.setVisibility(View.GONE);
		try {
			mLoadingDialg.show();
			// Unlike the delete payload, the slot index goes unpadded here, e.g. slot 3 is sent as
			// "3".
			MainActivity.mBluetoothSandData.requestCardNameChange(true, String.valueOf(mCardAddData.getSlotIndex()),
					tmepCardName);
			EcardUtils.hideKeyboard(MemberShipCardEditActivity.this,
					edittext_card_name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setData() {
		if (mArrayCardData != null && mArrayCardData.size() > 0) {
			// Uses Position directly as the list index to pick the card to show.
			mCardAddData = mArrayCardData.get(Position);

			if (mCardAddData != null) {

				if (mCardAddData.getCardName() != null) {
					text_card_name.setText(mCardAddData.getCardName());
					edittext_card_name.setText(mCardAddData.getCardName());

				}
				if (mCardAddData.getCardNumber() != null
						&& mCardAddData.getCardNumber().length() > 0) {
					setCardNumber();

					// the barcode needs the laid-out size of the view
					image_barcode.post(new Runnable() {
						@Override
						public void run() {
							Logger.debug(TAG, "#### mImageBarcode : "
									+ image_barcode.getWidth());
							try {

								// Format comes from the stored barcode type and the length of the
								// card number with ';' and '?' removed, even when the membership
								// number is what gets encoded.
								BarcodeFormat barcodeFormat=EcardUtils.toBarcodeFormat(mCardAddData.getBarcodeType(),mCardAddData.getCardNumber().replaceAll("[;?]", "").length());

								// A non-empty membership number is encoded as is, minus ';' and
								// '?'; otherwise the card number up to its first '=' is used, e.g.
								// ";1234=5678?" becomes "1234".
								if (mCardAddData.getMembershipNumber() != null
										&& mCardAddData.getMembershipNumber().length() > 0) {
									Bitmap bm = BarcodeBitmapFactory.createBarcodeBitmap(
											mCardAddData.getMembershipNumber().replaceAll(
													"[;?]", ""),
                                            barcodeFormat, image_barcode.getWidth(),
											image_barcode.getHeight());
									image_barcode.setImageBitmap(bm);
								} else {

									Bitmap bm = BarcodeBitmapFactory.createBarcodeBitmap(
											mCardAddData.getCardNumber().split("=")[0].replaceAll(
                                                    "[;?]", ""),
                                            barcodeFormat, image_barcode.getWidth(),
											image_barcode.getHeight());
									image_barcode.setImageBitmap(bm);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
	}

	private void setWriteHandler() {
		mWriteHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Any reply, success or failure, ends the wait started by a rename or delete
				// request.
				if (mLoadingDialg != null && mLoadingDialg.isShowing()) {
					mLoadingDialg.dismiss();
				}
				switch (msg.what) {
				case 521: { // card deleted
					isDataChange = true;
					Logger.debug(TAG,
							"NEW_MSG_CREDIT_CARD_EACH_DELETE_SUCCESS");
					// Removes the entry at Position from the manager's card list; the result also
					// carries CARD_DELETE so the caller can tell a deletion from a rename.
					mBluetoothSandData.removeCard(true, Position);
					EcardUtils.showToast(MemberShipCardEditActivity.this, "Card Delete Sucess");
					Intent intent = new Intent();
					if (isDataChange) {
						intent.putExtra("CARD_EDIT_POS",
								PrefsHelper.encodeInt((Position)));
						intent.putExtra("CARD_DELETE",
								PrefsHelper.encodeBoolean((true)));
						setResult(RESULT_OK, intent);
					}
					finish();

				}
					break;
				// Failure replies are only logged; the dialog is already dismissed and
				// isDataChange is left as it was.
				case 531:

					Logger.debug(TAG, "NEW_MSG_MEMBERSHIP_NAME_CHANGE_FAIL");

					break;
				case 820: { // card name changed
					isDataChange = true;
					// The manager stores the sent name, while the label and mCardAddData take the
					// current field text.
					mBluetoothSandData.updateCard(true, Position, tmepCardName);
					text_card_name
							.setText(edittext_card_name.getText().toString());

                    mCardAddData.setCardName(edittext_card_name.getText()
                            .toString());
					Logger.debug(TAG,
							"NEW_MSG_MEMBERSHIP_NAME_CHANGE_SUCCESS");

				}
					break;
                case 830:

					Logger.debug(TAG, "NEW_MSG_MEMBERSHIP_NAME_CHANGE_FAIL");

					break;

				default:
					break;
				}
			}
		};
	}

	private void setCardNumber() {
		String cardNumber = "";
		// Keeps the part before the first '=' and drops ';' and '?', e.g. ";98765=01?" gives
		// "98765"; a non-empty membership number is shown instead.
		cardNumber = mCardAddData.getCardNumber().split("=")[0].replaceAll(
				"[;?]", "");
		if (mCardAddData.getMembershipNumber() != null
				&& mCardAddData.getMembershipNumber().length() > 0) {
			text_card_number.setText(mCardAddData.getMembershipNumber());
		} else {
			text_card_number.setText(cardNumber);
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Back returns the same result as a background tap, so the list learns about a rename even
		// when the user leaves by the back key.
		if (isDataChange) {
			intent.putExtra("CARD_EDIT_POS",
					PrefsHelper.encodeInt((Position)));
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED, intent);
		}
		super.onBackPressed();
	}
}
