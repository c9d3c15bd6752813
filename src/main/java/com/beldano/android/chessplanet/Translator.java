/*
 * Swaps known server message texts for corrected ones, using two static tables built once when the
 * class loads. translate uses the fallback table when the default locale's language equals the
 * fixed code it checks, and the main table otherwise. When the chosen table has no entry, the
 * input is returned unchanged.
 */
package com.beldano.android.chessplanet;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Replaces some predefined server messages with corrected texts.
 */
public class Translator {
    public static Hashtable<String, String> translations;
    public static Hashtable<String, String> fallbackTranslations;

    static  {
        translations = buildTranslations();
        fallbackTranslations = buildFallbackTranslations();
    }

    /**
     * Matching is exact, and the keys keep their original typos, so a message that differs by a
     * single character passes through unchanged. source must not be null, because Hashtable.get
     * rejects null keys.
     */
    public static String translate(final String source) {
        String result = source;

        if (Locale.getDefault().getLanguage().toLowerCase(Locale.US).equals("")) {
            if (fallbackTranslations.get(result) != null) {
                result = fallbackTranslations.get(source);
            }
        } else {
            if (translations.get(result) != null) {
                result = translations.get(source);
            }
        }

        return result;
    }

    /**
     * Keys must stay exactly equal to the server's texts. Values that keep the %s placeholder can
     * still be passed to String.format afterwards.
     */
    private static Hashtable<String, String> buildTranslations() {
        Hashtable<String, String> result = new Hashtable<>();
        result.put("Channel %s alreafy exists.", "Channel %s already exists");
        result.put("No such seeking ad.", "Sorry, this seek was already accepted");
        result.put("Group authorization faul. Try next time.", "Group authorization failed. Please, try again");
        result.put("You cann`t add seek with zero time", "You can't add seek with zero time");
        result.put("You cann`t add challenge with zero time", "You can't add challenge with zero time");
        result.put("You cann`t abort tournanment game", "You can't abort tournanment game");
        result.put("You cann`t adjourn tournament game", "You can't adjourn tournament game");
        result.put("Server has no enough resources to perform the operation.", "Server doesn't have enough resources for this operation");
        result.put("Insufficient money.", "Not enough money");
        result.put("Seeking ad removed.", "A seek was removed");
        result.put("Player has team membership of tis kind", "This player has already team membership of this kind");

        return result;
    }

    private static Hashtable<String, String> buildFallbackTranslations() {
        Hashtable<String, String> result = new Hashtable<>();
        result.put("", "");
        return result;
    }
}
