/*
 * Lists the user's ignored logins, passed in as a serialized ArrayList, and turns the adapter's
 * per-row callbacks into handler messages carrying the login of the touched row. Remove and click
 * both send what 254 with the login in a bundle under "login", and differ only in arg1 (101 for
 * remove, 102 for click); the OK button closes the dialog.
 */
package com.beldano.android.chessplanet.ui.dialog.profile;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.adapter.IgnoreListAdapter;
import com.beldano.android.chessplanet.ui.dialog.CommonDialog;

import java.util.ArrayList;

public class IgnoreListDialog extends CommonDialog implements IgnoreListAdapter.ItemActionListener {

    /**
     * Null until onCreateView reads it from the arguments; the adapter is given this same list, so
     * the row positions it reports index straight into it.
     */
    private ArrayList<String> ignoreList;

    public static IgnoreListDialog newInstance(ArrayList<String> data) {
        IgnoreListDialog dialog = new IgnoreListDialog();
        Bundle args = new Bundle();
        args.putSerializable("ignore_list", data);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onItemRemove(int pos) {
        Bundle bundle = new Bundle();
        // The entry is not taken out of ignoreList here; only the message is sent.
        bundle.putString("login", ignoreList.get(pos));
        Message.obtain(handler, 254, 101, 0, bundle).sendToTarget();
    }

    @Override
    public void onItemClick(int pos) {
        Bundle bundle = new Bundle();
        bundle.putString("login", ignoreList.get(pos));
        Message.obtain(handler, 254, 102, 0, bundle).sendToTarget();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ignoreList = (ArrayList<String>) getArguments().getSerializable("ignore_list");
        setTitle2(R.string.profile_ignorelist);

        View view = inflater.inflate(R.layout.dialog_ignore_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.dialog_ignore_list_listview_list);
        listView.setAdapter(new IgnoreListAdapter(getActivity(), this, ignoreList));

        view.findViewById(R.id.dialog_ignore_list_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }
}
