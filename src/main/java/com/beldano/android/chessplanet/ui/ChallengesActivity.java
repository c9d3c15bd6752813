/*
 * Builds its rows from two lists: the quick seeks first, then the server's items. Two inputs keep
 * those rows current. Server replies reach onMessage by message code: 10 is the seek formula, 11 a
 * whole list, 12 one added item, 13 one removed id and 65 a seek that was not accepted. The page's
 * buttons and the dialogs come back as result codes in onResultReceived. There they become
 * requests attached to the shared connection, or edits to the saved quick seeks. onResume and
 * onPause switch server sync on and off and attach and detach the dialog handler.
 */
package com.beldano.android.chessplanet.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.DialogLauncher;
import com.beldano.android.chessplanet.ui.dialog.challenge.FormulaEditDialog;
import com.beldano.android.chessplanet.ui.dialog.challenge.SeekEditDialog;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.c.model.Challenge;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.SeekFilter;
import com.beldano.protocol.command.Request;
import com.beldano.protocol.command.Request.RequestType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The challenge room. It lists the player's quick seeks (kept in the settings, posted with one
 * tap), then the challenges and seeks on the server, which can be accepted, declined or
 * cancelled. The toolbar adds a challenge or seek, adds a quick seek, or edits the seek formula
 * that filters the seeks the server shows.
 */
public class ChallengesActivity extends PagedListActivity {
    /**
     * One CoreClient is shared by every instance of this screen; requests are attached to it, and
     * onResume and onPause pass it the id -4.
     */
    protected static CoreClient connection = new CoreClient();
    /**
     * Dialog results and the page's clicks come back here as message 254.
     */
    protected static DeferredHandler dialogHandler = new DeferredHandler();

    /**
     * Quick seeks read from AppSettings and shown first. Their positions are the seek numbers the
     * page and SeekEditDialog pass back, so every change is saved and the list redrawn at once to
     * keep the numbers current.
     */
    private ArrayList<Challenge> customSeeks = new ArrayList<>();
    /**
     * Challenges and seeks on the server, as ServerEventRelay reports them to id -4.
     */
    private final ArrayList<Challenge> items = new ArrayList<>();
    /**
     * Taken from the rank in a list reply's logon data (message 11) and passed to the challenge
     * and seek dialogs; it stays 0 until such a reply arrives.
     */
    private int rights = 0;
    /**
     * Set when the toolbar asked for the formula, so the reply opens the editor.
     */
    private boolean formulaRequested = false;

    /**
     * Linear search of items by id; returns null when no item matches, which callers treat as not
     * listed.
     */
    private Challenge findItem(String id) {
        for (Challenge ch : items) {
            if (ch.getId().equals(id))
                return ch;
        }
        return null;
    }

    /**
     * The format is "%s %s%s %s": the rated label, a space, the game type joined directly to the
     * clock string, a space, then the colour name. For a quick seek that is not Chess960 the game
     * type is empty, so the clock follows the rated label after a single space.
     */
    private String describe(Challenge ch, String gameType) {
        String rated = getString(ch.isRated() ? R.string.game_type_rated : R.string.game_type_unrated);
        return String.format(Locale.US, "%s %s%s %s", rated, gameType, ch.getClockString(), ch.getColorName(this));
    }

    /**
     * Posts one string value as message 254 with code in arg1, the same form the dialogs use. A
     * click made on the WebView's thread is then handled like a dialog result.
     */
    private void postResult(int code, String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        Message.obtain(dialogHandler, 254, code, 0, b).sendToTarget();
    }

    /**
     * Picks the request by the item's kind: SEEK_ACCEPT for a seek, CHALLENGE_ACCEPT for anything
     * else. An id no longer in items, for instance one removed by message 13 meanwhile, sends
     * nothing.
     */
    private void acceptItem(String id) {
        Challenge ch = findItem(id);
        if (ch == null)
            return;
        RequestType type = ch.getKind() == Challenge.ChallengeKind.Seek ? RequestType.SEEK_ACCEPT : RequestType.CHALLENGE_ACCEPT;
        connection.attach(Request.create(type).setText(id));
    }

