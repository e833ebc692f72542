/*
 * Shows one ViewPager page per CardData, with the card number, expiry, CVC, 4DBC and card name.
 * instantiateItem inflates a fresh layout for each page and adds it to the container, and
 * destroyItem removes it again. Only the last page's CVC, 4DBC and name fields stay enabled, and
 * those are the EditTexts the getters return. The info buttons open a CustomDialog whose right
 * button closes it.
 */
package com.melvirix.ecard.screen.payment_list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.common.CustomDialog;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.card.CardData;

import java.util.ArrayList;

public class CardInfoViewPagerAdapter extends PagerAdapter {

    private String TAG = this.getClass().getSimpleName();

    private Context mContext;
    private ArrayList<CardData> mArrCardList = new ArrayList<>();
    private LayoutInflater inflater;
    private CustomDialog mCustomDialog;

    /**
     * These fields are assigned only when the last page is instantiated, so they stay null until
     * the pager builds that page. Each later rebuild of that page points them at the newest views.
     */
    public EditText mEditCvc;
    public EditText mEdit4dbc;
    public EditText mEditName;

    public CardInfoViewPagerAdapter(Context c, ArrayList<CardData> cardDataArrayList) {

        this.mContext = c;
        this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The adapter keeps its own copy of the list, so later changes to the caller's list do not
        // change the page count.
        this.mArrCardList = new ArrayList<CardData>();
        this.mArrCardList.addAll(cardDataArrayList);
    }

    @Override
    public int getCount() {
        return this.mArrCardList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own root view, the same one instantiateItem returns.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewHolder holder = new ViewHolder();

        Logger.debug(TAG, "instantiateItem");

        View view = inflater.inflate(
                R.layout.card_info_item_view, container, false);

        holder.mImgCreditLogo = (ImageView) view.findViewById(R.id.card_brand_img);
        holder.mTextCardNumber = (TextView) view.findViewById(R.id.card_number);
        holder.mTextCardNumber.setTextColor(mContext.getResources().getColor(R.color.color_80242424));

        holder.mTextCardDate = (TextView) view.findViewById(R.id.expiration_date);
        holder.mTextCardDate.setTextColor(mContext.getResources().getColor(R.color.color_80242424));
        holder.mTextCardCvcNum = (EditText) view.findViewById(R.id.cvc_4dbc_edt);

        holder.mCard4dbcLayout = (LinearLayout)view.findViewById(R.id.dbc_layout);
        holder.mTextCard4dbcNum = (EditText)view.findViewById(R.id.info_4dbc_edt);
        holder.mTextCardName = (EditText)view.findViewById(R.id.card_name_edt);

        // The name field accepts at most 10 characters, and EcardUtils.printableFilter applies as
        // well.
        holder.mTextCardName.setFilters(new InputFilter[] {
                EcardUtils.printableFilter, new InputFilter.LengthFilter(10) });

        holder.mCvcInfor = (ImageButton) view.findViewById(R.id.cvc_infor);
        holder.mCvcInfor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showInfoDialog(
                        mContext.getString(R.string.str_cvc_infor_title),
                        mContext.getString(R.string.str_cvc_infor_cvc_msg),
                        mContext.getResources().getDrawable(R.drawable.cvc)
                );
            }
        });

        holder.m4dbcInfor = (ImageButton)view.findViewById(R.id.info_4dbc);
        holder.m4dbcInfor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showInfoDialog(
                        mContext.getString(R.string.str_card_infomation_4dbc_popup_title),
                        mContext.getString(R.string.str_card_infomation_4dbc_popup_msg),
                        mContext.getResources().getDrawable(R.drawable.dbc)
                        );

            }
        });

        CardData cardData = new CardData();
        cardData = mArrCardList.get(position);

        // 마지막 뷰의 경우에만 레이아웃 참조
        if(position==getCount()-1){
            // With three cards, only the page at position 2 is captured here, and positions 0 and
            // 1 get disabled fields.
            mEditCvc = holder.mTextCardCvcNum;
            mEdit4dbc = holder.mTextCard4dbcNum;
            mEditName = holder.mTextCardName;

        }else{
            holder.mTextCardCvcNum.setEnabled(false);
            holder.mTextCard4dbcNum.setEnabled(false);
            holder.mTextCardName.setEnabled(false);

        }

        // Keeps the text before the first '=' and strips every non-digit, so "1234 5678 9012
        // 3456=99" becomes "1234567890123456".
        String inputNumber = cardData.getCardNumber().split("=")[0].replaceAll("[^0-9]","");

        // AMEX cards show the 4DBC row and keep the number as plain digits, without dash grouping.
        if(cardData.getBrand().contains("AMEX")){
            holder.mCard4dbcLayout.setVisibility(View.VISIBLE);
        }else {

            holder.mCard4dbcLayout.setVisibility(View.GONE);
            StringBuffer inputCardNum = new StringBuffer();

            // The first four digits are added, and each later group of four gets a leading dash.
            // Sixteen digits give "1234-5678-9012-3456". With fifteen digits, end reaches 16,
            // which is not below 15, so the last group takes substring(12, 15).
            inputCardNum.append(inputNumber.substring(0, 4));

            int start = 4;
            int end = 8;

            while (start < inputNumber.length()) {

                if (end < inputNumber.length()) {
                    inputCardNum.append('-').append(inputNumber.substring(start, end));
                } else {
                    inputCardNum.append('-').append(inputNumber.substring(start, inputNumber.length()));
                }

                start = start + 4;
                end = end + 4;
            }

            inputNumber =  inputCardNum.toString();
        }

        holder.mTextCardNumber.setText(inputNumber);
        holder.mTextCardDate.setText(cardData.getExpiry());
        holder.mTextCardCvcNum.setText(cardData.getCvc());
        holder.mTextCard4dbcNum.setText(cardData.getFourDbc());
        holder.mTextCardName.setText(cardData.getCardName());

        EcardUtils.setCardBrandLogo(cardData.getBrand(), holder.mImgCreditLogo);
        // The page is added to the container before it is returned, and the returned view becomes
        // the key that isViewFromObject matches.
        container.addView(view);
        return view;
    }

    public EditText getEditCvc(){
        return mEditCvc;
    }

    public EditText getEdit4dbc(){
        return mEdit4dbc;
    }

    public EditText getEditName(){
        return mEditName;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Holds the views of one page only while instantiateItem runs; the holder is not attached to
     * the view or kept anywhere.
     */
    private class ViewHolder {
        ImageView mImgCreditLogo;
        TextView mTextCardNumber;
        TextView mTextCardDate;
        ImageButton mCvcInfor;
        ImageButton m4dbcInfor;

        EditText mTextCardCvcNum;
        LinearLayout mCard4dbcLayout;

        EditText mTextCard4dbcNum;
        EditText mTextCardName;
    }

    /**
     * Each call creates a new dialog and stores it in mCustomDialog, so rightListener dismisses
     * whichever dialog was opened last. The left listener is passed as null.
     */
    private void showInfoDialog(final String title, final String msg, final Drawable icon){

        mCustomDialog = new CustomDialog(mContext, title, msg, null, rightListener, icon, true);
        mCustomDialog.show();
    }

    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            mCustomDialog.dismiss();
        }
    };

}
