// Stand-in for Google Play services' SignInButton (play-services-base): a view group holding one
// button, whose clicks go to the listener set on the group. Sign-in itself never succeeds here.
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The inner button is given no text or icon, unlike the real SignInButton, which shows a Google
 * sign-in label; only its colours follow the colour scheme, with any value but COLOR_DARK drawn
 * light.
 */
public class SignInButton extends FrameLayout {
    public static final int COLOR_DARK = 0;
    public static final int COLOR_LIGHT = 1;

    private final Button button;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        button = new Button(context);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setColorScheme(COLOR_LIGHT);
    }

    public void setColorScheme(int colorScheme) {
        boolean dark = colorScheme == COLOR_DARK;
        button.setBackgroundColor(dark ? Color.rgb(66, 133, 244) : Color.WHITE);
        button.setTextColor(dark ? Color.WHITE : Color.DKGRAY);
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        button.setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(SignInButton.this);
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
