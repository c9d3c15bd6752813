/*
 * Receives a callback when a hosted fragment pauses; BaseActivity ignores it.
 */
package com.beldano.android.ui;

import android.support.v4.app.Fragment;

public interface FragmentListener {
	void onFragmentPaused(Fragment fragment);
}
