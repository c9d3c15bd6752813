package com.beldano.android.chessplanet.net;

import com.beldano.android.chessplanet.R;

import java.io.Serializable;

/**
 * A message that is shown in the chat
 *
 */
public class ChatMessage implements Serializable {
    /** Type of the message */
    public enum MessageType {
        /**
         * Serialized messages store these constants by name, so renaming one breaks reading saved
         * messages, and a new one needs its own case in format.
         */
        PRIVATE,
        PUBLIC,
        GENERIC,
        SYSTEM,
        WHISPER,
        KIBITZ,
        OWN_PRIVATE,
        OWN_WHISPER
    }

    /** Type of the message */
    private final MessageType type;

    /** Name of the user who sent the message */
    private final String sender;

    /** Text of the message */
    private final String text;
    /** Name of the user to whom the message was sent */
    private final String recipient;

    /**
     * Constructs the message of the specified type without a sender
     *
     * @param type type of the message
     * @param text text of the message
     */
    public ChatMessage(MessageType type, String text) {
        // A missing sender or recipient becomes an empty string, so these constructors never store
        // null for them.
        this(type, "", text);
    }

    /**
     * Constructs the message of the specified type from the sender
     *
     * @param type type of the message
     * @param sender name of the sender user
     * @param text text of the message
     */
    public ChatMessage(MessageType type, String sender, String text) {
        this(type, sender, "", text);
    }

    /**
     * Constructs the message of the specified type from the sender to the recipient
     *
     * @param type type of the message
     * @param sender name of the sender user
     * @param recipient name of the recipient user
     * @param text text of the message
     */
    public ChatMessage(MessageType type, String sender, String recipient, String text) {
        this.type = type;
        this.sender = sender;
        this.recipient = recipient;
        this.text = text;
    }

    /**
     * Returns the type of the message
     *
     * @return the type of the message
     */
    public MessageType getType() {
        return type;
    }

    /**
     * Formats the message in accordance with its type
     *
     * @param call interface for getting string resources
     * @return <code>CharSequence</code>
     */
    public CharSequence format(ChatFormatter.ChatCallbacks call) {
        CharSequence result;

        // A null type throws NullPointerException at the switch; the default branch is reached
        // only by a constant without a case.
        switch (type) {
            case PRIVATE:
                // The sender becomes the clickable link and the recipient is shown as plain
                // colored text.
                result = ChatFormatter.formatPrivate(sender, recipient, text, call);
                break;
            case PUBLIC:
                result = ChatFormatter.formatPublic(sender, recipient, text, call);
                break;
            case GENERIC:
                result = ChatFormatter.formatGeneric(text);
                break;
            case SYSTEM:
                result = ChatFormatter.formatSystem(text);
                break;
            case WHISPER:
                // Whisper, kibitz and own whisper read a resource through call, so call must not
                // be null here; the private and public forms accept a null call.
                result = ChatFormatter.formatWhisper(call.getString(R.string.chat_whisper_prefix), sender, recipient, text, call);
                break;
            case KIBITZ:
                result = ChatFormatter.formatWhisper(call.getString(R.string.chat_kibitz_prefix), sender, recipient, text, call);
                break;
            case OWN_PRIVATE:
                // The sender is the name shown after the arrow, e.g. text "hi" and sender "Bob"
                // give "hi -> Bob".
                result = ChatFormatter.formatArrowed(sender, text);
                break;
            case OWN_WHISPER:
                result = ChatFormatter.formatOwnWhisper(call.getString(R.string.chat_game_whispered), text);
                break;
            default:
                result = "";
        }
        return result;
    }

    /**
     * Returns the name of the user who sent the message
     *
     * @return name of the user who sent the message
     */
    public String getSender() {
        return sender;
    }

    /**
     * Returns the text of the message
     *
     * @return the text of the message
     */
    public String getText() {
        return text;
    }
}
