/*
 * Backs a list of scanned BLE devices, showing one row per device with its name. addDevice skips a
 * device already in the list, so repeated scan results give one row each. A device with a null or
 * empty name gets the fixed fallback label instead. addDevice and clear only change the list, so
 * the caller must call notifyDataSetChanged for the rows to update.
 */
package com.melvirix.ecard.screen;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.sdk.device.BleDevice;

import java.util.ArrayList;

public class BluetoothListAdapter extends BaseAdapter {
	private Context mContext;
 	private ArrayList<BleDevice> mData = new ArrayList<BleDevice>();
 	private LayoutInflater inflater;
 	
	/**
	 * The context must be an Activity, since the cast to get the LayoutInflater throws a
	 * ClassCastException otherwise.
	 */
	public BluetoothListAdapter(Context context){
		mContext = context;
		inflater = ((Activity) mContext).getLayoutInflater();
	}

	public void addDevice(BleDevice bleDevice) {
		// The duplicate check uses BleDevice.equals, so two objects count as the same device only
		// if equals says so.
		if(!mData.contains(bleDevice)) {
			mData.add(bleDevice);
		}
	}
	
	public void clear() {
		mData.clear();
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}


	@Override
	public BleDevice getItem(int i) {
		return mData.get(i);
	}
	
	@Override
	public long getItemId(int i){
		// The row id is the position itself and is not stable across clear and re-adds.
		return i;
	}
	 
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		// General ListView optimization code.
		if (view == null) {
			viewHolder = new ViewHolder();
			// The row layout must contain a TextView with android.R.id.text1, which the holder
			// looks up once here and then reuses via the tag.
			view = inflater.inflate(R.layout.ble_list_item, null);
			viewHolder.deviceName = (TextView) view.findViewById(android.R.id.text1);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		BleDevice device = getItem(position);
		final String deviceName = device.name;
		// Both a null and an empty name fall through to the fallback label.
		if (deviceName != null && deviceName.length() > 0)
			viewHolder.deviceName.setText(deviceName);
		else
			viewHolder.deviceName.setText("알 수 없는 장치");
		return view;
	}
	 
	static class ViewHolder {
		TextView deviceName;
		TextView deviceRssi;
	}
}
