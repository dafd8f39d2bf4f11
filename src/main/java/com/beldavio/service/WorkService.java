/*
 * Starts the printer worker thread when the Android service is created and publishes it in the
 * static workThread field, where callers reach its connect and write calls. onDestroy quits the
 * thread, clears the field and closes the Bluetooth link. A static, lock-guarded list of Handlers
 * receives results: addHandler and delHandler change it, and notifyHandlers posts a separate
 * message to every registered Handler.
 */
package com.beldavio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.lvrenyang.rwbt.BTRWThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印服务：启动工作线程，并把连接结果通知给已添加的 Handler
 */
public class WorkService extends Service {

	public static WorkThread workThread = null;
	private static final List<Handler> targetsHandler = new ArrayList<Handler>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		workThread = new WorkThread();
		workThread.start();
	}

	@Override
	public void onDestroy() {
		workThread.quit();
		workThread = null;
		BTRWThread.Close();
		super.onDestroy();
	}

	public static void addHandler(Handler handler) {
		synchronized (targetsHandler) {
			targetsHandler.add(handler);
		}
	}

	public static void delHandler(Handler handler) {
		synchronized (targetsHandler) {
			targetsHandler.remove(handler);
		}
	}

	static void notifyHandlers(int what, int arg1, int arg2, Object obj) {
		synchronized (targetsHandler) {
			for (Handler handler : targetsHandler) {
				handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
			}
		}
	}
}
