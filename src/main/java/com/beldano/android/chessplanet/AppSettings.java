/*
 * Static accessors over the app's SharedPreferences, each reading or writing fixed keys with a
 * fixed default when nothing is stored. Every writer opens an editor, puts its values and calls
 * apply(), so the change shows in memory at once while the disk write happens in the background.
 * Some groups of keys form records: logon and register credentials, the list filter, challenge
 * parameters, custom seeks stored as "ch%d_*" entries with a count key, and the chat MRU list
 * stored as numbered entries with a count. Logins and passwords pass through AppHelper.localize on
 * write and AppHelper.localizeNonEmpty on read. A reader and its writer must use the same key and
 * value type, since SharedPreferences throws ClassCastException when a key holds another type.
 */
package com.beldano.android.chessplanet;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.beldano.android.AppPreferences;
import com.beldano.c.model.AccessRights;
import com.beldano.c.model.Challenge;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.ListFilter;
import com.beldano.gamer.PlayerSide;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Application settings.
 */
public class AppSettings extends AppPreferences {
	
	/**
	 * The game server's address; runs and tests point it elsewhere.
	 */
	public static String getServerHost(Context context) {
		// Falls back to the built-in default host until something is stored under server_host.
		return getPreferences(context).getString("server_host", "203.0.113.1");
	}

	public static int getServerPort(Context context) {
		// Nothing in this class writes server_port, so the result stays 8484 unless something else
		// stores an int under that key.
		return getPreferences(context).getInt("server_port", 8484);
	}

	public static boolean isShoutsDisabled(Context context) {
		// The key comes from a string resource, so renaming that resource changes which stored
		// value is read; false when unset.
		return getPreferences(context)
				.getBoolean(
						context.getString(R.string.pref_acc_chat_dont_recv_shouts_key),
						false);
	}

	public static int getShowTutorial(Context context) {
		// Returns -1 until setShowTutorial stores a value, so callers can tell "never set" apart
		// from a stored value.
		return getPreferences(context).getInt("showTutorial", -1);
	}

	public static void setShowTutorial(Context context, int value) {
		Editor editor = getPreferences(context).edit();
		editor.putInt("showTutorial", value);
		editor.apply();
	}

	public static boolean isAutoInvertEnabled(Context context) {
		return getPreferences(context).getBoolean("autoInvertPref", false);
	}

	public static GameSnapshot getLogonCredentials(Context context) {
		SharedPreferences prefs = getPreferences(context);
		// The snapshot's key, value and note fields carry login, password and email; each stored
		// string goes through localizeNonEmpty before use.
		GameSnapshot result = new GameSnapshot(
				AppHelper.localizeNonEmpty(context, prefs.getString("logon_login", "")),
				AppHelper.localizeNonEmpty(context, prefs.getString("logon_password", "")),
				AppHelper.localizeNonEmpty(context, prefs.getString("logon_email", "")),
				0);
		// empty values are stored as null
		if (result.key.isEmpty()) result.key = null;
		if (result.value.isEmpty()) result.value = null;
		if (result.note.isEmpty()) result.note = null;
		return result;
	}
	
	public static GameSnapshot getRegisterCredentials(Context context) {
		SharedPreferences prefs = getPreferences(context);
		GameSnapshot result = new GameSnapshot(
				AppHelper.localizeNonEmpty(context, prefs.getString("register_login", "")),
				AppHelper.localizeNonEmpty(context, prefs.getString("register_password", "")),
				AppHelper.localizeNonEmpty(context, prefs.getString("register_email", "")),
				0);
		// Unlike getLogonCredentials, empty results are left as localizeNonEmpty returned them and
		// not turned into null.
		return result;
	}

