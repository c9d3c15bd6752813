/*
 * Text view that loads a typeface from the app's assets, using the file named by the fontName
 * attribute, and applies it from both constructors. When the view already has a typeface, its
 * style is kept.
 */
package com.beldano.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class FontTextView
    extends AppCompatTextView {
  protected Typeface typeface = null;

  public FontTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyFont(context, attrs);
  }

  public FontTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyFont(context, attrs);
  }

  public void applyFont(Context context, AttributeSet attrs) {
    TypedArray a =
        context.obtainStyledAttributes(attrs, com.beldano.resources.AppResources.Styleable.FontTextView);
    String fontName =
        a.getString(com.beldano.resources.AppResources.Styleable.FontTextView_fontName);
    a.recycle();
    // Without the attribute the view keeps the font it already has.
    if (fontName != null) {
      typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
      if (getTypeface() != null) {
        // Passing the existing style keeps bold or italic settings from XML when swapping in the
        // asset font.
        setTypeface(typeface, getTypeface().getStyle());
      } else {
        setTypeface(typeface);
      }
    }
  }
}
