/*
 * Copies the rate-us dialog strings and two views' styleable ids from the resources module's R
 * into constants with the same names. Shared screen code can then read them from one holder class.
 */
package com.beldano.resources;

import com.beldano.android.resources.R;

/**
 * Resource ids of the shared screen classes, taken from the app's R.
 */
public final class AppResources {

	/**
	 * Private so the holder is never instantiated.
	 */
	private AppResources() {
	}

	/**
	 * Titles and button labels of the rate-us dialog.
	 */
	public static final class StringIds {
		public static final int dialog_rate_us_title = R.string.dialog_rate_us_title;
		public static final int dialog_rate_us_text = R.string.dialog_rate_us_text;
		public static final int dialog_rate_us_now = R.string.dialog_rate_us_now;
		public static final int dialog_rate_us_never = R.string.dialog_rate_us_never;
		public static final int dialog_rate_us_later = R.string.dialog_rate_us_later;
	}

	public static final class Styleable {
		/**
		 * The attribute array passed to obtainStyledAttributes. The ColoredProgressView_ constants
		 * below are indexes into the TypedArray it returns.
		 */
		public static final int[] ColoredProgressView = R.styleable.ColoredProgressView;
		public static final int ColoredProgressView_borderColor = R.styleable.ColoredProgressView_borderColor;
		public static final int ColoredProgressView_startColor = R.styleable.ColoredProgressView_startColor;
		public static final int ColoredProgressView_middleColor = R.styleable.ColoredProgressView_middleColor;
		public static final int ColoredProgressView_endColor = R.styleable.ColoredProgressView_endColor;
		public static final int ColoredProgressView_direction = R.styleable.ColoredProgressView_direction;
		/**
		 * Same pattern for FontTextView: the array, then the index of its fontName attribute.
		 */
		public static final int[] FontTextView = R.styleable.FontTextView;
		public static final int FontTextView_fontName = R.styleable.FontTextView_fontName;
	}
}
