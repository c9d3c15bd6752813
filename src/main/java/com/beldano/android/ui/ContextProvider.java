package com.beldano.android.ui;

import android.content.Context;

/**
 * Provides Context to help writing components that may be used in both Activity and Fragment
 */
public interface ContextProvider extends DeferredHandler.MessageTarget {
	/**
	 * An activity returns itself; a fragment returns its activity, null when detached.
	 */
	Context getContext();
}