	public static void setLogonCredentials(Context context, GameSnapshot newValue) {
		Editor editor = getPreferences(context).edit();
		// Values go through AppHelper.localize here and come back through localizeNonEmpty in
		// getLogonCredentials, so both sides must change together.
		editor.putString("logon_login", AppHelper.localize(context, newValue.key));
		editor.putString("logon_password", AppHelper.localize(context, newValue.value));
		editor.putString("logon_email", AppHelper.localize(context, newValue.note));
		editor.apply();
	}
	
	public static void setRegisterCredentials(Context context, GameSnapshot newValue) {
		Editor editor = getPreferences(context).edit();
		// Same key/value/note to login/password/email mapping as the logon record, under the
		// register_ prefixed keys.
		editor.putString("register_login", AppHelper.localize(context, newValue.key));
		editor.putString("register_password", AppHelper.localize(context, newValue.value));
		editor.putString("register_email", AppHelper.localize(context, newValue.note));
		editor.apply();
	}

	public static ListFilter getListFilter(Context context) {
		SharedPreferences prefs = getPreferences(context);
		// Unset keys give a rating range of 0 to 4000, empty name bounds and a length of 200.
		ListFilter result = new ListFilter(
				prefs.getInt("minRating", 0),
				prefs.getInt("maxRating", 4000),
				prefs.getString("minLetter", ""),
				prefs.getString("maxLetter", ""),
				prefs.getInt("length", 200));
		return result;
	}

	public static void setListFilter(Context context, ListFilter newValue) {
		Editor editor = getPreferences(context).edit();
		// Field names differ from key names (minName to minLetter, maxLength to length); these
		// keys must match those read in getListFilter.
		editor.putString("minLetter", newValue.minName);
		editor.putString("maxLetter", newValue.maxName);
		editor.putInt("minRating", newValue.minRating);
		editor.putInt("maxRating", newValue.maxRating);
		editor.putInt("length", newValue.maxLength);
		editor.apply();
	}

	public static String getLastGame(Context context) {
		// An empty string means no last game has been stored.
		return getPreferences(context).getString("lastgame", "");
	}

	public static void setLastGame(Context context, String value) {
		Editor editor = getPreferences(context).edit();
		editor.putString("lastgame", value);
		editor.apply();
	}

	public static boolean isPremoveEnabled(Context context) {
		return getPreferences(context).getBoolean(
				context.getString(R.string.pref_premove_key), true);
	}

	public static boolean isTakebackEnabled(Context context) {
		return getPreferences(context).getBoolean(
				context.getString(R.string.pref_game_takeback_enabled_key),
				true);
	}

	public static boolean isGameChatEnabled(Context context) {
		return getPreferences(context).getBoolean("cGameChatPref", true);
	}

	public static boolean isGameChatVisible(Context context) {
		// Reads the same cGameChatPref key as isGameChatEnabled, so both methods return the same
		// value.
		return getPreferences(context).getBoolean("cGameChatPref", true);
	}

	public static boolean isPrivateChallengeEnabled(Context context) {
		return getPreferences(context).getBoolean("cPrivChalPref", true);
	}

	public static boolean isNotCanEnabled(Context context) {
		return getPreferences(context).getBoolean("chbNotCanPref", false);
	}

	public static boolean isRingtonesSilenced(Context context) {
		return getPreferences(context).getBoolean("chbRingtonesSilPref", false);
	}

	public static boolean isToastsEnabled(Context context) {
		return getPreferences(context).getBoolean("toastsPref", true);
	}

	public static boolean isNoTeamOffers(Context context) {
		return getPreferences(context).getBoolean("accNoTeamOffers", false);
	}

	public static String getLogin(Context context) {
		// Reads the login written by setLoginPassword, passed through localizeNonEmpty.
		return AppHelper.localizeNonEmpty(context, getPreferences(context).getString("login", ""));
	}
	
	public static void setLoginPassword(Context context, String newLogin, String newPassword) {
		Editor editor = getPreferences(context).edit();
		// Login and password are put into one editor, so a single apply() stores them together.
		editor.putString("login", AppHelper.localize(context, newLogin));
		editor.putString("password", AppHelper.localize(context, newPassword));
		editor.apply();
	}

