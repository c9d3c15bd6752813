package com.beldano.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Утилиты для работы с языковыми переменными устройства.
 */
public class LocaleUtils {

    /**
     * Привести к нужному формату код языка.
     * 
     * @param localeName код языка
     * 
     * @return отредактированый код языка
     */
    private static String normalizeLocale(String localeName) {
        // zh_TW is looked up as zh_HK; all other names are returned unchanged.
        if (localeName.equals("zh_TW")) {
            localeName = "zh_HK";
        }
        return localeName;
    }

    /**
     * По префиксу найти нужную локаль.
     * 
     * @param locales список локалей
     * @param prefix префикс искомой локали
     * 
     * @return найденная локаль или null.
     */
    private static String findLocaleWithPrefix(List<String> locales, String prefix) {
        for (int i = 0; i < locales.size(); i++) {
            // This is a plain starts-with test, so the first match in list order wins. Prefix "en"
            // accepts "en_US" or any other name that starts with "en".
            if (locales.get(i).indexOf(prefix) == 0) {
                return locales.get(i);
            }
        }
        return null;
    }

    /**
     * Подобрать название локали.
     * 
     * @param availableLocales массив всех доступных локалей
     * @param preferable локаль, которая предпочтительна
     * @param defaultName локаль, которая используется, если ничего другое не подойдет
     * 
     * @return предпочтительная локаль, если она найдена, в противном случае - локаль по умолчанию
     */
    public static String pickLocale(String[] availableLocales, Locale preferable, String defaultName) {
        // Candidates are tried in order: exact name, bare language, first name with that language
        // prefix, then the default. For example, with {"en", "ru", "zh_HK"} and zh_TW the result
        // is "zh_HK". With {"de_DE"} and de_AT the result is "de_DE".
        List<String> locales = Arrays.asList(availableLocales);
        // start with the preferred name
        String correctLocale = normalizeLocale(preferable.toString());
        String correctLanguage = preferable.getLanguage().toLowerCase(Locale.US);

        // select available locale, try to find exactly the same
        if (locales.contains(correctLocale)) {
            return correctLocale;
        }

        // seems, we don't have our locale. let's select just the language
        if (locales.contains(correctLanguage)) {
            return correctLanguage;
        }

        // no chance... get the first available locale called <correctLanguage>_<something>
        correctLocale = findLocaleWithPrefix(locales, correctLanguage);
        if (correctLocale != null) {
            return correctLocale;
        }

        return defaultName;
    }

    /**
     * Изменить локаль системы для нашего приложения.
     * 
     * @param context контекст приложения
     * @param name имя устанавливаемой локали
     */
    public static void setAppLocale(Context context, String name) {
        Resources res = context.getResources();
        // change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();

        // The name is split at the first underscore only. "pt_br" becomes language "pt" and
        // country "BR", and "en" becomes language "en" with no country.
        int i = name.indexOf('_');
        if (i < 0) {
            conf.locale = new Locale(name.toLowerCase(Locale.US));
        } else {
            String lc2 = name.substring(0, i);
            String lc3 = name.substring(i + 1);
            conf.locale = new Locale(lc2.toLowerCase(Locale.US), lc3.toUpperCase(Locale.US));
        }
        // Layout direction exists only from API 17, so right-to-left languages mirror layouts only
        // on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLayoutDirection(conf.locale);
        }
        // This rewrites the shared Resources configuration in place, so it affects later resource
        // lookups through this context.
        res.updateConfiguration(conf, dm);
    }
}
