/*
 * Decides when to prompt the user to rate the app and builds the prompt. Event counts and a
 * permanent opt-out flag live in the private "app_rater" preferences. incrementEventCount bumps a
 * counter and recomputes a cached shouldShow through the subclass's computeShouldShow, and
 * canShowRate then reports that cached value. The dialog's three buttons either set the opt-out
 * flag or let the subclass write its remind-later state. A null context turns every preference
 * method into a no-op and makes createRateDialog return null.
 */
package com.beldano.android.ui.filechooser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.beldano.resources.AppResources;

/**
 * AppRater is an abstract class that implements
 *   - counting mechanism
 *   - per-app setting to avoid re-appearing of the dialog
 * Listener extending this class defines what events should be counted
 */
abstract public class AppRater {

    protected final Context context;
    /**
     * Cached decision. It stays false until incrementEventCount runs with a context and is not
     * read from preferences at construction.
     */
    private boolean shouldShow = false;

    public AppRater(Context context) {
        this.context = context;
    }

    abstract protected void writePreferences(SharedPreferences.Editor editor);

    /**
     * Preferences manipulation
     */
    private void disableRatePrompt() {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("dont_show_again", true);
            // commit writes synchronously, so the flag is stored before the dialog is dismissed.
            spe.commit();
        }
    }

    private void remindLater() {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The subclass writes its own postponing values into the same preferences file; the
            // opt-out flag is left as it is.
            writePreferences(editor);
            editor.commit();
        }
    }

    private void refreshShouldShow() {
        if (context != null) {
            shouldShow = computeShouldShow(context.getSharedPreferences("app_rater", Context.MODE_PRIVATE));
        }
    }

    protected void incrementEventCount(String key) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
            // Once the user has opted out, counting stops and the cached decision is forced to
            // false.
            if (sp.getBoolean("dont_show_again", false)) {
                shouldShow = false;
                return;
            }
            SharedPreferences.Editor spe = sp.edit();
            // Example: a stored count of 4 becomes 5 and is committed before computeShouldShow
            // reads the preferences again.
            long eventCount = sp.getLong(key, 0) + 1;
            spe.putLong(key, eventCount);
            spe.commit();
            refreshShouldShow();
        }
    }

    abstract protected boolean computeShouldShow(SharedPreferences sp);

    /**
     * Generates a dialog with features to allow rating, postponing or disabling of such prompt
     */
    public AlertDialogFragment createRateDialog(final Context context) {
        if (this.context == null) return null;
        // Strings and the package name come from the field context, while the parameter context
        // launches the store activity.
        return new AlertDialogFragment()
                .setTitle(this.context.getString(AppResources.StringIds.dialog_rate_us_title))
                .setMessage(String.format(this.context.getString(AppResources.StringIds.dialog_rate_us_text), getAppName()))
                .setPositiveButton(this.context.getString(AppResources.StringIds.dialog_rate_us_now),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Rating now and never both set the permanent opt-out flag.
                                disableRatePrompt();
                                // Try to open the app for rating
                                try {
                                    // If no app handles the market URI, ActivityNotFoundException
                                    // leads to the same listing on the Play Store website.
                                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + AppRater.this.context.getApplicationInfo().packageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    // App store package is not available, try to open browser
                                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + AppRater.this.context.getApplicationInfo().packageName)));
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(this.context.getString(AppResources.StringIds.dialog_rate_us_never),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                disableRatePrompt();
                                dialog.dismiss();
                            }
                        })
                .setNeutralButton(this.context.getString(AppResources.StringIds.dialog_rate_us_later),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Later keeps the prompt enabled and hands its state to the
                                // subclass through writePreferences.
                                remindLater();
                                dialog.dismiss();
                            }
                        });
    }

    abstract protected String getAppName();

    /**
     * @return true if the rate dialog should be shown
     */
    public boolean canShowRate() {
        return shouldShow;
    }
}