	public static String getPassword(Context context) {
		return AppHelper.localizeNonEmpty(context, getPreferences(context).getString("password", ""));
	}

	public static void setPassword(Context context, String newValue) {
		Editor editor = getPreferences(context).edit();
		// Replaces only the password; the login stored by setLoginPassword is left as it is.
		editor.putString("password", AppHelper.localize(context, newValue));
		editor.apply();
	}

	public static String getTmpPassword(Context context) {
		return AppHelper.localizeNonEmpty(context, getPreferences(context).getString("tmpPassword", ""));
	}

	public static void setTmpPassword(Context context, String newValue) {
		Editor editor = getPreferences(context).edit();
		editor.putString("tmpPassword", AppHelper.localize(context, newValue));
		editor.apply();
	}

	public static boolean isChallengeRated(Context context) {
		return getPreferences(context).getBoolean("create_challenge_rated", true);
	}

	public static boolean isChallengeChess960(Context context) {
		return getPreferences(context).getBoolean("create_challenge_chess960", false);
	}

	public static void setChallengeParams(Context context, int color,
			int minutes, int increment, boolean isRated, boolean isChess960) {
		Editor editor = getPreferences(context).edit();
		// Each value pairs with a getter: color with getChallengeColor, minutes with
		// getChallengeTimeControl, increment with getChallengeIncrement, and the two flags with
		// isChallengeRated and isChallengeChess960.
		editor.putInt("create_challenge_color", color);
		editor.putInt("create_challenge_time_control", minutes);
		editor.putInt("create_challenge_increment", increment);
		editor.putBoolean("create_challenge_rated", isRated);
		editor.putBoolean("create_challenge_chess960", isChess960);
		editor.apply();
	}

	public static void putString(Context context, String key, String value) {
		Editor editor = getPreferences(context).edit();
		// Generic writer for any string key; the caller owns the key name and must avoid colliding
		// with keys used elsewhere in this class.
		editor.putString(key, value);
		editor.apply();
	}

	public static int getChallengeColor(Context context) {
		// With no stored color, ServerCodes.examineCode is returned as the default.
		return getPreferences(context).getInt("create_challenge_color", ServerCodes.examineCode);
	}

	public static int getChallengeTimeControl(Context context) {
		// Defaults to 5 minutes with no increment, matching the keys written by
		// setChallengeParams.
		return getPreferences(context).getInt("create_challenge_time_control", 5);
	}

	public static int getChallengeIncrement(Context context) {
		return getPreferences(context).getInt("create_challenge_increment", 0);
	}

	// encryption stuff
	public static void setEncryptionKey(Context context, String newValue) {
		Editor editor = getPreferences(context).edit();
		// The key is stored as given, without the localize step used for logins and passwords.
		editor.putString("encryptionKey", newValue);
		editor.apply();
	}

	public static String getEncryptionKey(Context context) {
		// An empty string means no key has been stored yet.
		return getPreferences(context).getString("encryptionKey", "");
	}

	public static int getListLength(Context context) {
		int defValue = 1;	// index into R.array.list_lengths used when the stored one is out of range
		// The preference holds an index as a string; a non-numeric value makes Integer.parseInt
		// throw NumberFormatException.
		int result = Integer.parseInt(getPreferences(context).getString(
				"listLengthPref", "" + defValue));
		// An index below 0 or past the end of R.array.list_lengths falls back to index 1; for
		// example a stored "7" with a four-item array becomes 1.
		if (result < 0 || result >= context.getResources().getStringArray(
				R.array.list_lengths).length) {
			result = defValue;
		}
		// The chosen array item is itself parsed as a number, so every item in
		// R.array.list_lengths must be a decimal integer.
		result = Integer.parseInt(context.getResources().getStringArray(
				R.array.list_lengths)[result]);
		return result;
	}

