/*
 * Runs printer work one message at a time on its own Looper: connectBt and handleCmd only queue
 * messages, and handleMessage makes the blocking Bluetooth calls. A connect reports CONNECTRESULT
 * through WorkService with arg1 1 or 0 for success, arg2 the caller's type and obj the address.
 * WRITE sends intpara2 bytes of bytespara1 starting at intpara1.
 */
package com.beldavio.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lvrenyang.rwbt.BTRWThread;

/**
 * 打印服务的工作线程：在自己的 Looper 上连接蓝牙打印机、发送打印数据
 */
public class WorkThread extends HandlerThread implements Handler.Callback {

	private static final int CONNECTBT = 100001;
	public static final int WRITE = 100100;
	public static final int CONNECTRESULT = 100005;

	private Handler workHandler = null;

	public WorkThread() {
		super("WorkThread");
	}

	@Override
	public synchronized void start() {
		super.start();
		// getLooper waits until the thread has its Looper, so the handler exists before start
		// returns and messages can be queued at once.
		workHandler = new Handler(getLooper(), this);
	}

	public boolean isConnected() {
		return BTRWThread.IsOpened();
	}

	/**
	 * @param type 1 自动连接，2 重新打开蓝牙后的重连，3 用户选择的打印机
	 */
	public void connectBt(String address, int type) {
		workHandler.obtainMessage(CONNECTBT, type, 0, address).sendToTarget();
	}

	public void handleCmd(int cmd, Bundle data) {
		Message msg = workHandler.obtainMessage(cmd);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case CONNECTBT:
			String address = (String) msg.obj;
			int result = BTRWThread.Open(address) ? 1 : 0;
			WorkService.notifyHandlers(CONNECTRESULT, result, msg.arg1, address);
			break;
		case WRITE:
			Bundle data = msg.getData();
			BTRWThread.Write(data.getByteArray("bytespara1"), data.getInt("intpara1"),
					data.getInt("intpara2"));
			break;
		}
		return true;
	}
}
