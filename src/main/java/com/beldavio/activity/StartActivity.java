/*
 * Shows the app version, checks for an update when a network is present, and then moves on to
 * MainActivity or to installing an APK. onCreate sets up the views and updateHandler before
 * checkNetWork, because the CheckUpdateThread started there is given that handler. The handler's
 * switch then picks one outcome: show an update dialog, install a downloaded file, or open
 * MainActivity. One second after start, Bluetooth is switched on if an address has been saved.
 * Pressing back twice within two seconds closes Bluetooth and exits.
 */
package com.beldavio.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvevo.R;
import com.beldavio.utils.BlueToothUtils;
import com.beldavio.utils.CheckUpdateThread;
import com.beldavio.utils.HttpGetUtils;
import com.beldavio.utils.Log;
import com.beldavio.utils.UpdateThread;

import java.io.File;

public class StartActivity extends BaseAactivity {

	/**
	 * Receives the result codes handled in initHandler; it is created there and has its queue
	 * cleared in onDestroy.
	 */
	private Handler updateHandler;
	private RelativeLayout relativeLayout;
	private Button btn;

	/**
	 * Time of the last back press that showed the exit toast; 0 means there has been none yet.
	 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		initView();
		// Must run before checkNetWork, which passes updateHandler to the check thread or sends
		// message 1012 to it directly.
		initHandler();
		showVersion();

		checkNetWork();// check update version

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				openNeededHard();
			}
		}, 1000);
	}

	@Override
	protected void onDestroy() {
		// Drops any result messages still queued, so none is handled after the activity is
		// destroyed.
		updateHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Because exitTime starts at 0, the first press always lands here. A second press 1500
			// ms after the toast fails this test and exits; one 2500 ms after shows the toast
			// again.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
				return true;
			} else {
				BlueToothUtils.closeBluetooth();
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initView() {
		relativeLayout = findViewById(R.id.start_rel);
		btn = findViewById(R.id.flush_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkNetWork();
			}
		});
	}

	private void openNeededHard() {
		// 开启蓝牙
		SharedPreferences sp = getSharedPreferences("bt", Context.MODE_PRIVATE);
		// "test" is the default when no address was saved, so Bluetooth is switched on only once
		// some address is stored.
		String tempAddr = sp.getString("address", "test");
		if (!tempAddr.trim().equals("test")) {
			if (!BlueToothUtils.isOpen()) {
				BlueToothUtils.openBlueTooth(this, false);
			}
		}
	}

	private void showVersion() {
		String version = getVersionName();
		TextView textView = findViewById(R.id.textView2);
		textView.setText("版本V" + version);
	}

	private boolean checkNetWork() {
		boolean flag = false;
		// Without a network, start_rel is hidden and no message is sent, so the activity stays
		// until the retry button finds a network.
		if (!HttpGetUtils.isOpenNetwork(this)) {
			Log.d("no network");
			relativeLayout.setVisibility(View.GONE);
		} else {
			Log.d("has network");
			relativeLayout.setVisibility(View.VISIBLE);
			String version = getVersionName();
			// A null version means getVersionName failed; message 1012 then sends the user
			// straight to MainActivity.
			if (version != null) {
				CheckUpdateThread updateThread = new CheckUpdateThread(updateHandler, version,
						getResources().getString(R.string.url_updata));
				updateThread.start();
			} else {
				updateHandler.sendEmptyMessage(1012);
			}
			flag = true;
		}
		return flag;
	}

	private void initHandler() {
		updateHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Log.d(" handler receiver message:" + msg);
				switch (msg.what) {
				// A null path goes to MainActivity; if starting the installer throws, the error is
				// only logged and this activity stays open.
				case 1008:// downloaded apk path
					String filePath = (String) msg.obj;
					if (filePath != null) {
						try {
							File file = new File(filePath);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							startActivity(intent);
							finish();
						} catch (Exception e) {
							Log.d(e.toString());
						}
					} else {
						// 下载失败进入主页面
						launchMainActivity();
					}
					break;

				case 1009:// download error
					Toast.makeText(StartActivity.this, "下载失败", Toast.LENGTH_LONG).show();
					// 下载失败进入主页面
					launchMainActivity();
					break;
				// Carries the download URL in obj and the change text under "des" in the data
				// bundle.
				case 1011:// new version available
					Bundle data = msg.getData();
					String des = data.getString("des");
					showUpdateHint((String) msg.obj, des);
					break;

				case 1012:
					// 版本获取失败需跳转到主页面
					launchMainActivity();
					break;
				case 1010:
					Toast.makeText(StartActivity.this, "存储卡的空间不足", Toast.LENGTH_LONG).show();
					// 存储卡的空间不足，进入主页面
					launchMainActivity();
					break;
				case 1013:// no answer from the backend: the retry view shows
					relativeLayout.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 进入主页面
	 */
	private void launchMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 更新app
	 * 
	 * @param url
	 */
	private void appUpdate(String url) {
		// If external storage is mounted, the file is downloaded in an UpdateThread that is given
		// updateHandler; otherwise the URL goes to a browser and this activity finishes.
		if (!isCanUseSD()) {
			// 进入浏览器下载
			softUpdateByBrowser(url);
		} else {
			// 可以使用SD卡使用线程下载
			UpdateThread updateThread = new UpdateThread(updateHandler, url, "renvevo");
			updateThread.start();
			Toast.makeText(this, "正在下载APP更新版本，请稍等...", Toast.LENGTH_SHORT).show();
		}
	}

	private void showUpdateHint(final String url, final String des) {
		String msg;
		// An empty description shows only the question; otherwise the text is placed between a
		// header line and the question.
		if (des.equals("")) {
			msg = "是否立即升级版本？";
		} else {
			msg = "更新内容如下：\n" + des + "\n是否立即升级版本？";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("检测到新版本");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				appUpdate(url);
				dialog.dismiss();
			}
		});
		// Declining and cancelling the dialog both open MainActivity and finish this activity;
		// only confirming starts the update.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(StartActivity.this, MainActivity.class);
				startActivity(intent);
				dialog.dismiss();
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.cancel();
				Intent intent = new Intent(StartActivity.this, MainActivity.class);
				startActivity(intent);
				dialog.dismiss();
				finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 使用浏览器更新，若不能使用sd卡
	 * 
	 * @param url
	 */
	private void softUpdateByBrowser(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
		finish();
	}

	/**
	 * 检测SD卡
	 * 
	 * @return
	 */
	private boolean isCanUseSD() {
		/** SDcard 是否存在 */
		boolean canUseSD = false;
		String sDStateString = Environment.getExternalStorageState();
		// Only the mounted state counts as usable, so read-only or removed storage sends the
		// update to the browser.
		if (sDStateString.equals(Environment.MEDIA_MOUNTED)) {
			canUseSD = true;
		} else {
			Log.d("sd can't sd");
		}
		return canUseSD;
	}

	/**
	 * Returns this package's versionName, or null when the lookup throws.
	 */
	private String getVersionName() {
		String version = null;
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
			version = pinfo.versionName;
		} catch (Exception e) {

		}
		return version;
	}
}
