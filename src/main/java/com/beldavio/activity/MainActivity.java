/*
 * Hosts one WebView that loads the index page named in resources and gives page scripts a
 * JavaScript bridge, registered as "renvevo", for toasts, sounds, notifications and Bluetooth
 * printing. The main-thread Handler `handler` takes page-load states, printer connection results
 * and a chain of sound and notification steps: a bridge call posts 1004 or 1005, which may start a
 * DownLoadThread that answers with 1003 or 1006, and a finished load ends in 1007. PrintThread
 * runs its own Looper behind printHandler; print jobs and an automatic printer connect, posted one
 * second after onCreate, run there. NetChangeReceiver sets haveNet and the WebView cache mode, and
 * the WebViewClient reads haveNet to block in-app navigation and to limit offline toasts.
 * onDestroy takes all of these down again.
 */
package com.beldavio.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lvrenyang.rwbt.BTRWThread;
import com.lvrenyang.rwbt.OpenBluetoothThread;
import com.renvevo.R;
import com.beldavio.receiver.BluetoothPairRequestReceiver;
import com.beldavio.service.BlueToothPrint;
import com.beldavio.service.Global;
import com.beldavio.service.WorkService;
import com.beldavio.service.WorkThread;
import com.beldavio.utils.BlueToothUtils;
import com.beldavio.utils.DownLoadThread;
import com.beldavio.utils.HttpGetUtils;
import com.beldavio.utils.Log;

import java.io.File;
import java.util.List;
import java.util.Set;

public class MainActivity extends BaseAactivity {

	/**
	 * Upload callback saved by openFileChooser; onActivityResult passes it the picked Uri, or
	 * null, and then clears it so each pick answers exactly one request.
	 */
	private ValueCallback<Uri> mUploadMessage;

	/**
	 * Request code that matches the chooser started in openFileChooser with its result in
	 * onActivityResult.
	 */
	public static final int FILECHOOSER_RESULTCODE = 5173;

	/**
	 * Time of the last back press that showed the exit hint; a second press within 2000 ms
	 * finishes the activity.
	 */
	private long exitTime = 0;
	/**
	 * Time of the last offline toast; both offline paths stay silent for 2999 ms after it.
	 */
	private long hintNotNetworkTime = 0;
	/**
	 * Time of the last offline hint allowed while the app is in the background, which limits
	 * background hints to one per 600000 ms (ten minutes).
	 */
	private long hintBGNotNetworkTime = 0;
	private ProgressBar pBar;
	private WebView webView = null;
	private RelativeLayout webLayout;
	private Button flushButton;
	private SoundPool soundPool = null;
	/**
	 * Stream id from the last SoundPool.play; stopSound uses it, and zero means nothing has played
	 * yet.
	 */
	private int streamId = 0;

	/**
	 * Sample id of the loaded sound, set from soundPool.load and again in onLoadComplete; while it
	 * is zero, playSound does nothing.
	 */
	private int soundId = 0;
	/**
	 * Path that soundId was loaded from, or null for the bundled raw sound; case 1005 compares it
	 * so the same file is not loaded twice.
	 */
	private String soundPath = null;

	private Handler handler = null;
	private PowerManager.WakeLock wakeLock = null;
	private NetChangeReceiver receiver = null;
	private BluetoothPairRequestReceiver bluetoothPairRequestReceiver = null;
	/**
	 * Vibration pattern for notifications: slot 0 stays a zero delay, and slot 1 is filled with
	 * vibrateTime before each notification.
	 */
	private long[] vibrateTimeArr = new long[2];
	/**
	 * Regex patterns; when a finished page URL, lower-cased, matches one of them, the WebView
	 * history is cleared.
	 */
	private String[] clearHisUrls;

	/**
	 * Loop count passed to SoundPool.play: 0 plays once, n plays n+1 times, -1 loops until
	 * stopped; the bridge playSound sets it.
	 */
	private int playSoundTimes = 0;

