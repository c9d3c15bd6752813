/*
 * Feeds hand-written NUL-ended server frames to ServerMessageParser, with recording proxies as its
 * listeners, and checks the objects passed on, including frames that arrive before the event
 * listener is set. It also checks that request builders escape XML and end frames with one NUL,
 * round-trips a password through CryptoHelper, and renders tournament tables from parsed list,
 * table and player frames with TableRenderer for each tournament type.
 */
package com.beldano.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.beldano.android.crypto.CryptoHelper;
import com.beldano.c.model.Challenge;
import com.beldano.c.model.LabeledOption;
import com.beldano.c.model.ListFilter;
import com.beldano.c.model.PlayerProfile;
import com.beldano.c.model.Seek;
import com.beldano.c.model.TournamentGame;
import com.beldano.c.model.TournamentInfo;
import com.beldano.net.xml.ServerEventListener;
import com.beldano.net.xml.ServerMessageParser;
import com.beldano.protocol.command2.PlayerCommand;
import com.beldano.protocol.command2.TeamCommand;
import com.beldano.table.Localizer;
import com.beldano.table.TableRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Server frames through the parser, client requests, stored credentials and tournament tables. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolTest {

	/** Calls made on the parser's listeners: method name to its arguments, in order. */
	private final Map<String, Object[]> calls = new LinkedHashMap<>();

	/**
	 * Records into calls; a repeated method name overwrites the earlier arguments but keeps its
	 * first place in order. Returning null suits only methods without a primitive result.
	 */
	private <T> T recorder(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> {
					calls.put(method.getName(), args);
					return null;
				}));
	}

	/**
	 * Sets both listeners at once, unlike the replay test below.
	 */
	private ServerMessageParser parser() {
		ServerMessageParser parser = new ServerMessageParser(recorder(ProtocolListener.class));
		parser.setListener(recorder(ServerEventListener.class));
		return parser;
	}

	@Test
	public void framesReachTheListeners() {
		ServerMessageParser parser = parser();
		parser.parse("<loginok login=\"anna\" rights=\"3\"/>\0");
		assertEquals("anna", calls.get("onNotice")[0]);
		// The rights attribute arrives as the int 3.
		assertEquals(3, calls.get("onNotice")[1]);

		parser.parse("<owninfo first=\"Anna\" sex=\"f\" birthday=\"01.02.1990\" level=\"master\">"
				+ "<blitz wins=\"4\" losses=\"1\" draws=\"2\" rating=\"1850\" min=\"1700\" max=\"1900\"/>"
				+ "<private email=\"true\" name=\"false\" address=\"false\" titles=\"true\" birthdate=\"false\"/>"
				+ "</owninfo>\0");
		PlayerProfile own = (PlayerProfile) calls.get("onOwnInfo")[0];
		assertEquals("Anna", own.firstName);
		assertEquals(1850, own.getBlitzStats().rating);
		assertEquals(4, own.getBlitzStats().wins);

		// The second challenge has only id, login and time; its id is kept as the string 8.
		parser.parse("<challenges><chall id=\"7\" kind=\"seek\" login=\"bob\" rating=\"1500\" time=\"5\" inc=\"2\"/>"
				+ "<chall id=\"8\" login=\"eve\" time=\"1\"/></challenges>\0");
		@SuppressWarnings("unchecked")
		List<Challenge> challenges = (List<Challenge>) calls.get("onChallenges")[0];
		assertEquals(2, challenges.size());
		assertEquals("bob", challenges.get(0).getLogin());
		assertEquals(5, challenges.get(0).getTime());
		assertEquals(2, challenges.get(0).getInc());
		assertEquals("8", challenges.get(1).getId());
	}

	@Test
	public void framesBeforeTheListenerAreReplayedAfterIt() {
		ServerMessageParser parser = new ServerMessageParser(recorder(ProtocolListener.class));
		// No event listener yet: the frame is held, and setListener delivers it, as the two
		// asserts show.
		parser.parse("<challremoved id=\"5\"/>\0");
		assertFalse(calls.containsKey("onChallengeRemoved"));
		parser.setListener(recorder(ServerEventListener.class));
		assertEquals("5", calls.get("onChallengeRemoved")[0]);
	}

	@Test
	public void requestsAreEscapedAndTerminated() {
		// Each XML special character in an attribute becomes its entity, and the frame ends with
		// one NUL.
		assertEquals("<login login=\"a&amp;b\" pass=\"&lt;&quot;&apos;&gt;\"/>\0",
				XmlMessages.login("a&b", "<\"'>"));
		// The NUL inside the toname text is dropped, so the only NUL is the frame's end.
		assertEquals("<getplayers_filtered fromrat=\"100\" torat=\"2000\" fromname=\"a\" toname=\"x&quot;y\" limit=\"50\"/>\0",
				PlayerCommand.getPlayersFiltered(new ListFilter(100, 2000, "a", "x\"y\0", 50)));
	}

	@Test
	public void storedCredentialsRoundTrip() {
		// decrypt turns the plain text into a stored form under the key, and decryptWithKey with
		// the same key gives it back; with a key from a second encryptDefault call the test
		// expects an empty string.
		String key = CryptoHelper.encryptDefault("");
		String stored = CryptoHelper.decrypt(key, "s3cret");
		assertNotEquals("s3cret", stored);
		assertEquals("s3cret", CryptoHelper.decryptWithKey(key, stored));
		assertEquals("", CryptoHelper.decryptWithKey(CryptoHelper.encryptDefault(""), stored));
	}

	/**
	 * Builds one tournament of the given type (three players, three games over two rounds, carl
	 * having left), parses its list, table and player frames and renders them to HTML.
	 */
	private String table(String type) {
		ServerMessageParser parser = parser();
		parser.parse("<tourn_list><tourn id=\"3\" name=\"Cup\" state=\"started\" type=\"" + type + "\" rounds=\"2\""
				+ " start=\"01.12.2026 18:00\" players=\"3\" time=\"5\" inc=\"0\"/></tourn_list>\0");
		parser.parse("<tourn_table id=\"3\">"
				+ game(1, "anna", "bob", "white wins", 1) + game(2, "bob", "carl", "draw", 1)
				+ game(3, "carl", "anna", "black wins", 2) + "</tourn_table>\0");
		parser.parse("<tourn_players id=\"3\"><player login=\"anna\" left=\"false\" flags=\"131072\"/>"
				+ "<player login=\"bob\" left=\"false\" flags=\"65536\"/>"
				+ "<player login=\"carl\" left=\"true\" flags=\"0\"/></tourn_players>\0");
		@SuppressWarnings("unchecked")
		TournamentInfo info = ((List<TournamentInfo>) calls.get("onTournList")[0]).get(0);
		@SuppressWarnings("unchecked")
		ArrayList<TournamentGame> games = (ArrayList<TournamentGame>) calls.get("onTournTable")[1];
		@SuppressWarnings("unchecked")
		ArrayList<LabeledOption> players = (ArrayList<LabeledOption>) calls.get("onTournPlayers")[1];
		StringBuilder html = new StringBuilder();
		// The localizer turns each message key into [KEY], so tests can tell which message the
		// renderer used.
		TableRenderer.render(html, info, games, players, key -> "[" + key + "]");
		return html.toString();
	}

	/**
	 * Every game shares cycle 1, pair 1, state stored, 40 half moves and a 06:00 start; only id,
	 * players, result and round vary.
	 */
	private static String game(int id, String white, String black, String result, int tour) {
		return "<game game_id=\"" + id + "\" white=\"" + white + "\" black=\"" + black + "\" cycle=\"1\" result=\""
				+ result + "\" tour=\"" + tour + "\" pair=\"1\" state=\"stored\" half_moves=\"40\""
				+ " start_time=\"01.12.2026 06:00\"/>";
	}

	@Test
	public void seekAndTableTimesAreOnTheTwentyFourHourClock() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		Seek seek = new Seek((byte) 0, (byte) 0, 1, -1, true, (byte) 0, 1, 4,
				format.parse("23.12.2026 14:30"), format.parse("24.12.2026 14:30"), 5, 0);
		assertTrue(TeamCommand.teamSeekAdd(seek).contains("start_time=\"23.12.2026 14:30\""));
		// 12:30 is chosen because a 12-hour pattern would read it as 00:30.
		parser().parse("<tourn_table id=\"3\">" + game(1, "anna", "bob", "draw", 1).replace("06:00", "12:30")
				+ "</tourn_table>\0");
		@SuppressWarnings("unchecked")
		TournamentGame game = ((ArrayList<TournamentGame>) calls.get("onTournTable")[1]).get(0);
		assertEquals("01.12.2026 12:30", format.format(game.startTime));
	}

	@Test
	public void tournamentTablesRenderEachFormat() {
		for (String type : new String[] {"round", "swiss", "cup"}) {
			String html = table(type);
			assertTrue(type, html.contains("anna") && html.contains("bob") && html.contains("carl"));
			assertTrue(type, html.contains("<tr"));
			// For round, swiss and cup the table must name all three players, have rows and not
			// fall back to the unsupported message.
			assertFalse(type, html.contains("[" + Localizer.MessageKey.UNSUPPORTED + "]"));
		}
		assertTrue(table("round").contains(">2<"));
		// The one_on_one type gives only the unsupported marker and nothing else.
		assertEquals("[" + Localizer.MessageKey.UNSUPPORTED + "]", table("one_on_one"));
	}
}