	public static int getUnsubmittedLeaderboardScore(Context context, 
			String leaderboardId) {
		// Each leaderboard id gets its own key; -1 means no unsubmitted score is stored for that
		// id.
		String key = "unsibmitted_leaderboards_" + leaderboardId;
		return getPreferences(context).getInt(key, -1);
	}

	public static void setUnsubmittedLeaderboardScore(Context context,
			String leaderboardId, int value) {
		String key = "unsibmitted_leaderboards_" + leaderboardId;
		Editor editor = getPreferences(context).edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public static int getGamesPlayedAd(Context context) {
		return getPreferences(context).getInt("games_played_ad", 0);
	}

	public static void setGamesPlayedAd(Context context, int value) {
		Editor editor = getPreferences(context).edit();
		editor.putInt("games_played_ad", value);
		editor.apply();
	}

	public static boolean shouldSkipAbortedGames(Context context) {
		return getPreferences(context).getBoolean(
				context.getString(R.string.pref_gamesbase_dont_save_aborted_games_key),
				false);
	}

	public static boolean shouldSkipEmptyGames(Context context) {
		return getPreferences(context).getBoolean(
				context.getString(R.string.pref_gamesbase_dont_save_empty_games_key),
				false);
	}

	public static boolean isFullTablesEnabled(Context context) {
		return getPreferences(context).getBoolean(
				context.getString(R.string.pref_acc_traffic_full_tables_key),
				true);
	}

	public static String getChallengeRingtone(Context context) {
		// Reads the sound key named by a string resource through getSoundPref, so the same
		// "DEFAULT_SOUND" fallback applies.
		return getSoundPref(context, context.getString(
				R.string.pref_ringtones_per_chal_key));
	}

	public static String getGameChatRingtone(Context context) {
		return getSoundPref(context, context.getString(
				R.string.pref_ringtones_game_chat_key));
	}

	public static String getSoundPref(Context context, String key) {
		// Returns the literal "DEFAULT_SOUND" when the key is unset, so callers can tell it apart
		// from a stored choice.
		return getPreferences(context).getString(key, "DEFAULT_SOUND");
	}

	public static boolean isChatNativeLanguage(Context context) {
		return getPreferences(context).getBoolean(
				context.getString(R.string.pref_acc_chat_native_language_key),
				false);
	}

	public static boolean isPrefEnabled(Context context, String key) {
		// Any unset key reads as true, so this suits only preferences whose default is enabled.
		return getPreferences(context).getBoolean(key, true);
	}

	public static void setChatMru(Context context, List<String> newValue) {
		// The old entry count is read first so stale numbered entries from a longer previous list
		// can be removed.
		int count = getPreferences(context).getInt("chatMru", 0);
		Editor editor = getPreferences(context).edit();
		for (int i = 0; i < newValue.size(); i++) {
			editor.putString("chatMru" + String.valueOf(i), newValue.get(i));
		}
		// Removes leftover entries; for example an old count of 5 and a new list of 3 writes
		// chatMru0 to chatMru2 and removes chatMru3 and chatMru4.
		for (int i = newValue.size(); i < count; i++) {
			editor.remove("chatMru" + String.valueOf(i));
		}
		// The bare chatMru key holds the count, while numbered keys hold the entries; both are
		// applied in the same edit.
		editor.putInt("chatMru", newValue.size());
		editor.apply();
	}

	public static List<String> getChatMru(Context context) {
		List<String> result = new ArrayList<>();
		// Reads up to the stored count, skipping entries that are missing or null, so the result
		// can be shorter than the count.
		int count = getPreferences(context).getInt("chatMru", 0);
		for (int i = 0; i < count; i++) {
			String key = "chatMru" + String.valueOf(i);
			if (!getPreferences(context).contains(key)) continue;
			String values = getPreferences(context).getString(key, null);
			if (values == null) continue;
			result.add(values);
		}
		return result;
	}

	public static ArrayList<Challenge> getCustomSeeks(Context context) {
		// Only the first custom_seeks_count indexed entries are read, so entries beyond that count
		// are ignored even if they are still stored.
		int count = getPreferences(context).getInt("custom_seeks_count", 0);
		ArrayList<Challenge> result = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			Challenge seek = new Challenge();
			// Each field has its own default: 3 minutes, no increment, rated, not Chess960, and
			// color ordinal 2.
			seek.setTime(getPreferences(context).getInt(String.format(Locale.US, "ch%d_time", i), 3));
			seek.setInc(getPreferences(context).getInt(String.format(Locale.US, "ch%d_inc", i), 0));
			seek.setRated(getPreferences(context).getBoolean(String.format(Locale.US, "ch%d_rated", i), true));
			seek.setChess960(getPreferences(context).getBoolean(String.format(Locale.US, "ch%d_chess960", i), false));
			// The stored ordinal is narrowed to a byte and used as an index into
			// PlayerSide.values(), so it must be a valid ordinal of that enum.
			seek.setColor(PlayerSide.values()[(byte) getPreferences(context).getInt(String.format(Locale.US, "ch%d_color", i), 2)]);
			// The kind is not stored, and every loaded seek is marked Quick.
			seek.setKind(Challenge.ChallengeKind.Quick);
			result.add(seek);
		}
		return result;
	}

