/*
 * Static accessors over the app's shared preferences for board, piece and marker themes, notation
 * language, text size, board size, display toggles, animation timing, auto-promotion, screen-on
 * and engine path. Each setter writes through an editor and commits with apply(). Each getter
 * returns a default when the key is absent. The theme, language and big-board defaults come from
 * the library's NotationSettings, and the rest are literals. Keys come from string resources,
 * except the engine path, which uses a literal key.
 */
package com.beldano.android.chessboard;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldano.android.AppPreferences;
import com.beldano.android.chessboard.settings.LibrarySettings;
import com.beldano.android.chessboard.settings.NotationSettings;
import com.beldano.android.common.R;

public class BoardSettings extends AppPreferences {

    public static void setBoardTheme(Context context, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Theme values are stored as strings, so the getter must parse them back to int.
        editor.putString(context.getString(R.string.pref_board_board_key), String.valueOf(value));
        editor.apply();
    }

    public static int getBoardTheme(Context context) {
        NotationSettings settings = LibrarySettings.getSettings();
        // The default is converted to a string too, so stored and default values take the same
        // Integer.valueOf path. Stored text that is not a number throws NumberFormatException
        // here.
        return Integer.valueOf(getPreferences(context).getString(context.getString(R.string.pref_board_board_key), String.valueOf(settings.getDefaultInset())));
    }

    public static void setPieceTheme(Context context, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(context.getString(R.string.pref_board_piece_key), String.valueOf(value));
        editor.apply();
    }

    public static int getPieceTheme(Context context) {
        NotationSettings settings = LibrarySettings.getSettings();
        // Same string round trip as the board theme. PieceBitmapCache reads this index once, when
        // it is created, to pick its file prefix.
        return Integer.valueOf(getPreferences(context).getString(context.getString(R.string.pref_board_piece_key), String.valueOf(settings.getDefaultGap())));
    }

    public static void setMarkerTheme(Context context, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(context.getString(R.string.pref_board_marker_key), String.valueOf(value));
        editor.apply();
    }

    public static int getMarkerTheme(Context context) {
        NotationSettings settings = LibrarySettings.getSettings();
        return Integer.valueOf(getPreferences(context).getString(context.getString(R.string.pref_board_marker_key), String.valueOf(settings.getDefaultOrigin())));
    }

    public static void setNotationLanguage(Context context, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(context.getString(R.string.pref_nota_nationalize_key), String.valueOf(value));
        editor.apply();
    }

    public static int getNotationLanguage(Context context) {
        NotationSettings settings = LibrarySettings.getSettings();
        // The language default comes from settings.getDefaultCount(), stored and parsed like the
        // themes.
        return Integer.valueOf(getPreferences(context).getString(context.getString(R.string.pref_nota_nationalize_key), String.valueOf(settings.getDefaultCount())));
    }

    public static int getTextSize(Context context) {
        // Text size is stored as an int, unlike the themes. A value of 0 means unset, so a saved 0
        // also falls back to the density default.
        int result = getPreferences(context).getInt(context.getString(R.string.pref_nota_text_size_key), 0);
        if (result == 0) {
            result = getDefaultTextSize(context);
        }
        return result;
    }

    public static int getDefaultTextSize(Context context) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        int result;
        // The bounds are strictly above 320 and at least 160. For example, densityDpi 480 gives
        // 14, 320 and 160 both give 16, and 120 gives 19.
        if (density > 320) {
            result = 14;
        } else if (density >= 160) {
            result = 16;
        } else {
            result = 19;
        }
        return result;
    }

    public static int getDefaultSize() {
        // A fixed value that reads no preference.
        return 25;
    }

    public static boolean isBigBoard(Context context) {
        NotationSettings settings = LibrarySettings.getSettings();
        // The big-board default comes from the library settings, not a literal.
        return getPreferences(context).getBoolean(context.getString(R.string.pref_board_big_key), settings.isDefaultEnabled());
    }

    public static void setBigBoard(Context context, boolean isEnabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.pref_board_big_key), isEnabled);
        editor.apply();
    }

    public static boolean isShowCoordinates(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_board_show_coordinates_key), false);
    }

    public static boolean isShowCaptured(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_board_show_captured_key), false);
    }

    public static boolean isShowAvailableMoves(Context context) {
        // Defaults differ per flag: coordinates and captured pieces are off, available moves are
        // on.
        return getPreferences(context).getBoolean(context.getString(R.string.pref_board_show_available_moves_key), true);
    }

    public static int getAnimationDuration(Context context) {
        // The base duration defaults to 800 when no value is stored.
        return getPreferences(context).getInt(context.getString(R.string.pref_board_animation_duration_key), 800);
    }

    public static int getShortAnimationDuration(Context context) {
        // Multiplying before dividing keeps integer precision: 800 gives 800 * 30 / 100 = 240.
        return getAnimationDuration(context) * 30 / 100;
    }

    public static int getLongAnimationDuration(Context context) {
        // 800 gives 560. Short plus long equals the base only when neither integer division drops
        // a remainder; 801 gives 240 + 560 = 800.
        return getAnimationDuration(context) * 70 / 100;
    }

    public static void setAutoPromote(Context context, boolean isEnabled) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.pref_game_auto_promote_key), isEnabled);
        editor.apply();
    }

    public static boolean isAutoPromote(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_game_auto_promote_key), true);
    }

    public static boolean isKeepScreenOn(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_game_keep_screen_on_key), true);
    }

    public static void setEnginePath(Context context, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // The literal key must match the one in getEnginePath exactly, since no resource ties them
        // together.
        editor.putString("engine_path", value);
        editor.apply();
    }

    public static String getEnginePath(Context context) {
        // Returns an empty string when no path was saved.
        return getPreferences(context).getString("engine_path", "");
    }

    public static boolean isTwoClicks(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_game_two_clicks_key), true);
    }
}
