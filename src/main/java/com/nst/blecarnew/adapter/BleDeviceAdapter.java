/*
 * Feeds a list view one row per entry of the caller's MyDevice list. Each row is a reused or newly
 * inflated item_device row, filled with the device's name, its address and its selection mark.
 */
package com.nst.blecarnew.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nst.blecarnew.model.MyDevice;
import com.solvorio.blesizhou2.R;

import java.util.List;

/** A row per device: its name, its MAC and a check mark shown while it is selected. */
public class BleDeviceAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, so changes the caller makes to this list show up in later counts and
	 * rows.
	 */
	private List<MyDevice> devices;

	public BleDeviceAdapter(Context context, List<MyDevice> devices) {
		this.context = context;
		this.devices = devices;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it moves with the row whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
		}
		MyDevice device = devices.get(position);
		((TextView) convertView.findViewById(R.id.item_name)).setText(device.getName());
		((TextView) convertView.findViewById(R.id.item_mac)).setText(device.getAddress());
		// INVISIBLE keeps the mark's space in the layout, so rows keep the same width whether
		// selected or not.
		convertView.findViewById(R.id.item_check).setVisibility(device.isSelected() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
