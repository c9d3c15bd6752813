/*
 * Serves a string-array resource, read once in the constructor, as list rows. Each row shows one
 * string in a recycled view. An item's id is its position.
 */
package com.beldano.android.chessplanet.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldano.android.chessplanet.R;

public class StringArrayAdapter extends BaseAdapter {

    private Context context;
    private String[] items;

    public StringArrayAdapter(Context context, int resourceId) {
        this.context = context;
        // resourceId must name a string-array. Later resource changes are not picked up.
        this.items   = context.getResources().getStringArray(resourceId);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The array never changes after construction, so position-based ids stay stable.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.widget_simple_list_item, parent, false);
            holder = new ViewHolder();
            // The inflated layout must contain a TextView with the platform title id. Otherwise
            // setText below fails on null.
            holder.titleView = (TextView) convertView.findViewById(android.R.id.title);
            convertView.setTag(holder);

        } else
            holder = (ViewHolder) convertView.getTag();

        holder.titleView.setText((String) getItem(position));
        return convertView;
    }

    private class ViewHolder {

        TextView titleView;
    }
}
