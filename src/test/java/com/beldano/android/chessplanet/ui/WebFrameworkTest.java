package com.beldano.android.chessplanet.ui;

import static com.beldano.android.chessplanet.OnlineTestSupport.callBridge;
import static com.beldano.android.chessplanet.OnlineTestSupport.page;
import static com.beldano.android.chessplanet.OnlineTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.view.View;

import com.beldano.android.chessplanet.OnlineTestSupport;
import com.beldano.android.chessplanet.R;
import com.beldano.stub.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The pages the app builds load the web framework they are written for, from the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class WebFrameworkTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = OnlineTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The page's script and style sheet files, in the order it loads them; each opens from the app's assets. */
    private static List<String> frameworkFiles(String html, AssetManager assets) throws IOException {
        List<String> files = new ArrayList<>();
        Matcher m = Pattern.compile("<(?:script src|link rel=\"stylesheet\" href)=\"file:///android_asset/([^\"]+)\"").matcher(html);
        while (m.find()) {
            files.add(m.group(1));
            try (InputStream in = assets.open(m.group(1))) {
                assertTrue(m.group(1), in.read() != -1);
            }
        }
        return files;
    }

    /** Checks the page loads the framework's style sheet and scripts before its own; returns its files. */
    private static List<String> assertLoadsFramework(String html, AssetManager assets) throws IOException {
        List<String> loaded = frameworkFiles(html, assets);
        String files = String.join(" ", loaded);
        assertTrue(files, files.matches(".*/jquery\\.mobile\\.min\\.css .*/jquery\\.min\\.js .*/jquery\\.mobile\\.min\\.js"));
        // before the page's own scripts, which call $
        assertTrue(html.indexOf("jquery.mobile.min.js") < html.indexOf("$("));
        return loaded;
    }

    @Test
    public void theDashboardAndAListPageLoadTheFrameworkFromTheAssets() throws Exception {
        HTMLDashboardActivity dashboard = OnlineTestSupport.logIn("anna", "queen7");
        View body = dashboard.findViewById(R.id.dashboard_body);
        waitFor(() -> page(body).contains("id=\"fullBlitz\""));
        AssetManager assets = dashboard.getAssets();
        String css = assertLoadsFramework(page(body), assets).get(0);
        // the images the style sheet names are there beside it
        try (Scanner sheet = new Scanner(assets.open(css), "UTF-8")) {
            Matcher url = Pattern.compile("url\\((images/[^)]+)\\)").matcher(sheet.useDelimiter("\\A").next());
            while (url.find())
                assets.open(css.substring(0, css.lastIndexOf('/') + 1) + url.group(1)).close();
        }

        callBridge(body, "Dashboard", "launchActivity", "tournaments");
        TournamentsActivity list = OnlineTestSupport.startNext(dashboard, TournamentsActivity.class);
        waitFor(() -> page(list).contains("Winter Blitz"));
        assertLoadsFramework(page(list), assets);
    }
}
