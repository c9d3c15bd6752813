/*
 * Checks that the preference screens write the values read by AppSettings and BoardSettings. The
 * test opens settings from the login screen's menu and taps into the app category. It binds that
 * page's preferences to a list, then toggles two rows, reading each helper before and after its
 * tap. The tap helper serves both the headers list and a preference list, matching rows by their
 * title.
 */
package com.beldano.android.chessplanet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.beldano.android.chessboard.BoardSettings;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings screens write what AppSettings and BoardSettings read. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the row whose title is the given text, as a user would in a list. */
    private static void tap(ListView list, CharSequence title) {
        // Rows of the headers list are PreferenceActivity.Header items whose title may come from a
        // resource, so it is resolved with the list's resources; any other row is cast to a
        // Preference.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            CharSequence text = item instanceof PreferenceActivity.Header
                    ? ((PreferenceActivity.Header) item).getTitle(list.getResources())
                    : ((android.preference.Preference) item).getTitle();
            if (title.equals(text)) {
                // performItemClick goes through the list's item-click listener, the same path a
                // touch takes.
                list.performItemClick(null, i, adapter.getItemId(i));
                // A click can post work to the main looper, such as a fragment change or a
                // preference update; idling runs that work before the caller checks the result.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A title that matches no row fails the test instead of silently tapping nothing.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void aSettingChangedOnTheAppPageIsWhatTheAppAndBoardRead() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.settings);
        ChessPlanetPreferenceActivity settings = Robolectric.buildActivity(ChessPlanetPreferenceActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        tap(settings.getListView(), settings.getString(R.string.pref_app_cat_title));
        // Tapping the category header shows its preference fragment, taken here as the first
        // fragment in the manager.
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        PreferenceScreen screen = page.getPreferenceScreen();
        // Binding the screen to a new ListView gives rows whose adapter items are the Preferences
        // themselves, which tap can match by title.
        ListView rows = new ListView(settings);
        screen.bind(rows);

        // Starts from off, so a single tap must turn it on.
        assertFalse(BoardSettings.isShowCoordinates(settings));
        tap(rows, "Show coordinates");
        assertTrue(BoardSettings.isShowCoordinates(settings));

        // Night mode reads as on before the tap; turning it off must also show the theme toast.
        assertTrue(AppSettings.isNightMode(settings));
        tap(rows, "Night mode");
        assertFalse(AppSettings.isNightMode(settings));
        assertEquals(settings.getString(R.string.pref_app_theme_toast), ShadowToast.getTextOfLatestToast());
    }
}
