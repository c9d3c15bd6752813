/*
 * Gathers static helpers the app's screens call: builders for the Intents that open each activity,
 * with the extras keys and launch flags those activities read; login transliteration through a
 * fixed character table; text conversion through CryptoHelper, using a key kept in AppSettings;
 * and feedback, share, help and night-mode actions. applyDefaultSetting stores the key that
 * localize and localizeNonEmpty later read on API 24 and newer. No instance state is kept. The
 * only shared data is the transliteration table, which is filled once in the static initializer
 * and only read after that.
 */
package com.beldano.android.chessplanet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AppCompatDelegate;

import com.beldano.android.crypto.CryptoHelper;
import com.beldano.android.chessplanet.ui.ActiveGameActivity;
import com.beldano.android.chessplanet.ui.BrowseGameActivity;
import com.beldano.android.chessplanet.ui.ChatActivity;
import com.beldano.android.chessplanet.ui.ChessPlanetPreferenceActivity;
import com.beldano.android.chessplanet.ui.CurrentGamesActivity;
import com.beldano.android.chessplanet.ui.GameChatActivity;
import com.beldano.android.chessplanet.ui.HTMLDashboardActivity;
import com.beldano.android.chessplanet.ui.LoginActivity;
import com.beldano.android.chessplanet.ui.TeamChallengesActivity;
import com.beldano.android.chessplanet.ui.TeamViewActivity;
import com.beldano.android.chessplanet.ui.TournTableActivity;
import com.beldano.android.util.ShareUtils;
import com.beldano.c.model.GameInfo;
import com.beldano.c.model.GameNode;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.Player;
import com.beldano.c.model.Tournament;
import com.beldano.c.model.TournamentInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

/**
 * Helper class to handle some app-specific tasks
 */
public class AppHelper {
    /**
     * Maps single characters to replacement text for transliterate. Lookups use one-character
     * substrings, so only one-character keys can ever match. The table is filled in the static
     * block below and never modified afterwards.
     */
    private static final HashMap<String, String> transliterations = new HashMap<>();

    static {
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("", "'");
        transliterations.put("","");
        transliterations.put("", "'");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("", "'");
        transliterations.put("","");
        transliterations.put("", "'");
        transliterations.put("","");
        transliterations.put("","");
        transliterations.put("","");
    }

    /**
     * With SINGLE_TOP and CLEAR_TOP, if a LoginActivity is already in the task, the activities
     * above it are removed. That instance then receives the intent through onNewIntent instead of
     * a new one being created.
     */
    public static Intent createLoginIntent(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        intent.addFlags(flags);
        return intent;
    }

    public static Intent createBrowseGameIntent(Context context, int dbId) {
        Intent intent = new Intent(context, BrowseGameActivity.class);
        intent.putExtra("game_db_id", dbId);
        return intent;
    }