    /**
     * Asks the server for its challenges and seeks.
     */
    @Override
    protected void loadList() {
        connection.attach(Request.create(RequestType.CHALLENGES_GET_LIST));
    }

    @Override
    protected void onSetup() {
        // The action ids 1 to 3 given here are the cases handled in onCustomAction.
        addToolbarAction(new ToolbarAction(getString(R.string.challenge_add), 1));
        addToolbarAction(new ToolbarAction(getString(R.string.challenges_quick_seek_add), 2));
        addToolbarAction(new ToolbarAction(getString(R.string.formula_edit), 3));
    }

    @Override
    protected void onCustomAction(int actionId) {
        switch (actionId) {
            case 1:
                // An empty opponent makes it a seek.
                DialogLauncher.showAddChallenge(this, dialogHandler, null, rights);
                break;
            case 2:
                // A seek number of -1 tells SeekEditDialog to create a new quick seek; its result
                // comes back as code 60, which appends it.
                showDialog(SeekEditDialog.newInstance(rights, -1, null).setHandler(dialogHandler), "challenges_seek_edit");
                break;
            case 3:
                // The flag makes the next formula reply (message 10) open the editor; a formula
                // reply the toolbar did not ask for is ignored.
                formulaRequested = true;
                connection.attach(Request.create(RequestType.FORMULA_GET));
                break;
            default:
                super.onCustomAction(actionId);
        }
    }

