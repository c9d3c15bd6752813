package com.beldano.android.chessplanet.ads;

import android.content.Context;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.c.model.GameSnapshot;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Encapsulates all logic related to the displaying of ads
 *
 */
public class AdManager {
    /** Context of the application */
    private final Context context;
    /** Interstitial ad */
    private InterstitialAd interstitialAd = null;

    /**
     * Creates the manager for context
     *
     * @param context the application context
     */
    public AdManager(Context context) {
        this.context = context;
    }

    /**
     * Loads a new interstitial ad when the game counter is at the load position
     */
    private void requestAd() {
        // Loads happen only at counter value 9, one game before shouldShowAd wraps the counter to
        // 0 and may show the ad.
        final int SHOW_TOKEN = 9;

        if (interstitialAd != null && AppSettings.getGamesPlayedAd(context) == SHOW_TOKEN) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Initializes the ad manager
     */
    public void initialize() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        // After the ad closes, a new ad loads only if the stored counter already sits at the load
        // position.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestAd();
            }
        });

        requestAd();
    }

    /**
     * Advances the game counter, loads an ad when needed and determines if an ad must be shown.
     *
     * @param snapshot the current game snapshot
     * @return <code>true</code> if an ad must be shown, <code>false</code> otherwise
     */
    public boolean shouldShowAd(GameSnapshot snapshot) {
        final int SHOW_TOKEN = 0;
        final int LOAD_TOKEN = 9;
        final int MAX_AD_NUMBER = 10;

        int numberOfGames = AppSettings.getGamesPlayedAd(context);
        numberOfGames++;
        // The counter cycles 0 to 9: a stored 9 becomes 10 and wraps to 0, so at most one ad shows
        // every ten games.
        if (numberOfGames >= MAX_AD_NUMBER) {
            numberOfGames = 0;
        }
        // Save before requestAd, which reads the counter back from settings rather than taking it
        // as an argument.
        AppSettings.setGamesPlayedAd(context, numberOfGames);
        if (numberOfGames == LOAD_TOKEN) {
            requestAd();
        }

        // No ad is shown without a loaded interstitial or with a null snapshot.
        return numberOfGames == SHOW_TOKEN
                && interstitialAd != null
                && interstitialAd.isLoaded()
                && snapshot != null
                && (snapshot.rank & 0x100020) == 0;
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }
}
