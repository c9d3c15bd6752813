// Stand-in for the Crashlytics set-up call, under the obfuscated name the app
// imports it by. Crash reports can't be sent from here: it sets up nothing.
package a.a.a.a;

import android.content.Context;

public class c {
    private static c instance;

    public static synchronized c a(Context context, Object... kits) {
        if (instance == null)
            instance = new c();
        return instance;
    }
}
