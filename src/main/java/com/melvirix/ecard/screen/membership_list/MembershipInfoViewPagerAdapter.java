/*
 * Builds one pager page per card in a private copy of the given list, showing the card's number as
 * text and as a barcode image, plus a name field, a number field and a title/body text chosen by
 * the card's barcode type. instantiateItem inflates the page, applies input filters and listeners,
 * cleans the card number for display, then posts the first barcode render so it runs after the
 * view is added and can report its size. Later edits to either number view re-render the barcode
 * as CODE_128 through text watchers. The last page's edit fields are kept in shared fields, which
 * every page's background touch listener clears focus from, and which getEditName and
 * getEditNumber return.
 */
package com.melvirix.ecard.screen.membership_list;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.util.BarcodeBitmapFactory;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.card.CardData;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;

/**
 * <pre>
 * 멤버쉽 정보 ViewPager 를 위한 Adapter
 *
 * </pre>
 * 
 */
public class MembershipInfoViewPagerAdapter extends PagerAdapter {
	/**
	 * Log tag taken from the runtime class's simple name.
	 */
	private String TAG = this.getClass().getSimpleName();
	private Context mContext;
	LayoutInflater inflater;

	/**
	 * Only the constructor fills this list, so getCount and every position check against
	 * getCount() - 1 rely on its size.
	 */
	private ArrayList<CardData> mArrmembershipList = new ArrayList<CardData>();
	/**
	 * Set only when the last page is instantiated, so they stay null until then.
	 */
	public EditText mEditName, mEditNumber;
	/**
	 * Overwritten by each instantiateItem call, so it always refers to the most recently built
	 * page.
	 */
	private LinearLayout mBgLinearLayout;
	/**
	 * When true, the last page of a type 1 card shows the editable number field instead of the
	 * number text, and hides the long-number notice if no membership number is set.
	 */
	private boolean isJis2Type = false;

	/**
	 * <pre>
	 * 생성자
	 * 전달받은 멤버쉽 데이터 리스트를 복사해 둔다.
	 * 
	 * </pre>
	 * 
	 * @param context
	 */
	public MembershipInfoViewPagerAdapter(Context context,
			ArrayList<CardData> arr, boolean isJis2Type) {
		this.mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mArrmembershipList = new ArrayList<CardData>();
		// The references are copied into a new list, so later adds or removes on the caller's list
		// do not change the page count.
		mArrmembershipList.addAll(arr);
		this.isJis2Type = isJis2Type;

	}

	@Override
	public int getCount() {
		return mArrmembershipList.size();
	}

