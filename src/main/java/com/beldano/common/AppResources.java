package com.beldano.common;

import com.beldano.android.resources.R;

/**
 * Resource ids of the shared utilities, taken from the app's R.
 */
public final class AppResources {

	private AppResources() {
	}

	public static final class StringIds {
		public static final int share_select_title = R.string.share_select_title;
		public static final int share_email_title = R.string.share_email_title;
		public static final int share_no_intent_handler_found = R.string.share_no_intent_handler_found;
	}
}
