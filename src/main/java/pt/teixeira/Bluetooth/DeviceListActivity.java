package pt.teixeira.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import pt.teixeira.Util;

/**
 * Lists the paired devices and those a discovery finds. A tap returns RESULT_OK with the device's
 * MAC under EXTRA_DEVICE_ADDRESS; backing out returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener {
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_FULL_SCREEN = "full_screen";

	private BluetoothAdapter mBtAdapter = null;
	private DeviceAdapter mPairedDevices = null;
	private DeviceAdapter mNewDevices = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		if (getIntent().getBooleanExtra(EXTRA_FULL_SCREEN, false))
			Util.updateFullscreenStatus(true, this);

		// Backing out picks no device
		setResult(Activity.RESULT_CANCELED);

		mPairedDevices = new DeviceAdapter(R.string.none_paired);
		mNewDevices = new DeviceAdapter(R.string.none_found);
		ListView pairedList = (ListView)findViewById(R.id.paired_devices);
		pairedList.setAdapter(mPairedDevices);
		pairedList.setOnItemClickListener(this);
		ListView newList = (ListView)findViewById(R.id.new_devices);
		newList.setAdapter(mNewDevices);
		newList.setOnItemClickListener(this);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices())
			mPairedDevices.add(device);
		mPairedDevices.showEmpty();

		// Scan for the devices not yet paired
		setTitle(R.string.scanning);
		mBtAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BluetoothDevice device = ((DeviceAdapter)parent.getAdapter()).getItem(position);
		if (device == null) return; // the "none" row
		mBtAdapter.cancelDiscovery();

		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// paired ones are listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED && mNewDevices.getPosition(device) < 0)
					mNewDevices.add(device);
			} else {
				setTitle(R.string.select_device);
				mNewDevices.showEmpty();
			}
		}
	};

	/** Rows of device_name: the name over the MAC; a null item is the "none" row. */
	private class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {
		private final int mmNoneText;

		DeviceAdapter(int noneText) {
			super(DeviceListActivity.this, R.layout.device_name);
			mmNoneText = noneText;
		}

		void showEmpty() {
			if (getCount() == 0) add(null);
		}

		@Override
		public void add(BluetoothDevice device) {
			if (device != null && getCount() == 1 && getItem(0) == null) remove(null);
			super.add(device);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.device_name, parent, false);
			BluetoothDevice device = getItem(position);
			((TextView)row.findViewById(R.id.deviceName)).setText(device == null ? getString(mmNoneText) : device.getName());
			((TextView)row.findViewById(R.id.deviceMac)).setText(device == null ? "" : device.getAddress());
			return row;
		}
	}
}
