package com.beldano.android.chessplanet.net;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;

import com.beldano.android.chessplanet.R;

/**
 * Colors are static and shared. Until loadColors runs they are 0, which as an ARGB value is fully
 * transparent, so formatting before loading draws invisible text.
 */
public class ChatFormatter {
    /** Primary style color, 0 while the colors are not loaded */
    private static int primaryColor = 0;
    /** Secondary style color */
    private static int secondaryColor;
    /** System color */
    private static int systemColor;
    /** Accent color */
    private static int accentColor;
    /** Color for the nicknames */
    private static int nameColor;
    /** Color of private message form */
    private static int privateColor;
    /** Color of whisper message form */
    private static int whisperColor;
    /** Color for challenges */
    public static int challengeColor;
    /** Color for challenge actions */
    public static int challengeActionColor;

    /**
     * Makes the string colored
     *
     * @param str string to colorize
     * @param color color to apply
     * @return <code>SpannableString</code> for string specified
     */
    public static SpannableString colorize(String str, int color) {
        SpannableString out = SpannableString.valueOf(str);
        out.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    /**
     * Interface for the chat operations
     *
     */
    public interface ChatCallbacks {
        /**
         * Gets string resource by its id
         *
         * @param resId id of the resource
         * @return string for id specified
         */
        String getString(int resId);

        /**
         * The same as getString, under the name the chat activities implement
         */
        String getString2(int resId);

        /**
         * The chat screen is ready: its views are set up and it takes messages
         */
        void onChatReady();

        /**
         * User pressed the link
         *
         * @param name text of the pressed link
         * @param text text of the message the link belongs to
         */
        void onLinkClicked(String name, String text);
    }

    /**
     * Makes the string a link
     *
     * @param url text shown as the link
     * @param text text of the message the link belongs to
     * @param call callbacks passed
     * @return <code>SpannableString</code> for link
     */
    private static SpannableString makeLink(String url, String text, ChatCallbacks call) {
        SpannableString out = SpannableString.valueOf(url);
        // Clicks go to the callback instead of opening the name as a URL; with a null call the
        // link does nothing.
        out.setSpan(new URLSpan(url) {
            @Override
            public void onClick(View view) {
                if (call != null) {
                    call.onLinkClicked(url, text);
                }
            }
        }, 0, url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        out.setSpan(new ForegroundColorSpan(accentColor), 0, url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    public static CharSequence formatGeneric(String text) {
        SpannableString out = SpannableString.valueOf(text + "\n");
        // Color and italics cover the text but not the trailing newline.
        out.setSpan(new ForegroundColorSpan(secondaryColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        out.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkify(out);
        return out;
    }

    /**
     * Formats the chat message
     *
     * @param user name of the user
     * @param text text of the message
     * @return <code>CharSequence</code>
     */
    public static CharSequence formatArrowed(String user, String text) {
        // The arrow and name stay unstyled and are not scanned for links.
        String target = " -> " + user + "\n";
        SpannableString msg = SpannableString.valueOf(text);
        linkify(msg);
        return TextUtils.concat(msg, target);
    }

    /**
     * Formats repartee to public talk
     *
     * @param url name of the sender, shown as a link
     * @param user name of user talked to
     * @param text text message
     * @param call callbacks
     * @return <code>CharSequence</code>
     */
    public static CharSequence formatPublic(String url, String user, String text, ChatCallbacks call) {
        SpannableString name = makeLink(url, text, call);
        // Spaces pad the user name, e.g. url "A", user "B" and text "hi" give "A B hi" plus a
        // newline.
        SpannableString from = colorize(" " + user + " ", nameColor);
        SpannableString chat = colorize(text + "\n", primaryColor);
        // Only the message part is linkified; the name link sits in a separate string, so linkify
        // cannot strip it.
        linkify(chat);
        return TextUtils.concat(name, from, chat);
    }

    /**
     * Makes whisper text
     *
     * @param form message form
     * @param user name of user who whispered
     * @param opponent name of the recipient
     * @param text text message
     * @param call callbacks
     * @return <code>CharSequence</code>
     */
    public static CharSequence formatWhisper(String form, String user, String opponent, String text, ChatCallbacks call) {
        SpannableString whisper = SpannableString.valueOf(form);
        whisper.setSpan(new ForegroundColorSpan(whisperColor), 0, whisper.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString name = makeLink(user, text, call);
        SpannableString chat = colorize(text, primaryColor);
        linkify(chat);
        // Here the newline is appended outside the colored text, unlike the public and private
        // forms.
        return TextUtils.concat(whisper, " ", name, " ", chat, "\n");
    }

    public static CharSequence formatSystem(String text) {
        SpannableString out = colorize(text + "\n", systemColor);
        linkify(out);
        return out;
    }

    /**
     * Makes own whisper text
     *
     * @param form message form
     * @param message text message
     * @return <code>CharSequence</code>
     */
    public static CharSequence formatOwnWhisper(String form, String message) {
        SpannableString msg = SpannableString.valueOf(message + "\n");
        linkify(msg);
        // The form prefix stays plain text, unlike in formatWhisper, where it gets the whisper
        // color.
        return TextUtils.concat(form, " ", msg);
    }

    /**
     * Makes the private text line
     *
     * @param url name of the sender, shown as a link
     * @param user name of user talked to
     * @param text text message
     * @param call callbacks
     * @return <code>CharSequence</code>
     */
    public static CharSequence formatPrivate(String url, String user, String text, ChatCallbacks call) {
        SpannableString name = makeLink(url, text, call);
        SpannableString whisper = colorize(" " + user + " ", privateColor);
        SpannableString chat = colorize(text + "\n", primaryColor);
        linkify(chat);
        return TextUtils.concat(name, whisper, chat);
    }

    /**
     * Marks the colors as not loaded so that they are loaded again
     */
    public static void reset() {
        // Clearing only the marker is enough: the next loadColors call reloads all nine colors.
        primaryColor = 0;
    }

    /**
     * Initializes colors for the formatting
     *
     * @param context context of the application
     */
    public static void loadColors(Context context) {
        // Later calls do nothing until reset clears the marker, so changed color resources are not
        // picked up without reset.
        if (primaryColor == 0) {
            primaryColor = ContextCompat.getColor(context, R.color.primary_text);
            secondaryColor = ContextCompat.getColor(context, R.color.secondary_text);
            systemColor = ContextCompat.getColor(context, R.color.secondary_text);
            accentColor = ContextCompat.getColor(context, R.color.accent);
            nameColor = ContextCompat.getColor(context, R.color.secondary_text);
            privateColor = ContextCompat.getColor(context, R.color.chat_private_form);
            whisperColor = ContextCompat.getColor(context, R.color.chat_whisper_form);
            challengeColor = ContextCompat.getColor(context, R.color.chat_challenge);
            challengeActionColor = ContextCompat.getColor(context, R.color.chat_challenge_action);
        }
    }

    /**
     * Turns all web URLs in the text into links
     *
     * @param spannable text to process
     */
    private static void linkify(Spannable spannable) {
        // Only web addresses become links. Adding links this way removes URLSpans already on the
        // spannable, so never pass a string built by makeLink.
        android.text.util.Linkify.addLinks(spannable, Linkify.WEB_URLS);
    }
}
