/*
 * Lets the user pick a text size with a slider and previews it in a WebView. Slider progress maps
 * linearly onto minSize..maxSize, the saved size maps back to progress when the dialog opens, and
 * each slider move rebuilds the preview HTML from the notation style template. The size is written
 * as an int under the preference key only when the dialog closes with a positive result; a stored
 * 0 is read as "nothing saved" and replaced by the board's default text size.
 */
package com.beldano.android.chessboard.ui.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.beldano.android.AppPreferences;
import com.beldano.android.chessboard.BoardSettings;
import com.beldano.android.chessboard.settings.LibrarySettings;
import com.beldano.android.resources.R;
import com.beldano.android.util.TextLoader;

/**
 * Preference for setting text size using slider bar
 */
public class TextSizePreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    protected int minSize = 0;
    protected int maxSize = 0;
    private SeekBar seekBar;
    private WebView webView;
    private String styleTemplate;

    public TextSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The limits come from SeekPreference XML attributes, falling back to 8 and 40 when they
        // are absent.
        TypedArray styleAttr = context.obtainStyledAttributes(attrs, R.styleable.SeekPreference);
        minSize = styleAttr.getInteger(R.styleable.SeekPreference_minValue, 8);
        maxSize = styleAttr.getInteger(R.styleable.SeekPreference_maxValue, 40);
        styleAttr.recycle();

        // The style template is loaded once here and reused for every preview.
        styleTemplate = LibrarySettings.getSettings().loadNotationStyles(getContext());
    }

    // translate slider bar progress to text size
    private int progressToSize() {
        // Integer arithmetic, e.g. min 8, max 40 and progress 50 give 8 + 50*32/100 = 24.
        return minSize + seekBar.getProgress() * (maxSize - minSize) / 100;
    }

    // restore saved value or default size, if nothing is saved
    private int getSavedSize(Context context) {
        int s = AppPreferences.getPreferences(context).getInt(getKey(), 0);
        // A zero value, including the getInt fallback for a missing key, means no size has been
        // saved.
        return s == 0 ? BoardSettings.getDefaultTextSize(context) : s;
    }

    // display preview with the text size currently selected on the slider bar
    private void updatePreview(int progress) {
        // The size is read from the slider through progressToSize rather than from the progress
        // argument, and it replaces the %%NOTATION_TEXT_SIZE%% placeholder in the template.
        String html = "<style>" + styleTemplate.replace("%%NOTATION_TEXT_SIZE%%", Integer.toString(progressToSize())) + "</style><body>" +
                "<span class=\"long_com\">White mates</span><br/>" +
                "<span id=\"start\">[...] </span>" +
                "<span class =\"level_0\">1. Ng5!+ Kh6 2. Rh8+ Bxh8 3. Kg8 Nd6 4. Kxh8 Nf5 5. Nf7#</span>" +
                "</body>";

        TextLoader.loadHtml(webView, html);
    }

    private void saveValue() {
        SharedPreferences.Editor editor = AppPreferences.getPreferences(getContext()).edit();
        // Stores the size in points rather than the slider progress, so readers of the key get a
        // usable size directly.
        editor.putInt(getKey(), progressToSize());
        editor.apply();
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View parent = inflater.inflate(R.layout.preference_text_size, null);
        seekBar = (SeekBar) parent.findViewById(R.id.seek_bar);
        webView  = (WebView) parent.findViewById(R.id.web);
        seekBar.setOnSeekBarChangeListener(this);
        // Inverse of progressToSize, e.g. a saved 24 with limits 8..40 gives (24-8)*100/32 = 50.
        seekBar.setProgress((getSavedSize(getContext()) - minSize) * 100 / (maxSize - minSize));
        // Called directly because SeekBar reports onProgressChanged only when the progress
        // actually changes, so without this a progress of 0 would leave the preview empty.
        updatePreview(seekBar.getProgress());
        return parent;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(positiveResult)
            saveValue();
        // Runs on cancel too, so the summary is refreshed either way.
        notifyChanged(); // renew summary
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updatePreview(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
