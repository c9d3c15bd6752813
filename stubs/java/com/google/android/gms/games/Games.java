// Stand-in for Google Play services' games API (com.google.android.gms.games.Games). Its calls need
// a connected client, which can't be had here, so each throws as the real one does then.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Past the connection check each call does nothing and the intent getters give null, where the
 * real API unlocks, increments or submits, and returns an intent for its own screens.
 */
public final class Games {
    public static final Api API = new Api("Games.API");
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    public static final class AchievementsApi {
        public void unlock(GoogleApiClient client, String id) {
            checkConnected(client);
        }

        public void increment(GoogleApiClient client, String id, int numSteps) {
            checkConnected(client);
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            checkConnected(client);
            return null;
        }
    }

    public static final class LeaderboardsApi {
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            checkConnected(client);
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            checkConnected(client);
            return null;
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            checkConnected(client);
            return null;
        }
    }
}
