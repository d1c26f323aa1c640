/*
 * Backs a list of scanned devices. addDevice appends a device unless one with the same address is
 * already listed. getView fills a recycled or new row with the name and address, and clear empties
 * the list for a new scan. Item ids are simply positions.
 */
package zff.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldelix.massager.R;

import java.util.ArrayList;

/**
 * The devices found by a scan, one row each with the device's name and address.
 */
public class LeDeviceListAdapter extends BaseAdapter {

	private ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();
	private LayoutInflater mInflator = null;

	public LeDeviceListAdapter(Context context) {
		mInflator = LayoutInflater.from(context);
	}

	/**
	 * Returns false for a device that is listed already (same address).
	 */
	public boolean addDevice(BluetoothDevice device) {
		// Linear search comparing address strings rather than objects, so repeated advertisements
		// of one device keep a single row.
		for (BluetoothDevice listed : mLeDevices) {
			if (listed.getAddress().equals(device.getAddress())) {
				return false;
			}
		}
		mLeDevices.add(device);
		return true;
	}

	public BluetoothDevice getDevice(int position) {
		return mLeDevices.get(position);
	}

	public void clear() {
		mLeDevices.clear();
	}

	@Override
	public int getCount() {
		return mLeDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return mLeDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions shift after clear, so an id is only meaningful for the current list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as is; both texts are set on every call, so no values from an
		// earlier device remain.
		if (view == null) {
			view = mInflator.inflate(R.layout.listitem_device, parent, false);
		}

		BluetoothDevice device = mLeDevices.get(position);
		((TextView) view.findViewById(R.id.device_name)).setText(device.getName());
		((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
		return view;
	}
}
