package com.beldano.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Методы для загрузки текста в стандартные элементы Андроид.
 */
public class TextLoader {

    /**
     * Загрузить HTML-текст в элемент WebView.
     * 
     * @param webView компонент для показа веб-страниц
     * @param html текст на странице
     */
    public static void loadHtml(WebView webView, String html) {
        // A base URL is given so that relative references in the page resolve against it. No
        // history URL is set.
        webView.loadDataWithBaseURL("http://webview.example", html, "text/html", "UTF-8", null);
    }

    /**
     * Считать строки из потока, в котором они расположены построчно.
     * 
     * @param is поток с текстом
     * @param buffer строки в буфере
     */
    private static void readStream(InputStream is, StringBuilder buffer) {
        // Original line endings are replaced by the platform separator, and one is appended after
        // the last line as well.
        String newline = System.getProperty("line.separator");
        Scanner scanner = new Scanner(is, "UTF-8");
        try {
            while (scanner.hasNextLine()) {
                buffer.append(scanner.nextLine() + newline);
            }
        } finally {
            // Closing the scanner also closes the stream it was given, so callers do not close it
            // themselves.
            scanner.close();
        }
    }

    /**
     * Получить доступ к файлу из папки raw.
     * 
     * @param context контекст приложения
     * @param buffer строки из файла в буфере
     * @param resId id исходного файла в папке raw
     * 
     * @return true, если файл был успешно загружен
     */
    public static boolean readRawResource(Context context, StringBuilder buffer, int resId) {
        boolean result = false;
        try {
            // The buffer is appended to, not cleared. Only a missing resource is caught here; then
            // false is returned and the buffer is left as it was.
            readStream(context.getResources().openRawResource(resId), buffer);
            result = true;
        } catch(Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Получить строки из текстового файла, который лежит в папке assets.
     * 
     * @param context контекст приложения
     * @param buffer строки из файла в буфере
     * @param fileName имя файла в папке assets
     * 
     * @return true, если файл с заданным именем существует
     */
    public static boolean readAsset(Context context, StringBuilder buffer, String fileName) {
        boolean result = false;
        try {
            // open throws IOException when no asset with this name exists, which gives false.
            readStream(context.getAssets().open(fileName), buffer);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
