/*
 * Lists Bluetooth devices the user can pick as a printer, taken either from the adapter's bonded
 * devices or from a discovery scan, and closes once a connect attempt reports back. Both sources
 * write into the same boundedPrinters list that backs the SimpleAdapter, so each refill clears it
 * first and calls notifyDataSetChanged after every change. Scan results arrive through
 * BluetoothSearchReceiver, which is registered in onCreate and unregistered in onDestroy. A tap on
 * a row cancels discovery, shows a progress dialog and passes the MAC to
 * WorkService.workThread.connectBt; the WorkThread.CONNECTRESULT message, delivered to MHandler,
 * dismisses the dialog and finishes the activity.
 */
package com.beldavio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.lvrenyang.rwbt.BTRWThread;
import com.renvevo.R;
import com.beldavio.service.Global;
import com.beldavio.service.WorkService;
import com.beldavio.service.WorkThread;
import com.beldavio.utils.BlueToothUtils;
import com.beldavio.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConnectBTPairedActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener{
	private ProgressDialog dialog;
	private ProgressBar progressBarSearchStatus;
	private ListView listView = null;
	private Button pairedButton	= null;
	private Button searchButton = null;
	
	private Handler mHandler = null;
	private BroadcastReceiver broadcastReceiver = null;
	private IntentFilter intentFilter = null;
	
	private SimpleAdapter dataAdapter = null;

	public static final String ICON = "ICON";
	public static final String PRINTERNAME = "PRINTERNAME";
	public static final String PRINTERMAC = "PRINTERMAC";
	public static final String BTTEXTVIEW = "BTTEXTVIEW";
	/**
	 * Row data for the list: each map holds the ICON, PRINTERNAME, PRINTERMAC and BTTEXTVIEW keys
	 * named in the adapter's from-array; it is set to null in onDestroy, which the receiver and
	 * both list builders check before touching it.
	 */
	private List<Map<String, Object>> boundedPrinters = null;
	private int buttonDefaultBGColor = 0xffdce0de;
	private int buttonSelectedColor = 0xfff5d9c7;
	
	/**
	 * Set true by DISCOVERY_STARTED and false by DISCOVERY_FINISHED, a button press or a row tap;
	 * it only gates the "nothing found" toast.
	 */
	private boolean searching = false;
	
	class BluetoothSearchReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts can still arrive after onDestroy has nulled these fields, so they are
			// dropped here instead of touching the released list.
			if(boundedPrinters == null || dataAdapter == null)
				return;
			String action = intent.getAction();
			BluetoothDevice bd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			if(BluetoothDevice.ACTION_FOUND.equals(action)){
		        // 将搜索到的设备，添加到listview适配器
		    	if(bd != null)
		    	{
		    		String btName = bd.getName();
		    		String btAddress = bd.getAddress();
		    		// A device whose MAC begins with either prefix gets a fixed display name
		    		// whatever it reports; any other device is kept unless its major class is
		    		// PHONE.
		    		if(btAddress.startsWith("00:02:0A") || btAddress.startsWith("8C:DE:52"))
		    		{
		    			if(btAddress.startsWith("00:02:0A"))
		    				btName = "MPT蓝牙打印机";
		    			else
		    				btName = "佳博蓝牙打印机";
		    		}else{
		    			BluetoothClass btClass = bd.getBluetoothClass();
		    			int classOfDevice = btClass.getMajorDeviceClass();
		    			if(classOfDevice==BluetoothClass.Device.Major.PHONE)//过滤掉手机
		    					return;
		    		}
		    		// Covers devices that report no name, since getName can return null.
		    		if(btName == null)
		    			btName = "未知设备";
		            Map<String,Object> item=new HashMap<String,Object>();    
		            item.put(ICON,android.R.drawable.stat_sys_data_bluetooth);    
		            item.put(PRINTERNAME,btName);    
		            item.put(PRINTERMAC,btAddress); 
		            item.put(BTTEXTVIEW,"连接");
	    			
	    			boundedPrinters.add(item);
	    			// Found devices are appended in arrival order; a device reported more than
	    			// once is added once per report.
	    			dataAdapter.notifyDataSetChanged();
		    	}
			}else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){	//蓝牙搜索开始
		        
				progressBarSearchStatus.setVisibility(View.VISIBLE); 
				progressBarSearchStatus.setIndeterminate(true);
				Log.d("action discovery started");
				searching = true;
				Toast.makeText(ConnectBTPairedActivity.this, "正在搜索蓝牙打印机，请稍等...", Toast.LENGTH_SHORT)
                .show();
			
			}else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){	//蓝牙搜索结束
		        
				progressBarSearchStatus.setIndeterminate(false); 
				progressBarSearchStatus.setVisibility(View.GONE);
				// Example: a finished scan with no results has size 0 and searching true, so the
				// toast shows; a finish caused by cancelDiscovery after a button press arrives
				// with searching already false and stays silent.
				if(searching&&boundedPrinters.size()==0)
				{
					Toast.makeText(ConnectBTPairedActivity.this, "未搜索到蓝牙打印机", Toast.LENGTH_SHORT)
					                .show();
				}
				searching = false;
				Log.d("action discovery finished");
			
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connectbtpaired);
		dialog = new ProgressDialog(this);
		
		this.initBroadcast();
		
		// The list must exist before the adapter below wraps it; until dataAdapter is set, the
		// receiver registered above ignores every broadcast.
		boundedPrinters = new ArrayList<Map<String, Object>>();
		listView= this.findViewById(R.id.listView1);
		
		progressBarSearchStatus = this.findViewById(R.id.progressBar1);
		progressBarSearchStatus.setVisibility(View.GONE);
		
		searchButton = this.findViewById(R.id.searchButton);
		searchButton.setOnClickListener(this);
		searchButton.setBackgroundColor(buttonDefaultBGColor);
		
		pairedButton = this.findViewById(R.id.pariedButton);
		pairedButton.setOnClickListener(this);
		pairedButton.setBackgroundColor(buttonDefaultBGColor);
		
		
		// Keys and view ids pair up by position, so ICON fills the icon view, PRINTERMAC the MAC
		// text and BTTEXTVIEW the connect label.
		dataAdapter = new SimpleAdapter(this, boundedPrinters, R.layout.list_item_printernameandmac,
				new String[]{ICON, PRINTERNAME, PRINTERMAC,BTTEXTVIEW},
				new int[]{R.id.btListItemPrinterIcon, R.id.tvListItemPrinterName, R.id.tvListItemPrinterMac,R.id.BTConnectTextView});
		listView.setAdapter(dataAdapter);
		listView.setOnItemClickListener(this);
		mHandler = new MHandler(this);
		
        // Registering with WorkService is what lets the connect result reach MHandler; onDestroy
        // removes it again.
        WorkService.addHandler(mHandler);
        // Bluetooth is switched on at start if it is off; the list stays empty until one of the
        // two buttons is pressed.
        if(!BlueToothUtils.isOpen())
        	BlueToothUtils.openBlueTooth(this, false);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering first stops discovery broadcasts before the list and adapter are nulled
		// below.
		this.uninitBroadcast();
		WorkService.delHandler(mHandler);
		
		dataAdapter = null;
		mHandler = null;
		dialog.dismiss();
		dialog = null;
		boundedPrinters.clear();
		boundedPrinters = null;
		
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pariedButton:
			searching = false;
			pairedButton.setBackgroundColor(buttonSelectedColor);
			searchButton.setBackgroundColor(buttonDefaultBGColor);
			
			// The refresh is posted to this thread's looper with a one-millisecond delay, so it
			// runs after the click callback has returned.
			new Handler().postDelayed(new Runnable(){
                public void run() {
    				getBoundedPrinters();
                }
            }, 1);
			break;
		case R.id.searchButton:
			searching = false;
			pairedButton.setBackgroundColor(buttonDefaultBGColor);
			searchButton.setBackgroundColor(buttonSelectedColor);
			
			new Handler().postDelayed(new Runnable(){
				    public void run() {
				    	getSearchBTDevice();
                    }
                }, 1);
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// getDefaultAdapter returns null on hardware without Bluetooth, in which case the tap is
		// ignored.
		BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
		if (blueadapter != null) {
			searching = false;
			// Clearing searching before cancelling keeps the resulting DISCOVERY_FINISHED
			// broadcast from showing the "nothing found" toast.
			blueadapter.cancelDiscovery();
			String address = (String) boundedPrinters.get(pos).get(PRINTERMAC);
			String btname = (String) boundedPrinters.get(pos).get(PRINTERNAME);
			dialog.setMessage(Global.toast_connecting +" "+btname);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			// The dialog cannot be cancelled by the user; it stays until MHandler receives
			// CONNECTRESULT.
			dialog.show();
			WorkService.workThread.connectBt(address, 3);
		}
	}
	
	private void getBoundedPrinters()
	{
		// Proceeds when Bluetooth is already on, or when openBlueTooth with true returns 100340;
		// any other return leaves the list as it was.
		if(BlueToothUtils.isOpen()||BlueToothUtils.openBlueTooth(this, true)==100340)
		{
			progressBarSearchStatus.setVisibility(View.GONE);
			if(boundedPrinters == null || dataAdapter == null)
				return;
			boundedPrinters.clear();
			dataAdapter.notifyDataSetChanged();
			
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			bluetoothAdapter.cancelDiscovery();  
	        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();//本机的蓝牙适配器下的所有配对的蓝牙设备对象
	        // Only bonded devices matching one of three MAC prefixes are listed; 98:D3:31 devices
	        // keep their own name, while the other two prefixes get fixed names.
	        boolean isApiPrinter = false;
	        
	        if (pairedDevices.size() > 0) {
	            for (BluetoothDevice device : pairedDevices) {
	            	String btName = device.getName();    
	            	String btAddress = device.getAddress();  
            		
	            	Map<String,Object> item=new HashMap<String,Object>();    
	                item.put(ICON,android.R.drawable.stat_sys_data_bluetooth);  
	    			Log.d("address:"+btAddress);
	                if ((btAddress.startsWith("00:02:0A")) || (btAddress.startsWith("8C:DE:52"))) {
	                	if(btAddress.startsWith("00:02:0A"))
	                		btName = "MPT蓝牙打印机";
	                	else
	                		btName = "佳博蓝牙打印机";
	      	    			isApiPrinter = true;  
	    	    	} 
	                else if (btAddress.startsWith("98:D3:31")) {
	                	isApiPrinter = true;
	                }
	                else
	                {
	                	isApiPrinter = false;
	                }
	                item.put(PRINTERNAME,btName);    
	                item.put(PRINTERMAC,device.getAddress()); 
	                item.put(BTTEXTVIEW,"连接");
	                
	    			if(isApiPrinter)
	    			{
	    				boundedPrinters.add(item);
	    				dataAdapter.notifyDataSetChanged();
	    			}
	    			isApiPrinter = false;
	            }
	        } else {  
	            Toast.makeText(ConnectBTPairedActivity.this, "没有已配对的蓝牙打印机，请点击   搜索并连接蓝牙打印机  按钮", Toast.LENGTH_LONG)  
	                    .show(); 
	        }
		}
	}

	private void getSearchBTDevice()
	{
		if(!BlueToothUtils.isOpen())
		{
			// Same gate as in getBoundedPrinters: with Bluetooth off and any result other than
			// 100340, no scan starts.
			if(BlueToothUtils.openBlueTooth(this, true)!=100340)
				return;
		}else
			Log.d("blue tooth is open");
		Log.d(" getSearchBTDevice");
		if(boundedPrinters == null || dataAdapter == null)
			return;
		boundedPrinters.clear();
		dataAdapter.notifyDataSetChanged();
		progressBarSearchStatus.setVisibility(View.VISIBLE); 
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Cancelling first means each press begins a fresh discovery even if one is running;
		// results come in through BluetoothSearchReceiver.
		bluetoothAdapter.cancelDiscovery(); 
		bluetoothAdapter.startDiscovery();
		Log.d("start discovery");
	}


	private void initBroadcast()
	{
        broadcastReceiver =new BluetoothSearchReceiver();
        intentFilter= new IntentFilter();
		// These are the three actions onReceive tells apart; it ignores any other action.
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(broadcastReceiver, intentFilter);
	}
	private void uninitBroadcast()
	{
        // The null check and reset make a second call do nothing.
        if(broadcastReceiver!=null)
        {
        	this.unregisterReceiver(broadcastReceiver);
        	broadcastReceiver = null;
        }
	}
	
	
	static class MHandler extends Handler{
		/**
		 * Held weakly so the activity can be collected while WorkService still holds this handler;
		 * messages arriving after that are dropped.
		 */
		WeakReference<ConnectBTPairedActivity> mActivity;
		 MHandler(ConnectBTPairedActivity activity) {
			 mActivity =new WeakReference<ConnectBTPairedActivity>(activity);
		}

		@Override  	//handleMessage是回调函数，当有消息传来的时候，列队会调此函数
      	public void handleMessage(Message msg) { 
			ConnectBTPairedActivity theActivity =mActivity.get();
			if(null ==theActivity) {
				return; 
			}
			switch (msg.what) { 
				case WorkThread.CONNECTRESULT: 
				{
					if(theActivity.dialog!=null)
					{
						theActivity.dialog.cancel();
					}
					// Any connect result closes the screen; the outcome is only written to the
					// log.
					theActivity.finish();
					Log.d("if connect:"+String.valueOf(BTRWThread.IsOpened()));
				}  
			break; 
			}
		}
	}
}
