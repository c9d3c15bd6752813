/*
 * Turns the file chooser into a save dialog: it shows a filename field prefilled from its
 * arguments and reports the chosen directory joined with the typed name, along with any caller
 * extras.
 */
package com.beldano.android.ui.filechooser;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import java.io.File;

public class SaveFileDialog extends FileChooserDialog {

    private Bundle extras;

    public static SaveFileDialog newInstance(String title, String defaultFilename, int actionCode, Bundle extras) {
        SaveFileDialog instance = new SaveFileDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("default_filename", defaultFilename);
        args.putInt("action_code", actionCode);
        args.putBundle("bundle", extras);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View createView() {
        View contentView = super.createView();

        Bundle args = getArguments();
        // extras stays null until createView runs, and sendResult copies whatever it holds at that
        // point.
        extras = args.getBundle("bundle");

        fileNameField.setVisibility(View.VISIBLE);
        fileNameField.setText(args.getString("default_filename"));
        return contentView;
    }

    @Override
    protected void sendResult() {
        Bundle bundle = new Bundle();
        if (extras != null) {
            bundle.putAll(extras);
        }
        // Written after the extras, so this key replaces any same-named entry the caller passed.
        bundle.putString("default_filename", getCurrentPath());
        // 254: dialog result message
        Message.obtain(handler, 254, actionCode, 0, bundle).sendToTarget();
    }

    @Override
    protected String getCurrentPath() {
        // Example: directory /sdcard/Docs and name a.txt give /sdcard/Docs/a.txt where the
        // separator is a slash.
        return super.getCurrentPath() + File.separator + fileNameField.getText().toString();
    }

    @Override
    protected boolean acceptsFile() {
        return false;
    }
}
