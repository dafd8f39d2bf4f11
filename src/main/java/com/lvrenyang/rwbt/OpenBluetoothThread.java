/*
 * Restarts Bluetooth on a background thread: closes the adapter, waits three seconds, reopens it,
 * and on result 100340 reconnects to btAddress through WorkService.workThread; results 100337 to
 * 100339 are forwarded to uiHandler as empty messages, and any other result is ignored.
 */
package com.lvrenyang.rwbt;

import android.os.Handler;

import com.beldavio.service.WorkService;
import com.beldavio.utils.BlueToothUtils;
import com.beldavio.utils.Log;

/**
 * 关闭并重新打开蓝牙，打开成功后重新连接指定地址的蓝牙设备，
 * 其他结果通过 uiHandler 通知界面。
 */
public class OpenBluetoothThread extends Thread{
	
	private Handler uiHandler = null;
	private String btAddress = null;

	
	public OpenBluetoothThread(Handler handler,String btAddress)
	{
		uiHandler =handler;
		this.btAddress =btAddress;
	}
	
	@Override
	public void run() {
		try{
			BlueToothUtils.closeBluetooth();
			// An interrupt during this wait lands in the catch and skips reopening.
			Thread.sleep(3000);
			int ret = BlueToothUtils.openBlueTooth(null, true);
			switch (ret) {
			case 100337:
				uiHandler.sendEmptyMessage(100337);
				break;
			case 100338:
				uiHandler.sendEmptyMessage(100338); 
				break;
			case 100339:
				uiHandler.sendEmptyMessage(100339);
				break;
			case 100340:
				WorkService.workThread.connectBt(btAddress, 2);
				break;
			}
		}catch(Exception e)
		{
			Log.d("run sleep:"+e.toString());
			
		}
		Log.d("open bluetooth thread finish");
	}
}