	@Override
	public boolean isViewFromObject(View v, Object obj) {
		// A page is identified by its root view, because instantiateItem returns the inflated view
		// itself.
		return v == obj;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// A new holder per page; the listeners below capture it, so each page's callbacks touch
		// only that page's views.
		final ViewHolder mViewHolder = new ViewHolder();
		Logger.debug(TAG, "instantiateItem");
		// attachToRoot is false because the view is added to the container explicitly just before
		// it is returned.
		View v = inflater.inflate(R.layout.membership_info_item_view, container,
				false);
		mViewHolder.mTextMembershipNumber = (TextView) v
				.findViewById(R.id.membership_number);
		mViewHolder.mImgMembershipBarcode = (ImageView) v
				.findViewById(R.id.membership_barcode);
		mViewHolder.mTextMembershipName = (EditText) v
				.findViewById(R.id.membership_name_edt);
		// The name accepts only what EcardUtils.printableFilter lets through and at most 10
		// characters; the number field below uses the same filter with a limit of 20.
		InputFilter[] filters1 = new InputFilter[2];
		filters1[0] = EcardUtils.printableFilter;
		filters1[1] = new InputFilter.LengthFilter(10);
		mViewHolder.mTextMembershipName.setFilters(filters1);

		mViewHolder.mEditMemberShipNumber = (EditText) v
				.findViewById(R.id.membership_number_edt);
		InputFilter[] filters2 = new InputFilter[2];
		filters2[0] = EcardUtils.printableFilter;
		filters2[1] = new InputFilter.LengthFilter(20);
		mViewHolder.mEditMemberShipNumber.setFilters(filters2);
		mViewHolder.mLinearlayoutBarcode = (LinearLayout) v
				.findViewById(R.id.linear_barcode);
		mViewHolder.mLinearlayoutNotiText = (LinearLayout) v
				.findViewById(R.id.linear_noti_text);

		mViewHolder.mTextMemberShipNumberNoti = (TextView) v
				.findViewById(R.id.text_membership_number_noti);

		mViewHolder.mTextTitle = (TextView) v.findViewById(R.id.infomation_title);
		mViewHolder.mTextBody = (TextView) v.findViewById(R.id.infomation_body);
		mViewHolder.mBgLinearLayout = (LinearLayout) v.findViewById(R.id.bg_layout);
		// A touch on the background drops focus from the last page's fields, and their focus
		// listeners then hide the keyboard; returning false leaves the touch unconsumed.
		mViewHolder.mBgLinearLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				Logger.info(TAG, "mBgLinearLayout ");
				mEditNumber.clearFocus();
				mEditName.clearFocus();

				return false;
			}
		});
		mBgLinearLayout = mViewHolder.mBgLinearLayout;

		String mStrCardNum = "";
		String mTempCardNumber = "";

		CardData mData = new CardData();
		mData = mArrmembershipList.get(position);

		Logger.info(TAG, "mData");
		final CardData finalMData = mData;
		// Only the last page's fields become the shared edit fields; on every other page the name
		// cannot be edited.
		if (position == (getCount() - 1)) {
			mEditName = mViewHolder.mTextMembershipName;
			mEditNumber = mViewHolder.mEditMemberShipNumber;
		} else {
			mViewHolder.mTextMembershipName.setEnabled(false);
		}
		Logger.info(TAG, "mData mTempCardNumber");
		Logger.info(TAG, "mData position: " + position);
		Logger.info(TAG, "mData getCount()");
		if (mData.getCardNumber() != null) {
			mStrCardNum = mData.getCardNumber();
			Logger.info(TAG, "mData mStrCardNum");
			mTempCardNumber = "";
			Logger.info(TAG, "mData mTempCardNumber: " + mTempCardNumber);


			// Only the part before the first '=' is kept, then ';' and '?' are stripped; for
			// example ";1234567890=99?" becomes "1234567890", and a number without '=' is only
			// stripped.
			String[] tempArry = mStrCardNum.split("=");
			mStrCardNum = tempArry[0];

			mStrCardNum = mStrCardNum.replaceAll("[;?]", "");
			mViewHolder.mTextMembershipNumber.setText(mStrCardNum);
			// More than 16 characters shows the notice row; for example, a 17-character number
			// shows it, a 16-character one hides it.
			if (mStrCardNum.length() > 16) {
				mViewHolder.mLinearlayoutNotiText.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.mLinearlayoutNotiText.setVisibility(View.GONE);
			}

			// A non-empty membership number replaces the displayed card number, and its length
			// decides the notice instead.
			if (mData.getMembershipNumber() != null && mData.getMembershipNumber().length() > 0) {
				mViewHolder.mTextMembershipNumber.setText(mData.getMembershipNumber());
				mTempCardNumber = mData.getMembershipNumber();
				if (mTempCardNumber.length() > 16) {
					mViewHolder.mLinearlayoutNotiText.setVisibility(View.VISIBLE);
				} else {
					mViewHolder.mLinearlayoutNotiText.setVisibility(View.GONE);
				}
			} else if (isJis2Type && position == (getCount() - 1)) {
				mViewHolder.mLinearlayoutNotiText.setVisibility(View.GONE);
			}
		}

		// 타입별로 다른 정보 출력
		switch (mData.getBarcodeType()) {
		case 1: {
			mViewHolder.mTextTitle.setText(mContext.getResources().getString(
					R.string.str_membership_infomation_title_magnetic));
			mViewHolder.mTextBody.setText(mContext.getResources().getString(
					R.string.str_membership_infomation_body_magnetic));
			if (position == (getCount() - 1)) {
				if (isJis2Type) {
					mViewHolder.mTextMembershipNumber.setVisibility(View.GONE);
					mViewHolder.mEditMemberShipNumber.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
		case 2:
		case 4: {
			mViewHolder.mTextTitle.setText(mContext.getResources().getString(
					R.string.str_membership_infomation_title_barcode));
			mViewHolder.mTextBody.setText(mContext.getResources().getString(
					R.string.str_membership_infomation_body_barcode));

			break;
		}
		case 3:

		{
			mViewHolder.mTextTitle.setText(mContext.getResources().getString(
					R.string.str_membership_infomation_title_number));
			mViewHolder.mTextBody.setText(mContext.getResources().getString(
					R.string.str_membership_infomation_body_number));
			// A type 3 card without a card number gets the editable number field in place of the
			// text, on any page.
			if (mData.getCardNumber() == null) {
				mViewHolder.mTextMembershipNumber.setVisibility(View.GONE);
				mViewHolder.mEditMemberShipNumber.setVisibility(View.VISIBLE);
			}
			break;
		}
		default: {
			mViewHolder.mTextTitle.setText(mContext.getResources().getString(
					R.string.str_membership_infomation_title_barcode));
			mViewHolder.mTextBody.setText(mContext.getResources().getString(
					R.string.str_membership_infomation_body_barcode_not_supported));
			break;
		}
		}
		
		// 바코드 텍스트 변경 이벤트
		mViewHolder.mEditMemberShipNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				if (s.length() != 0) {
					mViewHolder.mImgMembershipBarcode.post(new Runnable() {
						public void run() {
							try {
								Bitmap mBarcodeBitmap =
										BarcodeBitmapFactory.createBarcodeBitmap(s.toString(),
												BarcodeFormat.CODE_128,
												mViewHolder.mImgMembershipBarcode.getWidth(),
												mViewHolder.mImgMembershipBarcode.getHeight());
								mViewHolder.mImgMembershipBarcode.setImageBitmap(mBarcodeBitmap);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					if (s.length() > 16) {
						mViewHolder.mLinearlayoutNotiText.setVisibility(View.VISIBLE);
					} else {
						mViewHolder.mLinearlayoutNotiText.setVisibility(View.GONE);
					}
				} else {
					mViewHolder.mImgMembershipBarcode.setImageBitmap(null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 포커스 바뀜 이벤트
		mViewHolder.mEditMemberShipNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});
		mViewHolder.mTextMembershipName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});
		// 항목 생성 시 바코드 생성
		mViewHolder.mImgMembershipBarcode.post(new Runnable() {
			public void run() {
				try {
					// A card with no card number gets no initial barcode.
					if (finalMData.getCardNumber() == null) {
						return;
					}
					Bitmap mBarcodeBitmap;
					// The format comes from the barcode type and the length of the whole card
					// number with ';' and '?' removed, including any part after '='.
					BarcodeFormat barcodeFormat =
							EcardUtils.toBarcodeFormat(finalMData.getBarcodeType(),finalMData.getCardNumber().replaceAll("[;?]", "").length());
					Logger.debug(TAG, "#### mImageBarcode : " + barcodeFormat.name());
					if (finalMData.getBarcodeType() == 1) {
						// When a temporary number exists, or this is the last page of a JIS2 list,
						// the magnetic barcode encodes the temporary number. The last page is
						// skipped because its barcode comes from the text watcher.
						if ((isJis2Type && position == (getCount() - 1))
								|| (finalMData.getMembershipNumber() != null && finalMData
										.getMembershipNumber().length() > 0)) {
							if (position == (getCount() - 1)) {
								return;
							}
							mBarcodeBitmap =
									BarcodeBitmapFactory.createBarcodeBitmap(finalMData.getMembershipNumber()
											.replaceAll("[;?]", ""), barcodeFormat,
											mViewHolder.mImgMembershipBarcode.getWidth(),
											mViewHolder.mImgMembershipBarcode.getHeight());
							mViewHolder.mImgMembershipBarcode.setImageBitmap(mBarcodeBitmap);
						} else {
							// Encodes the same cleaned value shown in the number text: the part
							// before '=' without ';' or '?'.
							mBarcodeBitmap =
									BarcodeBitmapFactory.createBarcodeBitmap(finalMData.getCardNumber()
											.split("=")[0].replaceAll("[;?]", ""), barcodeFormat,
											mViewHolder.mImgMembershipBarcode.getWidth(),
											mViewHolder.mImgMembershipBarcode.getHeight());
							mViewHolder.mImgMembershipBarcode.setImageBitmap(mBarcodeBitmap);
						}
					} else {
						// On the last page, a type 3 card gets no initial barcode here.
						if (finalMData.getBarcodeType() == 3) {
							if (position == (getCount() - 1)) {
								return;
							}
						}
						mBarcodeBitmap =
								BarcodeBitmapFactory.createBarcodeBitmap(finalMData.getCardNumber()
										.replaceAll("[;?]", ""), barcodeFormat,
										mViewHolder.mImgMembershipBarcode.getWidth(),
										mViewHolder.mImgMembershipBarcode.getHeight());
						mViewHolder.mImgMembershipBarcode.setImageBitmap(mBarcodeBitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// 바코드 텍스트 변경 이벤트
		mViewHolder.mTextMembershipNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				if (s.length() != 0) {
					mViewHolder.mImgMembershipBarcode.post(new Runnable() {
						public void run() {
							try {
								Bitmap mBarcodeBitmap =
										BarcodeBitmapFactory.createBarcodeBitmap(s.toString(),
												BarcodeFormat.CODE_128,
												mViewHolder.mImgMembershipBarcode.getWidth(),
												mViewHolder.mImgMembershipBarcode.getHeight());
								mViewHolder.mImgMembershipBarcode.setImageBitmap(mBarcodeBitmap);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					if (s.length() > 16) {
						mViewHolder.mLinearlayoutNotiText.setVisibility(View.VISIBLE);
					} else {
						mViewHolder.mLinearlayoutNotiText.setVisibility(View.GONE);
					}
				} else {
					mViewHolder.mImgMembershipBarcode.setImageBitmap(null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mViewHolder.mTextMembershipName.setText(mData.getCardName());
		// Needed because the page was inflated without being attached to the container.
		container.addView(v);

		return v;
	}

	/**
	 * Returns null until the last page has been instantiated.
	 */
	public EditText getEditName() {
		return mEditName;
	}

	public EditText getEditNumber() {
		return mEditNumber;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the root view that instantiateItem added, matching the identity check in
		// isViewFromObject.
		container.removeView((View) object);
	}

	/**
	 * <pre>
	 * 키보드 숨김
	 * 
	 * </pre>
	 * 
	 * @param v
	 */
	public void hideKeyboard(View v) {
		// Hides the soft keyboard for the window the given view belongs to, with no flags.
		InputMethodManager imm =
				(InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Holds one page's views so the listeners created in instantiateItem can reach them after it
	 * returns.
	 */
	private class ViewHolder {
		TextView mTextMembershipNumber;
		ImageView mImgMembershipBarcode;
		EditText mTextMembershipName;
		LinearLayout mLinearlayoutBarcode, mLinearlayoutNotiText, mBgLinearLayout;
		TextView mTextMemberShipNumberNoti;
		TextView mTextTitle, mTextBody;
		EditText mEditMemberShipNumber;
	}
}
