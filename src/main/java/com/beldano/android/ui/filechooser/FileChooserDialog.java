/*
 * Lets the user browse folders under external storage, or under the system root directory when the
 * external storage path does not exist, and on OK sends the chosen folder path with an action code
 * to the dialog's handler. createView builds the folder list and a path bar of tappable segments,
 * then fills both. Tapping a list row descends into that folder and appends one segment, while
 * tapping a segment clears the bar, rebuilds it for that folder and lists it. currentPath is
 * shared by both listeners and read by sendResult. Listing needs storage permission; when it is
 * missing a request is made and onRequestPermissionsResult lists the folder once it is granted.
 */
package com.beldano.android.ui.filechooser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beldano.lib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

/**
 *
 * This is the base class for file saving or loading dialogs derived from
 * {@link AlertDialogFragment}.
 *
 */
public class FileChooserDialog extends AlertDialogFragment {

  protected ListView folderList;
  protected EditText fileNameField;
  protected TextView pathView;
  protected int actionCode;
  /**
   * Absolute path of the folder being listed; changed by row and segment taps and sent as the
   * result.
   */
  private String currentPath;
  private String storageRoot;
  /**
   * Backed by entries, so clear, add and sort on the adapter change that cached list.
   */
  private ArrayAdapter<FileItem> adapter;
  /** File and folder list cache. */
  private ArrayList<FileItem> entries = new ArrayList<>();
  /** Platform-specific separator of elements in path presentation. */
  private static final String pathSeparator = " " + File.separator + " ";
  /** Comparator that places folders to the top of the list. */
  private static final Comparator<FileItem> folderFirstComparator = new Comparator<FileItem>() {
    @Override
    public int compare(FileItem lhs, FileItem rhs) {
      // Folders sort before files, then names compare without case, e.g. folder "zip" precedes
      // file "a.txt", and "docs" precedes "Music".
      if (lhs.isDirectory && !rhs.isDirectory)
        return -1;
      else if (!lhs.isDirectory && rhs.isDirectory)
        return 1;
      return lhs.name.compareToIgnoreCase(rhs.name);
    }
  };
  /** Label to show in empty folder. */
  private static String emptyLabel;
  /** Label to show in the start directory for the storage root. */
  private static String rootLabel;

  /**
   * Creates custom file chooser dialog.
   *
   * @param title The title to display
   * @param actionCode The action code which is sent along with file path in message sent
   *                   from {@link #sendResult()} method.
   */
  public static FileChooserDialog newInstance(String title, int actionCode) {
    // The "title" and "action_code" arguments are read back in onCreateDialog and createView.
    FileChooserDialog dialog = new FileChooserDialog();
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putInt("action_code", actionCode);
    dialog.setArguments(args);
    return dialog;
  }

  /**
   * When the permission is missing, the request (code 1001) is started and false is returned at
   * once, so the caller skips listing; the answer arrives in onRequestPermissionsResult.
   */
  private boolean hasStoragePermission() {
    boolean result = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
    if (!result) {
      String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

      requestPermissions(permissions, 1001);
    }
    return result;
  }

