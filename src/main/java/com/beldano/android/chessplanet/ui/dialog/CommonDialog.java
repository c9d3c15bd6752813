/*
 * Base for the app's dialog fragments that fixes their theme to PlanetCommonDialogStyle and sets
 * the title from a string resource or plain text.
 */
package com.beldano.android.chessplanet.ui.dialog;

import android.app.Dialog;

import com.beldano.android.chessplanet.R;
import com.beldano.android.ui.filechooser.AppDialog;

public class CommonDialog extends AppDialog {
    public void setTitle2(int dlgId) {
        String title = getString(dlgId);
        setTitle3(title);
    }

    public void setTitle3(String title) {
        Dialog dlg = getDialog();
        dlg.setTitle(title);
    }

    @Override
    public int getTheme() {
        return R.style.PlanetCommonDialogStyle;
    }
}
