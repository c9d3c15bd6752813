package com.beldano.android.util;

/**
 * Утилиты для работы с числами.
 */
public class NumberUtils {

    /**
     * Преобразовать строку в число
     * 
     * @param value строка
     * @param defaultValue значение по умолчанию
     * 
     * @return число или значение по умолчанию, если строку невозможно преобразовать
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            // A null, empty or non-numeric string, or one outside the int range, such as
            // "99999999999", falls through to the default.
            return Integer.valueOf(value);
        } catch(NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Огрничить максимальное значение без возникновения исключения
     * 
     * @param value текстовое представление целого числа
     * @param max максимальное значение
     * 
     * @return полученное из строки число или максимальное значение
     */
    public static int atMost(String value, int max) {
        // Unparsable input yields max itself, so atMost("150", 100) is 100 and atMost("abc", 100)
        // is 100.
        int i = parseIntOrDefault(value, max);
        return (i <= max)? i: max;
    }

    /**
     * Огрничить минимальное значение без возникновения исключения
     * 
     * @param value текстовое представление целого числа
     * @param min минимальное значение
     * 
     * @return полученное из строки число или минимальное значение
     */
    public static int atLeast(String value, int min) {
        // Unparsable input yields min, so atLeast("-5", 0) is 0 and atLeast("7", 0) is 7.
        int i = parseIntOrDefault(value, min);
        return (i >= min)? i: min;
    }

}
