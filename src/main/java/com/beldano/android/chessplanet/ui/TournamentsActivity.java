/*
 * Shows the tournament list as an HTML page in a WebView, built one item at a time through the
 * PagedListActivity hooks. A server message replaces the list, and the list is then time-shifted,
 * sorted and shown; appendItem walks it in that sorted order and inserts a section header each
 * time the joined flag or the state changes. Buttons in the page call back through the
 * "Tournaments" JavaScript bridge, which joins, leaves or opens a tournament, or opens the
 * membership page. The logon data fetched in onCreate decides whether the membership offer is
 * shown above an empty list.
 */
package com.beldano.android.chessplanet.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.WelcomeDialog;
import com.beldano.android.chessplanet.ui.dialog.tournament.TournamentPasswordDialog;
import com.beldano.c.model.GameSnapshot;
import com.beldano.c.model.TournamentInfo;
import com.beldano.protocol.command.Request;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TournamentsActivity extends PagedListActivity {
    /**
     * Static, so every instance of this activity shares one client.
     */
    protected static CoreClient server = new CoreClient();
    /**
     * Replaced by the logon data from message 47 and read by appendBodyStart.
     */
    private GameSnapshot logonData = new GameSnapshot();
    /**
     * The state and joined flag of the current section. appendItem updates them as it walks the
     * sorted list, and onBeforeLoad resets both to null so that the first item always gets a
     * header.
     */
    private TournamentInfo.TournamentState state = null;
    private Boolean mine = null;
    private final ArrayList<TournamentInfo> tournaments = new ArrayList<>();

    @Override
    protected void appendItem(StringBuilder sb, int index) {
        final TournamentInfo info = tournaments.get(index);
        final ListItem item = new ListItem("Tournaments");
        boolean headerRequired = false;

        // Boolean.compareTo returns 1 only for true against false. Because joined tournaments sort
        // first, this catches the single switch from the joined section to the rest.
        if (mine == null || mine.compareTo(info.playing) == 1) {
            mine = info.playing;
            headerRequired = true;
        }

        // A header is also needed when the state moves to a later enum constant, or when the
        // joined flag has just changed. In that last case the state is reset to the item's own
        // state.
        if (state == null || state.compareTo(info.state) < 0 || headerRequired) {
            state = info.state;
            headerRequired = true;
        }

        // Joined tournaments get theme "e" to set them apart in the page.
        if (mine != null && mine) {
            item.setTheme("e");
        }

        if (headerRequired) {
            sb.append(sectionHeader());
        }

        // Runs after the section fields are updated, so the buttons follow the section that this
        // item belongs to.
        addActionButtons(item, info);

        // Name and description are HTML-encoded because the item is written straight into the page
        // markup.
        item.setTitle(info.name == null ? null : TextUtils.htmlEncode(info.name));
        item.setDescription(info.description == null ? null : TextUtils.htmlEncode(info.description));
        item.setBoldDescription(describeTournament(info));
        item.setImage(imageUrlFor(info));
        sb.append(item.toString());
    }

    @Override
    protected void appendEmptyState(StringBuilder sb) {
        final ListItem item = new ListItem("Tournaments");
        item.setTitle(getString(R.string.tourn_no_tournaments));
        sb.append(item.toString());
    }

    @Override
    protected int getItemCount() { return tournaments.size(); }

    @Override
    protected void appendScripts(StringBuilder sb) {
        // A click on any link of class ui-link calls the bridge's buyMembership. The membership
        // offer in appendBodyStart is such a link.
        sb.append("<script type=\"text/javascript\">")
          .append("$(document).on(\"click\", \"a.ui-link\", function(){")
          .append("  window.Tournaments.buyMembership('');")
          .append(" });")
          .append("</script>");
    }

    @Override
    protected void appendBodyStart(StringBuilder sb) {
        boolean showOffer = false;
        if (logonData != null) {
            // The offer appears only when rank has none of these bits set and the loaded list is
            // empty.
            showOffer = (logonData.rank & 0x100020) == 0 && (logonData.rank & 4) == 0;
            // listLoaded keeps the offer hidden while the list is still loading, when it is only
            // empty because nothing has arrived yet.
            showOffer = showOffer && tournaments.isEmpty() && listLoaded;
        }
        if (showOffer) {
            sb.append("<div>")
                .append("<h3>")
                .append(getString(R.string.tourn_membership_text) + " ")
                .append("<a href=\"#\" class=\"ui-link\">")
                .append(getString(R.string.tourn_membership_buy))
                .append("</a>")
                .append("</h3>")
                .append("</div>");
        }
    }

    @Override
    public DialogFragment createDialog(String tag, Bundle args) {
        if ("tournaments_welcome".equals(tag)) {
            // 32 is the same bit (0x20) that onCreate tests in the tutorial flags.
            return WelcomeDialog.newInstance(32, getString(R.string.welcome_tutorial_tournaments));
        } else if ("tournaments_password".equals(tag)) {
            // The tournament id in args comes from the bundle that joinTournament in the bridge
            // built.
            return TournamentPasswordDialog.newInstance(args.getInt("tourn_id"));
        } else return super.createDialog(tag, args);
    }

    @Override
    protected void loadList() {
        server.attach(Request.create(Request.RequestType.TOURN_GET_LIST));
    }

    @Override
    protected void onResultReceived(int result, Bundle bundle) {
        switch (result) {
            case 20: {
                // The bundle carries the id that joinTournament put in. A tournament with a
                // password asks for it through a dialog. Any other is joined at once, with the id
                // as the sequence and empty text.
                final int id = bundle.getInt("tourn_id");
                final int index = indexOfTournament(id);
                if (tournaments.get(index).hasPassword) {
                    showDialogByTag("tournaments_password", bundle);
                } else {
                    server.attach(Request.create(Request.RequestType.TOURN_JOIN).setSequence(id).setText(""));
                }
                break;
            }
            default:
                super.onResultReceived(result, bundle);
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 30: {
                // arg1 is the tournament id, and a nonzero arg2 means joined. The list is
                // re-sorted and the page rebuilt only when that id is in the list.
                final boolean playing = (msg.arg2 != 0);
                if (updateJoinedFlag(msg.arg1, playing)) {
                    sortTournaments();
                    reloadPage(false);
                }
                break;
            }
            case 47:
                logonData = (GameSnapshot) msg.getData().getSerializable("logon_data");
                break;
            case 25:
                final Bundle extras = msg.getData();
                // The whole replace, shift and sort runs under the lock that openTournament also
                // takes, so a bridge call never sees a half-built list.
                synchronized (tournaments) {
                tournaments.clear();
                tournaments.addAll((ArrayList<TournamentInfo>) extras.getSerializable("tourn_list"));

                // The shift runs on each newly received list, before sorting.
                adjustTimeZone();
                sortTournaments();
                }
                showList();
                break;
            default:
                super.onMessage(msg);
        }
    }

    @Override
    protected void setupWebView(WebView wv) {
        super.setupWebView(wv);
        // The name "Tournaments" must match window.Tournaments in the page scripts and in the
        // button actions.
        wv.addJavascriptInterface(new TournamentsBridge(), "Tournaments");
    }

    /**
     * Every start time is shifted by the device's current zone offset minus three hours. At UTC+1
     * that is 1 h - 3 h = -2 h, so 12:00 becomes 10:00.
     */
    protected void adjustTimeZone() {
        final Calendar gmt = new GregorianCalendar();
        final Date now = new Date();
        gmt.setTime(now);
        // Daylight saving in force now counts as well.
        long millis = (gmt.get(Calendar.ZONE_OFFSET) + gmt.get(Calendar.DST_OFFSET) - 3 * 3600 * 1000);
        for (int i = 0; i < tournaments.size(); i++) {
            final TournamentInfo info = tournaments.get(i);
            // The Date held in each TournamentInfo is changed in place.
            info.startTime.setTime(info.startTime.getTime() + millis);
            tournaments.set(i, info);
        }
    }

    private void addActionButtons(ListItem item, TournamentInfo tourn) {
        // No buttons until appendItem has set up a section.
        if (mine == null || state == null) return;
        switch (state) {
            case Finished:
                item.setButton(getString(R.string.button_info), "requestTournamentTable",
                    String.valueOf(tourn.id), "info");
                item.setButtonCount(1);
                break;
            case Started:
                // In a started tournament the Swiss format, or one the user has joined, gets two
                // buttons: Info plus Leave or Join. Any other gets Info alone.
                if (tourn.format == TournamentInfo.TournamentFormat.Swiss || mine) {
                    final ArrayList<String> labels = new ArrayList<>(); labels.add(getString(R.string.button_info));
                    final ArrayList<String> icons = new ArrayList<>(); icons.add("info");
                    final ArrayList<String> actions = new ArrayList<>(); actions.add("requestTournamentTable");
                    if (mine) {
                        labels.add(getString(R.string.button_leave));
                        icons.add("minus");
                        actions.add("leaveTournament");
                    } else {
                        labels.add(getString(R.string.button_join));
                        icons.add("plus");
                        actions.add("joinTournament");
                    }
                    item.setButtons(labels, actions, String.valueOf(tourn.id),
                        icons);
                    item.setButtonCount(2);
                } else {
                    item.setButton(getString(R.string.button_info), "requestTournamentTable",
                        String.valueOf(tourn.id), "info");
                    item.setButtonCount(1);
                }
                break;
            case Queued:
                if (mine) {
                    item.setButton(getString(R.string.button_leave), "leaveTournament",
                        String.valueOf(tourn.id), "minus");
                } else {
                    item.setButton(getString(R.string.button_join), "joinTournament",
                        String.valueOf(tourn.id), "plus");
                }
                item.setButtonCount(1);
                break;
        }
    }

    @Override
    protected void onBeforeLoad() {
        state = null;
        mine = null;
        super.onBeforeLoad();
    }

    private int indexOfTournament(int id) {
        for (int i = 0; i < tournaments.size(); i++)
            if (tournaments.get(i).id == id)
                return i;
        // -1 means no tournament has that id.
        return -1;
    }

    private boolean updateJoinedFlag(int id, boolean joined) {
        for (TournamentInfo info : tournaments) {
            if (info.id == id) {
                // The first match is changed. The caller re-sorts because the flag is the first
                // sort key.
                info.playing = joined;
                return true;
            }
        }
        return false;
    }

    private String imageUrlFor(TournamentInfo info) {
        // A format not listed here gives an empty URL.
        String imageUrl = "";
        switch (info.format) {
            case Cup:
                imageUrl = info.chess960 ? "file:///android_asset/images/cup_960.png" : "file:///android_asset/images/cup.png";
                break;
            case One:
                imageUrl = info.chess960 ? "file:///android_asset/images/one_to_one_960.png" : "file:///android_asset/images/one_to_one.png";
                break;
            case Round:
                imageUrl = info.chess960 ? "file:///android_asset/images/round_960.png" : "file:///android_asset/images/round.png";
                break;
            case Swiss:
                imageUrl = info.chess960 ? "file:///android_asset/images/swiss_960.png" : "file:///android_asset/images/swiss.png";
                break;
        }
        return imageUrl;
    }

    private String describeTournament(TournamentInfo info) {
        String format = "";
        switch (info.format) {
            case Cup: format = getString(R.string.tourn_cup); break;
            case One: format = getString(R.string.tourn_match); break;
            case Round: format = getString(R.string.tourn_robin); break;
            case Swiss: format = getString(R.string.tourn_swiss); break;
        }
        StringBuilder text = new StringBuilder();
        // For a format text F, time 5 and increment 3 this gives F 5"3'. Locale.US keeps the
        // digits ASCII. With chess960 set and 12 players it goes on: " (chess960 text) | 12
        // players | start time local time".
        text.append(String.format(Locale.US, "%s %d\"%d\'", format, info.time, info.increment));
        if (info.chess960)
            text.append(String.format(" (%s)", getString(R.string.game_type_chess960)));
        text.append(String.format(" | %d %s | %s %s", info.players, getString(R.string.tourn_players),
            info.formatStartTime(), getString(R.string.tourn_local_time)));
        return text.toString();
    }

    private void sortTournaments() {
        // Sort order: joined tournaments first, then by state in enum order, then by earliest
        // start time. appendItem needs this order to emit each section header only once.
        Collections.sort(tournaments, new Comparator<TournamentInfo>() {
            @Override
            public int compare(TournamentInfo lhs, TournamentInfo rhs) {
                if (lhs.playing == rhs.playing) {
                    if (lhs.state == rhs.state) {
                        return lhs.startTime.compareTo(rhs.startTime);
                    } else {
                        return lhs.state.compareTo(rhs.state);
                    }
                } else {
                    // rhs is compared with lhs, the reverse of the usual order, so that true
                    // (joined) comes before false.
                    return Boolean.valueOf(rhs.playing).compareTo(lhs.playing);
                }
            }
        });
    }

    private String sectionHeader() {
        String text = "";
        if (mine != null && state != null) {
            if (mine) {
                switch (state) {
                    case Started: text = getString(R.string.tourn_my_started_section); break;
                    case Queued: text = getString(R.string.tourn_my_queued_section); break;
                    case Finished: text = getString(R.string.tourn_my_finished_section); break;
                }
            } else {
                switch (state) {
                    case Started: text = getString(R.string.tourn_started_section); break;
                    case Queued: text = getString(R.string.tourn_queued_section); break;
                    case Finished: text = getString(R.string.tourn_finished_section); break;
                }
            }
        }
        // A pair not matched above gives a header with an empty h2.
        return String.format("<li data-theme=\"a\"><h2>%s</h2></li>", text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clears anything left pending under id -7 for this activity, then queues the logon-data
        // request under that id before the base setup runs.
        server.clearPending(-7, this);
        server.attach(Request.create(Request.RequestType.LOGON_DATA_GET).setId(-7));
        setBroadcastMask(2);

        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.title_tournaments);
        final int flags = AppSettings.getShowTutorial(this);
        // Bit 0x20 of the tutorial flags shows the welcome dialog for tournaments.
        if ((flags & 0x20) != 0) {
            showDialogByTagNoArgs("tournaments_welcome");
        }
    }

    @Override
    protected void onPause() {
        // Pending work for id -7 is sent while pausing, and onResume attaches this activity to id
        // -7 again.
        server.sendCommand(-7);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        server.attachAndSend(-7, this);
    }

    /**
     * Открывает активность с информацией о турнире
     * @param id идентификатор турнира
     */
    public void openTournament(int id) {
        // JavascriptInterface methods run off the UI thread, so the list is read under the same
        // lock that message 25 holds while replacing it.
        synchronized (tournaments) {
        for (TournamentInfo t : tournaments) {
            if (t.id == id) {
                startActivity(AppHelper.createTournamentIntent(this, t));
                break;
            }
        }
        }
    }

    /**
     * All four methods are called from page JavaScript with string arguments. A tournament id that
     * is not numeric makes the integer parse throw.
     */
    private class TournamentsBridge {
        @JavascriptInterface
        public void buyMembership(String ignored) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.tourn_membership_url)));
            startActivity(intent);
        }

        @JavascriptInterface
        public void joinTournament(String tournId) {
            Bundle bundle = new Bundle(); bundle.putInt("tourn_id", Integer.valueOf(tournId));
            // Posts what=254 and arg1=20 with the bundle to the server handler.
            Message msg = Message.obtain(server, 254, 20, 0, bundle);
            msg.sendToTarget();
        }

        @JavascriptInterface
        public void leaveTournament(String tournId) {
            // Leaving passes the id as text, while joining in onResultReceived passes it as the
            // sequence.
            server.attach(Request.create(Request.RequestType.TOURN_LEAVE).setText(tournId));
        }

        @JavascriptInterface
        public void requestTournamentTable(String tournId) {
            openTournament(Integer.parseInt(tournId));
        }
    } // class TournamentsBridge
}
