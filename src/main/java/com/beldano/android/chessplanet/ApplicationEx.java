/*
 * Sets up the application process: the native library "Gamer" is loaded when the class loads, and
 * onCreate then runs bootstrap, analytics, first-run language selection, locale, night mode,
 * default settings and library settings before creating the CoreConnection. sendMessage and
 * getSession go through that CoreConnection, so they are usable only after onCreate has run.
 * logEvent and setUserProperty are synchronized on the application object, so analytics calls from
 * several threads run one at a time.
 */
package com.beldano.android.chessplanet;

import a.a.a.a.c;

import android.app.Application;
import android.os.Bundle;
import android.os.Message;

import com.beldano.android.AppBootstrap;
import com.beldano.android.chessboard.settings.LibrarySettings;
import com.beldano.android.chessboard.settings.NotationSettings;
import com.beldano.android.chessplanet.core.CoreAccess;
import com.beldano.android.chessplanet.ui.dialog.AppRater;
import com.beldano.android.util.LocaleUtils;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.htc.htc600.htc600for4pda.DeviceID;

import java.util.Locale;

public class ApplicationEx extends Application {
    private FirebaseAnalytics analytics;
    private CoreConnection appComponents;

    private void initLanguage() {
        applyLanguage();
    }

    static {
        // load native library
        System.loadLibrary("Gamer");
    }

    protected void applyLanguage() {
        // Matches the device locale against the codes in language_codes, with "en" passed as the
        // fallback, and stores the pick as the app language.
        String allCodes[] = getResources().getStringArray(R.array.language_codes);
        String lang = LocaleUtils.pickLocale(allCodes, Locale.getDefault(), "en");
        AppSettings.setLanguage(this, lang);
    }

    public synchronized void logEvent(String what, Bundle params) {
        analytics.logEvent(what, params);
    }

    public synchronized void setUserProperty(String what, String value) {
        analytics.setUserProperty(what, value);
    }

    public boolean sendMessage(Message msg) {
        return appComponents.handler.sendMessage(msg);
    }

    public CoreAccess getSession() {
        return appComponents.getCoreAccess();
    }

    public boolean isMagicbookDevice() {
        // Case-insensitive comparison against the value returned by DeviceID.DevicecID().
        return DeviceID.DevicecID().equalsIgnoreCase("Magicbook");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppBootstrap.init(this);
        analytics = FirebaseAnalytics.getInstance(this);

        // Only in builds where AppBootstrap does not report a debug build.
        if (!AppBootstrap.isDebugBuild())
            c.a(this, new Crashlytics());

        // The language is chosen automatically only on the first run; every later start applies
        // the stored language at the next step, so a language the user picked survives restarts.
        if (AppSettings.isFirstRun(this)) {
            initLanguage();
            AppSettings.setFirstRun(this, false);
        }
        LocaleUtils.setAppLocale(this, AppSettings.getLanguage(this));
        AppHelper.applyNightMode(this);
        AppHelper.applyDefaultSetting(this);
        // The settings provider given here returns a default inset of 1.
        LibrarySettings.applySettings(this, new FixedLevelProvider());

        // Created after all settings are applied, so the core components start with the final
        // locale and settings.
        appComponents = new CoreConnection(this);

        AppRater.init(this);
        // Counts this launch towards the rate prompt.
        AppRater.disableRatePrompt();
    }

    private static class FixedLevelProvider extends NotationSettings {
        @Override
        public int getDefaultInset() {
            return 1;
        }
    }
}
