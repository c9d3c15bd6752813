package com.b.a.a;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/**
 * Stand-in for the installed-engine resolver of an outside chess-engine library (obfuscated in the
 * code as com.b.a.a.b): lists the UCI engines installed on this machine, the executable files
 * in the engine folder (system property "uci.engines.dir", default /usr/games).
 */
public class b {

    private final Context context;

    public b(Context context) {
        this.context = context;
    }

    /** The installed engines. */
    public ArrayList<a_2> a() {
        ArrayList<a_2> result = new ArrayList<>();
        File[] files = new File(System.getProperty("uci.engines.dir", "/usr/games")).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.canExecute()) result.add(new a_2(file));
            }
        }
        return result;
    }
}
