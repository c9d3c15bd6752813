package com.beldano.android.chessplanet.ui;

import static org.junit.Assert.assertTrue;

import com.beldano.android.chessplanet.OnlineTestSupport;
import com.beldano.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlineLoginTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = OnlineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logsInAndReachesTheDashboardWithTheUsersName() {
        HTMLDashboardActivity dashboard = OnlineTestSupport.logIn("anna", "queen7");
        String title = dashboard.getSupportActionBar().getTitle().toString();
        assertTrue(title, title.contains("anna"));
    }
}
