/*
 * Supplies one ViewPager page per CardData, each showing a card's number and name in edit fields.
 * Only the page at the last position stays editable and keeps its two fields for getEditNumber and
 * getEditName, which return null until that page has been created. The list is copied in the
 * constructor, so later changes to the caller's list do not change the page count.
 */
package com.melvirix.ecard.screen.membership_list;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melvirix.ecard.R;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.card.CardData;

import java.util.ArrayList;

public class MembershipInputNumberViewPagerAdapter extends PagerAdapter {

    private Context mContext;
    private LayoutInflater inflater;

    private String TAG = this.getClass().getSimpleName();
    private ArrayList<CardData> mArrmembershipList = new ArrayList<>();
    /**
     * Set only when the last page is instantiated; creating that page again replaces them with the
     * new page's fields.
     */
    public EditText mEditNumber, mEditName;

    public MembershipInputNumberViewPagerAdapter(Context context, ArrayList<CardData> list) {
        this.mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mArrmembershipList = new ArrayList<>();
        mArrmembershipList.addAll(list);
    }

    @Override
    public int getCount() {
        return mArrmembershipList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int viewPagerPosition) {
        final ViewHolder PaymentHolder = new ViewHolder();
        Logger.debug(TAG, "instantiateItem");
        View membershipView = inflater.inflate(R.layout.membership_input_number_item_view, container, false);

        PaymentHolder.mTextMembershipNumber = (EditText) membershipView.findViewById(R.id.membership_number);
        PaymentHolder.mTextMembershipName = (EditText) membershipView.findViewById(R.id.membership_name_edt);

        // Name input is limited by EcardUtils.printableFilter and to 10 characters.
        PaymentHolder.mTextMembershipName.setFilters(new InputFilter[]{EcardUtils.printableFilter, new InputFilter.LengthFilter(10)});

        CardData mData = new CardData();
        mData = mArrmembershipList.get(viewPagerPosition);

        Logger.info(TAG, "mData");

        // only the last page is editable
        if (viewPagerPosition == getCount() - 1) {
            // With four cards, only position 3 is kept here; positions 0 to 2 get disabled fields.
            mEditNumber = PaymentHolder.mTextMembershipNumber;
            mEditName = PaymentHolder.mTextMembershipName;
        } else {
            PaymentHolder.mTextMembershipNumber.setEnabled(false);
            PaymentHolder.mTextMembershipName.setEnabled(false);
        }

        String mStrCardNum = mData.getCardNumber();
        if (mStrCardNum != null) {
            Logger.info(TAG, "mData mStrCardNum");
            String mTempCardNumber = "";
            Logger.info(TAG, "mData mTempCardNumber" + ": " + mTempCardNumber);
            // Shows only the text before the first '=', with ';' and '?' removed; e.g.
            // ";12345=678?" becomes "12345".
            mTempCardNumber = mStrCardNum.split("=")[0];
            mTempCardNumber = mTempCardNumber.replaceAll("[;?]", "");
            PaymentHolder.mTextMembershipNumber.setText(mTempCardNumber);
        }
        PaymentHolder.mTextMembershipNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence mMembershipStr, int start, int before, int count) {

                int mCheckLeng = mMembershipStr.length();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        PaymentHolder.mTextMembershipName.setText(mData.getCardName());
        // The page view is both added to the container and returned as its key, which
        // isViewFromObject checks by identity.
        container.addView(membershipView);
        return membershipView;
    }

    public EditText getEditNumber() {
        return mEditNumber;
    }

    public EditText getEditName() {
        return mEditName;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) {
        return v == obj;
    }

    private class ViewHolder {
        EditText mTextMembershipNumber, mTextMembershipName;

        public ViewHolder() {
        }
    }
}
