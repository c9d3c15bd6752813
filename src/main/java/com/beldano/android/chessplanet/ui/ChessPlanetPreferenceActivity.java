/*
 * Serves every settings category from one activity: the intent action picks which preference XML
 * to load and which listeners to attach, and a null or unknown action adds none. Headers come from
 * pref_head, and only ChessPlanetPreferenceFragment may be loaded as a fragment. An AppCompat
 * delegate supplies the action bar; it is created lazily, receives the create, start, stop and
 * destroy calls, and takes over setContentView and addContentView. Choosing a language stores it,
 * applies the locale, then finishes and restarts the activity with a reload action that
 * onNewIntent handles.
 */
package com.beldano.android.chessplanet.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.annotation.LayoutRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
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
import com.beldano.android.chessplanet.ui.dialogs.about.AboutAppDialogHelper;
import com.beldano.android.util.LocaleUtils;
import com.beldano.gamer.Game;

import java.util.List;

public class ChessPlanetPreferenceActivity extends PreferenceActivity {
	/**
	 * Created on first use by getCompatDelegate; every AppCompat call goes through that method.
	 */
	private AppCompatDelegate delegate;
	
	/**
	 * Shared by four account preferences. It shows a toast and returns true so the new value is
	 * accepted and stored.
	 */
	private final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			Toast.makeText(getApplicationContext(), R.string.pref_acc_sets_toast, Toast.LENGTH_LONG).show();
			return true;
		}
	};

	private AppCompatDelegate getCompatDelegate() {
	    if (delegate == null) {
	        delegate = AppCompatDelegate.create(this, null);
	    }
	    return delegate;
	}
	
	/**
	 * Support library version of {@link android.app.Activity#getActionBar}.
	 * <p>
	 * Retrieve a reference to this activity's ActionBar.
	 *
	 * @return The Activity's ActionBar, or null if it does not have one.
	 */
	public ActionBar getActionBarCompat() {
	    return getCompatDelegate().getSupportActionBar();
	}
	
	// PreferenceActivity methods
	@Override
	protected boolean isValidFragment(String fragmentName) { 
	    // PreferenceActivity refuses any fragment for which this returns false, so only the one
	    // settings fragment can be opened.
	    return ChessPlanetPreferenceFragment.class.getName().equals(fragmentName);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
	      loadHeadersFromResource(R.xml.pref_head, target);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view factory and the delegate's onCreate must run before super.onCreate so AppCompat
		// can take over view inflation.
		getCompatDelegate().installViewFactory();
		getCompatDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);

		// The locale is applied first so the title and the preference resources loaded below use
		// the chosen language.
		LocaleUtils.setAppLocale(getApplicationContext(),
				AppSettings.getLanguage(this));

		getCompatDelegate().setTitle(getString(R.string.title_settings));
		if (getActionBarCompat() != null) {
			getActionBarCompat().setDisplayHomeAsUpEnabled(true);
		}

		final String action = getIntent().getAction();
		if (action != null && action.equals("com.beldano.android.chessplanet.pref_not_sound_cat_title")) {
			addPreferencesFromResource(R.xml.pref_sound);
		} else if (action != null && action.equals("com.beldano.android.chessplanet.pref_game_cat")) {
			addPreferencesFromResource(R.xml.boardprefs_game);
			addPreferencesFromResource(R.xml.pref_game);
		} else if (action != null && action.equals("com.beldano.android.chessplanet.pref_acc_cat_title")) {
			addPreferencesFromResource(R.xml.pref_account);
			// Each key must exist in pref_account; findPreference is not null-checked here.
			for (int resId : new int[] { R.string.pref_acc_traffic_full_tables_key,
					R.string.pref_acc_chat_dont_recv_shouts_key,
					R.string.pref_acc_chat_native_language_key,
					R.string.pref_acc_simul_games_key }) {
                findPreference(getString(resId)).setOnPreferenceChangeListener(preferenceChangeListener);
			}
		} else if (action != null && action.equals("com.beldano.android.chessplanet.pref_app_cat_title")) {
			addPreferencesFromResource(R.xml.boardprefs_board);
            addPreferencesFromResource(R.xml.boardprefs_nota);
            addPreferencesFromResource(R.xml.pref_app);
			findPreference(getString(R.string.pref_night_mode_key))
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Toast.makeText(getApplicationContext(), R.string.pref_app_theme_toast,
									Toast.LENGTH_LONG).show();
							ChatFormatter.reset();
							return true;
						}
					});
		} else if (action != null && action.equals("com.beldano.android.chessplanet.pref_language_cat")) {
			setContentView(R.layout.preference_languages);

			ListView list = (ListView) findViewById(R.id.chess_preference_fragment_listview_languages);
			list.setAdapter(new StringArrayAdapter(this, R.array.language_names));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					Context context = getApplicationContext();
					// The clicked item's id indexes language_codes, so that array must list codes
					// in the same order as language_names.
					String lang = context.getResources().getStringArray(R.array.language_codes)[(int) id];
                    AppSettings.setLanguage(context, lang);
					LocaleUtils.setAppLocale(context, lang);

					// When the notation-language setting is 1, the national notation table is
					// rebuilt after the locale change.
					if (BoardSettings.getNotationLanguage(ChessPlanetPreferenceActivity.this) == 1) {
						Game.setNationalTable(BoardUtils.getNationalNotation(ChessPlanetPreferenceActivity.this));
					}

					// Finishes and restarts this activity without animation. The reload action set
					// below is the one that onNewIntent acts on.
					finish();
					overridePendingTransition(0,0);

					Intent intent = new Intent(ChessPlanetPreferenceActivity.this,
							ChessPlanetPreferenceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.setAction("beldano.action.preferences.reload");
					startActivity(intent);
					overridePendingTransition(0,0);
				}
			});
		} else if (action != null && action.equals("com.beldano.android.chessplanet.pref_about_app_cat")) {
			addPreferencesFromResource(R.xml.pref_about);
			Preference aboutAppPreference = findPreference(getString(R.string.pref_about_app_key));
			// Only this preference is null-checked; the three below are assumed to exist in
			// pref_about.
			if (aboutAppPreference != null) {
				aboutAppPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference pref) {
						// Opens managed dialog id 1, which onCreateDialog builds as the about box.
						showDialog(1);
						return true;
					}
				});
			}

			findPreference(getString(R.string.pref_app_recommend)).setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference pref) {
							AppHelper.shareRecommendation(ChessPlanetPreferenceActivity.this);
							return true;
						}
					});

			findPreference(getString(R.string.pref_send_feedback_key)).setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							AppHelper.sendFeedback(ChessPlanetPreferenceActivity.this);
							return true;
						}
					});

			findPreference(getString(R.string.pref_help_with_translation_key)).setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							AppHelper.sendTranslationFeedback(ChessPlanetPreferenceActivity.this);
							return true;
						}
					});
		} else if (action != null && action.equals("com.beldano.android.chessplanet.pref_ringtones_cat_title")) {
			addPreferencesFromResource(R.xml.pref_ringtone);
            // The silent checkbox disables both ringtone categories while checked. The initial
            // state is read from the box, and later changes use newValue because the stored value
            // is not yet updated when the listener runs.
            CheckBoxPreference chb = (CheckBoxPreference) findPreference("chbRingtonesSilPref");
			PreferenceScreen prefScr = getPreferenceScreen();

			PreferenceCategory radioCat = (PreferenceCategory) prefScr.findPreference("rgPref");
		    radioCat.setEnabled(!chb.isChecked());

		    PreferenceCategory listenCat = (PreferenceCategory) prefScr.findPreference("ringtonesObserverPref");
		    listenCat.setEnabled(!chb.isChecked());
		    
		    chb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	      		@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
	    			PreferenceScreen prefScr = getPreferenceScreen();

                    PreferenceCategory radioCat = (PreferenceCategory) prefScr.findPreference("rgPref");
	    			radioCat.setEnabled(!(Boolean)newValue);

                    PreferenceCategory listenCat = (PreferenceCategory) prefScr.findPreference("ringtonesObserverPref");
		    		listenCat.setEnabled(!(Boolean)newValue);
					return true;
				}
	    	});
		} else if (action != null && action.equals("com.beldano.android.chessplanet.pref_notif_cat_title")) {
			addPreferencesFromResource(R.xml.pref_notif);
            PreferenceScreen prefScr = getPreferenceScreen();
            // Same pattern as the ringtone screen: while checked, this box disables both
            // notification categories.
            CheckBoxPreference chb = (CheckBoxPreference) findPreference("chbNotCanPref");

            PreferenceCategory radioCat = (PreferenceCategory) prefScr.findPreference("notPref");
		    radioCat.setEnabled(!chb.isChecked());
		    
		    PreferenceCategory listenCat = (PreferenceCategory) prefScr.findPreference("notifObserverPrefCat");
		    listenCat.setEnabled(!chb.isChecked());

		    chb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	      		@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
	    			PreferenceScreen prefScr = getPreferenceScreen();
                    PreferenceCategory radioCat = (PreferenceCategory) prefScr.findPreference("notPref");
	    			radioCat.setEnabled(!(Boolean) newValue);

                    PreferenceCategory listenCat = (PreferenceCategory) prefScr.findPreference("notifObserverPrefCat");
		    		listenCat.setEnabled(!(Boolean) newValue);
					return true;
				}
	    	});
		} else if (action != null
				&& action.equals("com.beldano.android.chessplanet.pref_gamesbase_cat")) {
			addPreferencesFromResource(R.xml.pref_gamesbase);
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Stays null for any id other than 1.
	    Dialog dialog = null;
	    switch (id) {
	    case 1:
			// Set dialog layout
			View layout = getLayoutInflater().inflate(R.layout.dialog_about_app, null);
			View okButton = layout.findViewById(R.id.button_pref_ok);
			((ViewGroup) (okButton.getParent())).removeView(okButton);

	    	AboutAppDialogHelper.fillAboutInfo(layout, this);

	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    	// Configure builder with parameters
	    	builder.setIcon(R.drawable.chess);
	        builder.setTitle(R.string.title_app);
	        builder.setView(layout);
	        builder.setPositiveButton(R.string.button_ok, null);
	        
	        dialog = builder.create();
	        break;
	    }
	    return dialog;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The delegate is destroyed after the activity's own teardown.
		getCompatDelegate().onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		final String action = intent.getAction();
		// Reload restarts with the original intent's action set to empty, which matches no branch
		// in onCreate, so no category XML is loaded.
		if (action.equals("beldano.action.preferences.reload")) {
			finish();
			startActivity(getIntent().setAction(""));
			overridePendingTransition(0,0);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar's up arrow simply closes the screen.
        case android.R.id.home:
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

	@Override
	protected void onResume() {		
	    // The locale is reapplied on every resume, before super.onResume, in case it changed
	    // elsewhere.
	    LocaleUtils.setAppLocale(getApplicationContext(), AppSettings.getLanguage(this));
		super.onResume();
	}
	
	// AppCompat methods
	
	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
	    getCompatDelegate().addContentView(view, params);
	}

	@Override
	protected void onStart() {
	    // The delegate starts before the activity and stops after it, mirroring the order in
	    // onCreate and onDestroy.
	    getCompatDelegate().onStart();
	    super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	    getCompatDelegate().onStop();
	}
	
	@Override
	public void setContentView(@LayoutRes int layoutResID) {
	    // Content goes through the delegate so AppCompat's decor and action bar wrap it.
	    getCompatDelegate().setContentView(layoutResID);
	}
	
	@Override
	public void setContentView(View view) {
	    getCompatDelegate().setContentView(view);
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
        getCompatDelegate().setContentView(view, params);
    }
}
