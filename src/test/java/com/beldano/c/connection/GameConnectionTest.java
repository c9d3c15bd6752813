/*
 * Runs whole client sessions against the in-process GameServer on a free port, which starts before
 * each test and stops after it together with every session. Each Session builds a GameConnection,
 * opens the handshake once connected, sends its login when onStatus arrives, and hands every
 * incoming frame to a ServerMessageParser. The parser's listeners are dynamic proxies that queue
 * each call, so a test waits for a named callback and checks its arguments.
 */
package com.beldano.c.connection;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.beldano.c.model.PlayerProfile;
import com.beldano.c.model.Seek;
import com.beldano.net.ProtocolListener;
import com.beldano.net.SocketConnection;
import com.beldano.net.XmlMessages;
import com.beldano.net.model.ServerAddress;
import com.beldano.net.xml.ServerEventListener;
import com.beldano.net.xml.ServerMessageParser;
import com.beldano.protocol.command2.TeamCommand;
import com.beldano.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Sessions through GameConnection, the real parser and message builders, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameConnectionTest {
    private GameServer server;
    private final List<Session> sessions = new ArrayList<>();

    /** One client: logs in as the app's Connector does once the server answers the handshake. */
    private final class Session implements ConnectionListener, InvocationHandler {
        /**
         * Entries are {method name, argument array}, added on the connection's threads and taken
         * by await on the test thread, hence a blocking queue.
         */
        private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        private final String login;
        private final String password;
        /**
         * The parser starts with only a ProtocolListener; invoke adds the event listener when
         * onNotice arrives.
         */
        private final ServerMessageParser parser = new ServerMessageParser(proxy(ProtocolListener.class));
        final GameConnection connection;

        Session(String login, String password) {
            this.login = login;
            this.password = password;
            sessions.add(this);
            connection = new GameConnection(this, new SocketConnection(null), new ServerAddress("127.0.0.1", server.getPort(), 5000));
            connection.reconnect();
        }

        private <T> T proxy(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        /**
         * Serves both listener proxies. The login goes out only on onStatus, the answer to the
         * handshake, and onNotice switches the parser to its event listener, which receives later
         * frames such as owninfo. Returning null suits only listener methods without a primitive
         * result.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("onStatus")) {
                connection.send(XmlMessages.login(login, password));
            } else if (method.getName().equals("onNotice")) {
                parser.setListener(proxy(ServerEventListener.class));
            }
            calls.add(new Object[] {method.getName(), args});
            return null;
        }

        @Override
        public void onConnected() {
            // Opens the handshake; invoke sends the login once onStatus reports the answer.
            connection.send(XmlMessages.connect(102, 4, "ENG", "", 0));
        }

        @Override
        public void onMessage(String msg) {
            parser.parse(msg);
        }

        @Override
        public void onDisconnected(int code) {
            calls.add(new Object[] {"onDisconnected", new Object[] {code}});
        }

        /** The arguments of the next call of that name. */
        Object[] await(String name) throws InterruptedException {
            // Each poll waits up to 10 seconds after the previous entry, and entries of other
            // names are dropped, so a test must await events in arrival order; awaiting one that
            // came earlier fails.
            for (Object[] call; (call = calls.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (call[0].equals(name)) {
                    return (Object[]) call[1];
                }
            }
            throw new AssertionError("no " + name);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new GameServer().start(0);
    }

    @After
    public void stopAll() {
        for (Session s : sessions) {
            s.connection.stop();
        }
        server.stop();
    }

    @Test
    public void loginReachesLoginokAndOwninfo() throws Exception {
        Session anna = new Session("anna", "queen7");
        Object[] loginok = anna.await("onNotice");
        assertEquals("anna", loginok[0]);
        assertEquals(1, loginok[1]);
        PlayerProfile own = (PlayerProfile) anna.await("onOwnInfo")[0];
        assertEquals("Anna", own.firstName);
        assertEquals(1925, own.getBlitzStats().rating);
    }

    @Test
    public void badPasswordIsRefusedWithItsCode() throws Exception {
        Session anna = new Session("anna", "king");
        // The server answers a wrong password for a known account with a disconnect of value 2,
        // which the test expects as onCode's argument.
        assertEquals(2, anna.await("onCode")[0]);
        // the server then closes the connection: end of stream
        assertEquals(1, anna.await("onDisconnected")[0]);
    }

    @Test
    public void shoutReachesAnotherClient() throws Exception {
        Session anna = new Session("anna", "queen7");
        Session boris = new Session("boris", "rook42");
        // Both wait for owninfo so both are logged in before the shout; the server relays shouts
        // only to clients that have a login.
        anna.await("onOwnInfo");
        boris.await("onOwnInfo");
        // The text mixes Cyrillic with XML specials, so one check covers the escaping, the
        // windows-1251 frames the server reads and the UTF-8 frames it sends.
        anna.connection.send(XmlMessages.shout("Привет, <boris> & all"));
        Object[] shout = boris.await("onShout");
        assertEquals("anna", shout[0]);
        assertEquals("Привет, <boris> & all", shout[2]);
    }

    @Test
    public void teamSeekIsOneFrameAndReachesOthers() throws Exception {
        Session anna = new Session("anna", "queen7");
        Session boris = new Session("boris", "rook42");
        anna.await("onOwnInfo");
        boris.await("onOwnInfo");
        String frame = TeamCommand.teamSeekAdd(new Seek((byte) 0, (byte) 1, 1, -1, true, (byte) 0, 1, 2, new Date(), new Date(), 5, 3));
        // The only NUL is the last character: the server splits frames at NUL, so one inside would
        // cut the request in two.
        assertEquals(frame.length() - 1, frame.indexOf('\0'));
        anna.connection.send(frame);
        // The server keeps the frame's caller team only if the sender captains it, and otherwise
        // puts in a team the sender captains, so team 1 here also rests on its seed data.
        Seek seek = (Seek) boris.await("onTeamSeekAdded")[0];
        assertEquals(1, seek.callerTeamId);
        assertEquals(5, seek.time);
    }
}
