/*
 * Tests chat, the online players list, the friends list and the player dialogs against a local
 * GameServer, with the app logged in and a second user on a raw socket Peer. Each test opens its
 * screen through the dashboard page's bridge, then drives dialogs by fragment tag and clicks links
 * in the chat log. It checks both the app's views and the frames the peer receives or answers
 * with. setUp replaces the static clients on ChatActivity and PlayerListActivity before the server
 * starts, because those fields outlive each test's Application. tearDown closes the peer before
 * stopping the server.
 */
package com.beldano.android.chessplanet.ui;

import static com.beldano.android.chessplanet.OnlineTestSupport.callBridge;
import static com.beldano.android.chessplanet.OnlineTestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.OnlineTestSupport;
import com.beldano.android.chessplanet.OnlineTestSupport.Peer;
import com.beldano.android.chessplanet.R;
import com.beldano.android.ui.BaseActivity;
import com.beldano.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** Chat, players, friends and the player dialogs: the app logged in as anna, boris on a plain socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatAndPlayersTest {
    /**
     * Both are replaced for every test by setUp.
     */
    private GameServer server;
    private Peer boris;

    @Before
    public void setUp() throws Exception {
        // The screens' static clients would still point at the previous test's Application
        ChatActivity.client = new CoreClient();
        // Another static client, reset for the same reason as ChatActivity.client.
        PlayerListActivity.service = new CoreClient();
        server = OnlineTestSupport.startServer();
        boris = new Peer("boris", "rook42");
        // The peer must be logged in before the app opens, so the app's lists and chat already
        // include boris.
        boris.await("loginok");
    }

    @After
    public void tearDown() throws IOException {
        boris.close();
        server.stop();
    }

    /** Logs anna in and opens a screen through the dashboard page's bridge (null: the chat tab). */
    private static <T extends BaseActivity> T open(String screen, Class<T> type) throws Exception {
        // Each call logs in afresh and goes through the dashboard, so any screen is opened the
        // same way the user would reach it.
        HTMLDashboardActivity dashboard = OnlineTestSupport.logIn("anna", "queen7");
        // A null screen calls launchChat with no arguments; otherwise it calls launchActivity with
        // the name, so open("friends", ...) calls launchActivity("friends").
        callBridge(dashboard.findViewById(R.id.dashboard_body), "Dashboard", screen == null ? "launchChat" : "launchActivity",
                screen == null ? new String[0] : new String[] {screen});
        // Builds and returns the recorded Intent's activity as the requested type.
        return OnlineTestSupport.startNext(dashboard, type);
    }

    /**
     * Waits for both the fragment and its Dialog, because getDialog() stays null until the
     * fragment has been shown; checking the tag alone would race.
     */
    private static DialogFragment dialog(BaseActivity activity, String tag) {
        OnlineTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Walks the spans from the last one back, so when the log holds several links with the same
     * label (a name repeated over messages) the newest is clicked. No match ends in an
     * AssertionError naming the label.
     */
    private static void clickLink(TextView log, String label) {
        Spanned text = (Spanned) log.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        for (int i = spans.length - 1; i >= 0; i--) {
            if (text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString().equals(label)) {
                // Calls the span's handler directly with the log as its widget, the same as a tap
                // on that text.
                spans[i].onClick(log);
                return;
            }
        }
        throw new AssertionError("no link " + label);
    }

    /** Clicks a player's name in the chat log and picks an item of the player actions dialog. */
    private static void playerAction(ChatActivity chat, String login, int item) {
        clickLink(chat.findViewById(R.id.log), login);
        AlertDialog actions = (AlertDialog) dialog(chat, "chat_user_action").getDialog();
        // Picks by list position; the numbering of the chat's actions list is given in the last
        // test.
        shadowOf(actions.getListView()).performItemClick(item);
        // Waits for the dialog to close, so the next call finds the next actions dialog and not
        // this one.
        OnlineTestSupport.waitFor(() -> !actions.isShowing());
    }

    /**
     * mode is the spinner position, and the texts used here show that mode 0 takes the first word
     * as the recipient of a tell and strips it from the message.
     */
    private static void send(ChatActivity chat, int mode, String text) {
        ((Spinner) chat.findViewById(R.id.chat_message_mode)).setSelection(mode);
        ((TextView) chat.findViewById(R.id.message)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void shoutsAndTellsReachTheOtherPlayersChat() throws Exception {
        ChatActivity chat = open(null, ChatActivity.class);
        TextView log = chat.findViewById(R.id.log);
        // The title naming the user is the sign that the chat has connected.
        OnlineTestSupport.waitFor(() -> chat.getSupportActionBar().getTitle().toString().equals("Chat: anna"));

        boris.send("<shout msg=\"hello all\"/>\0");
        boris.send("<tell login=\"anna\" msg=\"psst anna\"/>\0");
        // The log shows the sender and the message separated by two spaces.
        OnlineTestSupport.waitFor(() -> log.getText().toString().contains("boris  psst anna"));
        assertTrue(log.getText().toString().contains("boris  hello all"));

        send(chat, 1, "hi everyone");
        // The peer's wait is a regex over the frame, where t1 is the sender.
        boris.await("t1=\"anna\" t2=\"\" msg=\"hi everyone\"");
        send(chat, 0, "boris see you at eight");
        boris.await("kind=\"tell\" t1=\"anna\" t2=\"\" msg=\"see you at eight\"");
        // One's own tell is echoed into the log as "message -> recipient".
        assertTrue(log.getText().toString().contains("see you at eight -> boris"));
        // the name told to heads the list as a recent name and is the one selected now
        Spinner mode = chat.findViewById(R.id.chat_message_mode);
        // After a tell, the spinner has moved to a "say" entry for that recipient, so the next
        // message goes to boris without typing the name.
        assertEquals(chat.getString(R.string.player_action_say) + " boris", mode.getSelectedItem().toString());
        send(chat, mode.getSelectedItemPosition(), "bring the clock");
        boris.await("msg=\"bring the clock\"");
    }

    @Test
    public void aChallengeInTheChatIsDeclinedByItsLinkAndTheMenuLogsOut() throws Exception {
        ChatActivity chat = open(null, ChatActivity.class);
        TextView log = chat.findViewById(R.id.log);
        boris.send("<challenge kind=\"chall\" login=\"anna\" time=\"5\" inc=\"2\" color=\"white\"/>\0");
        // The log renders actions as bracketed labels, and the label comes from the same string
        // resource the test reads.
        String decline = "[" + chat.getString(R.string.button_decline) + "]";
        OnlineTestSupport.waitFor(() -> log.getText().toString().contains(decline));
        assertTrue(log.getText().toString().contains("[" + chat.getString(R.string.button_accept) + "]"));
        clickLink(log, decline);
        // The dot is escaped because the wait takes a regex.
        boris.await("anna declines your challenge\\.");

        // the dashboard menu: Log out with no games open logs out at once
        shadowOf(chat).clickMenuItem(R.id.logout);
        // With no games open, Log out finishes the screen without asking first.
        OnlineTestSupport.waitFor(chat::isFinishing);
    }

    @Test
    public void theOnlineListShowsTheOtherPlayerAndTheCommonFilterNarrowsIt() throws Exception {
        OnlinePlayersActivity players = open("players", OnlinePlayersActivity.class);
        // no mobile filter saved yet: the screen asks for one first
        AlertDialog ask = (AlertDialog) dialog(players, "onlineplayers_set_mobile_filter").getDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DialogFragment mobile = dialog(players, "onlineplayers_show_mobile_filter");
        // Applies the mobile filter with its default values, after which boris appears in the
        // list.
        mobile.getView().findViewById(R.id.filter_set_data).performClick();
        OnlineTestSupport.waitFor(() -> page(players).contains("obtainData('boris')"));
        assertTrue(page(players).contains("Blitz: 1740"));

        // Action "1" opens the common filter.
        callBridge(players, "Navigate", "customActionClick", "1");
        DialogFragment common = dialog(players, "onlineplayers_common_filter");
        ((TextView) common.getView().findViewById(R.id.filter_min_rating)).setText("1800");
        common.getView().findViewById(R.id.filter_set_data).performClick();
        OnlineTestSupport.waitFor(() -> page(players).contains("obtainData('anna')") && !page(players).contains("obtainData('boris')"));
    }

    @Test
    public void findingAPlayerShowsTheirCardAndAddingThemShowsThemAmongFriends() throws Exception {
        FriendsActivity friends = open("friends", FriendsActivity.class);
        // The server already lists dmitri and boris as friends; carl is not one yet.
        OnlineTestSupport.waitFor(() -> page(friends).contains("obtainData('dmitri')"));
        assertTrue(page(friends).contains("obtainData('boris')"));
        assertFalse(page(friends).contains("carl"));

        // Action "32" opens the find-user dialog.
        callBridge(friends, "Navigate", "customActionClick", "32");
        DialogFragment find = dialog(friends, "playerlist_find_user");
        ((TextView) find.getView().findViewById(R.id.login)).setText("nobody");
        find.getView().findViewById(R.id.find).performClick();
        // An unknown login shows a toast and leaves the dialog open, so the same dialog is used
        // for the next search.
        OnlineTestSupport.waitFor(() -> ShadowToast.showedToast(friends.getString(R.string.player_message_not_found)));

        ((TextView) find.getView().findViewById(R.id.login)).setText("carl");
        find.getView().findViewById(R.id.find).performClick();
        View card = dialog(friends, "player_profile").getView();
        // The full name is displayed with a trailing space, and the check keeps it.
        assertEquals("Carl Berg ", ((TextView) card.findViewById(R.id.full_name)).getText().toString());
        assertEquals("Uppsala, Sweden", ((TextView) card.findViewById(R.id.from)).getText().toString());
        assertEquals("21.11.2024", ((TextView) card.findViewById(R.id.registered)).getText().toString());
        assertTrue(((TextView) card.findViewById(R.id.blitz)).getText().toString().contains("1520"));
        TextView friend = card.findViewById(R.id.add_to_friends);
        assertEquals(friends.getString(R.string.player_action_add_friend), friend.getText().toString());
        // The button's label flips at once on click, before the list reloads.
        friend.performClick();
        assertEquals(friends.getString(R.string.player_action_remove_friend), friend.getText().toString());
        // Waits for the reloaded friends list to include carl.
        OnlineTestSupport.waitFor(() -> page(friends).contains("obtainData('carl')"));
    }

    @Test
    public void aFriendsRowActionsFollowThemAndOpenAPrivateChatWithThem() throws Exception {
        FriendsActivity friends = open("friends", FriendsActivity.class);
        View body = friends.findViewById(R.id.webview_body);
        OnlineTestSupport.waitFor(() -> page(friends).contains("obtainData('boris')"));
        // actions: 0 friend, 1 follow, 2 profile, 3 complain, 4 challenge, 5 say
        callBridge(body, "Players", "obtainData", "boris");
        AlertDialog actions = (AlertDialog) dialog(friends, "playerlist_user_action").getDialog();
        // For a player who is already a friend, item 0 offers removal.
        assertEquals(friends.getString(R.string.player_action_remove_friend), actions.getListView().getItemAtPosition(0));
        // Keeps the last loaded page object, so the != below, compared by identity, detects that
        // the list has been drawn again.
        Object shown = shadowOf((WebView) body).getLastLoadDataWithBaseURL();
        shadowOf(actions.getListView()).performItemClick(1);
        // the server's answer (following) has the list drawn again
        OnlineTestSupport.waitFor(() -> shadowOf((WebView) body).getLastLoadDataWithBaseURL() != shown);
        callBridge(body, "Players", "showProfile", "boris");
        View card = dialog(friends, "player_profile").getView();
        // After following, the profile card offers to unfollow.
        assertEquals(friends.getString(R.string.player_action_unfollow), ((TextView) card.findViewById(R.id.follow)).getText().toString());
        ((DialogFragment) friends.getSupportFragmentManager().findFragmentByTag("player_profile")).dismiss();

        callBridge(body, "Players", "obtainData", "boris");
        actions = (AlertDialog) dialog(friends, "playerlist_user_action").getDialog();
        // Item 5 ("say") opens the chat screen aimed at boris.
        shadowOf(actions.getListView()).performItemClick(5);
        ChatActivity chat = OnlineTestSupport.startNext(friends, ChatActivity.class);
        Spinner mode = chat.findViewById(R.id.chat_message_mode);
        assertEquals(chat.getString(R.string.player_action_say) + " boris", mode.getSelectedItem().toString());
        send(chat, mode.getSelectedItemPosition(), "good game");
        boris.await("kind=\"tell\" t1=\"anna\" t2=\"\" msg=\"good game\"");
    }

    @Test
    public void aComplaintIsSentAndAnIgnoredPlayersTellIsNotShown() throws Exception {
        ChatActivity chat = open(null, ChatActivity.class);
        TextView log = chat.findViewById(R.id.log);
        boris.send("<shout msg=\"you all play badly\"/>\0");
        OnlineTestSupport.waitFor(() -> log.getText().toString().contains("you all play badly"));

        // actions: 0 friend, 1 follow, 2 profile, 3 complain, 4 ignore, 5 challenge, 6 say
        playerAction(chat, "boris", 2);
        View card = dialog(chat, "player_profile").getView();
        assertEquals("Riga, Latvia", ((TextView) card.findViewById(R.id.from)).getText().toString());

        // Item 3 opens the complaint form, which is tagged "formula" and filled in with the
        // player's last message.
        playerAction(chat, "boris", 3);
        View complaint = dialog(chat, "formula").getView();
        assertEquals("you all play badly", ((TextView) complaint.findViewById(R.id.complaint_chat_message)).getText().toString());
        ((TextView) complaint.findViewById(R.id.complaint_reason)).setText("rude");
        complaint.findViewById(R.id.send).performClick();
        // The toast text comes from the server's answer to the complaint.
        OnlineTestSupport.waitFor(() -> "Your complaint about boris has been registered.".equals(ShadowToast.getTextOfLatestToast()));

        // Item 4 adds boris to the ignore list.
        playerAction(chat, "boris", 4);
        OnlineTestSupport.waitFor(() -> chat.getString(R.string.notification_ignore_added, "boris").equals(ShadowToast.getTextOfLatestToast()));
        boris.send("<tell login=\"anna\" msg=\"can you hear me\"/>\0");
        // The log is checked only after the peer has received the server's notice, which proves
        // the tell was handled and then suppressed.
        boris.await("anna is ignoring you\\.");
        assertFalse(log.getText().toString().contains("can you hear me"));
    }
}
