/*
 * A list preference that shows notification sounds in a single-choice dialog, plays a preview on
 * each tap and stores the chosen entry's URI when the dialog is confirmed. onPrepareDialogBuilder
 * rebuilds the parallel titles and uris lists, with optional Default and Silent first, then the
 * prepareEntries hook, then the system notification tones. It also creates a fresh MediaPlayer
 * that onDialogClosed stops and releases. Both lists must keep the same order and length, since a
 * row index picks from each.
 */
package com.beldano.android.ui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.beldano.lib.R;

import java.io.IOException;
import java.util.ArrayList;

public class CustomRingtonePreference extends ListPreference {

  private Context context;
  private int selectedIndex;
  protected ArrayList<String> titles = new ArrayList<>();
  protected ArrayList<String> uris = new ArrayList<>();
  private MediaPlayer player;
  private boolean showDefault;
  private boolean showSilent;

  public CustomRingtonePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomRingtonePreference);

    // Both extra entries are shown unless the XML attributes turn them off.
    showDefault = a.getBoolean(R.styleable.CustomRingtonePreference_showDefault, true);
    showSilent = a.getBoolean(R.styleable.CustomRingtonePreference_showSilent, true);
    a.recycle();
  }

  private void playPreview(Uri uri) throws IOException {
    // Reset lets the same player be reused for each tapped row.
    player.reset();
    player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
    player.setDataSource(context, uri);
    player.prepare();
    player.start();
  }

  public static String getDefaultSoundUri() {
    return "content://settings/system/notification_sound";
  }

  /**
   * An unset or unknown value falls back to row 0, which is Default when that entry is shown.
   */
  private int findSelectedIndex() {
    int index = uris.indexOf(getValue());

    return index < 0 ? 0 : index;
  }

  private void loadRingtones() {
    RingtoneManager manager = new RingtoneManager(context);

    manager.setType(RingtoneManager.TYPE_NOTIFICATION);
    Cursor cursor = manager.getCursor();

    while (cursor.moveToNext()) {
      String rid = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
      String name = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
      String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);

      titles.add(name);
      // The stored URI is the column's base URI with the row id appended after a slash.
      uris.add(uri + "/" + rid);
    }
  }

  /**
   * Hook for subclasses that runs after Default and Silent and before the system tones, so entries
   * added to titles and uris land between them.
   */
  protected void prepareEntries() {}

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    // Only a confirmed dialog commits, and a change listener can still veto the new value.
    if (positiveResult)
      if (selectedIndex >= 0 && uris != null) {
        String newValue = uris.get(selectedIndex);

        if (callChangeListener(newValue))
          setValue(newValue);
      }
    // A new player is created each time the dialog is prepared, so releasing it here on every
    // close is needed.
    player.stop();
    player.release();
  }

  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    titles.clear();
    uris.clear();
    if (showDefault) {
      titles.add(context.getString(R.string.preference_ringtone_default));
      uris.add(getDefaultSoundUri());
    }
    if (showSilent) {
      titles.add(context.getString(R.string.preference_ringtone_silent));
      // Silent is stored as an empty string.
      uris.add("");
    }
    prepareEntries();
    loadRingtones();
    player = new MediaPlayer();
    selectedIndex = findSelectedIndex();
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Records the tap without saving; saving waits for onDialogClosed. Playback errors are
        // only printed, so the choice stays.
        selectedIndex = which;
        Uri uri = Uri.parse(uris.get(which));

        try {
          playPreview(uri);
        } catch (IllegalStateException | IOException e) {
          e.printStackTrace();
        }
      }
    };

    builder.setSingleChoiceItems(titles.toArray(new String[titles.size()]), selectedIndex, listener);
  }

}