	private boolean haveNet = true;

	private PrintThread printThread = null;

	/**
	 * Created inside PrintThread.run, so it stays null until that thread reaches that point; every
	 * sender checks it for null first.
	 */
	private Handler printHandler = null;

	private BlueToothPrint btPrint = null;
	/**
	 * Time of the last not-connected hint from the print thread; it limits those hints to one per
	 * second.
	 */
	private long hintTime = 0;

	private String savePath;

	/**
	 * Page-load states that the WebViewClient posts to handler.
	 */
	static final int LOAD_COMPLETE = 100;
	static final int LOAD_ERROR = 101;
	static final int LOAD_ING = 99;

	/**
	 * BTCONNECT and PRINTCONTENT go to printHandler, and NOTCONNECTBTPRINT goes back to the main
	 * handler.
	 */
	static final int BTCONNECT = 0x67;
	static final int BTCONNECTSUCCESS = 0x68;
	static final int PRINTCONTENT = 0x6C;
	static final int NOTCONNECTBTPRINT = 0x6D;
	/**
	 * messageTitle through needSustained are stored by the bridge sendNotify and read later by
	 * sendNotifyMessage, once the sound file is ready.
	 */
	private String messageTitle;
	private String messageContent;
	private long vibrateTime;
	private boolean needSustained;
	private static final String netAction = ConnectivityManager.CONNECTIVITY_ACTION;
	/**
	 * Offline hint text that both offline paths in the WebViewClient show.
	 */
	private static final String netDisconnectHint = "请连接网络，\"九克助手\"正常工作需要网络";

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		clearHisUrls = getResources().getStringArray(R.array.clear_history);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Installed before the rest of setup, so a failure in any later step already goes through
		// the crash toast.
		setDefaultUncaughtExceptionHandle();
		initView();
		vibrateTimeArr[0] = 0;
		initSavePath();
		setWebView();
		// Must run before WorkService.addHandler and the BlueToothPrint constructor, which take
		// `handler` and would otherwise get null.
		registerHandler();
		clearCookie();
		initPlaySound();
		WorkService.addHandler(handler);
		btPrint = new BlueToothPrint(handler);
		// Starts WorkService only when its static workThread is absent, so a service that is
		// already running is reused.
		if (WorkService.workThread == null) {
			Intent intent = new Intent(this, WorkService.class);
			startService(intent);
		}
		printThread = new PrintThread();
		printThread.start();
		Handler rootHandler = new Handler();
		int connectBTDelay = 1000;
		// Runs one second later on the main looper, which gives PrintThread time to create
		// printHandler; if it is still null, the automatic connect is skipped.
		rootHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (printHandler != null) {
					printHandler.sendEmptyMessage(BTCONNECT);
				}
			}
		}, connectBTDelay);
		registerPairRequestReceiver();
		registerNetChangeReceiver();
		acquireWakeLock();
	}

	/**
	 * On any uncaught exception it shows a long toast from a new thread with its own Looper,
	 * sleeps 2 seconds so the toast can appear, finishes the activity, and then passes the
	 * exception to the previous default handler, if there was one, so normal crash handling still
	 * runs.
	 */
	private void setDefaultUncaughtExceptionHandle() {
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, final Throwable ex) {
				new Thread() {
					public void run() {
						Looper.prepare();
						Toast.makeText(
								getApplicationContext(),
								"很抱歉，程序出现异常，即将退出。请稍后重新打开应用"
										+ ex.toString(), Toast.LENGTH_LONG)
								.show();
						Looper.loop();
					};
				}.start();
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
				finish();
				if (previousHandler != null) {
					previousHandler.uncaughtException(thread, ex);
				}
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

	}

	/**
	 * Listens for pairing requests, adapter state changes and ACL disconnects; an existing
	 * receiver object is reused instead of being created again.
	 */
	private void registerPairRequestReceiver() {
		if (bluetoothPairRequestReceiver == null) {
			bluetoothPairRequestReceiver = new BluetoothPairRequestReceiver();
		}
		IntentFilter bluetoothPairRequestFilter = new IntentFilter();
		bluetoothPairRequestFilter
				.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		bluetoothPairRequestFilter
				.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		bluetoothPairRequestFilter
				.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(bluetoothPairRequestReceiver,
				bluetoothPairRequestFilter);
	}

	private void unregisterPairRequestReceiver() {
		if (bluetoothPairRequestReceiver != null) {
			unregisterReceiver(bluetoothPairRequestReceiver);
			bluetoothPairRequestReceiver = null;
		}
	}

	/**
	 * Removes only session cookies at each launch; persistent cookies stay.
	 */
	private void clearCookie() {
		// Init CookieSyncManager
		CookieSyncManager.createInstance(this);
		// Clear session cookies
		CookieManager.getInstance().removeSessionCookie();
		CookieSyncManager.getInstance().sync();
	}

	@SuppressWarnings("deprecation")
	private void initPlaySound() {
		// With a limit of one stream, starting a new sound ends the one already playing.
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
		// soundPool.load is asynchronous, so playing starts here: once a sample finishes loading,
		// message 1007 plays it.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				soundId = sampleId;
				// sound loaded, play it
				handler.sendEmptyMessage(1007);
				Log.d("sound fiel load finish");
			}
		});
	}

	/**
	 * Downloaded sound files are stored here by file name and reused on later requests.
	 */
	private void initSavePath() {
		savePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/renvevo";
		File fileDir = new File(savePath);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled pick, or a result with no data, still answers the callback with null.
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	@SuppressWarnings("deprecation")
	private void registerHandler() {
		// Returning false for codes not listed lets the Handler's own handleMessage run for them.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				boolean handled = true;
				switch (msg.what) {
				case LOAD_COMPLETE:
					webLayout.setVisibility(View.VISIBLE);
					break;
				case LOAD_ERROR:
					webLayout.setVisibility(View.GONE);
					break;
				case LOAD_ING:
					break;
				case WorkThread.CONNECTRESULT:
					// result of a bluetooth printer connect attempt
					responseBTConnect(msg);
					break;
				case NOTCONNECTBTPRINT:
					hintConnectBTPrinter(Global.toast_notconnect);
					break;
				case 1007:
					// sound file loaded, play it
					playSound(playSoundTimes);
					break;
				// Comes from DownLoadThread, or from 1004 when no URL was given; arg1 == 1 means
				// obj holds the local file path.
				case 1003:
					// notification sound downloaded (arg1 == 1 on success)
					if (msg.arg1 == 1) {
						sendNotifyMessage((String) msg.obj);
					} else {
						sendNotifyMessage(null);
					}
					Log.d("down load complete");
					break;
				case 1004:
					// fetch notification sound, then notify
					String fileUrl = (String) msg.obj;
					if (fileUrl == null) {
						Message loadMsg = Message.obtain();
						loadMsg.what = 1003;
						loadMsg.arg1 = 0;
						handler.sendMessage(loadMsg);
					} else {
						int nameBeginIndex = fileUrl.lastIndexOf("/");
						String fileName = fileUrl
								.substring(nameBeginIndex + 1);
						String fileFullPath = savePath + "/" + fileName;
						if (!HttpGetUtils.isFileExists(fileFullPath)) {
							DownLoadThread dLThread = new DownLoadThread(
									fileUrl, fileFullPath, handler,
									1003);
							dLThread.start();
						} else {
							sendNotifyMessage(fileFullPath);
							Log.d("fileFullPath:" + fileFullPath);
						}
					}
					break;
				// Same path rule as 1004. If the file is cached, it is loaded again only when
				// nothing is loaded yet or a different file is loaded; otherwise the current
				// sample plays right away.
				case 1005:
					// fetch sound file, then load and play it
					String soundFileUrl = (String) msg.obj;
					if (soundFileUrl == null) {
						Message loadMsg = Message.obtain();
						loadMsg.what = 1006;
						loadMsg.arg1 = 0;
						handler.sendMessage(loadMsg);
					} else {
						int nameBeginIndex = soundFileUrl.lastIndexOf("/");
						String fileName = soundFileUrl
								.substring(nameBeginIndex + 1);
						String fileFullPath = savePath + "/" + fileName;
						if (!HttpGetUtils.isFileExists(fileFullPath)) {
							DownLoadThread dLThread = new DownLoadThread(
									soundFileUrl, fileFullPath, handler,
									1006);
							dLThread.start();
						} else {
							if (soundId == 0 || !fileFullPath.equals(soundPath)) {
								Message loadMsg = Message.obtain();
								loadMsg.what = 1006;
								loadMsg.obj = fileFullPath;
								loadMsg.arg1 = 1;
								handler.sendMessage(loadMsg);
							} else {
								playSound(playSoundTimes);
								Log.d("test soundID:" + soundId);
							}
							Log.d("palay sound fileFullPath:" + fileFullPath);
						}
					}
					break;
				// soundPath is set first so that a later 1005 can compare against it. Loading is
				// asynchronous and ends in onLoadComplete, then 1007, then play. If arg1 is 0 (no
				// URL, or a failed download), the bundled raw sound is used.
				case 1006:
					// load the given sound file, or the bundled one
					soundPath = msg.arg1 == 1 ? (String) msg.obj : null;
					if (msg.arg1 == 1) {
						soundId = soundPool
								.load((String) msg.obj, 1);
					} else {
						soundId = soundPool.load(MainActivity.this,
								R.raw.incomingorder, 1);
					}
					
					break;
				// Shows the "err" string from the message bundle; 100337 to 100339 show fixed
				// Bluetooth error toasts.
				case 100330:
					String str = msg.getData().getString("err");
					Toast.makeText(MainActivity.this, str, Toast.LENGTH_LONG)
							.show();
					break;
				case 100337:
					Toast.makeText(MainActivity.this,
							"设备没有蓝牙模块，不能连接蓝牙打印机", Toast.LENGTH_LONG)
							.show();
					break;
				case 100338:
					Toast.makeText(MainActivity.this,
							"蓝牙模块出现异常，请取消飞行模式或重启设备", Toast.LENGTH_LONG)
							.show();
					break;
				case 100339:
					Toast.makeText(MainActivity.this,
							"设备蓝牙模块出现异常，请重启设备", Toast.LENGTH_LONG)
							.show();
					break;
				default:
					handled = false;
					break;
				}
				return handled;
			}
		});
	}

	/**
	 * arg1 is the result (0 failed, 1 succeeded), arg2 is the connect mode and obj is the device
	 * address. On failure, mode 2 shows a dialog and mode 3 retries by opening Bluetooth in
	 * OpenBluetoothThread. On success the address is saved for getSuccessConnectedMac, and modes 2
	 * and 3 show a toast. Mode 1, which autoConnectBT uses, gives no feedback either way.
	 */
	private void responseBTConnect(Message msg) {
		Log.d("msg thread id:" + String.valueOf(Thread.currentThread().getId()));
		int result = msg.arg1;
		switch (result) {
		case 0:
			switch (msg.arg2) {
			case 2:
				showHint(Global.toast_fail);
				break;
			case 3:
				Log.d("usually connect btprinter");
				Toast.makeText(this, "正在连接蓝牙打印机，请稍等...",
						Toast.LENGTH_LONG).show();
				OpenBluetoothThread openBTThread = new OpenBluetoothThread(handler, (String)msg.obj);
				openBTThread.start();
				break;
			}
			break;
		case 1:
			SharedPreferences.Editor sharedata = getSharedPreferences("bt", Context.MODE_PRIVATE).edit();
			sharedata.putString("address", (String)msg.obj); 
			sharedata.commit();
			switch (msg.arg2) {
			case 2:
			case 3:
				Toast.makeText(this, Global.toast_success, Toast.LENGTH_LONG)
						.show();
				break;
			}
			break;
		}
	}

	/**
	 * Plain one-button dialog; it dismisses itself when cancelled.
	 */
	private void showHint(String hintContent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(hintContent);
		builder.setPositiveButton("确定", null);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				Log.d("show hint oncancel");
				return;
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	private void initView() {
		setContentView(R.layout.activity_main);
		pBar = findViewById(R.id.progressBar1);
		webView = findViewById(R.id.webView1);
		webLayout = findViewById(R.id.web_layout);
		// The flush button reloads the current page, for example after a load error hid webLayout.
		flushButton = findViewById(R.id.flush_btn);
		flushButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebView() {
		webView.setFadingEdgeLength(0);
		WebSettings wbs = webView.getSettings();
		wbs.setJavaScriptEnabled(true);
		wbs.setJavaScriptCanOpenWindowsAutomatically(true);
		wbs.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		wbs.setAppCacheEnabled(true);
		wbs.setAllowFileAccess(true);
		wbs.setDomStorageEnabled(true);
		wbs.setGeolocationEnabled(true);
		// A " 0xiaoApp" suffix is added to the user agent, so pages can tell that a request came
		// from this app.
		String agent = wbs.getUserAgentString();
		agent += " 0xiaoApp";
		Log.d("getuser agentString:" + agent);
		wbs.setUserAgentString(agent);
		webView.setVerticalFadingEdgeEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		wbs.setDefaultTextEncodingName("UTF-8");
		wbs.setSupportZoom(false);
		wbs.setBuiltInZoomControls(true);
		wbs.setSavePassword(false);
		// Consuming long presses stops the WebView's default context menu and text selection.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return true;
			}
		});
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.loadUrl((String) getResources().getText(R.string.url_index));
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is hidden when progress reaches 100, and nothing in this class shows it
				// again.
				pBar.setProgress(newProgress);
				if (newProgress == 100) {
					pBar.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}

			// File upload callbacks invoked by the WebView
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, null, null);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				openFileChooser(uploadMsg, acceptType, null);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType(acceptType == null ? "*/*" : acceptType);
				MainActivity.this.startActivityForResult(
						Intent.createChooser(i, "File Browser"),
						FILECHOOSER_RESULTCODE);
			}

			public ValueCallback<Uri> getValueCallback() {
				return mUploadMessage;
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				// Always returns null, so every request loads as usual; the method only raises the
				// offline hint. Within 2999 ms of the last hint nothing is shown. In the
				// foreground a hint is shown; in the background only if 600000 ms have passed
				// since the last background hint. hintNotNetworkTime is updated even when no hint
				// is shown.
				if (!haveNet) {
					long curTime = System.currentTimeMillis();
					if (curTime - hintNotNetworkTime > 2999) {
						boolean hint = false;
						if (!isBackground()) {
							hint = true;
						}
						if (curTime - hintBGNotNetworkTime > 600000) {
							hint = true;
							hintBGNotNetworkTime = curTime;
						}
						hintNotNetworkTime = curTime;
						if (hint) {
							// The toast goes through runOnUiThread because this callback may run
							// off the main thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(MainActivity.this, netDisconnectHint, Toast.LENGTH_LONG)
											.show();
								}
							});
						}
					}
				}
				return null;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("pagestarted url:" + url);
				super.onPageStarted(view, url, favicon);
				Message msg = new Message();
				msg.what = LOAD_ING;
				handler.sendMessage(msg);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("override  url:" + url);
				boolean overrideLoading = true;
				// Dialer, map, mail and store links, .apk files and any other host are handed to
				// an outside app (ACTION_DIAL for tel:, ACTION_VIEW for the rest), and returning
				// true keeps them out of the WebView. Back-office pages load in place only while
				// online; offline they are blocked and a toast is shown, limited to one per 2999
				// ms.
				if (url.startsWith("tel:") || url.startsWith("geo:")
						|| url.startsWith("mailto:") || url.startsWith("market:")
						|| url.endsWith(".apk") || !isBackOfficePage(url)) {
					try {
						Intent intent = new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("Error opening " + url + ": " + e.toString());
					}
				} else {
					if (!haveNet) {
						if (System.currentTimeMillis() - hintNotNetworkTime > 2999) {
							hintNotNetworkTime = System.currentTimeMillis();
							Toast.makeText(MainActivity.this, netDisconnectHint, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						overrideLoading = false;
					}
				}
				return overrideLoading;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				CookieSyncManager.getInstance().sync();// 同步cookie
				Log.d("page finish url:" + url);
				super.onPageFinished(view, url);
				Message msg = new Message();
				msg.what = LOAD_COMPLETE;
				handler.sendMessage(msg);
				// String.matches needs the whole lower-cased URL to match a pattern; the first
				// match clears the history and ends the loop.
				if (clearHisUrls != null) {
					for (String hisUrl : clearHisUrls) {
						Log.d("url match " + hisUrl + " result:"
								+ url.toLowerCase().matches(hisUrl));
						if (url.toLowerCase().matches(hisUrl)) {
							webView.clearHistory();
							return;
						}
					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.d("receive error url:" + failingUrl);
				Message msg = new Message();
				msg.what = LOAD_ERROR;
				handler.sendMessage(msg);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		// Exposed to page scripts as window.renvevo; shouldOverrideUrlLoading keeps other hosts
		// out of the WebView.
		webView.addJavascriptInterface(new WebAppInterface(this), "renvevo");
	}

	/** Only the back office's own pages stay in the WebView, which gives them the bridge. */
	private boolean isBackOfficePage(String url) {
		// Only hosts are compared, so scheme, port and path are ignored; a URL without a host
		// gives null and counts as external.
		return Uri.parse(getString(R.string.url_index)).getHost().equals(Uri.parse(url).getHost());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history while the page is shown. Otherwise the first
		// press shows a hint and opens a 2000 ms window, and a second press inside that window
		// finishes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (webLayout.getVisibility() == View.VISIBLE
					&& webView.canGoBack()) {
				webView.goBack();
				return true;
			} else if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
				return true;
			} else {
				Log.d("quit");
				this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		Log.d("on destroy");
		soundPool.release();
		webLayout.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
		handler.removeCallbacksAndMessages(null);
		printHandler.removeCallbacksAndMessages(null);
		WorkService.delHandler(handler);
		stopService(new Intent(this, WorkService.class));
		unregisterNetChangeReceiver();
		unregisterPairRequestReceiver();
		BlueToothUtils.closeBluetooth();
		printThread.quit();
		printHandler = null;
		printThread = null;
		handler = null;
		releaseWakeLock();
		super.onDestroy();
	}

	private void acquireWakeLock() {
		if (null == wakeLock) {
			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off for the whole life of
			// the activity; because it is not reference-counted, one release frees it.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					this.getClass().getCanonicalName());
			wakeLock.acquire();
			wakeLock.setReferenceCounted(false);
		}
	}

	private void releaseWakeLock() {
		if (null != wakeLock && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	private void registerNetChangeReceiver() {
		if (receiver == null) {
			receiver = new NetChangeReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(netAction);
			registerReceiver(receiver, filter);
		}
	}

	private void unregisterNetChangeReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * EXTRA_NO_CONNECTIVITY set to true switches the WebView to cache-first and clears haveNet;
	 * any other connectivity broadcast restores the default cache mode and haveNet. Exceptions are
	 * swallowed.
	 */
	private class NetChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(netAction)) {
					WebSettings wbs = webView.getSettings();
					if (intent.getBooleanExtra(
							ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
						wbs.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
						haveNet = false;
					} else {
						wbs.setCacheMode(WebSettings.LOAD_DEFAULT);
						haveNet = true;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void sendNotifyMessage(String fileFullPath) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		builder.setSmallIcon(R.drawable.ninekshopico);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher));
		builder.setWhen(System.currentTimeMillis());
		vibrateTimeArr[1] = vibrateTime;
		builder.setVibrate(vibrateTimeArr);
		builder.setContentTitle(messageTitle);
		builder.setContentText(messageContent);
		builder.setAutoCancel(true);
		builder.setContentIntent(pendingIntent);
		if (fileFullPath != null) {
			builder.setSound(Uri.parse("file:///" + fileFullPath));
		} else {
			// bundled raw sound resource
			builder.setSound(Uri.parse("android.resource://"
					+ getPackageName() + "/" + R.raw.incomingorder));
		}
		builder.setTicker(messageContent, null);
		builder.setDefaults(0);
		builder.setOngoing(true);
		Notification notification = builder.build();
		if (needSustained) {
			notification.flags |= Notification.FLAG_INSISTENT;
		}
		notifyManager.notify(17, notification);
	}

	private void cancelNotifyMessage() {
		NotificationManager notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notifyManager.cancel(17);
	}

	/**
	 * True when this package's process is listed with any importance other than
	 * IMPORTANCE_FOREGROUND; if the process is not listed, the result is false.
	 */
	private boolean isBackground() {
		boolean res = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(getPackageName())) {
				if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					res = true;
				}
			}
		}
		return res;
	}

	/**
	 * times is the SoundPool loop count; -1 repeats until the bridge stopSound stops streamId.
	 */
	private void playSound(int times) {
		if (soundId != 0) {
			streamId = soundPool.play(soundId, 1.0f, 1.0f, 0, times, 1.0f);
		}
	}

	/**
	 * Methods called from page scripts: most pass their work to handler or printHandler as
	 * messages, while showToast, stopSound, cancelNotify and isBGRun act directly.
	 */
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void playSound(String soundUrl, int times) {
			if (times <= 0) {
				playSoundTimes = -1;
			} else {
				playSoundTimes = times - 1;
			}
			Log.d("times:" + times);
			Message msg = Message.obtain();
			msg.what = 1005;
			msg.obj = soundUrl;
			handler.sendMessage(msg);
		}

		@JavascriptInterface
		public void stopSound() {
			if (streamId != 0) {
				soundPool.stop(streamId);
			}
		}

		/**
		 * The fields are written before the message is sent and read later in sendNotifyMessage,
		 * so a second call before the sound is ready overwrites the first call's title, text and
		 * vibration.
		 */
		@JavascriptInterface
		public void sendNotify(String PMessageTitle, String PMessageContent,
				String PSoundUrl, long PVibrateTime, boolean PNeedSustained) {
			Message msg = Message.obtain();
			msg.what = 1004;
			msg.obj = PSoundUrl;
			messageTitle = PMessageTitle;
			messageContent = PMessageContent;
			vibrateTime = PVibrateTime;
			needSustained = PNeedSustained;
			handler.sendMessage(msg);
		}

		@JavascriptInterface
		public void cancelNotify() {
			cancelNotifyMessage();
		}

		@JavascriptInterface
		public boolean isBGRun() {
			return isBackground();
		}

		/**
		 * The text is handed to the print thread; if printHandler does not exist yet, the job is
		 * dropped.
		 */
		@JavascriptInterface
		public void printText(String str) {
			Message msg = Message.obtain();
			Bundle printContent = new Bundle();
			printContent.putString("print", str);
			msg.setData(printContent);
			msg.what = PRINTCONTENT;
			if (printHandler != null) {
				printHandler.sendMessage(msg);
			}
		}

		/**
		 * With a printer already connected, it asks before switching; otherwise it opens the
		 * pairing screen directly.
		 */
		@JavascriptInterface
		public void setBT() {
			if (WorkService.workThread == null) {
				Toast.makeText(mContext, "打印服务没启动，请重启APP",
						Toast.LENGTH_LONG).show();
				return;
			}
			if (WorkService.workThread.isConnected()) {
				Log.d("set bt alreadly connected");
				MainActivity.this.hintConnectBTPrinter(Global.isConnectOtherPrinter);
			} else {
				Log.d("set bt disconnected");
				MainActivity.this.launchConnectBTActivity();
			}
		}

	}

	/**
	 * A thread with its own Looper, so printing and connect attempts run off the main thread.
	 */
	class PrintThread extends Thread {
		private Looper looper;

		@Override
		public void run() {
			Looper.prepare();
			// Created after Looper.prepare, so this handler belongs to the print thread's Looper.
			printHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case BTCONNECT:
						autoConnectBT();
						break;
					case PRINTCONTENT:
						Log.d("print content:"
								+ String.valueOf(BTRWThread.IsOpened()));
						// With no connected printer, the job is dropped and the main handler is
						// asked for a dialog, at most once per second through hintTime.
						if (WorkService.workThread == null
								|| !WorkService.workThread.isConnected()) {
							long curTime = System.currentTimeMillis();
							if (curTime - hintTime > 1000) {
								hintTime = curTime;
								handler.sendEmptyMessage(NOTCONNECTBTPRINT);
							}
							Log.d("not connectbtprint");
							return;
						}
						Bundle data = msg.getData();
						// A newline is added so every job ends with a line feed.
						String printContent = data.getString("print")
								+ "\n";
						if (btPrint != null) {
							btPrint.parseText(printContent);
						}
						Log.d("printing ...");
						break;
					}
				}
			};
			looper = Looper.myLooper();
			Looper.loop();
			Log.d("print thread quit");
		}

		/**
		 * If called before run has stored the Looper, this does nothing.
		 */
		public void quit() {
			if (looper != null) {
				looper.quit();
			}
		}
	}

	/**
	 * Runs on the print thread, whose Looper lets it show a toast. It prefers the last address
	 * that connected successfully; otherwise it picks the first bonded device whose MAC starts
	 * with one of two prefixes. It connects in mode 1, so responseBTConnect stays silent.
	 */
	private void autoConnectBT() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "设备没有蓝牙模块，不能连接蓝牙打印机",
					Toast.LENGTH_LONG).show();
		} else {
			String address = getSuccessConnectedMac();
			if (address != null) {
				if (WorkService.workThread != null) {
					WorkService.workThread.connectBt(address, 1);
				}
			} else {
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				if (pairedDevices.size() > 0) {
					for (BluetoothDevice device : pairedDevices) {
						if (device.getAddress().startsWith("00:02:0A")
								|| device.getAddress().startsWith("8C:DE:52")) {
							if (WorkService.workThread != null) {
								WorkService.workThread.connectBt(device.getAddress(), 1);
							}
							break;
						}
					}
				}
			}
		}
	}

	private String getSuccessConnectedMac() {
		String str = null;
		SharedPreferences sp = getSharedPreferences("bt", Context.MODE_PRIVATE);
		// "test" is the default that marks no saved address; a stored value is trimmed before it
		// is compared.
		String address = sp.getString("address", "test").trim();
		if (!address.equals("test")) {
			str = address;
		}
		return str;
	}

	private void launchConnectBTActivity() {
		Intent intent = new Intent(this, ConnectBTPairedActivity.class);
		startActivity(intent);
	}

	/**
	 * Confirming closes the current printer connection when the hint is isConnectOtherPrinter,
	 * then opens ConnectBTPairedActivity; cancelling only closes the dialog.
	 */
	private void hintConnectBTPrinter(final String hintMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(hintMessage);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (hintMessage.equals(Global.isConnectOtherPrinter)) {
					BTRWThread.Close();
				}
				MainActivity.this.launchConnectBTActivity();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				return;
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
