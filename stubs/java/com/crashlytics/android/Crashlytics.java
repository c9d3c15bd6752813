// Stand-in for Crashlytics' kit (com.crashlytics.android.Crashlytics), handed to the set-up call in
// a.a.a.a.c. No crash report is sent from here.
package com.crashlytics.android;

public class Crashlytics {
}
