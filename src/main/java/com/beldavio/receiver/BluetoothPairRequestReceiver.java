/*
 * Reacts to Bluetooth broadcasts. A pairing request from a device whose address starts with one of
 * two fixed prefixes is answered with the PIN in strPw through BlueToothUtils.setPin. The adapter
 * turning off and an ACL disconnect both call BTRWThread.Close.
 */
package com.beldavio.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lvrenyang.rwbt.BTRWThread;
import com.beldavio.utils.BlueToothUtils;
import com.beldavio.utils.Log;

public class BluetoothPairRequestReceiver extends BroadcastReceiver {

	private String strPw = "0000";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {

			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Any failure, such as a missing device extra, is swallowed without logging.
			try {
				if (btDevice.getAddress().startsWith("00:02:0A")||btDevice.getAddress().startsWith("8C:DE:52")) {
					Log.d("bluetooth auto pair");
					BlueToothUtils.setPin(btDevice.getClass(), btDevice, strPw);
				}
			} catch (Exception e) {

			}
		} else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// A missing state extra yields -1 and falls to the default case.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			switch (state) {
			case BluetoothAdapter.STATE_TURNING_OFF:
				Log.d("buletooth state turing off");
				Log.d("buletooth close");
				BTRWThread.Close();
				break;
			default:
				break;
			}
		} else if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
			Log.d("action acl dis connected");
			BTRWThread.Close();
		}
	}
}
