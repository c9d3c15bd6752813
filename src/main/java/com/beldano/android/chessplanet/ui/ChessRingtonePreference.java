/*
 * Supplies the custom ringtone preference with five sounds bundled as raw resources.
 * prepareEntries fills the inherited titles and uris lists in parallel, and getResourceUri turns
 * each raw id into a URI.
 */
package com.beldano.android.chessplanet.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.beldano.android.chessplanet.R;
import com.beldano.android.ui.preference.CustomRingtonePreference;

public class ChessRingtonePreference extends CustomRingtonePreference {

    public ChessRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void prepareEntries() {
        int[] rawIds = new int[] {
                R.raw.btn1,
                R.raw.btn2,
                R.raw.btn3,
                R.raw.btn4,
                R.raw.btn5
        };

        // The same index i feeds both lists, keeping titles and uris aligned. For example, i = 0
        // adds the common title followed by " 1", paired with btn1's URI.
        for (int i = 0; i < rawIds.length; i++) {
            titles.add(getContext().getString(R.string.pref_ringtones_common_title) + " " + (i + 1));
            uris.add(getResourceUri(getContext(), rawIds[i]));
        }
    }

    public static String getResourceUri(Context context, int id) {
        return "android.resource://" + context.getPackageName() + "/" + id;
    }
}
