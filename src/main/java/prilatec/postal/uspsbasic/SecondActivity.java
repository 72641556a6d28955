/*
 * Builds a device list from bonded devices plus those reported by discovery, keeping labels and
 * addresses in two index-aligned lists. A tap stops discovery and opens an RFCOMM socket with
 * FunctionActivity.SPP_UUID on a worker thread, then hands the outcome to handler. On success
 * handler saves the address, name and exist_scale, raises Postal_Constant.flag_bluetooth and
 * finishes. On failure it shows an alert and keeps the list open. The receiver registered in
 * onCreate is released in onDestroy.
 */
package prilatec.postal.uspsbasic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import prilatec.postal.uspsbasic.Postal.Postal_Constant;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scale search: lists the paired and discovered Bluetooth devices. A tap connects to the chosen
 * device over RFCOMM into FunctionActivity.btSocket, stores it in App_config and returns 2222.
 */
public class SecondActivity extends Activity {

	BluetoothAdapter btAdapt;
	ListView lvDevices;
	LinearLayout layout_mess;
	ArrayAdapter<String> adtDevices;
	/**
	 * lstDevices holds the label shown in the list and lstAddress holds the address at the same
	 * index; AddDevice appends to both together, which lets a tapped position look up its address.
	 */
	List<String> lstDevices = new ArrayList<String>();
	List<String> lstAddress = new ArrayList<String>();
	ProgressDialog pro_dia;
	String bt_address, bt_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetoothlst);

		layout_mess = (LinearLayout) findViewById(R.id.layout_mess);
		Button btnsearch = (Button) findViewById(R.id.btnsearch);
		btnsearch.setOnClickListener(SearchDevices);
		lvDevices = (ListView) findViewById(R.id.lvDevices);
		adtDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lstDevices);
		lvDevices.setAdapter(adtDevices);
		lvDevices.setOnItemClickListener(ItemClickEvent);

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before the first search starts, so results from that search are not missed.
		registerReceiver(searchDevices, filter);

		btAdapt = BluetoothAdapter.getDefaultAdapter();
		// Runs a search as soon as the screen opens, as if the button had been pressed.
		SearchDevices.onClick(btnsearch);
	}

	private View.OnClickListener SearchDevices = new View.OnClickListener() {
		public void onClick(View v) {
			layout_mess.setVisibility(View.GONE);
			lstDevices.clear();
			lstAddress.clear();
			for (BluetoothDevice device : btAdapt.getBondedDevices()) {
				AddDevice(device);
			}
			adtDevices.notifyDataSetChanged();
			// A discovery already running is cancelled before a new one starts, so each press
			// begins a fresh scan.
			if (btAdapt.isDiscovering()) {
				btAdapt.cancelDiscovery();
			}
			btAdapt.startDiscovery();
		}
	};

	/**
	 * Skips an address already listed, so a bonded device that discovery also reports appears only
	 * once.
	 */
	private void AddDevice(BluetoothDevice device) {
		if (!lstAddress.contains(device.getAddress())) {
			lstAddress.add(device.getAddress());
			lstDevices.add(device.getName() + "\n" + device.getAddress());
		}
	}

	private BroadcastReceiver searchDevices = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				AddDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
				adtDevices.notifyDataSetChanged();
			} else if (lstDevices.isEmpty()) { // discovery finished with nothing found
				layout_mess.setVisibility(View.VISIBLE);
			}
		}
	};

	private AdapterView.OnItemClickListener ItemClickEvent = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Discovery is stopped before connecting, because an ongoing scan slows a connection
			// attempt.
			btAdapt.cancelDiscovery();
			bt_address = lstAddress.get(pos);
			// The name is the part of the label before its newline; a label of Scale, a newline
			// and an address gives Scale.
			bt_name = lstDevices.get(pos).split("\n")[0];
			pro_dia = new ProgressDialog(SecondActivity.this);
			pro_dia.setTitle(getText(R.string.title_connect));
			pro_dia.setMessage(getText(R.string.content_connect));
			pro_dia.show();
			new Thread() {
				public void run() {
					try {
						BluetoothDevice btDev = btAdapt.getRemoteDevice(bt_address);
						FunctionActivity.btSocket = btDev.createRfcommSocketToServiceRecord(UUID
								.fromString(FunctionActivity.SPP_UUID));
						// connect blocks until it succeeds or throws, which is why it runs off the
						// UI thread; any exception, including one from the device lookup, becomes
						// message 2.
						FunctionActivity.btSocket.connect();
						handler.sendEmptyMessage(1);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(2);
					}
				}
			}.start();
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pro_dia.dismiss();
			if (msg.what == 1) {
				SharedPreferences.Editor config = getSharedPreferences(FunctionActivity.str_config, MODE_PRIVATE).edit();
				config.putString("bt_address", bt_address);
				config.putString("bt_name", bt_name);
				config.putBoolean("exist_scale", true);
				config.commit();
				Postal_Constant.flag_bluetooth = true;
				// 2222 is the result code the caller receives when a connection succeeds.
				setResult(2222);
				finish();
			} else {
				new AlertDialog.Builder(SecondActivity.this)
						.setTitle(R.string.title_failedconnect)
						.setMessage(R.string.content_failedconnect)
						.setPositiveButton("OK", null).show();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// The receiver is unregistered and discovery is stopped so that neither outlives the
		// screen.
		unregisterReceiver(searchDevices);
		btAdapt.cancelDiscovery();
		super.onDestroy();
	}
}