	public static void saveCustomSeeks(ArrayList<Challenge> seeks, Context context) {
		Editor editor = getPreferences(context).edit();
		// Writes the new count first; entries at indexes past the new size are not removed, and
		// the count alone keeps getCustomSeeks from reading them.
		editor.putInt("custom_seeks_count", seeks.size());
		for (int i = 0; i < seeks.size(); i++) {
			editor.putInt(String.format(Locale.US, "ch%d_time", i), seeks.get(i).getTime());
			editor.putInt(String.format(Locale.US, "ch%d_inc", i), seeks.get(i).getInc());
			editor.putBoolean(String.format(Locale.US, "ch%d_rated", i), seeks.get(i).isRated());
			editor.putBoolean(String.format(Locale.US, "ch%d_chess960", i), seeks.get(i).isChess960());
			// Color is stored as its enum ordinal, so reordering PlayerSide would change the
			// meaning of saved seeks.
			editor.putInt(String.format(Locale.US, "ch%d_color", i), seeks.get(i).getColor().ordinal());
		}
		editor.apply();
	}

	public static AccessRights getCommonRatingRange(Context context) {
		SharedPreferences prefs = getPreferences(context);
		// Defaults to a rating range of 0 to 4000 with a rights byte of 0; the rights value is
		// stored as an int and narrowed back to a byte on read.
		AccessRights result = new AccessRights(
				prefs.getInt("commonMinRating", 0),
				prefs.getInt("commonMaxRating", 4000),
				(byte) prefs.getInt("commonRegistered", 0));
		return result;
	}

	public static void setCommonRatingRange(Context context, AccessRights newValue) {
		Editor editor = getPreferences(context).edit();
		editor.putInt("commonMinRating", newValue.minValue);
		editor.putInt("commonMaxRating", newValue.maxValue);
		// The byte rights value widens to int for storage and is read back through a byte cast in
		// getCommonRatingRange.
		editor.putInt("commonRegistered", newValue.rights);
		editor.apply();
	}

	public static boolean isChallengeWarnDialogEnabled(Context context) {
		return getPreferences(context).getBoolean(
				context.getString(R.string.pref_acc_traffic_chall_warn_dialog_key),
				true);
	}

	public static boolean isDefaultQuickSeekAdded(Context context) {
		// False until setDefaultQuickSeekAdded(true) is called, letting a one-time step run only
		// once.
		return getPreferences(context).getBoolean("default_quick_seek_added", false);
	}

