package com.beldano.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.beldano.common.AppResources.StringIds;

/**
 * Вспомогательные методы для отправки информации через встроенные в Android возможности.
 */
public class ShareUtils {

    /**
     * Поделиться текстом через доступные в системе приложения.
     * 
     * @param context контекст приложения
     * @param text текст для отправки
     */
    public static void shareText(Context context, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // When no app can handle the intent, the user gets a short toast and nothing is
            // thrown.
            context.startActivity(Intent.createChooser(shareIntent, context.getString(StringIds.share_select_title)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(StringIds.share_no_intent_handler_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Отправить текстовое сообщение по email.
     * 
     * @param context контекст приложения
     * @param to список email получателей
     * @param subject тема сообщения
     * @param text текст сообщения
     */
    public static void sendEmail(Context context, String[] to, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + TextUtils.join(",", to)));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(StringIds.share_email_title)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(StringIds.share_no_intent_handler_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Отправить текстовое сообщение по email с прикрепленным файлом.
     * 
     * @param context контекст приложения
     * @param to список email получателей
     * @param subject тема сообщения
     * @param text текст сообщения
     * @param uri ссылка на вложимый в сообщение файл
     */
    public static void sendEmailWithAttachment(Context context, String[] to, String subject, String text, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + TextUtils.join(",", to))));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The attachment goes in EXTRA_STREAM; the receiving app must be able to open this uri.
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(StringIds.share_email_title)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(StringIds.share_no_intent_handler_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Отправить шахматную партию через встроенные в Android возможности.
     * 
     * @param context контекст приложения
     * @param pgnGame партия в формате PGN
     */
    public static void sharePgn(Context context, String pgnGame) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The PGN MIME type lets chess apps offer themselves, and the game text still travels in
        // EXTRA_TEXT for apps that handle only text.
        shareIntent.setType("application/x-chess-pgn");
        shareIntent.putExtra(Intent.EXTRA_TEXT, pgnGame);
        try {
            context.startActivity(Intent.createChooser(shareIntent, context.getString(StringIds.share_select_title)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(StringIds.share_no_intent_handler_found), Toast.LENGTH_SHORT).show();
        }
    }

}
