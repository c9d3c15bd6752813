package com.beldano.android.ui;

import com.beldano.android.ui.filechooser.AppDialog;

/**
 * Shows an AppDialog under the given tag.
 */
public interface DialogShower {
	/**
	 * Implementations queue the dialog while paused instead of showing it.
	 */
	void showDialog(AppDialog dialog, String tag);
}
