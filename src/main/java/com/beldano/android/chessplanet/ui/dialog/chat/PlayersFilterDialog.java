/*
 * Edits the common player filter: a rating range plus a filter choice from a spinner. The current
 * values are loaded from AppSettings as an AccessRights and shown in the form. The set button
 * builds a new AccessRights from the form, saves it, posts it to the inherited handler (what 254,
 * arg1 80) under "common_filter_data" and dismisses. Cancel dismisses without saving.
 */
package com.beldano.android.chessplanet.ui.dialog.chat;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.CommonDialog;
import com.beldano.android.util.NumberUtils;
import com.beldano.c.model.AccessRights;

public class PlayersFilterDialog extends CommonDialog {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle2(R.string.player_common_filter);
		View dialogView = inflater.inflate(R.layout.dialog_players_filter, container, false);

        final Button setButton = (Button) dialogView.findViewById(R.id.filter_set_data);
        final EditText minRatingEdit = (EditText) dialogView.findViewById(R.id.filter_min_rating);
        final EditText maxRatingEdit = (EditText) dialogView.findViewById(R.id.filter_max_rating);
        final Spinner filterSpinner = (Spinner) dialogView.findViewById(R.id.players_filter);
        
        AccessRights ratingRange = AppSettings.getCommonRatingRange(getActivity());
        
        minRatingEdit.setText(String.valueOf(ratingRange.minValue));
        maxRatingEdit.setText(String.valueOf(ratingRange.maxValue));
        // The stored rights byte is used as the spinner position, so it must fall within the
        // spinner's entries.
        filterSpinner.setSelection(ratingRange.rights);
        
        setButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Bundle data = new Bundle();
				// The values 0 and 4000 are passed as the parse fallbacks for the two rating
				// fields.
				int minRating = NumberUtils.parseIntOrDefault(minRatingEdit.getText().toString(),0);
				int maxRating = NumberUtils.parseIntOrDefault(maxRatingEdit.getText().toString(),4000);
				// The selected item id is a long and is narrowed through int to byte. It
				// round-trips with setSelection above only while item ids equal positions and fit
				// in a byte.
				AccessRights accessRights = new AccessRights(minRating, maxRating, (byte)(int)filterSpinner.getSelectedItemId());
				AppSettings.setCommonRatingRange(getActivity(), accessRights);
				data.putSerializable("common_filter_data", accessRights);
				Message.obtain(handler, 254, 80, 0, data).sendToTarget();
				dismiss();				
			}
		});
        
        Button cancelButton = (Button) dialogView.findViewById(R.id.filter_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        return dialogView;
	}
}