    public static Intent createGameChatIntent(Context context, int id, String title) {
        Intent intent = new Intent(context, GameChatActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("game_chat_title", title);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the game id as the action makes intents for different games unequal under
        // Intent.filterEquals, which ignores extras. PendingIntents built from them are therefore
        // kept apart.
        intent.setAction(String.valueOf(id));
        return intent;
    }

    /**
     * NEW_TASK lets this intent be started from a non-activity Context. As in the chat intent, the
     * game id becomes the action so that intents for different games stay distinct. data must be
     * non-null because data.id is read.
     */
    public static Intent createActiveGameIntent(Context context, GameInfo data) {
        Intent intent = new Intent(context, ActiveGameActivity.class);
        intent.putExtra("game_server_data", data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(String.valueOf(data.id));
        return intent;
    }

    public static Intent createDashboardIntent(Context context, GameSnapshot logonData, Player data) {
        Intent intent = new Intent(context, HTMLDashboardActivity.class);
        intent.putExtra("logon_data", logonData);
        intent.putExtra("profile_data", data);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent createTeamChallengesIntent(Context context, GameNode challengeTeam) {
        Intent intent = new Intent(context, TeamChallengesActivity.class);
        intent.putExtra("my_team", challengeTeam);
        return intent;
    }

    public static Intent createTeamViewIntent(Context context, Tournament data, String name) {
        Intent intent = new Intent(context, TeamViewActivity.class);
        intent.putExtra("key_data", data);
        intent.putExtra("key_name", name);
        return intent;
    }

    public static Intent createTournamentIntent(Context context, TournamentInfo data) {
        Intent intent = new Intent(context, TournTableActivity.class);
        intent.putExtra("tourn_data", data);
        return intent;
    }

    public static Intent createChatIntent(Context context, String chatName) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("chat_login", chatName);
        return intent;
    }

    /**
     * Runs the login through transliterate unless the default locale's language equals the fixed
     * code checked below. The result is then wrapped, with the unchanged password, into a
     * GameSnapshot.
     */
    public static GameSnapshot createLogonData(String login, String password) {
        String loginTransliterated = login;
        if (!Locale.getDefault().getLanguage().toLowerCase(Locale.US).equals("")) {
            loginTransliterated = transliterate(login);
        }

        return new GameSnapshot(loginTransliterated, password, null, -1);
    }

    /**
     * Splits millis into whole seconds and the truncated tenth, joined with the default locale's
     * decimal separator. For example, 12345 ms gives 12 and 3, shown as "12.3" or "12,3" depending
     * on locale. Anything below 100 ms would read 0.0, so the tenth is raised to 1, giving 0.1.
     */
    public static String formatSecondsWithTenths(long millis) {
        long seconds = millis / 1000;
        long tenth = (millis % 1000) / 100;
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        char decimalSeparator = symbols.getDecimalSeparator();
        // never show a plain zero
        if ((seconds == 0) && (tenth == 0)) {
            tenth = 1;
        }
        return String.valueOf(seconds) + decimalSeparator + String.valueOf(tenth).toString();
    }

    /**
     * Walks the string one UTF-16 char at a time. It appends the table's replacement for each char
     * found in the table and the char itself otherwise. An empty input yields an empty string.
     */
    private static String transliterate(String normal) {
        StringBuilder transliteratedString = new StringBuilder();
        String result;
        for (int ind = 0; ind < normal.length(); ind++) {
            String character = normal.substring(ind, ind + 1);
            if (transliterations.containsKey(character)) {
                result = transliterations.get(character);
                transliteratedString.append(result);
            } else {
                transliteratedString.append(character);
            }
        }
        return transliteratedString.toString();
    }

    public static void startChildActivity(Context context, Class<?> parent, Class<?> child) {
        startChildActivityWithExtras(context, parent, child, null);
    }

    /**
     * Stores the caller's class name under "activity_parent" for the child to read. Extras are
     * copied afterwards, so an "activity_parent" entry inside them would replace that value. A
     * null extras simply launches the child.
     */
    public static void startChildActivityWithExtras(Context context, Class<?> parent, Class<?> child, Intent extras) {
        Intent intent = new Intent(context, child);
        intent.putExtra("activity_parent", parent.getName());

        if (extras != null) {
            intent.putExtras(extras);
        }

        context.startActivity(intent);
    }

    public static Intent createCurrentGamesIntent(Context context, String login) {
        Intent intent = new Intent(context, CurrentGamesActivity.class);
        intent.putExtra("curgame_login", login);
        return intent;
    }

    /**
     * Acts only on API 24 and newer. When no key is stored yet, it saves the result of
     * CryptoHelper.encryptDefault as the key; an existing key is left untouched. localize and
     * localizeNonEmpty read this value on the same platforms. getEncryptionKey must not return
     * null here, because isEmpty is called on its result.
     */
    public static void applyDefaultSetting(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String preferenceValue = AppSettings.getEncryptionKey(context);
            if (preferenceValue.isEmpty()) {
                String encrypted = CryptoHelper.encryptDefault("");
                AppSettings.setEncryptionKey(context, encrypted);
            }
        }
    }

    /**
     * Returns true when the item is handled here (feedback or settings) and false for any other
     * id. The caller can then pass unhandled items on to its own or the default menu handling.
     */
    public static boolean handleMenuItem(Context context, int itemId) {
        boolean result = true;
        switch (itemId) {
            case R.id.feedback:
                AppHelper.sendFeedback(context);
                break;
            case R.id.settings:
                Intent preferencesIntent = new Intent(context, ChessPlanetPreferenceActivity.class);
                context.startActivity(preferencesIntent);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * A null text maps to an empty string. Below API 24 this calls CryptoHelper.encrypt with a
     * fixed key and no stored setting. From API 24 on it calls CryptoHelper.decrypt with the key
     * saved by applyDefaultSetting.
     */
    public static String localize(Context context, String text) {
        if (text == null) {
            return "";
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return CryptoHelper.encrypt("", text);
        }

        String key = AppSettings.getEncryptionKey(context);

        return CryptoHelper.decrypt(key, text);
    }

    /**
    * Open the help page in a browser
    */
    public static void openHelp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(context.getString(R.string.help_url)));
        context.startActivity(intent);
    }

    /**
     * Uses the same split by API level as localize, but calls decryptAes and decryptWithKey
     * instead. Unlike localize, text must not be null, because isEmpty is called on it first.
     */
    public static String localizeNonEmpty(Context context, String text) {
        if (text.isEmpty()) {
            return "";
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return CryptoHelper.decryptAes("", text);
        }

        String key = AppSettings.getEncryptionKey(context);

        return CryptoHelper.decryptWithKey(key, text);
    }

    /**
     * Open share dialog to spread the word
     */
    public static void shareRecommendation(Context context) {
        // The recommended flag is set only after shareText returns normally. Any exception from
        // building or sharing the text is swallowed, and the flag stays unchanged.
        try {
            String message = context.getString(R.string.feedback_recommend_subject) +
                    "\n" + context.getString(R.string.feedback_recommend_text);
            ShareUtils.shareText(context, message);
            AppSettings.setRecommended(context, true);
        } catch (Exception ex) {
        }
    }

    /**
     * Sending feedback with some basic info
     */
    public static void sendFeedback(Context context) {
        // let's add some information about device & the app-self
        String message = getAppTitle(context) + " " + getAppVersion(context) + " " +
                getDeviceInfo(context);

        // The body combines the app title, version and device details, so each message identifies
        // the build and device it came from.
        ShareUtils.sendEmail(context, new String[] {""}, message, "");
    }

    public static void sendTranslationFeedback(Context context) {
        // let's add some information about device & the app-self
        String message = getAppTitle(context) + " " + getAppVersion(context) + " " +
                getDeviceInfo(context);

        // Differs from sendFeedback only in its final argument, which is a translation-specific
        // text taken from resources.
        ShareUtils.sendEmail(context, new String[] {""}, message,
                context.getString(R.string.feedback_help_with_translation_email));
    }

    /**
     * Retrieve application title from resources
     */
    public static String getAppTitle(Context context) {
        return context.getString(R.string.title_app);
    }

    /**
     * Get application version from a manifest file.
     */
    public static String getAppVersion(Context context) {
        // Falls back to an empty string when the package manager cannot find this app's own
        // package.
        String result = "";
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the process-wide AppCompat default from the stored setting. This affects every
     * AppCompat activity, not only the caller.
     */
    public static void applyNightMode(Context context) {
        if (AppSettings.isNightMode(context)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * Combines the build display id, the locale's country and the SDK level. It ends in a newline,
     * so any text appended afterwards starts on a new line.
     */
    private static String getDeviceInfo(Context context) {
        return Build.DISPLAY + " " + Locale.getDefault().getCountry() +
                " (SDK " + Build.VERSION.SDK_INT + ")\n";
    }
}
