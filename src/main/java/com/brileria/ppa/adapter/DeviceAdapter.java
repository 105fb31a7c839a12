/*
 * Adapts a list of EntityDevice to a ListView using the platform's two-line row, with the name on
 * the first line and the address on the second. The list is held, not copied, so changes to it
 * appear once the adapter is notified.
 */
package com.brileria.ppa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brileria.ppa.entity.EntityDevice;

import java.util.List;

/**
 * Rows of the device list: name above address.
 */
public class DeviceAdapter extends BaseAdapter {
    private final Context context;
    private final List<EntityDevice> list;

    public DeviceAdapter(Context context, List<EntityDevice> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row only when the ListView has none to recycle; a recycled row just gets
        // new text.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        EntityDevice device = list.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
        return convertView;
    }
}
