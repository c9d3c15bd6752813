// Stand-in for the device-id class com.htc.htc600.htc600for4pda.DeviceID: gives this device's own
// id, the hex string Settings.Secure.ANDROID_ID, or "" when there is none.
package com.htc.htc600.htc600for4pda;

import android.app.ActivityThread;
import android.app.Application;
import android.provider.Settings;

public class DeviceID {
    public static String DevicecID() {
        Application app = ActivityThread.currentApplication();
        String id = app == null ? null
                : Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
