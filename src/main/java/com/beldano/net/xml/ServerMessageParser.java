/*
 * Turns each server XML string into calls: connection, login, registration, disconnect and
 * send-password tags go to the ProtocolListener given at construction, and every other known tag
 * goes to the ServerEventListener. parse builds a pull parser over the string, and parseMessages
 * walks every start tag. Each tag is either handled from its own attributes or handed to a parseX
 * method that collects its children into a list and makes one listener call. A
 * NullPointerException while no listener is set queues the whole string, and setListener replays
 * the queue in arrival order.
 */
package com.beldano.net.xml;

import com.beldano.gamer.PlayerSide;
import com.beldano.net.GameResult;
import com.beldano.net.ProtocolListener;
import com.beldano.c.model.Challenge;
import com.beldano.c.model.TournamentGame;
import com.beldano.c.model.GameInfo;
import com.beldano.c.model.LabeledOption;
import com.beldano.c.model.MoveRecord;
import com.beldano.c.model.OnlinePlayer;
import com.beldano.c.model.PlayerGroup;
import com.beldano.c.model.PlayerProfile;
import com.beldano.c.model.PlayerRatings;
import com.beldano.c.model.Seek;
import com.beldano.c.model.SeekFilter;
import com.beldano.c.model.TeamRequest;
import com.beldano.c.model.Tournament;
import com.beldano.c.model.TournamentInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import android.util.Xml;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses XML messages from the server and dispatches them to the protocol client and the event listener.
 * Messages that fail because no listener is set yet are queued and replayed once a listener is set.
 */
public class ServerMessageParser {
    /**
     * Strings waiting for a listener, oldest first. Nothing bounds the queue, and a replayed
     * string runs again from its first tag, so client calls made before the failure are repeated.
     */
    private final Queue<String> pendingMessages = new LinkedList<>();
    /**
     * Target of the tags that must work before any listener exists, since none of its calls touch
     * listener.
     */
    private final ProtocolListener client;
    /**
     * Null until setListener. A listener call on null throws the NullPointerException that parse
     * takes as the signal to queue the message.
     */
    private ServerEventListener listener;

    public ServerMessageParser(ProtocolListener client) {
        this.client = client;
    }

