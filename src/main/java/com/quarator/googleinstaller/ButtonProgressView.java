/*
 * Shows a percentage from 0 to 99 as two digit images, a tens digit and a units digit. The
 * constructors load ten digit drawables and onFinishInflate finds the two child image views, so
 * setProgress may only be called once inflation has finished. Each call picks drawables by digit
 * value and sets them as backgrounds.
 */
package com.quarator.googleinstaller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ButtonProgressView extends LinearLayout {

    private ImageView mImageTen;
    private ImageView mImageBit;

    /**
     * Indexed by digit value, so slot n must hold the drawable for the digit n.
     */
    private Drawable[] mProgressElement;

    public ButtonProgressView(Context context) {
        super(context);
        init(context);
    }

    public ButtonProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ButtonProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mProgressElement = new Drawable[10];
        mProgressElement[0] = context.getResources().getDrawable(R.drawable.progess_0);
        mProgressElement[1] = context.getResources().getDrawable(R.drawable.progess_1);
        mProgressElement[2] = context.getResources().getDrawable(R.drawable.progess_2);
        mProgressElement[3] = context.getResources().getDrawable(R.drawable.progess_3);
        mProgressElement[4] = context.getResources().getDrawable(R.drawable.progess_4);
        mProgressElement[5] = context.getResources().getDrawable(R.drawable.progess_5);
        mProgressElement[6] = context.getResources().getDrawable(R.drawable.progess_6);
        mProgressElement[7] = context.getResources().getDrawable(R.drawable.progess_7);
        mProgressElement[8] = context.getResources().getDrawable(R.drawable.progess_8);
        mProgressElement[9] = context.getResources().getDrawable(R.drawable.progess_9);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both views stay null until this runs, so calling setProgress earlier throws a
        // NullPointerException.
        mImageTen = (ImageView)findViewById(R.id.progress_ten);
        mImageBit = (ImageView)findViewById(R.id.progress_bit);
    }

    public void setProgress(int progress) {
        // Values outside 0 to 99 are ignored and leave the last shown digits in place, so 100
        // never displays.
        if (progress >=0 && progress < 100) {
            // For 47, indexTen is 4 and indexBit is 7; for 5, indexTen is 0 and indexBit is 5.
            int indexTen = progress/10;
            int indexBit = progress % 10;

            // Hides the tens image rather than showing a leading zero, so 5 shows a single digit.
            if (indexTen == 0) {
                mImageTen.setVisibility(GONE);
            } else {
                mImageTen.setVisibility(VISIBLE);
                mImageTen.setBackground(mProgressElement[indexTen]);
            }

            mImageBit.setBackground(mProgressElement[indexBit]);
        }
    }
}
