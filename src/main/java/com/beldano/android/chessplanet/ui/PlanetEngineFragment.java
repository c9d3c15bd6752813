/*
 * Extends the engine fragment so that each engine path it sets also logs an "engine_set" event,
 * with the path as "item_name", through the application object.
 */
package com.beldano.android.chessplanet.ui;

import android.os.Bundle;

import com.beldano.android.chessboard.ui.EngineFragment;
import com.beldano.android.chessplanet.ApplicationEx;

/**
 * Engine fragment that reports the selected engine to the application.
 */
public class PlanetEngineFragment extends EngineFragment {
    @Override
    protected void setEnginePath(final String path) {
        super.setEnginePath(path);

        Bundle bundle = new Bundle();
        bundle.putString("item_name", path);
        ((ApplicationEx) getActivity().getApplication()).logEvent("engine_set", bundle);
    }
}
