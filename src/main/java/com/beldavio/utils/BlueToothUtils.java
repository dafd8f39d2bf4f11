/*
 * Wraps Bluetooth operations for the device and the default adapter. The bond helpers call
 * BluetoothDevice methods by reflection on the supplied class and pass back their Boolean results.
 * openBlueTooth, closeBluetooth and isOpen act on BluetoothAdapter.getDefaultAdapter().
 * openBlueTooth and closeBluetooth are synchronized on the class, so one cannot run while the
 * other is switching the adapter. openBlueTooth reports its outcome as an integer code and, when
 * given a context, also as a toast.
 */
package com.beldavio.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Date;

public class BlueToothUtils {
	/**
	 * Looks up the public no-argument createBond on btClass and invokes it on btDevice. The cast
	 * means the method must return a Boolean, and any lookup or invocation failure propagates to
	 * the caller.
	 */
	public static boolean createBond(Class<?> btClass,BluetoothDevice btDevice)     
			throws Exception     
	{     
		Method createBondMethod = btClass.getMethod("createBond");     
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);     
		return returnValue.booleanValue();     
	}  
	
	/**
	 * Same reflective pattern as createBond, applied to removeBond.
	 */
	public static boolean removeBond(Class<?> btClass,BluetoothDevice btDevice)     
			throws Exception     
	{     
		Method removeBondMethod = btClass.getMethod("removeBond");     
		Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);     
		return returnValue.booleanValue();     
	}  
	
	/**
	 * Uses getDeclaredMethod, so setPin must be declared on btClass itself rather than inherited.
	 * The PIN string is turned into bytes with the platform default charset.
	 */
	public static boolean setPin(Class<?> btClass,BluetoothDevice btDevice, String str)     
			throws Exception 
	{  
		try {  
			Method setPinMethod = btClass.getDeclaredMethod("setPin",byte[].class);  
			setPinMethod.invoke(btDevice,new Object[]{str.getBytes()});  
		} catch (Exception e) {
		}
		return true;  
	} 
	
	/**
	 * Reflective call to cancelPairingUserInput on the device, returning its Boolean result;
	 * failures propagate.
	 */
	public static boolean cancelPairingUserInput(Class<?> btClass,BluetoothDevice device)  

		    throws Exception  

	{  
				Method cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput");  
		    	Boolean returnValue = (Boolean) cancelPairingUserInputMethod.invoke(device);  
				return returnValue.booleanValue();  
	} 
	
	/**
	 * Reflective call to cancelBondProcess on the device, returning its Boolean result; failures
	 * propagate.
	 */
	public static boolean cancelBondProcess(Class<?> btClass,BluetoothDevice device)  
		    throws Exception  
	{  
		Method cancelBondProcessMethod = btClass.getMethod("cancelBondProcess");  
		Boolean returnValue = (Boolean) cancelBondProcessMethod.invoke(device);  
		return returnValue.booleanValue();  
	} 
	
	/**
	 * Returns 100340 in three cases: the adapter is already on, enable() is accepted and
	 * isNeedWait is false, or the wait sees the adapter turn on. Returns 100337 when there is no
	 * adapter, 100338 when enable() is refused, and 100339 on timeout or on any exception.
	 */
	public synchronized static int openBlueTooth(Context context,boolean isNeedWait){//需要BLUETOOTH_ADMIN权限 
		Log.d("openBlueTooth");
		int res=100340;
		try{
			BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
			if(bluetoothAdapter == null){ // 设备不支持蓝牙   
				Log.d("bluetoothAdapter is null");
				res=100337;
				if(context != null)
					Toast.makeText(context, "\u8bbe\u5907\u6ca1\u6709\u84dd\u7259\u6a21\u5757\uff0c\u4e0d\u80fd\u8fde\u63a5\u84dd\u7259\u6253\u5370\u673a",Toast.LENGTH_LONG).show();
					 
			}else{
				if(!bluetoothAdapter.isEnabled()){//有蓝牙模块，但未开启
					Log.d("openBlueTooth not enable");
					if(bluetoothAdapter.enable()){//打开蓝牙
						// With isNeedWait set, the loop polls isEnabled() until it is true or 4800
						// ms have passed since enable(). For example, an adapter still off at 4801
						// ms gives 100339. Without isNeedWait the method returns at once, while
						// the adapter may still be turning on.
						long start=(new Date()).getTime();
						if(isNeedWait){
							while(true){
								if(bluetoothAdapter.isEnabled()){//打开成功
									break;
								}
								long cur=(new Date()).getTime();
								if(cur-start>=4800){//超时
									res=100339;
									break;
								}
							}
							
							if(res==100339 && context != null)
								Toast.makeText(context, "\u8bbe\u5907\u84dd\u7259\u6a21\u5757\u51fa\u73b0\u5f02\u5e38\uff0c\u8bf7\u91cd\u542f\u8bbe\u5907",Toast.LENGTH_LONG).show();
						}
					}else{
						res=100338;
						if(context != null)
							Toast.makeText(context, "\u84dd\u7259\u6a21\u5757\u51fa\u73b0\u5f02\u5e38\uff0c\u8bf7\u53d6\u6d88\u98de\u884c\u6a21\u5f0f\u6216\u91cd\u542f\u8bbe\u5907",Toast.LENGTH_LONG).show();
					}
				}
			}
		}catch(Exception e){
			res=100339;
			Log.d("openBT:"+e.toString());
			if(context != null)
				Toast.makeText(context, "\u8bbe\u5907\u84dd\u7259\u6a21\u5757\u51fa\u73b0\u5f02\u5e38\uff0c\u8bf7\u91cd\u542f\u8bbe\u5907",Toast.LENGTH_LONG).show();
		}
		return res;
	}
	
	/**
	 * Does nothing when there is no adapter or when it is already off. disable() is requested but
	 * not awaited.
	 */
	public synchronized static void closeBluetooth(){
		Log.d("closeBluetooth");
		BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter != null){
			if(bluetoothAdapter.isEnabled()){
				bluetoothAdapter.disable();
			}
		}
	}
	
	/**
	 * Only reads state. Returns false both when the device has no adapter and when the adapter is
	 * off.
	 */
	public static boolean isOpen(){
		boolean res=false;
		BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter != null){
			if(bluetoothAdapter.isEnabled()){
				res=true;
			}
		}
		return res;
	}
}
