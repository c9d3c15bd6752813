/*
 * Exposes the fragment manager, tag-based dialog factory and app language that DialogDelegate
 * needs, on top of ContextProvider.
 */
package com.beldano.android.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * Provides minimal host capabilities to support dialogs.
 */
public interface DialogHost extends ContextProvider {
	FragmentManager getSupportFragmentManager();
	DialogFragment createDialog(String tag, Bundle args);
	String getAppLanguage();
}
