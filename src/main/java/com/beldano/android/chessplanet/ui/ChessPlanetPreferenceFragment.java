/*
 * Builds one settings page, chosen by the "settings" argument. That argument is compared with
 * category titles read from string resources. onCreate loads the matching preference XML and
 * attaches listeners. Account keys show a toast when changed, the night mode item shows a toast
 * and resets ChatFormatter, and the about items hand clicks to the activity or AppHelper. The
 * ringtone and notification pages disable two categories while a master checkbox is checked. For
 * the language category, onCreateView replaces the standard list with a language list; picking an
 * entry saves and applies the locale, then restarts the preference activity without animation.
 */
package com.beldano.android.chessplanet.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.beldano.android.chessboard.BoardSettings;
import com.beldano.android.chessboard.settings.BoardUtils;
import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.net.ChatFormatter;
import com.beldano.android.chessplanet.ui.adapter.StringArrayAdapter;
import com.beldano.android.util.LocaleUtils;
import com.beldano.gamer.Game;

@SuppressLint("NewApi")
public class ChessPlanetPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The fragment needs an arguments Bundle. If it has no "settings" entry, no branch matches
        // and the page stays empty.
        final String targetSettings = getArguments().getString("settings");

        // determine which preferences to show, based on the target settings
        if (targetSettings != null) {
            // The comparison uses resource strings in the current locale, so the caller must pass
            // exactly the title this fragment resolves.
            if (getString(R.string.pref_not_sound_cat_title).equals(targetSettings)) {
                addPreferencesFromResource(R.xml.pref_sound);
            } else if (getString(R.string.pref_game_cat).equals(targetSettings)) {
                // Two XML resources are merged into one screen, in call order, so the board game
                // preferences come before the app's game preferences.
                addPreferencesFromResource(R.xml.boardprefs_game);
                addPreferencesFromResource(R.xml.pref_game);
            } else if (getString(R.string.pref_acc_cat_title).equals(targetSettings)) {
                // Each key listed below must be declared in this XML. findPreference returns null
                // for an unknown key, and the loop would then fail.
                addPreferencesFromResource(R.xml.pref_account);

                // notify the user when any of these account preferences changes
                final int[] reloadRequiredPrefs = {
                    R.string.pref_acc_traffic_full_tables_key,
                    R.string.pref_acc_chat_dont_recv_shouts_key,
                    R.string.pref_acc_chat_native_language_key,
                    R.string.pref_acc_simul_games_key
                };

                // One listener instance, changeToastListener, is shared by all four keys, so every
                // one of them gives the same toast.
                for (int keyId : reloadRequiredPrefs) {
                    findPreference(getString(keyId)).setOnPreferenceChangeListener(changeToastListener);
                }
            } else if (getString(R.string.pref_app_cat_title).equals(targetSettings)) {
                // Three resources form the app page, in order: board, notation, then app
                // preferences. The night mode key must come from one of them.
                addPreferencesFromResource(R.xml.boardprefs_board);
                addPreferencesFromResource(R.xml.boardprefs_nota);
                addPreferencesFromResource(R.xml.pref_app);

                // notify the user when the night mode preference is clicked
                Preference nightMode = findPreference(getString(R.string.pref_night_mode_key));

                // This is a click listener, not a change listener, so the toast and the
                // ChatFormatter reset happen on every tap of the item.
                nightMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                R.string.pref_app_theme_toast,
                                Toast.LENGTH_LONG).show();

                        // reset the ChatFormatter
                        ChatFormatter.reset();

                        // Returning true tells the framework the click was handled.
                        return true;
                    }
                });
            } else if (getString(R.string.pref_gamesbase_cat).equals(targetSettings)) {
                addPreferencesFromResource(R.xml.pref_gamesbase);
            } else if (getString(R.string.pref_about_app_cat).equals(targetSettings)) {
                // Four items on this page get click handlers, and each handler needs the current
                // activity. Because of that they must only fire while the fragment is attached.
                addPreferencesFromResource(R.xml.pref_about);

                // setup the "about app" item
                findPreference(getString(R.string.pref_about_app_key)).setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // show the about dialog the settings activity builds
                                getActivity().showDialog(1);

                                return true;
                            }
                        }
                );

                // setup the app recommendation item
                findPreference(getString(R.string.pref_app_recommend)).setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // recommend the application
                                AppHelper.shareRecommendation(getActivity());

                                return true;
                            }
                        }
                );

                // setup the send feedback item
                findPreference(getString(R.string.pref_send_feedback_key)).setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // show application feedback
                                AppHelper.sendFeedback(getActivity());

                                return true;
                            }
                        }
                );

                // setup the translation help item
                findPreference(getString(R.string.pref_help_with_translation_key)).setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // show translation feedback
                                AppHelper.sendTranslationFeedback(getActivity());

                                return true;
                            }
                        }
                );
            } else if (getString(R.string.pref_language_cat).equals(targetSettings)) {
                // the actual view will be shown in the onCreateView method
            } else if (getString(R.string.pref_ringtones_cat_title).equals(targetSettings)) {
                // The ringtone page uses literal keys rather than string resources, so these names
                // must match the ones declared in pref_ringtone.
                addPreferencesFromResource(R.xml.pref_ringtone);

                CheckBoxPreference pref = (CheckBoxPreference) findPreference("chbRingtonesSilPref");
                // The initial state mirrors the stored checkbox value. When it is checked, both
                // the "rgPref" and "ringtonesObserverPref" categories start disabled.
                PreferenceScreen root = getPreferenceScreen();

                ((PreferenceCategory) root.findPreference("rgPref")).setEnabled(
                        !pref.isChecked());
                ((PreferenceCategory) root.findPreference("ringtonesObserverPref")).setEnabled(
                        !pref.isChecked());

                // The change listener gets the value before it is stored, so it reads newValue
                // rather than pref.isChecked(). For example, ticking the box passes true and
                // disables both categories.
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        PreferenceScreen root = getPreferenceScreen();
                        ((PreferenceCategory) root.findPreference("rgPref")).setEnabled(
                                !(boolean) (Boolean) newValue);
                        ((PreferenceCategory) root.findPreference("ringtonesObserverPref")).setEnabled(
                                !(boolean) (Boolean) newValue);

                        // Returning true lets the checkbox store the new value. Returning false
                        // would reject it while the categories had already been toggled.
                        return true;
                    }
                });
            } else if (getString(R.string.pref_notif_cat_title).equals(targetSettings)) {
                // The notification page follows the same pattern as the ringtone page.
                // "chbNotCanPref" controls the "notPref" and "notifObserverPrefCat" categories.
                addPreferencesFromResource(R.xml.pref_notif);

                PreferenceScreen root = getPreferenceScreen();
                CheckBoxPreference pref = (CheckBoxPreference) findPreference("chbNotCanPref");

                ((PreferenceCategory) root.findPreference("notPref")).setEnabled(
                        !pref.isChecked());
                ((PreferenceCategory) root.findPreference("notifObserverPrefCat")).setEnabled(
                        !pref.isChecked());

                // Again newValue is used, because the stored state still holds the old value while
                // this runs.
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        PreferenceScreen root = getPreferenceScreen();
                        ((PreferenceCategory) root.findPreference("notPref")).setEnabled(
                                !(boolean) (Boolean) newValue);
                        ((PreferenceCategory) root.findPreference("notifObserverPrefCat")).setEnabled(
                                !(boolean) (Boolean) newValue);

                        return true;
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result;

        // This repeats the argument check from onCreate. That branch loaded no preferences for the
        // language category, so this inflated layout is the whole page.
        if (getString(R.string.pref_language_cat).equals(getArguments().getString("settings"))) {
            result = inflater.inflate(R.layout.preference_languages, container, false);

            // set up the languages list adapter and events handler
            ListView view = (ListView) result.findViewById(R.id.chess_preference_fragment_listview_languages);
            // The list shows the entries of the language_names array.
            view.setAdapter(new StringArrayAdapter(getActivity(), R.array.language_names));
            view.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Context context = getActivity().getApplicationContext();
                            // The row id the adapter reports is used as an index into
                            // language_codes. Both arrays must therefore list the languages in the
                            // same order.
                            String lang = context.getResources().getStringArray(R.array.language_codes)[(int) id];

                            // save setting to preferences
                            AppSettings.setLanguage(context, lang);

                            // switch the locale to one, selected by the user
                            LocaleUtils.setAppLocale(context, lang);

                            // update the national notation table for the new language
                            if (BoardSettings.getNotationLanguage(getActivity()) == 1) {
                                // The national notation table is rebuilt for the new locale only
                                // when the notation language setting equals 1.
                                Game.setNationalTable(BoardUtils.getNationalNotation(getActivity()));
                            }

                            // The cast requires this fragment to be hosted by
                            // ChessPlanetPreferenceActivity.
                            ChessPlanetPreferenceActivity activity = (ChessPlanetPreferenceActivity) getActivity();
                            // The current activity is finished and its exit animation suppressed,
                            // so the restart below looks like an in-place reload.
                            activity.finish();
                            activity.overridePendingTransition(0, 0);

                            Intent newIntent = new Intent(activity, ChessPlanetPreferenceActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses an existing instance higher in the
                            // task instead of stacking a new one. NO_ANIMATION keeps the switch
                            // invisible.
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // This action string lets the preference activity tell a locale reload
                            // apart from a normal launch.
                            newIntent.setAction("beldano.action.preferences.reload");

                            activity.startActivity(newIntent);
                            activity.overridePendingTransition(0, 0);
                        }
                    }
            );
        } else {
            // Every other category uses the default preference list view.
            result = super.onCreateView(inflater, container, savedInstanceState);
        }

        return result;
    }

    /**
     * This listener only shows a toast. Returning true accepts the change, so the new value is
     * still saved.
     */
    private final Preference.OnPreferenceChangeListener changeToastListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.pref_acc_sets_toast,
                    Toast.LENGTH_LONG).show();

            return true;
        }
    };
}
