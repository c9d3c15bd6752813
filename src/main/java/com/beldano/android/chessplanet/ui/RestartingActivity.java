package com.beldano.android.chessplanet.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.beldano.android.chessplanet.AppHelper;
import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.ApplicationEx;
import com.beldano.android.chessplanet.R;
import com.beldano.android.ui.BaseActivity;

/**
 * Базовый класс для активностей, с возможностью рестарта.
 * Рестарт производится при изменении пользователем настроек,
 * которые не могут быть применены в runtime
 */
public class RestartingActivity extends BaseActivity {
    protected Toolbar toolbar;
    private boolean restartPending = false;
    /**
     * Only night-mode or language changes require a restart; other keys are ignored.
     */
    protected SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(getString(R.string.pref_night_mode_key)) ||
                key.equals(getString(R.string.pref_language_key))) {
                restartPending = true;
            }
        }
    };

/*-------------------------------------------[ Ядро программы ]---*/

    /**
     * @return Экземпляр приложения программы
     */
    public ApplicationEx getChessApplication () {
        return (ApplicationEx)getApplication();
    }

    @Override
    public String getAppLanguage() {
        return AppSettings.getLanguage(this);
    }

    /**
     * Перезапускает текущую активность, чтобы применить изменённые настройки
     */
    private void restart() {
        AppHelper.applyNightMode(this);
        finish();
        startActivity(getIntent());
    }

/*------------------------------------------[ Меню приложения ]---*/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean defaultFlag = true;
        // Home acts as Back and always reports the event as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            defaultFlag = super.onOptionsItemSelected(item);
        }
        return defaultFlag;
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Layouts without a toolbar keep the default action bar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Called by a subclass once its content is in place. The base class has nothing more to set
     * up; a subclass may override it.
     */
    protected void initContent() {
    }

    /**
     * Adds WindowManager.LayoutParams flags to this activity's window.
     */
    protected void addWindowFlags(int flags) {
        getWindow().addFlags(flags);
    }

    /**
     * The same as addWindowFlags, under the name GamesActivity and GameChatActivity call.
     */
    protected void setScreenFlags(int flags) {
        addWindowFlags(flags);
    }

/*----------------------------------[ События жизненного цикла ]---*/

    @Override
    protected void onPostResume() {
        super.onPostResume();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        // The flag is cleared before restart so that a single change causes only one relaunch.
        if (restartPending) {
            restartPending = false;
            restart();
        }
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener);
        super.onPause();
    }

}