	public static void setDefaultQuickSeekAdded(Context context, boolean value) {
		Editor editor = getPreferences(context).edit();
		editor.putBoolean("default_quick_seek_added", value);
		editor.apply();
	}

	public static boolean isFirstRun(Context context) {
		// True until setFirstRun stores false.
		return getPreferences(context).getBoolean("firstRunPref", true);
	}

	public static void setFirstRun(Context context, boolean value) {
		Editor editor = getPreferences(context).edit();
		editor.putBoolean("firstRunPref", value);
		editor.apply();
	}

	public static boolean isSimulGamesEnabled(Context context) {
		return getPreferences(context).getBoolean(context.getString(R.string.pref_acc_simul_games_key), false);
	}
	
	public static String getLanguage(Context context) {
		return getPreferences(context).getString(context.getString(R.string.pref_language_key), "");
	}
	
	public static void setLanguage(Context context, String value) {
		Editor editor = getPreferences(context).edit();
		editor.putString(context.getString(R.string.pref_language_key), value);
		editor.apply();
	}
	
	public static boolean isRingtoneFlagRegistered(Context context) {
		return getPreferences(context).getBoolean("ringtFlagRegistered_3", false);
	}
	
	public static void setRingtoneFlagRegistered(Context context, boolean value) {
		Editor editor = getPreferences(context).edit();
		editor.putBoolean("ringtFlagRegistered_3", value);
		editor.apply();
	}

	public static ArrayList<String> getUnincrementedAchievements(Context context) {
		// Storage format of the list is handled by the inherited getStringList helper under this
		// key.
		return getStringList(context, "unincremented_achievements");
	}

	public static void setUnincrementedAchievements(Context context, ArrayList<String> newValue) {
		putStringList(context, "unincremented_achievements", newValue);
	}

	public static boolean isRecommended(Context context) {
		return getPreferences(context).getBoolean("recommendedPref", false);
	}

	public static void setRecommended(Context context, boolean recommended) {
		Editor editor = getPreferences(context).edit();
		editor.putBoolean("recommendedPref", recommended);
		editor.apply();
	}

	public static long getContinuousPlayFirst(Context context) {
		// Returns 0 when nothing has been stored.
		return getPreferences(context).getLong("continuousPlayFirstPref", 0);
	}

	public static void setContinuousPlayFirst(Context context, long newValue) {
		Editor editor = getPreferences(context).edit();
		editor.putLong("continuousPlayFirstPref", newValue);
		editor.apply();
	}

	public static long getContinuousPlayLast(Context context) {
		return getPreferences(context).getLong("continuousPlayLastPref", 0);
	}

	public static void setContinuousPlayLast(Context context, long newValue) {
		Editor editor = getPreferences(context).edit();
		editor.putLong("continuousPlayLastPref", newValue);
		editor.apply();
	}


	public static boolean isVolumeButtonsEnabled(Context context) {
		return getPreferences(context).getBoolean("useVolumeButtons", true);
	}

	public static boolean isPlusAutoSignIn(Context context) {
		return getPreferences(context).getBoolean("plus_auto_sign_in", false);
	}

	public static void setPlusAutoSignIn(Context context, boolean newValue) {
		Editor editor = getPreferences(context).edit();
		editor.putBoolean("plus_auto_sign_in", newValue);
		editor.apply();
	}

	public static boolean isNightMode(Context context) {
		// Unlike most resource-keyed flags here, this one defaults to true when unset.
		return getPreferences(context).getBoolean(
				context.getString(R.string.pref_night_mode_key),
				true);
	}

	public static ArrayList<String> getUnregisteredAchievements(Context context) {
		// Read under its own key through the inherited getStringList, separate from the
		// unincremented list.
		return getStringList(context, "unregistered_achievements");
	}

	public static void setUnregisteredAchievements(Context context, ArrayList<String> newValue) {
		putStringList(context, "unregistered_achievements", newValue);
	}

}
