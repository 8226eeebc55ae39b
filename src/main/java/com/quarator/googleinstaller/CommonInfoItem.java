/*
 * A list row showing an app name and an install-status icon. Status 0 clears the icon, 1 starts an
 * animated processing icon and 2 stops any running animation and shows a done icon. The child
 * views are found in onFinishInflate, so setters only work after inflation.
 */
package com.quarator.googleinstaller;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommonInfoItem extends LinearLayout {

    private TextView mAppName;
    private ImageView mAppStatus;
    /**
     * -1 matches no status, so the first setStatus call always takes effect.
     */
    private int mCurrStatus = -1;

    public CommonInfoItem(Context context) {
        super(context);
    }

    public CommonInfoItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonInfoItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mAppName = (TextView)findViewById(R.id.text_app_name);
        mAppStatus = (ImageView)findViewById(R.id.image_app_status);
    }

    public void setText(int res) {
        // Skips the call if onFinishInflate has not yet found the text view.
        if (mAppName != null) {
            mAppName.setText(res);
        }
    }

    public void setStatus(int newStatus) {
        // Repeating the current status does nothing, so an animation already running is not
        // restarted.
        if (newStatus != mCurrStatus) {
            mCurrStatus = newStatus;

            // Any other value is still stored as mCurrStatus but leaves the icon unchanged.
            switch (newStatus) {
                case 0: // to install
                    mAppStatus.setBackground(null);
                    break;
                case 1: // installing
                    // The cast on the next line needs this resource to load as an
                    // AnimationDrawable, or it throws a ClassCastException.
                    mAppStatus.setBackgroundResource(R.drawable.app_status_processing);
                    ((AnimationDrawable) mAppStatus.getBackground()).start();
                    break;
                case 2: // installed
                    // Stops the animation left over from status 1 before its background is
                    // replaced.
                    Drawable drawable = mAppStatus.getBackground();
                    if (drawable != null && drawable instanceof AnimationDrawable) {
                        ((AnimationDrawable)drawable).stop();
                    }
                    mAppStatus.setBackgroundResource(R.drawable.app_status_done);
                    break;
            }
        }
    }
}
