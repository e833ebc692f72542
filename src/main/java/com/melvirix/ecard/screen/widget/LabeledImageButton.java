package com.melvirix.ecard.screen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * A title-bar image button that writes its label (android:contentDescription) in white beside its
 * icon. The word is part of the button, so it shows, hides and takes clicks with it.
 */
public class LabeledImageButton extends ImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int rightPadding;

    public LabeledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        int gap = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
        rightPadding = getPaddingRight();
        // the label is drawn in extra right padding, so the icon keeps its place and size
        setPadding(getPaddingLeft(), getPaddingTop(), rightPadding + gap + (int) Math.ceil(paint.measureText(label())), getPaddingBottom());
    }

    private String label() {
        return getContentDescription() == null ? "" : getContentDescription().toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics m = paint.getFontMetrics();
        canvas.drawText(label(), getWidth() - rightPadding - paint.measureText(label()), (getHeight() - m.ascent - m.descent) / 2f, paint);
    }
}
