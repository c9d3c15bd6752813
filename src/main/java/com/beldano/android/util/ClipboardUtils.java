package com.beldano.android.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Утилиты для работы с буфером обмена.
 */
public class ClipboardUtils {

    /**
     * Получить текст из буфера обмена. Текст должен иметь MIME-тип "text/plain" или "text/html".
     * 
     * @param context контекст приложения
     * 
     * @return текст из буфера обмена или null, если буфер обмена пуст или текст не удовлетворяет условиям.
     */
    public static String  getPrimaryText(Context context) {
        // Only the first item of the primary clip is read, and only when the clip is declared as
        // plain text or HTML. Any other type returns null even if the clipboard is not empty.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);

        // проверяем, есть ли что-нибудь в буфере обмена
        if (!clipboard.hasPrimaryClip())
            return null;

        // возвращаем первый элемент
        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

        // проверяем, является ли он простым текстом или html
        if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
            clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
            return item.getText().toString();

        return null;
    }

    /**
     * Скопировать текст в буфер обмена.
     * 
     * @param context контекст приложения
     * @param text текст
     */
    public static void copyText(Context context, String  text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The label "Simple text" describes the clip to the system and is not part of the copied
        // text.
        clipboard.setPrimaryClip(ClipData.newPlainText("Simple text", text));
    }

}
