/*
 * Every public constructor feeds the private one, which only stores its arguments. Nothing is
 * built until onCreate, which inflates core_dialog and fills the views from the stored fields.
 * Each button gets its label and listener through setButton, so a dialog shows either no button,
 * only the right one, or both. A single listener always lands in the right-hand slot. The left
 * slot is used only when two listeners are given.
 */
package com.melvirix.ecard.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirix.ecard.R;

/**
 * Title/message popup with an optional icon and up to two buttons. A null listener hides its
 * button; a single listener is the OK button. The listeners dismiss the dialog themselves.
 * The trailing boolean lets Back and outside touches close the dialog (not cancelable otherwise).
 */
public class CustomDialog extends Dialog {

    private Drawable mIcon;
    private String mTitle;
    private String mMessage;
    private String mLeftLabel;
    private String mRightLabel;
    private View.OnClickListener mLeftListener;
    private View.OnClickListener mRightListener;
    private boolean mCancelable;

    /**
     * Leaves every field at its default. onCreate then shows empty texts, hides both buttons, and
     * makes the dialog not cancelable.
     */
    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * The lone OK listener goes to the right button, and the left one is hidden because its
     * listener is null. The right button keeps the label from the layout, since no label is
     * passed.
     */
    public CustomDialog(Context context, String title, String message, View.OnClickListener okListener) {
        this(context, null, title, message, null, null, null, okListener, false);
    }

    public CustomDialog(Context context, String title, String message, View.OnClickListener okListener, boolean cancelable) {
        this(context, null, title, message, null, null, null, okListener, cancelable);
    }

    /**
     * Both buttons keep their layout labels. Passing null for either listener hides that button.
     */
    public CustomDialog(Context context, String title, String message,
                        View.OnClickListener leftListener, View.OnClickListener rightListener) {
        this(context, null, title, message, null, null, leftListener, rightListener, false);
    }

    public CustomDialog(Context context, String title, String message,
                        View.OnClickListener leftListener, View.OnClickListener rightListener, Drawable icon) {
        this(context, icon, title, message, null, null, leftListener, rightListener, false);
    }

    public CustomDialog(Context context, String title, String message, View.OnClickListener leftListener,
                        View.OnClickListener rightListener, Drawable icon, boolean cancelable) {
        this(context, icon, title, message, null, null, leftListener, rightListener, cancelable);
    }

    /**
     * The only public form that sets button labels. A null label keeps the layout's text for that
     * button.
     */
    public CustomDialog(Context context, String title, String message, String leftLabel, String rightLabel,
                        View.OnClickListener leftListener, View.OnClickListener rightListener) {
        this(context, null, title, message, leftLabel, rightLabel, leftListener, rightListener, false);
    }

    public CustomDialog(Context context, Drawable icon, String title, String message, View.OnClickListener okListener) {
        this(context, icon, title, message, null, null, null, okListener, false);
    }

    public CustomDialog(Context context, Drawable icon, String title, String message,
                        View.OnClickListener leftListener, View.OnClickListener rightListener) {
        this(context, icon, title, message, null, null, leftListener, rightListener, false);
    }

    /**
     * Pure storage. No view exists yet, so the fields are read only once onCreate runs.
     */
    private CustomDialog(Context context, Drawable icon, String title, String message, String leftLabel,
                         String rightLabel, View.OnClickListener leftListener,
                         View.OnClickListener rightListener, boolean cancelable) {
        super(context);
        mIcon = icon;
        mTitle = title;
        mMessage = message;
        mLeftLabel = leftLabel;
        mRightLabel = rightLabel;
        mLeftListener = leftListener;
        mRightListener = rightListener;
        mCancelable = cancelable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window feature requests once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.core_dialog);
        // With mCancelable false, neither Back nor a touch outside closes the dialog, so it can
        // only be closed from a button listener.
        setCancelable(mCancelable);
        setCanceledOnTouchOutside(mCancelable);

        ImageView icon = (ImageView) findViewById(R.id.core_dialog_icon);
        // The icon view is touched only when an icon was given. Otherwise it keeps whatever
        // visibility the layout sets.
        if (mIcon != null) {
            icon.setImageDrawable(mIcon);
            icon.setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.core_dialog_title)).setText(mTitle);
        ((TextView) findViewById(R.id.core_dialog_msg)).setText(mMessage);
        setButton((Button) findViewById(R.id.core_dialog_left_btn), mLeftLabel, mLeftListener);
        setButton((Button) findViewById(R.id.core_dialog_right_btn), mRightLabel, mRightListener);
    }

    /**
     * Applies one slot's rule. A null listener removes the button with GONE, so it takes no space.
     * A null label keeps the layout text. The listener is attached as is, so it must dismiss the
     * dialog itself.
     */
    private void setButton(Button button, String label, View.OnClickListener listener) {
        if (listener == null) {
            button.setVisibility(View.GONE);
            return;
        }
        if (label != null) {
            button.setText(label);
        }
        button.setOnClickListener(listener);
    }
}
