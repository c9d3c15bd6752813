package com.beldano.android;

import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * Keeps the application set up at start, for checks that need it before any screen runs.
 */
public class AppBootstrap {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    /**
     * A build is a debug build when the installed package is debuggable. Before init it is not.
     */
    public static boolean isDebugBuild() {
        return application != null
                && (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