  @Override
  @SuppressLint("InflateParams")
  public View createView() {
    actionCode = getArguments().getInt("action_code");

    // These labels are static, so every instance shares the last values set; PathSpan also
    // compares against rootLabel.
    emptyLabel = getString(R.string.dialog_export_empty);
    rootLabel = getString(R.string.dialog_export_root);

    View container = getActivity().getLayoutInflater().inflate(R.layout.dialog_file_chooser, null);
    storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    if (!new File(storageRoot).exists())
      storageRoot = Environment.getRootDirectory().getAbsolutePath();
    currentPath = storageRoot;
    adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, entries);
    folderList = (ListView) container.findViewById(R.id.file_chooser_folders);
    folderList.setAdapter(adapter);
    folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The empty-folder placeholder row carries emptyLabel as its name, so tapping it does
        // nothing.
        if (!adapter.getItem(position).name.equals(emptyLabel)) {
          // The item's toString gives its name, e.g. "/storage/emulated/0" plus "Music" becomes
          // "/storage/emulated/0/Music".
          currentPath += File.separator + adapter.getItem(position);
          appendPathSpan(new File(currentPath), pathSeparator);
          refreshList(currentPath);
        }
      }
    });
    fileNameField = (EditText) container.findViewById(R.id.file_chooser_filename);
    pathView = (TextView) container.findViewById(R.id.file_chooser_path);
    // Without a LinkMovementMethod the ClickableSpans in the path bar would not react to taps.
    pathView.setMovementMethod(LinkMovementMethod.getInstance());
    updatePath(currentPath);
    refreshList(currentPath);
    return container;
  }

  protected void appendPathSpan(File file, String separator) {
    // Only the name after the separator is clickable: with " / " and "Music" the span covers
    // characters 3 to 8.
    SpannableString span = SpannableString.valueOf(separator + file.getName());
    span.setSpan(new PathSpan(file.getAbsolutePath()),
        separator.length(), separator.length() + file.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    pathView.append(span);
  }

  /**
   * Without permission nothing changes and the old rows stay. listFiles returns null when the path
   * is not a readable directory, which counts as empty; a placeholder then becomes the only row.
   */
  protected void refreshList(String dirName) {
    if (hasStoragePermission()) {
      File dir = new File(dirName);
      File[] files = dir.listFiles();
      boolean isEmpty = true;

      adapter.clear();
      if (files != null && files.length > 0) {
        for (File file : files) {
          // When acceptsFile returns false only directories are listed.
          if (acceptsFile() || file.isDirectory()) {
            isEmpty = false;
            adapter.add(new FileItem(file.getName(), file.isDirectory()));
          }
        }
      }
      if (isEmpty)
        adapter.add(new FileItem(emptyLabel, true));
      adapter.sort(folderFirstComparator);
    }
  }

  /**
   * Sends the current path with the action code to the dialog's handler.
   */
  protected void sendResult() {
    // The action code becomes the message's what field and the current path string its obj.
    Message.obtain(handler, actionCode, getCurrentPath()).sendToTarget();
  }

  /**
   * Updates the path presentation in the text view.
   *
   * @param path The path to show.
   */
  protected void updatePath(String path) {
    // Appends to pathView, so callers clear it first. E.g. with root "/storage/emulated/0" and
    // path "/storage/emulated/0/Music/Rock": start is 20, the root span is added, the separator at
    // 25 adds "Music", and the full path adds "Rock".
    int start = 0;
    int sepPos;
    int nextSepPos;

    if (path.contains(storageRoot)) {
      start = path.indexOf(storageRoot) + 1 + storageRoot.length();
      addRootSpan();
    }
    sepPos = path.indexOf(File.separator, start);
    if (!path.equals(storageRoot)) {
      while (sepPos >= 0) {
        // A separator at position 0 starts an absolute path outside the root and would give a
        // segment with an empty name, so it is skipped.
        if (sepPos > 0)
          appendPathSpan(new File(path.substring(0, sepPos)), pathSeparator);
        nextSepPos = path.indexOf(File.separator, sepPos + 1);
        sepPos = nextSepPos;
      }
      appendPathSpan(new File(path), pathSeparator);
    }
  }

  protected String getCurrentPath() {
    return currentPath;
  }

  /**
   * Override to indicate file type filter in derived classes.
   * @return Returns true if files are listed along with folders.
   */
  protected boolean acceptsFile() {
    return true;
  }

  protected void addRootSpan() {
    // The root span stores the label itself as its path, which PathSpan.onClick recognises to
    // return to storageRoot.
    String text = rootLabel;
    SpannableString span = SpannableString.valueOf(text);
    span.setSpan(new PathSpan(text), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    pathView.append(span);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Title and buttons must be set before the superclass builds the dialog; OK sends the result,
    // and Cancel has no listener.
    setTitle(getArguments().getString("title"));
    setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        sendResult();
      }
    });
    setNegativeButton(getString(R.string.button_cancel), null);
    return super.onCreateDialog(savedInstanceState);
  }

  /**
   * toString returns the name so simple_list_item_1 rows show it.
   */
  private static class FileItem {
    public String name;
    public boolean isDirectory;

    public FileItem(String name, boolean isDirectory) {
      this.name = name;
      this.isDirectory = isDirectory;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Non-static so a tap can reset pathView, currentPath and the list of the owning dialog.
   */
  private class PathSpan extends ClickableSpan {
    private String path;

    public PathSpan(String path) {
      this.path = path;
    }

    @Override
    public void onClick(View widget) {
      // Cleared because addRootSpan and updatePath only append.
      pathView.setText("");
      if (path.equals(rootLabel)) {
        currentPath = storageRoot;
        addRootSpan();
        refreshList(storageRoot);
      } else {
        currentPath = path;
        updatePath(path);
        refreshList(path);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Only code 1001 from hasStoragePermission is handled here, listing the folder if the first
    // permission was granted.
    switch (requestCode) {
      case 1001:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          refreshList(currentPath);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

}
