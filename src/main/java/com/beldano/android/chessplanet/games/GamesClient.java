package com.beldano.android.chessplanet.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Signs the player in to Google Play games for the screens that unlock achievements and submit
 * scores. A screen connects while it is started; the outcome goes to its ConnectionCallbacks.
 */
public class GamesClient
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Flag for the games API in the clients passed to the constructor.
     */
    public static final int CLIENT_GAMES = 1;
    /**
     * Request code of the screen that resolves a failed sign-in.
     */
    private static final int RC_RESOLVE = 9001;

    public interface ConnectionCallbacks {
        /**
         * Connected: queued achievements and scores can be sent now.
         */
        void onSignInSucceeded();

        /**
         * Not connected: the queued work waits for a later sign-in, so a screen need not act.
         */
        default void onSignInFailed() {
        }
    }

    private final GoogleApiClient apiClient;
    private ConnectionCallbacks callbacks;
    private Activity activity;
    /**
     * Set when the player asked to sign in, so a failure that can be resolved is shown to them.
     */
    private boolean signInRequested = false;

    public GamesClient(Context context, int clients) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        if ((clients & CLIENT_GAMES) != 0)
            builder.addApi(Games.API);
        apiClient = builder.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    public void setConnectionCallbacks(ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public void setSignInRequested(boolean requested) {
        signInRequested = requested;
    }

    public void connect(Activity activity) {
        this.activity = activity;
        if (!apiClient.isConnected())
            apiClient.connect();
    }

    public void disconnect() {
        apiClient.disconnect();
    }

    public void signIn(Activity activity) {
        connect(activity);
    }

    public void signOut() {
        signInRequested = false;
        apiClient.disconnect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_RESOLVE) {
            if (resultCode == Activity.RESULT_OK)
                apiClient.connect();
            else
                notifyFailed();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        signInRequested = false;
        if (callbacks != null)
            callbacks.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (signInRequested && activity != null && result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, RC_RESOLVE);
                return;
            } catch (IntentSender.SendIntentException e) {
                // the resolution screen is gone: report the failure below
            }
        }
        notifyFailed();
    }

    private void notifyFailed() {
        signInRequested = false;
        if (callbacks != null)
            callbacks.onSignInFailed();
    }
}
