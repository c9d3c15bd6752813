/*
 * Builds an AlertDialog from options collected through chainable setters, each of which stores a
 * value and returns this. onCreateDialog passes only the options that were set to
 * AlertDialog.Builder. It adds a custom view if createView returns one and makes the frame
 * translucent when alpha differs from 0xFF. Options are read from fields when the dialog is
 * created, so they must be set before it is shown.
 */
package com.beldano.android.ui.filechooser;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

/**
 * Default implementation of AppDialog based on AlertDialog with reasonable set of options.
 */
public class AlertDialogFragment extends AppDialog {

    /**
     * -1 means no icon; onCreateDialog skips setIcon for it.
     */
    private int iconResId = -1;
    private CharSequence title = null;
    private CharSequence message = null;
    private ButtonOption positiveButton = null;
    private ButtonOption negativeButton = null;
    private ButtonOption neutralButton = null;
    private DialogInterface.OnCancelListener cancelListener = null;
    private ItemList items = null;
    private ListAdapter adapter = null;
    private DialogInterface.OnClickListener adapterListener = null;
    /**
     * 0xFF is fully opaque and leaves the default window background in place.
     */
    private int alpha = 0xFF;

    private void applyAlpha(Dialog dialog) {
        try {
            // Picks the dark or light holo frame from the night-mode bits of the current
            // configuration.
            int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean isNight = (currentNightMode == Configuration.UI_MODE_NIGHT_YES);
            // mutate gives this dialog its own drawable state, so setting alpha does not change
            // the same frame resource where it is used elsewhere.
            Drawable dialogBg = ContextCompat.getDrawable(getActivity(), isNight ? android.R.drawable.dialog_holo_dark_frame : android.R.drawable.dialog_holo_light_frame).mutate();
            dialogBg.setAlpha(alpha);
            dialog.getWindow().setBackgroundDrawable(dialogBg);
        } catch (Resources.NotFoundException ignored) {
        }
    }

    /**
     * Hook for subclasses to supply a content view; null means the dialog gets no custom view.
     */
    public View createView() {
        return null;
    }

    /**
     * Allows semi transparency of the dialog
     * @param alpha level, 0 - transparent and 255 - fully opaque
     */
    public AlertDialogFragment setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    public AlertDialogFragment setCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
        return this;
    }

    public AlertDialogFragment setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        this.adapter = adapter;
        adapterListener = listener;
        return this;
    }

    public AlertDialogFragment setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public AlertDialogFragment setPositiveButton(String title, DialogInterface.OnClickListener listener) {
        positiveButton = new ButtonOption(title, listener);
        return this;
    }

    /**
     * Displays items as a list of items in an alert dialog box.
     * @param items The list of items to be shown.
     * @param listener defines actions performed when item is clicked
     */
    public AlertDialogFragment setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        // Only stored here; the list reaches the builder when the dialog is created.
        this.items = new ItemList(items, listener);
        return this;
    }

    public AlertDialogFragment setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public AlertDialogFragment setNegativeButton(String title, DialogInterface.OnClickListener listener) {
        negativeButton = new ButtonOption(title, listener);
        return this;
    }

    public AlertDialogFragment setNeutralButton(String title, DialogInterface.OnClickListener listener) {
        neutralButton = new ButtonOption(title, listener);
        return this;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The caller's cancel listener runs before the superclass handling.
        if (cancelListener != null) cancelListener.onCancel(dialog);
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when AppDialog's onCreate
        // runs.
        applyStyle = false;
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (iconResId != -1) builder.setIcon(iconResId);
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        if (positiveButton != null) builder.setPositiveButton(positiveButton.label, positiveButton.listener);
        if (negativeButton != null) builder.setNegativeButton(negativeButton.label, negativeButton.listener);
        if (neutralButton != null) builder.setNeutralButton(neutralButton.label, neutralButton.listener);
        if (items != null) builder.setItems(items.items, items.listener);
        if (adapter != null) builder.setAdapter(adapter, adapterListener);
        View contentView = createView();
        if (contentView != null) builder.setView(contentView);
        Dialog dialog = builder.create();
        // Example: after setAlpha(128) the frame is drawn at about half opacity; with the default
        // 0xFF, applyAlpha is never called.
        if (alpha != 0xFF) applyAlpha(dialog);
        return dialog;
    }

    /**
     * Pairs a button label with the click listener handed to the builder.
     */
    private static class ButtonOption {

        public final String label;
        public final DialogInterface.OnClickListener listener;

        public ButtonOption(String label, DialogInterface.OnClickListener listener) {
            this.label = label;
            this.listener = listener;
        }
    }

    /**
     * Holds the list items together with the listener called when one is clicked.
     */
    private static class ItemList {

        public final CharSequence[] items;
        public final DialogInterface.OnClickListener listener;

        public ItemList(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.listener = listener;
        }
    }
}