    @Override
    public DialogFragment createDialog(String tag, final Bundle args) {
        // Yes re-posts the same args, which hold challenge_id, as code 5, and code 5 accepts
        // without asking again; No only closes the dialog.
        if ("challenges_accept_warn".equals(tag))
            return new AlertDialogFragment()
                    .setMessage(getString(R.string.challenges_accept_warning))
                    .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Message.obtain(dialogHandler, 254, 5, 0, args).sendToTarget();
                        }
                    })
                    .setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        return super.createDialog(tag, args);
    }

    @Override
    protected void onResultReceived(int code, Bundle data) {
        // Codes 1 to 7 come from the page's buttons, 60 from SeekEditDialog and 80 from
        // FormulaEditDialog; any other code goes to the base class.
        switch (code) {
            case 1: {
                // post a quick seek as a seek
                Challenge seek = customSeeks.get(data.getInt("seek_num"));
                // The kind is set on the object held in customSeeks itself before it goes out as
                // CHALLENGE_ADD.
                seek.setKind(Challenge.ChallengeKind.Seek);
                connection.attach(Request.create(RequestType.CHALLENGE_ADD).setPayload(seek));
                break;
            }
            case 2: {
                int seekNum = data.getInt("seek_num");
                showDialog(SeekEditDialog.newInstance(rights, seekNum, customSeeks.get(seekNum)).setHandler(dialogHandler),
                        "challenges_seek_edit");
                break;
            }
            case 3:
                // Removing shifts every later quick seek down one place, so the list is saved and
                // redrawn at once to renumber the page's buttons.
                customSeeks.remove(data.getInt("seek_num"));
                AppSettings.saveCustomSeeks(customSeeks, this);
                showList();
                break;
            case 4:
                // Code 4 comes from an accept click. With the warning on, Yes in the dialog turns
                // it into code 5, so both paths end in acceptItem.
                if (AppSettings.isChallengeWarnDialogEnabled(this))
                    showDialogByTag("challenges_accept_warn", data);
                else
                    acceptItem(data.getString("challenge_id"));
                break;
            case 5:
                acceptItem(data.getString("challenge_id"));
                break;
            case 6:
                connection.attach(Request.create(RequestType.CHALLENGE_DECLINE).setText(data.getString("challenge_id")));
                break;
            case 7:
                connection.attach(Request.create(RequestType.CHALLENGE_CANCEL).setText(data.getString("challenge_id")));
                break;
            case 60: {
                // SeekEditDialog: a negative number adds a quick seek, another replaces that one.
                int seekNum = data.getInt("seek_num");
                Challenge seek = (Challenge) data.getSerializable("challenge_data");
                // Example: seek_num -1 from the add action appends the seek, and seek_num 2
                // replaces the third quick seek.
                if (seekNum < 0)
                    customSeeks.add(seek);
                else
                    customSeeks.set(seekNum, seek);
                AppSettings.saveCustomSeeks(customSeeks, this);
                showList();
                break;
            }
            case 80:
                SeekFilter formula = (SeekFilter) data.getSerializable("formula_data");
                // FORMULA_SET is attached before the reload attaches CHALLENGES_GET_LIST, so the
                // list is requested after the new formula.
                connection.attach(Request.create(RequestType.FORMULA_SET).setPayload(formula));
                // the seeks shown depend on the formula
                showLoadingAndLoadList();
                break;
            default:
                super.onResultReceived(code, data);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(Message msg) {
        // Messages from the server; what picks the case and any other code goes to the base class.
        switch (msg.what) {
            case 10:
                if (formulaRequested) {
                    formulaRequested = false;
                    SeekFilter formula = (SeekFilter) msg.getData().getSerializable("formula_data");
                    showDialog(FormulaEditDialog.newInstance(formula).setHandler(dialogHandler), "challenges_formula");
                }
                break;
            case 11:
                // A full list replaces items, challenges first and then seeks, so challenges
                // appear above seeks after the quick seeks.
                items.clear();
                items.addAll((ArrayList<Challenge>) msg.getData().getSerializable("challenge_data_list"));
                items.addAll((ArrayList<Challenge>) msg.getData().getSerializable("seeks_data_list"));
                GameSnapshot logonData = (GameSnapshot) msg.getData().getSerializable("logon_data");
                // Without logon data in the reply, rights keeps its last value.
                if (logonData != null)
                    rights = logonData.rank;
                showList();
                break;
            case 12:
                Challenge added = (Challenge) msg.getData().getSerializable("challenge_data");
                // An id already listed is not added again, so a repeated add report does not
                // duplicate a row.
                if (findItem(added.getId()) == null)
                    items.add(added);
                showList();
                break;
            case 13:
                // Message 13 carries only the removed item's id, in obj rather than in the data
                // Bundle.
                items.remove(findItem((String) msg.obj));
                showList();
                break;
            case 65:
                Toast.makeText(this, R.string.challenges_seek_not_accepted, Toast.LENGTH_SHORT).show();
                break;
            default:
                super.onMessage(msg);
        }
    }

    /**
     * Called by the page on the WebView's own thread: each click is handed to the UI thread.
     */
    private class ChallengesJsBridge {
        @JavascriptInterface
        public void postSeek(String seekNum) {
            postSeekAction(1, seekNum);
        }

        @JavascriptInterface
        public void editSeek(String seekNum) {
            postSeekAction(2, seekNum);
        }

        @JavascriptInterface
        public void deleteSeek(String seekNum) {
            postSeekAction(3, seekNum);
        }

        @JavascriptInterface
        public void acceptChallenge(String id) {
            // Accept goes through code 4 rather than straight to acceptItem, so the warning
            // setting is checked once the click is handled as a result.
            postResult(4, "challenge_id", id);
        }

        @JavascriptInterface
        public void declineChallenge(String id) {
            postResult(6, "challenge_id", id);
        }

        @JavascriptInterface
        public void cancelChallenge(String id) {
            postResult(7, "challenge_id", id);
        }

        /**
         * Seek numbers arrive from the page as text; "0" becomes index 0 of customSeeks. Text that
         * is not a number throws NumberFormatException here, before anything is posted.
         */
        private void postSeekAction(int code, String seekNum) {
            Bundle b = new Bundle();
            b.putInt("seek_num", Integer.parseInt(seekNum));
            Message.obtain(dialogHandler, 254, code, 0, b).sendToTarget();
        }
    }

    @Override
    @SuppressLint("AddJavascriptInterface")
    protected void setupWebView(WebView webView) {
        super.setupWebView(webView);
        // The page's script sees the bridge as the object Challenges; the method names given to
        // setButtons in appendItem match this bridge's methods.
        webView.addJavascriptInterface(new ChallengesJsBridge(), "Challenges");
    }

    @Override
    protected void appendItem(StringBuilder sb, int index) {
        // Indices below customSeeks.size() are quick seeks, and the rest map to items offset by
        // that size. Example: with 2 quick seeks, index 3 shows items.get(1).
        PagedListActivity.ListItem item = new PagedListActivity.ListItem("Challenges");
        if (index < customSeeks.size()) {
            Challenge seek = customSeeks.get(index);
            // The button argument is the seek's index as text, which postSeekAction parses back to
            // a number.
            String num = String.valueOf(index);
            item.setTitle(getString(R.string.challenges_quick_seek));
            item.setDescription(describe(seek, seek.isChess960() ? getString(R.string.game_type_chess960) : ""));
            item.setButtons(
                    new ArrayList<>(Arrays.asList(getString(R.string.challenges_post), getString(R.string.button_edit), getString(R.string.button_delete))),
                    new ArrayList<>(Arrays.asList("postSeek", "editSeek", "deleteSeek")),
                    num,
                    new ArrayList<>(Arrays.asList("check", "gear", "delete")));
            item.setLevel(3);
            item.setImage("file:///android_asset/images/challenge_own.png");
        } else {
            Challenge ch = items.get(index - customSeeks.size());
            // The server's login text is HTML-escaped before it goes into the page markup.
            item.setTitle(TextUtils.htmlEncode(ch.getLoginWithRating()));
            item.setBoldDescription(describe(ch, ch.getGameTypeName(this)));
            // The kind picks the buttons and level. A challenge to this player gets accept and
            // decline at level 2, the player's own item gets cancel, and any other kind gets
            // accept; quick seeks are level 3.
            switch (ch.getKind()) {
                case Challenge:
                    // a challenge to this player
                    item.setButtons(
                            new ArrayList<>(Arrays.asList(getString(R.string.button_accept), getString(R.string.button_decline))),
                            new ArrayList<>(Arrays.asList("acceptChallenge", "declineChallenge")),
                            ch.getId(),
                            new ArrayList<>(Arrays.asList("check", "minus")));
                    item.setLevel(2);
                    item.setImage("file:///android_asset/images/challenge_personal.png");
                    break;
                case Own:
                    item.setButton(getString(R.string.button_cancel), "cancelChallenge", ch.getId(), "delete");
                    item.setLevel(1);
                    item.setImage("file:///android_asset/images/challenge_own.png");
                    break;
                default:
                    item.setButton(getString(R.string.button_accept), "acceptChallenge", ch.getId(), "check");
                    item.setLevel(1);
                    item.setImage("file:///android_asset/images/challenge_public.png");
                    break;
            }
        }
        sb.append(item.toString());
    }

    @Override
    protected void appendEmptyState(StringBuilder sb) {
        PagedListActivity.ListItem item = new PagedListActivity.ListItem("Challenges");
        item.setTitle(getString(R.string.challenges_none));
        sb.append(item.toString());
    }

    @Override
    protected int getItemCount() {
        // The count covers both parts of the list, matching the index split in appendItem.
        return customSeeks.size() + items.size();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pending work under -4 is cleared before the base setup runs; onPause and onResume use
        // the same id.
        connection.clearPending(-4, this);
        customSeeks = AppSettings.getCustomSeeks(this);
        // On the first visit the list starts with one quick seek: 3 minutes, rated, any colour.
        if (!AppSettings.isDefaultQuickSeekAdded(this)) {
            Challenge seek = new Challenge();
            seek.setKind(Challenge.ChallengeKind.Quick);
            seek.setRated(true);
            customSeeks.add(seek);
            AppSettings.saveCustomSeeks(customSeeks, this);
            AppSettings.setDefaultQuickSeekAdded(this, true);
        }
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.title_challenges);
    }

    @Override
    protected void onPause() {
        // The server stops sending seek updates while the room is not on screen.
        connection.attach(Request.create(RequestType.SET_CHALLENGES_SYNC).setFlag(false));
        // The sync-off request is attached before sendCommand(-4), and dialogHandler is detached
        // before the base class pauses.
        connection.sendCommand(-4);
        dialogHandler.detach();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume mirrors onPause in reverse: the base resumes first, then -4 is sent, sync is
        // switched on and the dialog handler is attached last.
        connection.attachAndSend(-4, this);
        connection.attach(Request.create(RequestType.SET_CHALLENGES_SYNC).setFlag(true));
        dialogHandler.attach(this);
    }
}