    /**
     * Dispatches on the name of every start tag in the document, not just the root. Tags handled
     * from attributes alone leave their children in the stream, so the loop meets them next. The
     * list readers return with the parser on the list's end tag, so their children are not seen
     * again. Unknown names are passed over.
     */
    private void parseMessages(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Starting with next() steps off START_DOCUMENT; text and end events reach the continue.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Starts by looking for the entry tag
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // If it's the connection status
            if (name.equals("connect")) {
                // Version falls back to 103 when the attribute is absent or not a number.
                client.onStatus(XmlAttributes.getIntAttribute(parser, null, "version" ,103));
            } else if (name.equals("loginok")) {
                client.onNotice(XmlAttributes.getStringAttribute(parser, null, "login", ""), XmlAttributes.getIntAttribute(parser, null, "rights",0));
            } else if (name.equals("regok")) {
                // The login is passed raw, so it is null when the attribute is missing.
                client.onMessage2(parser.getAttributeValue(null, "login"));
            } else if (name.equals("regfail")) {
                client.onCount(XmlAttributes.getIntAttribute(parser, null, "value", 0));
            } else if (name.equals("disconnect")) {
                client.onCode(XmlAttributes.getIntAttribute(parser, null, "value", 0));
            } else if (name.equals("send_password_confirm")) {
                client.onState(XmlAttributes.getIntAttribute(parser, null, "code", 0));
            } else if (name.equals("change_password_confirm")) {
                listener.onPasswordChangeConfirm(XmlAttributes.getIntAttribute(parser, null, "code", 0));
            } else if (name.equals("challenges")) {
                parseChallenges(parser);
            } else if (name.equals("chall")) {
                listener.onChallengeAdded(new Challenge(parser));
            } else if (name.equals("challremoved")) {
                listener.onChallengeRemoved(XmlAttributes.getStringAttribute(parser, null, "id", ""));
            } else if (name.equals("text")) {
                parseText(parser);
            } else if (name.equals("formula")) {
                listener.onFormula(new SeekFilter(parser));
            } else if (name.equals("gametext")) {
                parseGameText(parser);
            } else if (name.equals("servertext")) {
                parseServerText(parser);
            } else if (name.equals("ping")) {
                listener.onPing();
            } else if (name.equals("opengame")) {
                listener.onGameOpened(new GameInfo(parser));
            } else if (name.equals("move")) {
                listener.onMove(new MoveRecord(parser));
            } else if (name.equals("stopgame")) {
                // Integer.valueOf makes id mandatory. Without it, NumberFormatException reaches
                // the generic catch in parse, and the rest of the string is dropped, not queued.
                listener.onGameStopped(Integer.valueOf(parser.getAttributeValue(null, "id")), GameResult.fromWireName(parser.getAttributeValue(null, "event")));
            } else if (name.equals("draw")) {
                listener.onDrawOffer(Integer.valueOf(parser.getAttributeValue(null, "id")));
            } else if (name.equals("abort")) {
                listener.onAbortOffer(Integer.valueOf(parser.getAttributeValue(null, "id")));
            } else if (name.equals("declprop")) {
                listener.onPropsDeclined(Integer.valueOf(parser.getAttributeValue(null, "id")));
            } else if (name.equals("showfinger")) {
                parseShowFinger(parser);
            } else if (name.equals("owninfo")) {
                parseOwnInfo(parser);
            } else if (name.equals("friends")) {
                parseFriends(parser);
            } else if (name.equals("friendadded")) {
                listener.onFriendAdded(new PlayerGroup(parser));
            } else if (name.equals("friendremoved")) {
                listener.onFriendRemoved(parser.getAttributeValue(null, "login"));
            } else if (name.equals("tourn_list")) {
                parseTournList(parser);
            } else if (name.equals("confirm")) {
                // The confirm tag's attributes are not read; the listener always gets an empty
                // string.
                listener.onConfirmation("");
            } else if (name.equals("tourn_table")) {
                parseTournTable(parser);
            } else if (name.equals("tourn_short_table")) {
                parseTournShortTable(parser);
            } else if (name.equals("tourn_players")) {
                parseTournPlayers(parser);
            } else if (name.equals("tourn_relation")) {
                // id is mandatory. playing is true only for the text "true", and a missing
                // attribute gives false.
                listener.onTournRelation(XmlAttributes.getRequiredIntAttribute(parser, null, "id"), XmlAttributes.getBooleanAttributeNoDefault(parser, null, "playing"));
            } else if (name.equals("team_my_teams")) {
                parseTeamMyTeams(parser);
            } else if (name.equals("team_show_names")) {
                parseTeamShowNames(parser);
            } else if (name.equals("team_show_players")) {
                parseTeamShowPlayers(parser);
            } else if (name.equals("team_show_list")) {
                parseTeamShowList(parser);
            } else if (name.equals("team_demand_added")) {
                parseTeamDemandAdded(parser);
            } else if (name.equals("team_demand_show_list")) {
                parseTeamDemandShowList(parser);
            } else if (name.equals("team_demand_removed")) {
                listener.onTeamDemandRemoved(XmlAttributes.getRequiredIntAttribute(parser, null, "id"));
            } else if (name.equals("team_show_info")) {
                parseTeamShowInfo(parser);
            } else if (name.equals("games")) {
                parseGames(parser);
            } else if (name.equals("players")) {
                parsePlayers(parser);
            } else if (name.equals("following")) {
                listener.onFollowing(XmlAttributes.getStringAttribute(parser, null, "login", ""));
            } else if (name.equals("pong")) {
                listener.onPong();
            } else if (name.equals("players_filtered")) {
                parsePlayersFiltered(parser);
            } else if (name.equals("team_show_seeks_list")) {
                parseTeamShowSeeksList(parser);
            } else if (name.equals("team_seek_removed")) {
                listener.onTeamSeekRemoved(XmlAttributes.getIntAttribute(parser, null, "id", -1));
            } else if (name.equals("team_seek_accpeted")) {
                // Both ids fall back to -1 when they are absent or not numeric.
                listener.onTeamSeekAccepted(XmlAttributes.getIntAttribute(parser, null, "id", -1), XmlAttributes.getIntAttribute(parser, null, "tourn_id", -1));
            } else if (name.equals("team_seek_added")) {
                listener.onTeamSeekAdded(new Seek(parser));
            } else if (name.equals("game_timeadded")) {
                // gameid is mandatory here, unlike game_time and the takeback tags, which default
                // it to -1.
                listener.onTimeAdded(XmlAttributes.getRequiredIntAttribute(parser, null, "gameid"));
            } else if (name.equals("game_time")) {
                parseGameTime(parser);
            } else if (name.equals("game_takeback_offer")) {
                listener.onTakebackOffer(XmlAttributes.getIntAttribute(parser, null, "gameid", -1), XmlAttributes.getIntAttribute(parser, null, "moves", 0));
            } else if (name.equals("game_takeback")) {
                listener.onTakebackAccepted(XmlAttributes.getIntAttribute(parser, null, "gameid", -1), XmlAttributes.getIntAttribute(parser, null, "moves", 0));
            } else if (name.equals("accept_seek_result")) {
                listener.onSeekAccepted(XmlAttributes.getBooleanAttribute(parser, null, "success", false));
            } else if (name.equals("ignore_list")) {
                parseIgnoreList(parser);
            } else if (name.equals("ignore_added")) {
                listener.onIgnoreAdded(parser.getAttributeValue(null, "login"));
            } else if (name.equals("ignore_removed")) {
                listener.onIgnoreRemoved(parser.getAttributeValue(null, "login"));
            }
        }
    }

    /**
     * Consumes the element the parser stands on, with all nested elements, and leaves the parser
     * on its matching end tag. Depth counts open elements: for <a><b/></a> it goes 1, then 2 at
     * b's start, 1 at b's end, and 0 at a's end. Empty-element tags still report both events, and
     * text events leave depth unchanged.
     */
    private void skipSubtree(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Only a start tag has a subtree to skip; from any other position the depth count would
        // not match an element.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * True when the text contains both English fragments, or both of the two other fixed
     * fragments. A null message throws NullPointerException from contains.
     */
    private static boolean isNotFoundMessage(String message) {
        return (message.contains("User") && message.contains("not found in the database.")) ||
               (message.contains("\u00cf\u00ee\u00eb\u00fc\u00e7\u00ee\u00e2\u00e0\u00f2\u00e5\u00eb\u00fc")
                       && message.contains("\u00ed\u00e5 \u00e7\u00e0\u00f0\u00e5\u00e3\u00e8\u00f1\u00f2\u00f0\u00e8\u00f0\u00ee\u00e2\u00e0\u00ed."));
    }

    private void parseIgnoreList(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<String> list = new ArrayList<>();
        // Child loop shared by the list readers. Each pass advances once, handles known child
        // start tags and skips unknown ones with their subtrees. It stops at the first end tag it
        // reaches, which must be the list's own.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("ignore")) {
                    list.add(parser.getAttributeValue(null, "login"));
                    // Steps onto the empty ignore element's end tag. Without it, the loop's next()
                    // would return that end tag and stop before the remaining entries.
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        // A list tag with no matching children still produces a call, with an empty list.
        listener.onIgnoreList(list);
    }

    private void parseShowFinger(XmlPullParser parser) throws IOException, XmlPullParserException {
        OnlinePlayer obj = new OnlinePlayer(parser);
        // Read while the parser still stands on the showfinger start tag, because after the loop
        // the current event is an end tag with no attributes. Null when absent.
        String cookie = parser.getAttributeValue(null, "cookie");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("bullet")) {
                    // Each mode's child fills that mode's stats object on the player. The extra
                    // next() steps onto the child's end tag, as in parseIgnoreList.
                    obj.getBulletStats().parse(parser);
                    parser.next();
                } else if (name.equals("blitz")) {
                    obj.getBlitzStats().parse(parser);
                    parser.next();
                } else if (name.equals("standard")) {
                    obj.getStandardStats().parse(parser);
                    parser.next();
                } else if (name.equals("chess960")) {
                    obj.getChess960Stats().parse(parser);
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onShowFingerInfo(obj, cookie);
    }

    private void parseOwnInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
        PlayerProfile obj = new PlayerProfile(parser);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("bullet")) {
                    obj.getBulletStats().parse(parser);
                    parser.next();
                } else if (name.equals("blitz")) {
                    obj.getBlitzStats().parse(parser);
                    parser.next();
                } else if (name.equals("standard")) {
                    obj.getStandardStats().parse(parser);
                    parser.next();
                } else if (name.equals("chess960")) {
                    obj.getChess960Stats().parse(parser);
                    parser.next();
                } else if (name.equals("private")) {
                    // Unlike parseShowFinger, this reader also takes a private child and passes it
                    // to parseSettings.
                    obj.parseSettings(parser);
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onOwnInfo(obj);
    }

    private void parseFriends(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<PlayerGroup> list = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("friend")) {
                    list.add(new PlayerGroup(parser));
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onFriends(list);
    }

    private void parseTournList(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<TournamentInfo> tournaments = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("tourn")) {
                    tournaments.add(new TournamentInfo(parser));
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onTournList(tournaments);
    }

    private void parseText(XmlPullParser parser) {
        String kind = parser.getAttributeValue(null, "kind");
        // A tag without kind throws NullPointerException at equals. Any kind not listed here, or a
        // listed kind in different case, is dropped without a call.
        if (kind.equals("generic") || kind.equals("server")) {
            String msg = parser.getAttributeValue(null, "msg");
            // A not-found text gets two calls: onUserNotFound first, then onGenericMessage with
            // the same text, since the second call sits outside the if.
            if (isNotFoundMessage(msg)) {
                listener.onUserNotFound(parser.getAttributeValue(null, "msg"));
            }
            listener.onGenericMessage(parser.getAttributeValue(null, "msg"));
        } else if (kind.equals("system")) {
            listener.onServerMessage(parser.getAttributeValue(null, "msg"));
        } else if (kind.equals("shout")) {
            listener.onShout(parser.getAttributeValue(null, "t1"), parser.getAttributeValue(null, "t2"), parser.getAttributeValue(null, "msg"));
        } else if (kind.equals("tell")) {
            listener.onTell(parser.getAttributeValue(null, "t1"), parser.getAttributeValue(null, "t2"), parser.getAttributeValue(null, "msg"));
        }
    }

    private void parseTournTable(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The id comes from the table tag itself and is -1 when absent; the games are its
        // children.
        int id = XmlAttributes.getIntAttribute(parser, null, "id", -1);
        ArrayList<TournamentGame> games = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("game")) {
                    games.add(new TournamentGame(parser));
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onTournTable(id, games);
    }

    private void parseTournShortTable(XmlPullParser parser) throws IOException, XmlPullParserException {
        int id = XmlAttributes.getIntAttribute(parser, null, "id", -1);
        ArrayList<Short> scores = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("score")) {
                    // The int value is cast to short, which keeps its low 16 bits: 70000 becomes
                    // 4464, and 40000 becomes -25536. Absent or malformed values give 0.
                    scores.add((short) XmlAttributes.getIntAttribute(parser, null, "value", 0));
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onTournScores(id, scores);
    }

    /**
     * Routes per-game chat by kind. id is mandatory for every handled kind, and unknown kinds are
     * dropped.
     */
    private void parseGameText(XmlPullParser parser) {
        String kind = parser.getAttributeValue(null, "kind");
        if (kind.equals("kibitz")) {
            listener.onKibitz(parser.getAttributeValue(null, "t1"), parser.getAttributeValue(null, "t2"), parser.getAttributeValue(null, "msg"), XmlAttributes.getRequiredIntAttribute(parser, null, "id"));
        } else if (kind.equals("whisper")) {
            listener.onWhisper(parser.getAttributeValue(null, "t1"), parser.getAttributeValue(null, "t2"), parser.getAttributeValue(null, "msg"), XmlAttributes.getRequiredIntAttribute(parser, null, "id"));
        } else if (kind.equals("generic")) {
            listener.onGenericText(parser.getAttributeValue(null, "msg"), XmlAttributes.getRequiredIntAttribute(parser, null, "id"));
        }
    }

    private void parseServerText(XmlPullParser parser) {
        String text = parser.getAttributeValue(null, "text");
        // text is passed as read, so it is null when the attribute is absent.
        listener.onServerText(text);
    }

    private void parseTournPlayers(XmlPullParser parser) throws IOException, XmlPullParserException {
        int id = XmlAttributes.getIntAttribute(parser, null, "id", -1);
        ArrayList<LabeledOption> list = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("player")) {
                    // The arithmetic shift keeps the upper 16 bits of flags: flags 0x00030005
                    // gives 3, and a negative flags value stays negative because the sign bit is
                    // copied. Missing flags throws NumberFormatException. left is true only for
                    // "true".
                    list.add(new LabeledOption(parser.getAttributeValue(null, "login"), XmlAttributes.getBooleanAttribute(parser, null, "left", false), XmlAttributes.getRequiredIntAttribute(parser, null, "flags") >> 16));
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onTournPlayers(id, list);
    }

    private void parseChallenges(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<Challenge> challenges = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("chall")) {
                    challenges.add(new Challenge(parser));
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onChallenges(challenges);
    }

    private void parseTeamMyTeams(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<Tournament> teams = new ArrayList<>();
        // The cookie is read from the list tag and echoed to onTeamsList; it is -1 when absent.
        int cookie = XmlAttributes.getIntAttribute(parser, null, "cookie", -1);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // A team is kept only when team_type is "blitz" and its id is not -1. The -2
                // default lets a team with no id pass, while id="-1" is skipped with its subtree.
                // A team without team_type throws NullPointerException at equals.
                if (parser.getName().equals("team") && parser.getAttributeValue(null, "team_type").equals("blitz") && XmlAttributes.getIntAttribute(parser, null, "id", -2) != -1) {
                    teams.add(new Tournament(parser));
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onTeamsList(teams, cookie);
    }

    private void parseTeamShowNames(XmlPullParser parser) throws IOException, XmlPullParserException {
        // These start as -1 and "", so a tag with no team child still reports something.
        int id = -1;
        String name = "";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("team")) {
                    // Each team child overwrites id and name, so only the last one reaches the
                    // listener: children with ids 4 and then 9 report 9. The name is null if that
                    // child lacks value.
                    id = XmlAttributes.getIntAttribute(parser, null, "id", -1);
                    name = parser.getAttributeValue(null, "value");
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onTeamNames(id, name);
    }

    private void parseTeamShowPlayers(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The team id comes from the container tag. The players are the logins of its team_player
        // children, null for any child without a login.
        int id = XmlAttributes.getIntAttribute(parser, null, "id", -1);
        ArrayList<String> players = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("team_player")) {
                    players.add(parser.getAttributeValue(null, "login"));
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onTeamPlayers(id, players);
    }

    private void parseTeamShowList(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<Tournament> teams = new ArrayList<>();
        // Unlike team_my_teams, cookie is mandatory here, and only the blitz filter applies, with
        // no id check.
        int cookie = Integer.valueOf(parser.getAttributeValue(null, "cookie"));
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("team") && parser.getAttributeValue(null, "team_type").equals("blitz")) {
                    Tournament team = new Tournament(parser);
                    // The display name is set from the name attribute after the Tournament
                    // constructor has read the tag.
                    team.setName(parser.getAttributeValue(null, "name"));
                    teams.add(team);
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onTeamList(teams, cookie);
    }

    private void parseTeamDemandAdded(XmlPullParser parser) {
        // Builds the request field by field from attributes with defaults, not with the
        // TeamRequest(parser) constructor used for team_demand children. Child elements are not
        // consumed, so the main loop sees them.
        TeamRequest request = new TeamRequest();
        request.parseAction(parser.getAttributeValue(null, "demand_type"));
        request.id = XmlAttributes.getIntAttribute(parser, null, "id", -1);
        request.teamId = XmlAttributes.getIntAttribute(parser, null, "team_id", -1);
        request.senderLogin = parser.getAttributeValue(null, "sender_login");
        // The comment attribute is stored in demandType, defaulting to "No comment".
        request.demandType = XmlAttributes.getStringAttribute(parser, null, "comment", "No comment");
        request.teamNameEn = XmlAttributes.getStringAttribute(parser, null, "team_name_en", "team");
        request.teamNameRu = XmlAttributes.getStringAttribute(parser, null, "team_name_ru", "comanda");
        request.userLogin = XmlAttributes.getStringAttribute(parser, null, "user_login", "user");
        listener.onTeamDemandAdded(request);
    }

    private void parseTeamDemandShowList(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<TeamRequest> demands = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("team_demand")) {
                    demands.add(new TeamRequest(parser));
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onTeamDemands(demands);
    }

    private void parseTeamShowInfo(XmlPullParser parser) {
        Tournament team = new Tournament(parser);
        // Fields are then overwritten from this tag's attributes: captain into site, closed into
        // playing (true only for "true"), description into description, and rating into rounds,
        // with 1600 when absent.
        team.setSite(parser.getAttributeValue(null, "captain"));
        team.setPlaying(XmlAttributes.getBooleanAttributeNoDefault(parser, null, "closed"));
        team.setDescription(parser.getAttributeValue(null, "description"));
        team.setRounds(XmlAttributes.getIntAttribute(parser, null, "rating", 1600));
        // The cookie is mandatory. Without it, NumberFormatException ends parsing of the string
        // after the Tournament was built but before any call.
        listener.onTeamInfo(team, Integer.valueOf(parser.getAttributeValue(null, "cookie")));
    }

    private void parseGames(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<GameInfo> games = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("game")) {
                    GameInfo game = new GameInfo(parser);
                    // Every game in this list is marked as observed, overwriting whatever GameInfo
                    // read from the tag.
                    game.relation = PlayerSide.observe;
                    games.add(game);
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onGames(games);
    }

    private void parsePlayers(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<PlayerRatings> players = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("online")) {
                    players.add(new PlayerRatings(parser));
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onPlayers(players);
    }

    private void parsePlayersFiltered(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<PlayerRatings> players = new ArrayList<>();
        // total is the tag's own count, 0 when absent. It is passed alongside the list without
        // being checked against the list's size.
        int total = XmlAttributes.getIntAttribute(parser, null, "total", 0);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("online")) {
                    players.add(new PlayerRatings(parser));
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onPlayersFiltered(players, total);
    }

    private void parseTeamShowSeeksList(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList<Seek> list = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("team_seek")) {
                    list.add(new Seek(parser));
                    parser.next();
                } else {
                    skipSubtree(parser);
                }
            }
        }
        listener.onTeamSeeks(list);
    }

    private void parseGameTime(XmlPullParser parser) {
        // A missing gameid becomes -1 and missing clock or lag values become 0, so a bare
        // game_time tag reports -1, 0, 0, 0, 0.
        listener.onGameTime(XmlAttributes.getIntAttribute(parser, null, "gameid", -1),
                            XmlAttributes.getIntAttribute(parser, null, "white_ms", 0),
                            XmlAttributes.getIntAttribute(parser, null, "black_ms", 0),
                            XmlAttributes.getIntAttribute(parser, null, "white_lag", 0),
                            XmlAttributes.getIntAttribute(parser, null, "black_lag", 0));
    }

    /**
     * Setting a non-null listener first replays the queued strings, oldest first, through parse on
     * the caller's thread. Setting null leaves the queue as it is.
     */
    public void setListener(ServerEventListener listener) {
        this.listener = listener;
        if (listener != null) {
            while (!pendingMessages.isEmpty()) {
                // listener is non-null here, so a replayed string that throws again is printed
                // rather than requeued.
                parse(pendingMessages.poll());
            }
        }
    }

    public void parse(String xml) {
        try {
            // getBytes uses the platform default charset, while the null input encoding below
            // leaves the parser to detect one. Non-ASCII text relies on the two agreeing.
            byte[] bytes = xml.getBytes();
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, tag names are matched as written, and getAttributeValue(null,
            // name) finds attributes by their plain name.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parseMessages(parser);
        } catch (NullPointerException e) {
            if (listener == null) {
                pendingMessages.add(xml);
            } else {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Parse errors, I/O errors and NumberFormatException from mandatory numbers are
            // printed, and the rest of the string is dropped.
            e.printStackTrace();
        }
    }
}
