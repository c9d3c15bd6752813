/*
 * Displays a list of login strings, one row each, with the login text and a remove button. Rows
 * are recycled through a cached ViewHolder stored in the row's tag. Taps are forwarded to the
 * ItemActionListener given at construction. A remove tap also drops that login from the adapter's
 * own list.
 */
package com.beldano.android.chessplanet.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldano.android.chessplanet.R;

import java.util.List;

public class IgnoreListAdapter extends ArrayAdapter<String> {

    /**
     * Callbacks receive the adapter position of the tapped row.
     */
    public interface ItemActionListener {
        public void onItemClick(int position);
        public void onItemRemove(int position);
    }

    private ItemActionListener listener;

    public IgnoreListAdapter(Context context, ItemActionListener listener, List<String> logins) {
        super(context, android.R.layout.simple_list_item_1, logins);
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A new row is inflated only when there is no recycled view; otherwise its cached holder
        // is reused.
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.widget_ignore_list_item, parent, false);
            holder = new ViewHolder();
            holder.loginView = (TextView) convertView.findViewById(R.id.widget_ignore_list_item_textview_login);
            holder.removeButton = (ImageView) convertView.findViewById(R.id.widget_ignore_list_item_button_remove);
            convertView.setTag(holder);

        } else
            holder = (ViewHolder) convertView.getTag();

        holder.loginView.setText(getItem(position));

        // Click listeners are reset on every bind, because a recycled row may have last shown a
        // different position.
        holder.loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position);
            }
        });

        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told first, while the item is still at that position, and then
                // the item is removed by value. With duplicate logins, the first equal entry goes.
                listener.onItemRemove(position);
                remove(getItem(position));
            }
        });

        return convertView;
    }

    private class ViewHolder {
        public TextView loginView;
        public ImageView removeButton;
    }
}
