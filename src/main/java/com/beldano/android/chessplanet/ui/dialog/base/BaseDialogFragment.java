/*
 * Empty subclass of the support-library DialogFragment that adds no behaviour of its own.
 */
package com.beldano.android.chessplanet.ui.dialog.base;

import android.support.v4.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
}
