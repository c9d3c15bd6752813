/*
 * Stand-in for the game server, which can't be had here. It speaks the client's protocol as the
 * client's code reads and writes it: TCP, one XML element per frame ended by NUL, frames from the
 * client in windows-1251 and replies in UTF-8. State is kept in memory, seeded from seed.xml beside
 * this class. Every reply is made from that state and the request; there is no rating system and no
 * move legality check (moves are relayed to both players and the observers, with clocks).
 *
 * Start: java -cp target/classes com.beldano.stub.server.GameServer PORT
 */
package com.beldano.stub.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
	private static final String[] TYPES = {"bullet", "blitz", "standard", "chess960"};
	private static final String[] PROFILE = {"first", "second", "last", "sex", "birthday", "country", "city", "email",
			"level", "ratingFIDE", "club", "hobbies", "details", "computer"};
	private static final String[] PROFILE_DEFAULTS = {"", "", "", "u", "00.00.0000", "", "", "", "none", "0", "", "",
			"", "false"};
	private static final String[] PRIVATE = {"private_email", "email", "show_name", "name", "show_address", "address",
			"show_titles", "titles", "show_birthdate", "birthdate"};
	private static final String[] CHALL = {"id", "kind", "login", "rating", "time", "inc", "timetype", "rated", "color",
			"lag", "chess960"};
	private static final String[] SEEK = {"id", "seek_type", "team_type", "caller_team_id", "accepter_team_id",
			"team_rated", "tour_type", "cycles", "board_count", "start_time", "expires", "accepted", "tourn_id", "time",
			"inc"};
	private static final String[] DEMAND = {"id", "demand_type", "team_id", "team_name_en", "team_name_ru",
			"user_login", "sender_login", "comment"};

	private final Map<String, Element> accounts = new LinkedHashMap<>();
	private final Map<String, Set<String>> friends = new HashMap<>();
	private final Map<String, Set<String>> ignored = new HashMap<>();
	private final Map<String, Element> formulas = new HashMap<>();
	private final Map<String, Element> challenges = new LinkedHashMap<>();
	private final Map<Integer, Game> games = new LinkedHashMap<>();
	private final Map<Integer, Element> tourns = new LinkedHashMap<>();
	private final Map<Integer, Element> teams = new LinkedHashMap<>();
	private final Map<Integer, Element> demands = new LinkedHashMap<>();
	private final Map<Integer, Element> teamSeeks = new LinkedHashMap<>();
	private final List<Element> complaints = new ArrayList<>();
	private final List<Client> clients = new CopyOnWriteArrayList<>();
	private final Random random = new Random();
	private final Timer timer = new Timer("stub-clock", true);
	private int nextId = 1000;
	private ServerSocket server;

	public GameServer() throws IOException {
		try (InputStream in = GameServer.class.getResourceAsStream("seed.xml")) {
			for (Element e : Element.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).get(0).children) {
				if (e.name.equals("account")) {
					String login = e.get("login");
					accounts.put(login, e);
					friends.put(login, words(e.get("friends", "")));
					ignored.put(login, words(e.get("ignore", "")));
				} else if (e.name.equals("tourn")) {
					tourns.put(e.num("id", 0), e);
				} else if (e.name.equals("team")) {
					teams.put(e.num("id", 0), e);
				} else if (e.name.equals("team_seek")) {
					teamSeeks.put(e.num("id", 0), e);
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		GameServer s = new GameServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8484);
		System.out.println("Stand-in game server listening on port " + s.getPort());
	}

	/** Listens on the port (0 takes a free one) and serves each connection on its own thread. */
	public GameServer start(int port) throws IOException {
		server = new ServerSocket(port);
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Client c = new Client(server.accept());
					clients.add(c);
					new Thread(c, "stub-client").start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "stub-server").start();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (GameServer.this) {
					checkFlags();
				}
			}
		}, 500, 500);
		return this;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		timer.cancel();
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		for (Client c : clients) {
			c.close();
		}
	}

	private static Set<String> words(String s) {
		Set<String> set = new LinkedHashSet<>();
		for (String w : s.trim().split("\\s+")) {
			if (!w.isEmpty()) {
				set.add(w);
			}
		}
		return set;
	}

	private static Element text(String kind, String msg) {
		return new Element("text").set("kind", kind).set("msg", msg);
	}

	private static String timeType(int minutes, boolean chess960) {
		return chess960 ? "chess960" : minutes < 3 ? "bullet" : minutes < 15 ? "blitz" : "standard";
	}

	private static void say(Client c, String msg) {
		c.send(text("generic", msg));
	}

	private void toAll(Object msg) {
		for (Client o : clients) {
			if (o.login != null) {
				o.send(msg);
			}
		}
	}

	private Client online(String login) {
		for (Client c : clients) {
			if (c.login != null && c.login.equals(login)) {
				return c;
			}
		}
		return null;
	}

	private void to(String login, Object msg) {
		Client c = online(login);
		if (c != null) {
			c.send(msg);
		}
	}

	private boolean ignores(String login, String other) {
		Set<String> set = ignored.get(login);
		return set != null && set.contains(other);
	}

	private int rating(String login, String type) {
		Element a = accounts.get(login);
		Element s = a == null ? null : a.child(type);
		return s == null ? 1600 : s.num("rating", 1600);
	}

	private Element account(Client c) {
		return accounts.get(c.login);
	}

	/** One request from a logged-in client or from the logon handshake. */
	private void handle(Client c, Element r) {
		String n = r.name;
		if (c.login == null && !n.matches("connect|login|guest|register|send_password|ping|answerping|disconnect")) {
			c.send(text("system", "Log in first."));
			return;
		}
		switch (n) {
			// session
			case "connect": c.send(new Element("connect").set("version", 103)); break;
			case "login": login(c, r.get("login", ""), r.get("pass", "")); break;
			case "guest": guest(c); break;
			case "register": register(c, r); break;
			case "send_password": {
				Element a = accounts.get(r.get("login", ""));
				c.send(new Element("send_password_confirm").set("code", a == null || a.flag("guest") ? 5 : 0));
				c.send(new Element("disconnect").set("value", 0));
				c.close();
				break;
			}
			case "ping": c.send(new Element("pong")); break;
			case "disconnect": c.close(); break;
			case "answerping": case "movestamp": case "options_set_vars_flags": break;
			case "stamp": checkFlags(); break;
			case "options_set_traffic_flags": c.noShouts = r.flag("no_shouts"); break;
			// players and profiles
			case "getplayers": players(c); break;
			case "playersfilter": c.filter = r; players(c); break;
			case "getplayers_filtered": playersFiltered(c, r); break;
			case "finger": finger(c, r.get("login", ""), r.get("cookie", "0")); break;
			case "options_update_finger": {
				Element a = account(c);
				a.attrs.putAll(r.copy("x", PROFILE).attrs);
				a.attrs.putAll(r.copy("x", "private_email", "show_name", "show_address", "show_titles", "show_birthdate").attrs);
				c.send(new Element("confirm"));
				break;
			}
			case "change_password": {
				Element a = account(c);
				boolean ok = !a.flag("guest") && a.get("pass", "").equals(r.get("old")) && !r.get("new", "").isEmpty();
				if (ok) {
					a.set("pass", r.get("new"));
				}
				c.send(new Element("change_password_confirm").set("code", ok ? 0 : 1));
				break;
			}
			case "friends_get_list": {
				Element list = new Element("friends");
				for (String f : friends.get(c.login)) {
					list.add(friendEntry("friend", f));
				}
				c.send(list);
				break;
			}
			case "friends_add": case "friends_remove": case "ignore_add": case "ignore_remove": lists(c, r); break;
			case "ignore_get_list": {
				Element list = new Element("ignore_list");
				for (String f : ignored.get(c.login)) {
					list.add(new Element("ignore").set("login", f));
				}
				c.send(list);
				break;
			}
			case "follow": {
				String who = r.get("login", "");
				if (!accounts.containsKey(who)) {
					say(c, "User " + who + " not found in the database.");
					break;
				}
				c.follow = who;
				c.send(new Element("following").set("login", who));
				for (Game g : games.values()) {
					if (g.result == null && g.side(who) >= 0) {
						observe(c, g);
					}
				}
				break;
			}
			case "unfollow": c.follow = ""; c.send(new Element("following").set("login", "")); break;
			case "complaint": {
				complaints.add(r.set("from", c.login));
				c.send(text("system", "Your complaint about " + r.get("login", "") + " has been registered."));
				break;
			}
			case "send_message": {
				String to = r.get("to", "");
				if (online(to) == null) {
					say(c, to + " is not logged in.");
				} else {
					to(to, text("system", "Message from " + c.login + ": " + r.get("subject", "") + ": " + r.get("message", "")));
					c.send(text("system", "Message sent to " + to + "."));
				}
				break;
			}
			// chat
			case "shout": {
				Element msg = new Element("text").set("kind", "shout").set("t1", c.login).set("t2", "").set("msg", r.get("msg", ""));
				for (Client o : clients) {
					if (o.login != null && (o == c || !o.noShouts && !ignores(o.login, c.login))) {
						o.send(msg);
					}
				}
				break;
			}
			case "tell": {
				String to = r.get("login", "");
				if (!accounts.containsKey(to)) {
					say(c, "User " + to + " not found in the database.");
				} else if (online(to) == null) {
					say(c, to + " is not logged in.");
				} else if (ignores(to, c.login)) {
					say(c, to + " is ignoring you.");
				} else {
					to(to, new Element("text").set("kind", "tell").set("t1", c.login).set("t2", "").set("msg", r.get("msg", "")));
				}
				break;
			}
			case "whisper": case "kibitz": {
				Game g = games.get(r.num("id", -1));
				if (g == null) {
					say(c, "No such game.");
					break;
				}
				Element msg = new Element("gametext").set("kind", n).set("t1", c.login).set("t2", "").set("msg", r.get("msg", "")).set("id", g.id);
				for (Client o : g.audience(n.equals("kibitz"))) {
					if (o != c || n.equals("kibitz")) {
						o.send(msg);
					}
				}
				break;
			}
			// challenges and seeks
			case "getchall": {
				Element list = new Element("challenges");
				for (Element ch : challenges.values()) {
					if (visible(c, ch)) {
						list.add(ch.copy("chall", CHALL));
					}
				}
				c.send(list);
				break;
			}
			case "challenge": challenge(c, r); break;
			case "acceptch": case "accept_seek": {
				Element ch = challenges.get(r.get("id", ""));
				boolean ok = ch != null && !ch.get("login").equals(c.login)
						&& (ch.get("kind").equals("seek") || c.login.equals(ch.get("to"))) && online(ch.get("login")) != null;
				if (n.equals("accept_seek")) {
					c.send(new Element("accept_seek_result").set("success", ok));
				}
				if (!ok) {
					say(c, "That challenge is no longer available.");
					break;
				}
				removeChallenge(ch);
				startGame(ch.get("login"), ch.get("color"), c.login, ch);
				break;
			}
			case "declinech": case "removechall": {
				Element ch = challenges.get(r.get("id", ""));
				boolean decline = n.equals("declinech");
				if (ch == null || !c.login.equals(decline ? ch.get("to") : ch.get("login"))) {
					say(c, "No such challenge.");
					break;
				}
				removeChallenge(ch);
				if (decline) {
					to(ch.get("login"), text("generic", c.login + " declines your challenge."));
				}
				break;
			}
			case "getformula": c.send(formula(c.login)); break;
			case "setformula": {
				Element f = formula(c.login);
				f.attrs.putAll(r.attrs);
				c.send(f);
				break;
			}
			case "trackseeks": c.trackSeeks = r.flag("value"); break;
			// games
			case "move": case "draw": case "abort": case "declprop": case "resign": case "leavegame":
			case "game_moretime": case "game_takeback": game(c, r); break;
			case "getgames": {
				Element list = new Element("games");
				for (Game g : games.values()) {
					if (g.result == null) {
						list.add(g.describe("game", "observe"));
					}
				}
				c.send(list);
				break;
			}
			case "observe": {
				Game g = games.get(r.num("id", -1));
				if (g == null || g.result != null) {
					say(c, "No such game in progress.");
				} else {
					observe(c, g);
				}
				break;
			}
			case "unobserve": {
				Game g = games.get(r.num("id", -1));
				if (g != null) {
					g.observers.remove(c);
				}
				break;
			}
			// tournaments
			case "tourn_get_list": {
				Element list = new Element("tourn_list");
				for (Element t : tourns.values()) {
					list.add(t.copy("tourn", "id", "name", "state", "type", "rounds", "start", "time", "inc", "description", "chess960")
							.set("players", t.children.stream().filter(p -> p.name.equals("player")).count())
							.set("playing", inTourn(t, c.login)).set("password", !t.get("secret", "").isEmpty()));
				}
				c.send(list);
				break;
			}
			case "tourn_get_table": case "tourn_get_players": case "tourn_join": case "tourn_leave": tourn(c, r); break;
			// teams
			case "team_get_my_teams": case "team_get_list": {
				boolean mine = n.equals("team_get_my_teams");
				Element list = new Element(mine ? "team_my_teams" : "team_show_list").set("cookie", r.num("cookie", -1));
				for (Element t : teams.values()) {
					if (!mine || members(t).contains(c.login)) {
						list.add(t.copy("team", mine ? new String[] {"team_type", "id"} : new String[] {"team_type", "id", "name"}));
					}
				}
				c.send(list);
				break;
			}
			case "team_get_info": {
				Element t = team(c, r.get("id"));
				if (t != null) {
					c.send(t.copy("team_show_info", "id", "captain", "closed", "description", "rating").set("cookie", r.num("cookie", -1)));
				}
				break;
			}
			case "team_get_names": {
				for (Element q : r.children) {
					Element t = team(c, q.get("id"));
					if (t != null) {
						c.send(new Element("team_show_names").add(new Element("team").set("id", t.get("id")).set("value", t.get("name"))));
					}
				}
				break;
			}
			case "team_get_players": {
				Element t = team(c, r.get("id"));
				if (t != null) {
					c.send(teamPlayers(t));
				}
				break;
			}
			case "team_demand_get_list": {
				Element list = new Element("team_demand_show_list");
				for (Element d : demands.values()) {
					if (concerns(d, c.login)) {
						list.add(d.copy("team_demand", DEMAND));
					}
				}
				c.send(list);
				break;
			}
			case "team_demand": demand(c, r); break;
			case "team_demand_accept": case "team_demand_decline": answerDemand(c, r); break;
			case "team_remove_player": {
				Element t = team(c, r.get("team_id"));
				String who = r.get("player_login", "");
				if (t == null) {
					break;
				}
				if ((c.login.equals(t.get("captain")) || c.login.equals(who)) && !who.equals(t.get("captain")) && members(t).contains(who)) {
					t.children.removeIf(m -> who.equals(m.get("login")));
					to(who, text("system", "You are no longer a member of " + t.get("name") + "."));
				}
				c.send(teamPlayers(t));
				break;
			}
			case "team_get_seek_list": {
				Element list = new Element("team_show_seeks_list");
				for (Element s : teamSeeks.values()) {
					if (!s.flag("accepted")) {
						list.add(s.copy("team_seek", SEEK));
					}
				}
				c.send(list);
				break;
			}
			case "team_seek_add": {
				for (Element s : r.children) {
					teamSeekAdd(c, s);
				}
				break;
			}
			case "team_seek_accept": case "team_seek_remove": teamSeek(c, r); break;
			default: c.send(text("system", "Unknown request: " + n));
		}
	}

	private void login(Client c, String login, String pass) {
		Element a = accounts.get(login);
		int refusal = a == null || a.flag("guest") ? 1 : !a.get("pass", "").equals(pass) ? 2 : online(login) != null ? 4 : 0;
		if (refusal != 0) {
			c.send(new Element("disconnect").set("value", refusal));
			c.close();
		} else {
			welcome(c, login);
		}
	}

	private void guest(Client c) {
		String login;
		do {
			login = "guest" + (++nextId);
		} while (accounts.containsKey(login));
		accounts.put(login, new Element("account").set("login", login).set("rights", 0x200).set("guest", true));
		friends.put(login, new LinkedHashSet<>());
		ignored.put(login, new LinkedHashSet<>());
		welcome(c, login);
	}

	private void welcome(Client c, String login) {
		Element a = accounts.get(login);
		c.login = login;
		a.set("lastlogin", new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(new java.util.Date()));
		c.send(new Element("loginok").set("login", login).set("rights", a.num("rights", 1)));
		Element own = profile("owninfo", a);
		Element priv = new Element("private");
		for (int i = 0; i < PRIVATE.length; i += 2) {
			priv.set(PRIVATE[i + 1], a.get(PRIVATE[i], i == 0 ? "" : "false"));
		}
		c.send(own.add(priv));
	}

	private void register(Client c, Element r) {
		String login = r.get("login", "");
		int fail = !login.matches("[A-Za-z][A-Za-z0-9_]{2,15}") || login.toLowerCase().startsWith("guest")
				|| r.get("pass", "").isEmpty() ? 3 : accounts.containsKey(login) ? 2 : 0;
		if (fail != 0) {
			c.send(new Element("regfail").set("value", fail));
			c.send(new Element("disconnect").set("value", fail));
			c.close();
			return;
		}
		Element a = new Element("account").set("login", login).set("pass", r.get("pass")).set("rights", 1)
				.set("first", r.get("realname", "")).set("second", r.get("realsecname", "")).set("last", r.get("realsurname", ""))
				.set("sex", r.get("sex", "").startsWith("f") ? "f" : "m").set("email", r.get("email", ""))
				.set("private_email", r.get("privatemail", "")).set("show_name", r.get("showrealname", "false"))
				.set("registered", new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date()));
		accounts.put(login, a);
		friends.put(login, new LinkedHashSet<>());
		ignored.put(login, new LinkedHashSet<>());
		c.send(new Element("regok").set("login", login));
	}

	/** An owninfo or showfinger element: the profile attributes and one rating child per game type. */
	private Element profile(String tag, Element a) {
		Element p = new Element(tag).set("login", a.get("login"));
		for (int i = 0; i < PROFILE.length; i++) {
			p.set(PROFILE[i], a.get(PROFILE[i], PROFILE_DEFAULTS[i]));
		}
		for (String type : TYPES) {
			Element s = a.child(type);
			p.add(s != null ? s.copy(type, "rating", "wins", "losses", "draws", "min", "max") : new Element(type).set("rating", 1600));
		}
		return p;
	}

	private void finger(Client c, String login, String cookie) {
		Element a = accounts.get(login);
		if (a == null) {
			say(c, "User " + login + " not found in the database.");
			return;
		}
		Element p = profile("showfinger", a);
		p.set("registered", a.get("registered", "")).set("lastlogin", a.get("lastlogin", "")).set("online", online(login) != null).set("cookie", cookie);
		c.send(p);
	}

	private Element onlineEntry(Client o) {
		return new Element("online").set("login", o.login).set("flags", account(o).get("flags", ""))
				.set("blitz", rating(o.login, "blitz")).set("standard", rating(o.login, "standard")).set("bullet", rating(o.login, "bullet"));
	}

	/** Whether the other player passes the client's common filter (playersfilter), which both lists apply. */
	private boolean passes(Client c, Client o) {
		String reg = c.filter == null ? "all" : c.filter.get("reg", "all");
		boolean guest = account(o).flag("guest");
		int rt = rating(o.login, "blitz");
		return (reg.equals("all") || reg.equals("guests") == guest) && (c.filter == null
				|| rt >= c.filter.num("minrating", 0) && rt <= c.filter.num("maxrating", Integer.MAX_VALUE));
	}

	private void players(Client c) {
		Element list = new Element("players");
		for (Client o : clients) {
			if (o.login != null && passes(c, o)) {
				list.add(onlineEntry(o));
			}
		}
		c.send(list);
	}

	private void playersFiltered(Client c, Element r) {
		Element list = new Element("players_filtered");
		String from = r.get("fromname", "").toLowerCase(), to = r.get("toname", "").toLowerCase();
		int total = 0, limit = r.num("limit", 0);
		for (Client o : clients) {
			if (o.login == null || !passes(c, o)) {
				continue;
			}
			int rt = rating(o.login, "blitz");
			String name = o.login.toLowerCase();
			if (rt >= r.num("fromrat", 0) && (r.num("torat", 0) <= 0 || rt <= r.num("torat", 0)) && name.compareTo(from) >= 0
					&& (to.isEmpty() || name.substring(0, Math.min(name.length(), to.length())).compareTo(to) <= 0)) {
				if (limit <= 0 || total < limit) {
					list.add(onlineEntry(o));
				}
				total++;
			}
		}
		c.send(list.set("total", total));
	}

	private Element friendEntry(String tag, String login) {
		Client o = online(login);
		boolean playing = false;
		for (Game g : games.values()) {
			playing |= g.result == null && g.side(login) >= 0;
		}
		return new Element(tag).set("name", login).set("status", o == null ? 0 : playing ? 0x18 : 0x10);
	}

	private void lists(Client c, Element r) {
		String who = r.get("login", "");
		boolean friend = r.name.startsWith("friends"), add = r.name.endsWith("add");
		Set<String> set = (friend ? friends : ignored).get(c.login);
		if (add && (!accounts.containsKey(who) || who.equals(c.login))) {
			say(c, "User " + who + " not found in the database.");
		} else if (add ? set.add(who) : set.remove(who)) {
			c.send(friend ? add ? friendEntry("friendadded", who) : new Element("friendremoved").set("login", who)
					: new Element(add ? "ignore_added" : "ignore_removed").set("login", who));
		}
	}

	// challenges

	private Element formula(String login) {
		return formulas.computeIfAbsent(login, k -> new Element("formula").set("active", false).set("minrating", 0)
				.set("maxrating", 3000).set("rated", "both").set("mintime", 0).set("maxtime", 180).set("mininc", 0)
				.set("maxinc", 60).set("maxlag", 10).set("computerplay", true).set("chess960", true));
	}

	/** A seek passes the viewer's formula; a challenge is seen by its addressee only. */
	private boolean visible(Client c, Element ch) {
		String owner = ch.get("login");
		if (owner.equals(c.login)) {
			return ch.get("kind").equals("seek");
		}
		if (ignores(c.login, owner)) {
			return false;
		}
		if (ch.get("kind").equals("chall")) {
			return c.login.equals(ch.get("to"));
		}
		Element f = formula(c.login);
		if (!f.flag("active")) {
			return true;
		}
		int rt = ch.num("rating", 0), time = ch.num("time", 0), inc = ch.num("inc", 0);
		String rated = f.get("rated", "both");
		return rt >= f.num("minrating", 0) && rt <= f.num("maxrating", 9999) && time >= f.num("mintime", 0)
				&& time <= f.num("maxtime", 9999) && inc >= f.num("mininc", 0) && inc <= f.num("maxinc", 9999)
				&& (rated.equals("both") || rated.equals("yes") == ch.flag("rated")) && (f.flag("chess960") || !ch.flag("chess960"));
	}

	private void challenge(Client c, Element r) {
		boolean seek = r.get("kind", "seek").equals("seek");
		String to = r.get("login", "");
		if (!seek && (to.equals(c.login) || online(to) == null)) {
			say(c, accounts.containsKey(to) && !to.equals(c.login) ? to + " is not logged in."
					: "User " + to + " not found in the database.");
			return;
		}
		int time = r.num("time", 3);
		boolean chess960 = r.flag("chess960");
		String type = timeType(time, chess960);
		Element ch = new Element("challenge").set("id", String.valueOf(++nextId)).set("kind", seek ? "seek" : "chall")
				.set("login", c.login).set("to", seek ? "" : to).set("rating", rating(c.login, type)).set("time", time)
				.set("inc", r.num("inc", 0)).set("timetype", type.equals("bullet") || type.equals("blitz") ? type : "other")
				.set("rated", r.flag("rated") && !account(c).flag("guest")).set("color", r.get("color", "auto")).set("lag", 0)
				.set("chess960", chess960);
		challenges.put(ch.get("id"), ch);
		if (!seek) {
			// the sender's own challenge: a kind other than chall and seek, so he may cancel it
			c.send(ch.copy("chall", CHALL).set("kind", "own"));
		}
		for (Client o : clients) {
			// trackseeks turns off the live seeks only; getchall lists them all the same
			if (o.login != null && (o.trackSeeks || !seek) && visible(o, ch)) {
				o.send(ch.copy("chall", CHALL));
			}
		}
	}

	private void removeChallenge(Element ch) {
		challenges.remove(ch.get("id"));
		Element msg = new Element("challremoved").set("id", ch.get("id"));
		for (Client o : clients) {
			if (o.login != null && (o.login.equals(ch.get("login")) || visible(o, ch))) {
				o.send(msg);
			}
		}
	}

	// games

	private final class Game {
		final int id = ++nextId;
		final Element info;
		final List<String> moves = new ArrayList<>();
		final Set<Client> observers = new LinkedHashSet<>();
		final long[] clock = new long[2];
		long last;
		String result;
		String drawBy;
		String abortBy;
		String takebackBy;
		int takeback;

		Game(String white, String black, Element terms) {
			int time = terms.num("time", 3);
			String type = timeType(time, terms.flag("chess960"));
			info = new Element("game").set("id", id).set("white", white).set("black", black)
					.set("wrat", rating(white, type)).set("brat", rating(black, type)).set("rated", terms.flag("rated"))
					.set("chess960", terms.flag("chess960")).set("time", time).set("inc", terms.num("inc", 0)).set("type", type);
			clock[0] = clock[1] = time * 60000L;
		}

		String player(int side) {
			return info.get(side == 0 ? "white" : "black");
		}

		int side(String login) {
			return login.equals(player(0)) ? 0 : login.equals(player(1)) ? 1 : -1;
		}

		int toMove() {
			return moves.size() % 2;
		}

		long remaining(int side) {
			return clock[side] - (result == null && !moves.isEmpty() && toMove() == side ? System.currentTimeMillis() - last : 0);
		}

		Element describe(String tag, String relation) {
			Element e = info.copy(tag, "id", "white", "black", "wrat", "brat", "rated", "chess960", "time", "inc")
					.set("flash_moves", String.join(" ", moves)).set("wclock", remaining(0)).set("bclock", remaining(1))
					.set("relation", relation).set("status", result == null ? "P" : "F");
			return result == null ? e : e.set("result", result);
		}

		Element time() {
			return new Element("game_time").set("gameid", id).set("white_ms", remaining(0)).set("black_ms", remaining(1))
					.set("white_lag", 0).set("black_lag", 0);
		}

		/** The observers, and with players the two players too (those online). */
		List<Client> audience(boolean players) {
			List<Client> list = new ArrayList<>(observers);
			for (int s = 0; s < 2 && players; s++) {
				Client p = online(player(s));
				if (p != null && !list.contains(p)) {
					list.add(p);
				}
			}
			return list;
		}

		void send(Object msg) {
			for (Client o : audience(true)) {
				o.send(msg);
			}
		}
	}

	private void startGame(String owner, String ownerColor, String other, Element terms) {
		boolean ownerWhite = ownerColor.equals("white") || !ownerColor.equals("black") && random.nextBoolean();
		Game g = new Game(ownerWhite ? owner : other, ownerWhite ? other : owner, terms);
		games.put(g.id, g);
		for (Element ch : new ArrayList<>(challenges.values())) {
			if (g.side(ch.get("login")) >= 0) {
				removeChallenge(ch);
			}
		}
		to(g.player(0), g.describe("opengame", "white"));
		to(g.player(1), g.describe("opengame", "black"));
		for (Client o : clients) {
			if (o.login != null && g.side(o.follow) >= 0) {
				observe(o, g);
			}
		}
	}

	private void observe(Client c, Game g) {
		if (g.side(c.login) < 0 && g.observers.add(c)) {
			c.send(g.describe("opengame", "observe"));
		}
	}

	private void game(Client c, Element r) {
		String n = r.name;
		Game g = games.get(r.num(r.attrs.containsKey("gameid") ? "gameid" : "id", -1));
		int side = g == null ? -1 : g.side(c.login);
		if (n.equals("leavegame") && g != null) {
			g.observers.remove(c);
			if (side >= 0 && g.result == null) {
				end(g, side == 0 ? "whiteresign" : "blackresign");
			}
			return;
		}
		if (side < 0 || g.result != null) {
			say(c, "You are not playing that game.");
			return;
		}
		String opponent = g.player(1 - side);
		long now = System.currentTimeMillis();
		switch (n) {
			case "move": {
				if (side != g.toMove()) {
					c.send(new Element("gametext").set("kind", "generic").set("msg", "It is not your move.").set("id", g.id));
					return;
				}
				if (!g.moves.isEmpty()) {
					g.clock[side] -= now - g.last;
					if (g.clock[side] <= 0) {
						g.clock[side] = 0;
						end(g, side == 0 ? "flagwhite" : "flagblack");
						return;
					}
					g.clock[side] += 1000L * g.info.num("inc", 0);
				}
				g.last = now;
				g.moves.add(r.get("move", ""));
				g.drawBy = g.abortBy = g.takebackBy = null;
				g.send(new Element("move").set("id", g.id).set("clock", g.clock[side]).set("mv", r.get("move", ""))
						.set("color", side == 0 ? "white" : "black").set("lag", 0));
				break;
			}
			case "draw": case "abort": {
				boolean draw = n.equals("draw");
				if (opponent.equals(draw ? g.drawBy : g.abortBy)) {
					end(g, n);
				} else {
					if (draw) {
						g.drawBy = c.login;
					} else {
						g.abortBy = c.login;
					}
					to(opponent, new Element(n).set("id", g.id));
				}
				break;
			}
			case "declprop": {
				if (opponent.equals(g.drawBy) || opponent.equals(g.abortBy) || opponent.equals(g.takebackBy)) {
					g.drawBy = g.abortBy = g.takebackBy = null;
					to(opponent, new Element("declprop").set("id", g.id));
				}
				break;
			}
			case "resign": end(g, side == 0 ? "whiteresign" : "blackresign"); break;
			case "game_moretime": {
				if (!g.moves.isEmpty() && g.toMove() == 1 - side) {
					g.clock[1 - side] -= now - g.last;
					g.last = now;
				}
				g.clock[1 - side] += 1000L * r.num("seconds", 60);
				g.send(new Element("game_timeadded").set("gameid", g.id));
				g.send(g.time());
				break;
			}
			case "game_takeback": {
				int count = Math.min(r.num("moves", 1), g.moves.size());
				if (count <= 0) {
					break;
				}
				if (opponent.equals(g.takebackBy) && g.takeback == count) {
					if (!g.moves.isEmpty()) {
						g.clock[g.toMove()] -= now - g.last;
					}
					g.moves.subList(g.moves.size() - count, g.moves.size()).clear();
					g.last = now;
					g.takebackBy = null;
					g.send(new Element("game_takeback").set("gameid", g.id).set("moves", count));
					g.send(g.time());
				} else {
					g.takebackBy = c.login;
					g.takeback = count;
					to(opponent, new Element("game_takeback_offer").set("gameid", g.id).set("moves", count));
				}
				break;
			}
			default:
		}
	}

	private void checkFlags() {
		for (Game g : games.values()) {
			int side = g.toMove();
			if (g.result == null && !g.moves.isEmpty() && g.remaining(side) <= 0) {
				g.clock[side] = 0;
				end(g, side == 0 ? "flagwhite" : "flagblack");
			}
		}
	}

	private void end(Game g, String result) {
		g.result = result;
		g.send(new Element("stopgame").set("id", g.id).set("event", result));
		if (!result.equals("abort")) {
			int white = result.equals("draw") ? 1 : result.startsWith("black") || result.equals("flagblack") ? 2 : 0;
			tally(g.player(0), g.info.get("type"), white);
			tally(g.player(1), g.info.get("type"), 2 - white);
		}
	}

	/** Counts a finished game in the player's statistics (no rating is computed). */
	private void tally(String login, String type, int halfPoints) {
		Element a = accounts.get(login);
		if (a == null) {
			return;
		}
		Element s = a.child(type);
		if (s == null) {
			a.add(s = new Element(type).set("rating", 1600));
		}
		String key = halfPoints == 2 ? "wins" : halfPoints == 1 ? "draws" : "losses";
		s.set(key, s.num(key, 0) + 1);
	}

	// tournaments

	private boolean inTourn(Element t, String login) {
		for (Element p : t.children) {
			if (p.name.equals("player") && login.equals(p.get("login")) && !p.flag("left")) {
				return true;
			}
		}
		return false;
	}

	private void tourn(Client c, Element r) {
		Element t = tourns.get(r.num("id", -1));
		if (t == null) {
			say(c, "No such tournament.");
			return;
		}
		int id = t.num("id", 0);
		List<Element> players = new ArrayList<>();
		List<Element> tgames = new ArrayList<>();
		for (Element e : t.children) {
			(e.name.equals("player") ? players : tgames).add(e);
		}
		switch (r.name) {
			case "tourn_get_table": {
				Element table = new Element("tourn_table").set("id", id);
				Element scores = new Element("tourn_short_table").set("id", id);
				for (Element g : tgames) {
					table.add(g.copy("game", "game_id", "white", "black", "cycle", "result", "tour", "pair", "state", "half_moves", "start_time"));
				}
				for (Element p : players) {
					int half = 0;
					for (Element g : tgames) {
						String res = g.get("result", "");
						boolean white = p.get("login").equals(g.get("white")), black = p.get("login").equals(g.get("black"));
						half += res.equals("draw") && (white || black) ? 1 : white && res.equals("white wins") || black && res.equals("black wins") ? 2 : 0;
					}
					scores.add(new Element("score").set("value", half));
				}
				// a tournament with no games yet has no crosstable: its players' scores go instead
				c.send(tgames.isEmpty() ? scores : table);
				break;
			}
			case "tourn_get_players": {
				Element list = new Element("tourn_players").set("id", id);
				for (int i = 0; i < players.size(); i++) {
					list.add(players.get(i).copy("player", "login", "left").set("flags", (i + 1) << 16));
				}
				c.send(list);
				break;
			}
			case "tourn_join": {
				String refusal = !t.get("state", "").equals("queued") ? "Registration for " + t.get("name") + " is closed."
						: !t.get("secret", "").isEmpty() && !t.get("secret").equals(r.get("password")) ? "Wrong tournament password." : null;
				if (refusal != null) {
					say(c, refusal);
				} else if (!inTourn(t, c.login)) {
					t.children.removeIf(p -> c.login.equals(p.get("login")));
					t.add(new Element("player").set("login", c.login).set("left", false));
				}
				c.send(new Element("tourn_relation").set("id", id).set("playing", inTourn(t, c.login)));
				break;
			}
			case "tourn_leave": {
				for (Element p : players) {
					if (c.login.equals(p.get("login"))) {
						if (t.get("state", "").equals("queued")) {
							t.children.remove(p);
						} else {
							p.set("left", true);
						}
					}
				}
				c.send(new Element("tourn_relation").set("id", id).set("playing", false));
				break;
			}
			default:
		}
	}

	// teams

	private Element team(Client c, String id) {
		Element t = null;
		try {
			t = teams.get(Integer.parseInt(String.valueOf(id)));
		} catch (NumberFormatException e) {
			// answered below
		}
		if (t == null) {
			say(c, "No such team.");
		}
		return t;
	}

	private List<String> members(Element t) {
		List<String> list = new ArrayList<>();
		for (Element m : t.children) {
			list.add(m.get("login"));
		}
		return list;
	}

	private Element teamPlayers(Element t) {
		Element list = new Element("team_show_players").set("id", t.get("id"));
		for (String m : members(t)) {
			list.add(new Element("team_player").set("login", m));
		}
		return list;
	}

	/** A demand concerns its sender, the player it names and the captain of its team. */
	private boolean concerns(Element d, String login) {
		Element t = teams.get(d.num("team_id", -1));
		return login.equals(d.get("sender_login")) || login.equals(d.get("user_login")) || t != null && login.equals(t.get("captain"));
	}

	private void tellConcerned(Element d, Object msg) {
		for (Client o : clients) {
			if (o.login != null && concerns(d, o.login)) {
				o.send(msg);
			}
		}
	}

	private void demand(Client c, Element r) {
		String type = r.get("demand_type", "");
		Element t = type.equals("create") ? null : team(c, r.get("team_id"));
		if (t == null && !type.equals("create")) {
			return;
		}
		boolean captain = t != null && c.login.equals(t.get("captain"));
		switch (type) {
			case "create": {
				String name = r.get("team_name_en", "").trim();
				boolean taken = name.isEmpty();
				for (Element o : teams.values()) {
					taken |= o.get("name").equalsIgnoreCase(name);
				}
				if (taken || account(c).flag("guest")) {
					say(c, "A team cannot be created under the name " + name + ".");
					return;
				}
				Element team = new Element("team").set("id", ++nextId).set("name", name).set("name_ru", r.get("team_name_ru", name))
						.set("team_type", r.get("team_type", "blitz")).set("captain", c.login).set("closed", false)
						.set("description", r.get("comment", "")).set("rating", rating(c.login, "blitz"));
				teams.put(nextId, team.add(new Element("member").set("login", c.login)));
				c.send(text("system", "Team " + name + " has been created."));
				break;
			}
			case "delete": case "leave": {
				if (type.equals("delete") != captain || !members(t).contains(c.login)) {
					say(c, type.equals("delete") ? "Only the captain can delete the team." : "You cannot leave this team.");
					return;
				}
				if (captain) {
					teams.remove(t.num("id", 0));
				} else {
					t.children.removeIf(m -> c.login.equals(m.get("login")));
				}
				c.send(text("system", (captain ? "Team " + t.get("name") + " has been deleted." : "You have left " + t.get("name") + ".")));
				break;
			}
			case "join": case "offer": {
				String user = type.equals("join") ? c.login : r.get("user_login", "");
				if (type.equals("offer") && !captain || !accounts.containsKey(user) || members(t).contains(user)) {
					say(c, "That demand cannot be made.");
					return;
				}
				Element d = new Element("team_demand").set("id", ++nextId).set("demand_type", type).set("team_id", t.get("id"))
						.set("team_name_en", t.get("name")).set("team_name_ru", t.get("name_ru", t.get("name")))
						.set("user_login", user).set("sender_login", c.login).set("comment", r.get("comment", ""));
				demands.put(nextId, d);
				tellConcerned(d, d.copy("team_demand_added", DEMAND));
				break;
			}
			default: say(c, "Unknown demand type.");
		}
	}

	private void answerDemand(Client c, Element r) {
		Element d = demands.get(r.num("id", -1));
		Element t = d == null ? null : teams.get(d.num("team_id", -1));
		boolean accept = r.name.equals("team_demand_accept");
		// a join is answered by the captain, an offer by the player offered; either side may withdraw
		String answerer = d == null ? null : d.get("demand_type").equals("join") ? t == null ? null : t.get("captain") : d.get("user_login");
		if (d == null || !c.login.equals(answerer) && (accept || !concerns(d, c.login))) {
			say(c, "No such demand.");
			return;
		}
		demands.remove(d.num("id", 0));
		if (accept && t != null && !members(t).contains(d.get("user_login"))) {
			t.add(new Element("member").set("login", d.get("user_login")));
		}
		tellConcerned(d, new Element("team_demand_removed").set("id", d.get("id")));
		tellConcerned(d, text("system", d.get("user_login") + (accept ? " joins " : " does not join ") + d.get("team_name_en") + "."));
	}

	private Element captainOf(String login, int except) {
		for (Element t : teams.values()) {
			if (login.equals(t.get("captain")) && t.num("id", 0) != except) {
				return t;
			}
		}
		return null;
	}

	private void teamSeekAdd(Client c, Element s) {
		Element t = teams.get(s.num("caller_team_id", -1));
		if (t == null || !c.login.equals(t.get("captain"))) {
			t = captainOf(c.login, -1);
		}
		if (t == null) {
			say(c, "Only a team captain can make a team challenge.");
			return;
		}
		Element seek = s.copy("team_seek", SEEK).set("id", ++nextId).set("caller_team_id", t.get("id"))
				.set("accepted", false).set("tourn_id", -1);
		teamSeeks.put(nextId, seek);
		toAll(seek.copy("team_seek_added", SEEK));
	}

	private void teamSeek(Client c, Element r) {
		Element s = teamSeeks.get(r.num("id", -1));
		Element caller = s == null ? null : teams.get(s.num("caller_team_id", -1));
		if (s == null || s.flag("accepted") || caller == null) {
			say(c, "No such team challenge.");
			return;
		}
		Element msg;
		if (r.name.equals("team_seek_remove")) {
			Element challenged = teams.get(s.num("accepter_team_id", -1));
			if (!c.login.equals(caller.get("captain")) && (challenged == null || !c.login.equals(challenged.get("captain")))) {
				say(c, "Only the captain of " + caller.get("name") + " or of the challenged team can remove it.");
				return;
			}
			teamSeeks.remove(s.num("id", 0));
			msg = new Element("team_seek_removed").set("id", s.get("id"));
		} else {
			int wanted = s.num("accepter_team_id", -1);
			Element other = wanted >= 0 ? teams.get(wanted) : captainOf(c.login, caller.num("id", 0));
			if (other == null || !c.login.equals(other.get("captain")) || other == caller) {
				say(c, "Only the captain of the challenged team can accept.");
				return;
			}
			Element tourn = new Element("tourn").set("id", ++nextId).set("name", caller.get("name") + " - " + other.get("name"))
					.set("state", "queued").set("type", s.get("tour_type", "round")).set("rounds", Math.max(1, s.num("cycles", 1)))
					.set("start", s.get("start_time", "")).set("time", s.num("time", 5)).set("inc", s.num("inc", 0))
					.set("description", "Team match").set("chess960", false);
			for (String m : members(caller)) {
				tourn.add(new Element("player").set("login", m).set("left", false));
			}
			for (String m : members(other)) {
				tourn.add(new Element("player").set("login", m).set("left", false));
			}
			tourns.put(nextId, tourn);
			s.set("accepted", true).set("accepter_team_id", other.get("id")).set("tourn_id", nextId);
			msg = new Element("team_seek_accpeted").set("id", s.get("id")).set("tourn_id", nextId);
		}
		toAll(msg);
	}

	/** Ends a connection: its challenges go, its guest account goes, its games play on. */
	private void leave(Client c) {
		clients.remove(c);
		for (Game g : games.values()) {
			g.observers.remove(c);
		}
		if (c.login == null || online(c.login) != null) {
			return;
		}
		for (Element ch : new ArrayList<>(challenges.values())) {
			if (ch.get("login").equals(c.login)) {
				removeChallenge(ch);
			}
		}
		if (account(c).flag("guest")) {
			accounts.remove(c.login);
		}
	}

	private final class Client implements Runnable {
		private final Socket socket;
		private final OutputStream out;
		String login;
		String follow = "";
		boolean noShouts;
		boolean trackSeeks = true;
		Element filter;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			out = new BufferedOutputStream(socket.getOutputStream());
		}

		@Override
		public void run() {
			try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				for (int b = in.read(); b != -1; b = in.read()) {
					if (b != 0) {
						frame.write(b);
						continue;
					}
					String text = frame.toString("windows-1251");
					frame.reset();
					synchronized (GameServer.this) {
						for (Element r : Element.parse(text)) {
							try {
								handle(this, r);
							} catch (RuntimeException e) {
								send(text("system", "Bad request: " + r.name));
							}
						}
					}
				}
			} catch (IOException e) {
				// connection lost
			}
			synchronized (GameServer.this) {
				leave(this);
			}
		}

		void send(Object xml) {
			try {
				synchronized (out) {
					out.write((xml + "\0").getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
