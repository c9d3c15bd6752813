/*
 * Keeps one rater instance that counts two events, launches and games, in shared preferences and
 * decides from them whether a rating prompt may be offered. Callers run init once with a context,
 * then call disableRatePrompt for each launch and remindLater for each played game; each call adds
 * one to its counter and logs an analytics event. refreshShouldShow and getDialog pass through to
 * the base class's canShowRate and createRateDialog.
 */
package com.beldano.android.chessplanet.ui.dialog;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldano.android.Analytics;
import com.beldano.android.chessplanet.R;
import com.beldano.android.ui.filechooser.AlertDialogFragment;

public class AppRater extends com.beldano.android.ui.filechooser.AppRater {
    // Prefs file constants
    static final String PREF_LAUNCH_COUNT = "launch_count";
    static final String PREF_GAMES_COUNT = "games_count";

    /**
     * Created by the first init call and never replaced; until then every static method does
     * nothing, getDialog returns null and refreshShouldShow returns false.
     */
    private static AppRater _instance = null;

    private AppRater(Context context) {
        super(context);
    }

    public static void disableRatePrompt() {
        if( _instance != null ) {
            _instance.incrementEventCount(PREF_LAUNCH_COUNT);
            Analytics.logEvent("AppRater", "app launched");
        }
    }

    public static void init(Context context) {
        if( _instance == null )
            _instance = new AppRater(context);
    }

    public static AlertDialogFragment getDialog( Context context ) {
        return _instance != null ? _instance.createRateDialog( context ) : null;
    }

    public static void remindLater() {
        if( _instance != null ) {
            _instance.incrementEventCount(PREF_GAMES_COUNT);
            Analytics.logEvent("AppRater", "game played");
        }
    }

    public static boolean refreshShouldShow() {
        return _instance != null && _instance.canShowRate();
    }

    @Override
    protected void writePreferences(SharedPreferences.Editor editor) {
        editor.putLong(PREF_LAUNCH_COUNT, 0);
        editor.putLong(PREF_GAMES_COUNT, 0);
    }

    @Override
    protected boolean computeShouldShow( SharedPreferences prefs ) {
        long launch_count = prefs.getLong( PREF_LAUNCH_COUNT, 0 );
        long games_count  = prefs.getLong( PREF_GAMES_COUNT, 0 );

        return launch_count >= 10L &&
                games_count >= 5L;
    }

    @Override
    protected String getAppName() {
        return context.getString(R.string.title_app);
    }
}
