/*
 * A dialog preference listing rows that pair a label and a drawable, both loaded from array
 * resources named in XML attributes, and storing the chosen row's index as a string under the
 * preference key. Tapping a row sets selectedIndex and dismisses the dialog. onDialogClosed then
 * saves the index and shows that row's icon and label as the preference's icon and summary. The
 * two lists may differ in length, and a row past the end of one list hides that part.
 */
package com.beldano.android.ui.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.beldano.android.AppPreferences;
import com.beldano.lib.R;

import java.util.ArrayList;
import java.util.Collections;

public class PreviewListPreference extends DialogPreference {

  private class PreviewAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      // E.g. 3 labels and 5 previews give 5 rows, the last two icon-only.
      return Math.max(previews.size(), labels.size());
    }

    @Override
    public Object getItem(int i) {
      // No item objects; the click handler uses only the position.
      return null;
    }

    @Override
    public long getItemId(int i) {
      return 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
      // Reuses a recycled row when the list passes one.
      if (view == null) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(R.layout.preference_preview_list_row, parent, false);
      }
      CheckedTextView titleView = (CheckedTextView) view.findViewById(R.id.title);

      // The check mark tracks the index the preference currently holds.
      titleView.setChecked(index == selectedIndex);
      if (index < labels.size()) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(labels.get(index));
      } else {
        titleView.setVisibility(View.GONE);
      }
      ImageView iconView = (ImageView) view.findViewById(R.id.icon);

      if (index < previews.size()) {
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(previews.get(index));
      } else {
        iconView.setVisibility(View.GONE);
      }
      return view;
    }
  }

  protected final ArrayList<String> labels = new ArrayList<>();
  protected final ArrayList<Drawable> previews = new ArrayList<>();
  private int selectedIndex = -1;

  public PreviewListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadLabels(context, attrs);
    loadPreviews(context, attrs);
    // Reads the stored string, default "0"; an index past every row, e.g. "7" with 5 rows, is
    // reset to 0 and saved.
    selectedIndex = Integer.valueOf(AppPreferences.getPreferences(getContext()).getString(getKey(), "0"));
    if (selectedIndex >= Math.max(labels.size(), previews.size())) {
      selectedIndex = 0;
      savePreference();
    }
    // No OK button, since tapping a row both chooses and closes.
    setPositiveButtonText(null);
  }

  private void savePreference() {
    SharedPreferences.Editor e = AppPreferences.getPreferences(getContext()).edit();

    e.putString(getKey(), String.valueOf(selectedIndex));
    e.apply();
  }

  private void loadLabels(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreviewListPreference);
    // -1 means the attribute is absent, so the list stays empty.
    int resId = a.getResourceId(R.styleable.PreviewListPreference_labels, -1);

    if (resId >= 0) {
      String[] s = context.getResources().getStringArray(resId);

      Collections.addAll(labels, s);
    }
    a.recycle();
  }

  protected void loadPreviews(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreviewListPreference);
    int resId = a.getResourceId(R.styleable.PreviewListPreference_previews, -1);

    if (resId >= 0) {
      // Drawables are copied out before the array is recycled.
      TypedArray images = context.getResources().obtainTypedArray(resId);

      for (int i = 0; i < images.length(); i++)
        previews.add(images.getDrawable(i));
      images.recycle();
    }
    a.recycle();
  }

  @SuppressLint("InflateParams")
  @Override
  protected View onCreateDialogView() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.preference_preview_list, null);
    ListView list = (ListView) view.findViewById(R.id.list);

    list.setAdapter(new PreviewAdapter());
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        selectedIndex = index;
        // Dismissing triggers onDialogClosed, which saves whatever positiveResult is.
        getDialog().dismiss();
      }
    });
    return view;
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    View view = super.onCreateView(parent);

    // Bounds checks cover an index valid for only one of the two lists.
    if (selectedIndex < previews.size())
      setIcon(previews.get(selectedIndex));
    else
      setIcon(null);
    if (selectedIndex < labels.size())
      setSummary(labels.get(selectedIndex));
    else
      setSummary(null);
    return view;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    // Also runs on cancel, saving the unchanged index.
    savePreference();
    setIcon(selectedIndex < previews.size() ? previews.get(selectedIndex) : null);
    setSummary(selectedIndex < labels.size() ? labels.get(selectedIndex) : null);
    // Redraws the preference row with the new icon and summary.
    notifyChanged();
  }

}
