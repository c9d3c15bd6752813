/*
 * Helpers for getting an engine executable into place: copying a file into app storage and marking
 * it executable, or letting the user pick one from a list or a file chooser. The pick methods
 * report through a DeferredHandler: the list posts code 768 with an absolute path, while the file
 * chooser is given code 769 to report with.
 */
package com.beldano.android.chessboard.engine;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Message;
import android.widget.Toast;

import com.beldano.android.resources.R;
import com.beldano.android.ui.BaseFragment;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.ui.filechooser.AlertDialogFragment;
import com.beldano.android.ui.filechooser.FileChooserDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class EngineUtils
{

    /**
     * Copies the file at engineUri into the app's files directory under its last path segment,
     * runs chmod 744 (owner read/write/execute, others read) on the copy and returns the copy's
     * path; any exception is printed and yields an empty string. The same string is parsed as a
     * URI for the name and opened directly as a file path.
     */
    public static String copyEngine(Context context, String engineUri)
    {
        String filename = "";
        try {
            filename = new File(Uri.parse(engineUri).getLastPathSegment()).getName();
            File destFile = new File(context.getFilesDir(), filename);
            FileInputStream fis = new FileInputStream(engineUri);
            // Nested try/finally blocks close the output and then the input even when the copy
            // fails partway.
            try {
                OutputStream dest = new FileOutputStream(destFile);
                try {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) > 0)
                    {
                        dest.write(buffer, 0, bytesRead);
                    }
                } finally {
                    dest.close();
                }
            } finally {
                fis.close();
            }
            // The shell output is discarded; only the copy's path is returned.
            execShell(new String[] { "/system/bin/chmod", "744", destFile.getPath() });
            return destFile.getPath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Runs the command, reads all of its standard output before waitFor so the child does not
     * block on a full pipe, and returns the text; any exception gives null.
     */
    private static String execShell(String[] cmd) {
        try {
            java.lang.Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            int bytesRead = 0;
            char[] buffer = new char[4096];
            StringBuilder output = new StringBuilder();
            while ((bytesRead = reader.read(buffer)) > 0) {
                output.append(buffer, 0, bytesRead);
            }
            reader.close();
            p.waitFor();
            return output.toString();
        } catch(Exception ex) {
        }
        return null;
    }

    private static String execShell(String cmd) {
        try {
            java.lang.Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            int bytesRead = 0;
            char[] buffer = new char[4096];
            StringBuilder output = new StringBuilder();
            while ((bytesRead = reader.read(buffer)) > 0) {
                output.append(buffer, 0, bytesRead);
            }
            reader.close();
            p.waitFor();
            return output.toString();
        } catch(Exception ex) {
        }
        return null;
    }

    public static void chooseUciEngine(BaseFragment parent, final DeferredHandler handler)
    {
        final Context context = parent.getContext();
        final ArrayList<com.b.a.a.a_2> engines = new com.b.a.a.b(context).a();

        if (engines.size() == 0) {
            Toast.makeText(context, context.getString(R.string.engine_no_uci_found),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Labels are built in list order, so the index the dialog passes to onClick maps
            // straight back to the same entry.
            CharSequence[] names = new CharSequence[engines.size()];
            for (int i = 0; i < engines.size(); i++) {
                names[i] = engines.get(i).a();
            }

            parent.showDialog(new AlertDialogFragment().setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    com.b.a.a.a_2 engineInfo = engines.get(which);

                    // On IOException nothing is posted, but the dialog is still dismissed.
                    try {
                        File executable = engineInfo.a(context.getContentResolver(),
                                context.getFilesDir());
                        Message.obtain(handler, 768,
                                executable.getAbsolutePath()).sendToTarget();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            }), "choose_uci_engine");
        }
    }

    public static void chooseEngineManually(BaseFragment parent, DeferredHandler handler)
    {
        // The chooser gets the handler and code 769 and reports the pick itself; this method
        // returns at once.
        FileChooserDialog fcd = FileChooserDialog.newInstance(
                parent.getString(R.string.engine_select_file), 769);
        fcd.setHandler(handler);
        parent.showDialog(fcd, "choose_engine_manual");
    }

}
