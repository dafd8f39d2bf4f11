/*
 * Static, synchronized holder of one Bluetooth RFCOMM connection to a printer on the standard
 * Serial Port Profile UUID. Open connects and keeps the socket's output stream, returning false
 * after logging and closing on any failure. A non-null stream means open; a failed Write and every
 * Close reset both fields to null.
 */
package com.lvrenyang.rwbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.beldavio.utils.Log;

import java.io.OutputStream;
import java.util.UUID;

/**
 * 与蓝牙打印机的连接（串口服务的 RFCOMM socket）
 */
public class BTRWThread {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static BluetoothSocket socket = null;
	private static OutputStream os = null;

	public static synchronized boolean Open(String address) {
		// Closing first means even a failed Open leaves no earlier connection open.
		Close();
		try {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			os = socket.getOutputStream();
			return true;
		} catch (Exception e) {
			Log.d("bt open:" + e.toString());
			Close();
			return false;
		}
	}

	public static synchronized boolean IsOpened() {
		return os != null;
	}

	public static synchronized void Write(byte[] buffer, int offset, int count) {
		try {
			os.write(buffer, offset, count);
			os.flush();
		} catch (Exception e) {
			Log.d("bt write:" + e.toString());
			Close();
		}
	}

	public static synchronized void Close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			Log.d("bt close:" + e.toString());
		}
		socket = null;
		os = null;
	}
}
