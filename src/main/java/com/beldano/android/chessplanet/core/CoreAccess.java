/*
 * Keeps the signed-in session state and turns numbered core messages into listener calls, stored
 * settings and analytics events. Every login entry point funnels through applyLogon, which saves
 * the credentials and then asks the CoreListener to log on; results come back later through
 * handleMessage. Message 0 caches the logon snapshot and message 29 reads that snapshot's rank, so
 * 0 must arrive before 29. The LoginListener view is optional, and every call to it is guarded
 * against null.
 */
package com.beldano.android.chessplanet.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.beldano.android.chessplanet.ApplicationEx;
import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.Player;
import com.beldano.c.model.ProxyOptions;

public class CoreAccess {
    private final CoreListener callback;
    private final Context context;
    private LoginListener view;

    private GameSnapshot logonData = null;
    private Player ownInfo = null;
    /**
     * Counts consecutive error messages (what 9); cleared when own info loads and whenever an
     * error is finally reported to the view.
     */
    private int retryCount = 0;

    public CoreAccess(Context context, CoreListener listener) {
        this.context = context;
        callback = listener;
    }

    private void trackEvent(String event, Bundle params) {
        ((ApplicationEx) context.getApplicationContext()).logEvent(event, params);
    }

    /**
     * Credentials are persisted before the callback runs, so a later autoLogon replays this same
     * snapshot; proxy options are always passed as null.
     */
    private void applyLogon(GameSnapshot logon) {
        AppSettings.setLogonCredentials(context, logon);
        callback.onLogon(logon, null);
    }

    private void setUserProperty(String name, String value) {
        ((ApplicationEx) context.getApplicationContext()).setUserProperty(name, value);
    }

    public void startLogon() {
        // Starts from a default-constructed snapshot, which also replaces the stored credentials.
        applyLogon(new GameSnapshot());
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                GameSnapshot logon = (GameSnapshot) msg.getData().getSerializable("logon_data");
                // The password is saved only when the snapshot carries a value, but the snapshot
                // is cached either way.
                if (logon.value != null)
                    AppSettings.setLoginPassword(context, logon.key, logon.value);
                logonData = logon;
                break;

            case 1:
                if (view != null)
                    view.onSignUpStarted();
                logon = (GameSnapshot) msg.getData().getSerializable("logon_data");
                // Only key and value are kept from the sign-up snapshot; the stored credentials
                // are rebuilt with fixed null and -1 for the remaining fields.
                AppSettings.setLogonCredentials(context,
                        new GameSnapshot(logon.key, logon.value, null, -1));
                trackEvent("sign_up", null);
                break;

            case 29:
                retryCount = 0;

                ownInfo = (Player) msg.getData().getSerializable("own_info");
                if (view != null)
                    view.onOwnInfoLoaded();

                setUserProperty("rights", String.valueOf(logonData.rank));

                trackEvent("login", null);
                break;

            case 8:
                if (view != null)
                    view.onProgress(msg.arg1);
                break;

            case 71:
                if (view != null)
                    view.onRefresh();
                break;

            case 9:
                // Increments on every error, whatever the code. For code 259, the first two
                // consecutive failures bring the count to 1 and 2 and retry from stored
                // credentials; the third brings it to 3, so the count is reset and the error goes
                // to the view.
                retryCount++;

                // error codes 259 and 256 trigger an automatic logon, at most three times in a row
                if ((msg.arg1 == 259 || msg.arg1 == 256)
                        && retryCount < 3)
                    autoLogon();
                else {
                    retryCount = 0;
                    if (view != null)
                        view.onLogonError(msg.arg1);
                }
                break;
        }
    }

    public void setView(LoginListener view) {
        this.view = view;
    }

    public void login(GameSnapshot logon) {
        applyLogon(logon);
    }

    public void loginAs(String login) {
        applyLogon(AppHelper.createLogonData(login, null));
    }

    public void loginWith(String login, String password) {
        // Either argument may be null, and each missing one is filled from settings independently,
        // so a new password can be combined with the stored login.
        if (login == null)
            login = AppSettings.getLogin(context);
        if (password == null)
            password = AppSettings.getPassword(context);
        applyLogon(AppHelper.createLogonData(login, password));
    }

    public void autoLogon() {
        // Replays whatever credentials applyLogon stored last.
        applyLogon(AppSettings.getLogonCredentials(context));
    }

    public void logout() {
        // Cached state is cleared before the callback runs, so both getters return null during
        // onLogout.
        logonData = null;
        ownInfo = null;
        callback.onLogout();

        trackEvent("logout", null);
    }

    public GameSnapshot getLogonData() {
        return logonData;
    }

    public Player getOwnInfo() {
        return ownInfo;
    }

    public interface LoginListener {
        void onOwnInfoLoaded();
        void onLogonError(int reason);
        void onSignUpStarted();
        void onProgress(int status);
        void onRefresh();
    }

    public interface CoreListener {
        void onLogon(GameSnapshot logon, ProxyOptions options);
        void onLogout();
    }
}
