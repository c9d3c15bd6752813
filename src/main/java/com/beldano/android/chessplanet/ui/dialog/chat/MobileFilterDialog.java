/*
 * Edits the mobile player-list filter. newInstance stores a serializable ListFilter in the
 * arguments, and onCreateView pre-fills five fields from it. The set button reads the fields back
 * into a new ListFilter, saves it through AppSettings and posts it to the inherited handler (what
 * 254, arg1 90) under "mobile_filter" before dismissing. The receiver gets the same object that
 * was just saved, so the persisted filter and the in-memory filter start out equal. Cancel
 * dismisses without saving anything.
 */
package com.beldano.android.chessplanet.ui.dialog.chat;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.CommonDialog;
import com.beldano.android.util.NumberUtils;
import com.beldano.c.model.ListFilter;

public class MobileFilterDialog extends CommonDialog {
	
	public static MobileFilterDialog newInstance(ListFilter listFilter) {
		MobileFilterDialog fragment = new MobileFilterDialog();
	    Bundle args = new Bundle();
	    args.putSerializable("mobile_filter", listFilter);
	    fragment.setArguments(args);
	    return fragment;		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ListFilter filter = (ListFilter) getArguments().getSerializable("mobile_filter");
		setTitle2(R.string.player_mobile_filter);		
        View dialogView = inflater.inflate(R.layout.dialog_mobile_filter, container, false);        
        
		final EditText minRatingEdit = (EditText) dialogView.findViewById(R.id.filter_min_rating);
        final EditText maxRatingEdit = (EditText) dialogView.findViewById(R.id.filter_max_rating);
        final EditText minNameEdit = (EditText) dialogView.findViewById(R.id.filter_min_name);
        final EditText maxNameEdit = (EditText) dialogView.findViewById(R.id.filter_max_name);
        final EditText maxLengthEdit = (EditText) dialogView.findViewById(R.id.filter_max_length);
        
        // A null filter leaves every field at its layout default instead of failing.
        if(filter != null) {
			// A negative rating is shown as the fixed bound instead of the raw value. For example,
			// minRating -1 displays "0" and maxRating -1 displays "4000".
			minRatingEdit.setText(filter.minRating >= 0 ? String.valueOf(filter.minRating) : "0");
	        maxRatingEdit.setText(filter.maxRating >= 0 ? String.valueOf(filter.maxRating) : "4000");
			minNameEdit.setText(String.valueOf(filter.minName));
			maxNameEdit.setText(String.valueOf(filter.maxName));
			maxLengthEdit.setText(String.valueOf(filter.maxLength));
		}        
        
        Button setButton = (Button) dialogView.findViewById(R.id.filter_set_data);
        setButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The bounds passed here, 0 and 4000, are the same ones used for pre-filling
				// above, so an untouched form keeps its shown limits.
				int minRating = NumberUtils.atLeast(minRatingEdit.getText().toString(),0);
				int maxRating = NumberUtils.atMost(maxRatingEdit.getText().toString(),4000);
				// An empty field gives the empty string, so the name bounds are never null.
				String minName = (!minNameEdit.getText().toString().equals("")) ? minNameEdit.getText().toString() : "";
				String maxName = (!maxNameEdit.getText().toString().equals("")) ? maxNameEdit.getText().toString() : "";
				// The length field is parsed with 200 as the second argument to parseIntOrDefault.
				int maxLength = NumberUtils.parseIntOrDefault(maxLengthEdit.getText().toString(), 200);
				ListFilter listFilter = new ListFilter(minRating, maxRating, minName, maxName, maxLength);
				// The filter is persisted before the message is posted, so the receiver can
				// already read it back from settings.
				AppSettings.setListFilter(getActivity(), listFilter);
				Bundle data = new Bundle();
				data.putSerializable("mobile_filter", listFilter);
				Message.obtain(handler, 254, 90, 0, data).sendToTarget();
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
