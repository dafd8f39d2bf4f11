/*
 * Exercises MainActivity through Robolectric: the WebView that loads the backend's index page, its
 * WebViewClient and WebChromeClient, key handling, connectivity broadcasts and the JavaScript
 * bridge named renvevo. setUp builds a fresh activity through its full start-up and fetches the
 * WebView and the bridge. tearDown destroys the activity, clears any default uncaught-exception
 * handler a test installed and stops the local backend if one was started. Tests call the clients
 * and bridge methods directly, read results back through shadows, and idle the main looper
 * wherever the app posts work to it.
 */
package com.beldavio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldavio.Backend;
import com.renvevo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Backend backend;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	/**
	 * The object the activity registered on the WebView under the JavaScript name renvevo.
	 */
	private MainActivity.WebAppInterface bridge;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView1);
		bridge = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("renvevo");
	}

	@After
	public void tearDown() {
		controller.destroy();
		// Reset so a handler installed by the crash test does not carry into later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
		if (backend != null)
			backend.stop();
	}

	private void down(int keyCode) {
		// Calls onKeyDown directly, bypassing key dispatch, with a fresh ACTION_DOWN event each
		// time.
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void loadsIndexAndHandlesErrorsLinksAndHistory() {
		// The page comes from Backend.URL, and the user agent must end with the " 0xiaoApp"
		// suffix.
		assertEquals(Backend.URL + "index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" 0xiaoApp"));
		// Progress 100 must hide the loading bar.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());

		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Error -2, WebViewClient.ERROR_HOST_LOOKUP, for the main URL hides the web layout; idling
		// lets any work posted to the main thread run before the check, and the refresh button
		// then reloads once.
		client.onReceivedError(webView, -2, "error", Backend.URL);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, activity.findViewById(R.id.web_layout).getVisibility());
		activity.findViewById(R.id.flush_btn).performClick();
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// tel:, mailto: and outside hosts are handed to other apps and return true; a page under
		// Backend.URL returns false, so the WebView loads it itself.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:shop@localhost"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://outside.invalid/page"));
		assertEquals("https://outside.invalid/page", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(client.shouldOverrideUrlLoading(webView, Backend.URL + "order.html"));

		// History is cleared only on reaching the index page, and INDEX.html shows the match
		// ignores case.
		client.onPageFinished(webView, Backend.URL + "order.html");
		assertFalse(shadowOf(webView).wasClearHistoryCalled());
		client.onPageFinished(webView, Backend.URL + "INDEX.html");
		assertTrue(shadowOf(webView).wasClearHistoryCalled());
	}

	@Test
	public void backGoesBackInHistoryThenExitsOnSecondPress() {
		// While the WebView can go back, back navigates; with no history the first press only
		// shows a toast and the next press finishes the activity.
		shadowOf(webView).setCanGoBack(true);
		down(KeyEvent.KEYCODE_BACK);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		shadowOf(webView).setCanGoBack(false);
		down(KeyEvent.KEYCODE_BACK);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		down(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineSwitchesCacheModeAndHintsOnLinks() throws Exception {
		// A connectivity broadcast flagged as no connectivity switches the WebView to cache-first
		// loading.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		ShadowLooper.idleMainLooper();
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Offline, even a link under Backend.URL is blocked, with a toast asking the user to
		// connect.
		assertTrue(client.shouldOverrideUrlLoading(webView, Backend.URL + "order.html"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("请连接网络"));
		// Setting hintNotNetworkTime to 0 first is what lets the resource request below add the
		// second toast.
		ReflectionHelpers.setField(activity, "hintNotNetworkTime", 0L);
		// shouldInterceptRequest runs on a worker thread here, as the WebView calls it, so its
		// toast shows only after the main looper idles.
		Executors.newSingleThreadExecutor().submit(() -> client.shouldInterceptRequest(webView, Backend.URL + "app.js")).get();
		ShadowLooper.idleMainLooper();
		assertEquals(2, ShadowToast.shownToastCount());
		// A broadcast without the no-connectivity extra restores the default cache mode.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
	}

	@Test
	public void fileChooserResultGoesBackToPage() throws Exception {
		Uri[] chosen = new Uri[1];
		// A one-element array lets the lambda hand back the Uri it receives.
		ValueCallback<Uri> callback = value -> chosen[0] = value;
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		// Called by reflection with the one-argument ValueCallback<Uri> signature that the
		// activity's chrome client offers.
		ReflectionHelpers.callInstanceMethod(chrome, "openFileChooser",
				ReflectionHelpers.ClassParameter.from(ValueCallback.class, callback));
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri file = Uri.parse("content://files/1");
		// RESULT_OK with a data Uri must reach the page's callback unchanged.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
		assertEquals(file, chosen[0]);
	}

	@Test
	public void bridgeShowsToastAndTellsBackground() {
		bridge.showToast("你好");
		assertEquals("你好", ShadowToast.getTextOfLatestToast());
		// isBGRun is false in the foreground and true once ActivityManager reports this package's
		// process at background importance.
		assertFalse(bridge.isBGRun());
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.processName = activity.getPackageName();
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(info));
		assertTrue(bridge.isBGRun());
	}

	@Test
	public void playSoundDownloadsLoadsAndPlays() throws Exception {
		backend = new Backend();
		// The sound is fetched from the local backend and saved as renvevo/order.mp3 on external
		// storage before SoundPool loads it.
		backend.files.put("order.mp3", new byte[] {1, 2, 3});
		String path = new File(Environment.getExternalStorageDirectory(), "renvevo/order.mp3").getAbsolutePath();
		ShadowSoundPool pool = shadowOf((android.media.SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
		bridge.playSound(Backend.URL + "order.mp3", 3);
		// soundId becomes non-zero once the download is done and the load has started; playback
		// waits for the load-complete callback.
		Backend.await(() -> (int) ReflectionHelpers.getField(activity, "soundId") != 0);
		assertEquals(3, new File(path).length());
		pool.notifyPathLoaded(path, true);
		ShadowLooper.idleMainLooper();
		// A count of 3 plays with loop 2: one play plus two repeats.
		assertEquals(2, pool.getPathPlaybacks(path).get(0).loop);

		// A null URL falls back to the bundled incomingorder sound, and a count of 0 becomes loop
		// -1, which SoundPool repeats forever.
		bridge.playSound(null, 0);
		ShadowLooper.idleMainLooper();
		pool.notifyResourceLoaded(R.raw.incomingorder, true);
		ShadowLooper.idleMainLooper();
		assertEquals(-1, pool.getResourcePlaybacks(R.raw.incomingorder).get(0).loop);
		bridge.stopSound();
	}

	@Test
	public void sendNotifyPostsAndCancelNotifyRemoves() throws Exception {
		backend = new Backend();
		backend.files.put("notify.mp3", new byte[] {1});
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Arguments are title, text, sound URL, vibration length and an insistent flag; the
		// notification is posted with id 17.
		bridge.sendNotify("新订单", "您有一个新订单", Backend.URL + "notify.mp3", 500, true);
		Backend.await(() -> shadowOf(manager).getNotification(17) != null);
		Notification notification = shadowOf(manager).getNotification(17);
		assertEquals("新订单", shadowOf(notification).getContentTitle().toString());
		assertEquals("您有一个新订单", shadowOf(notification).getContentText().toString());
		assertTrue(notification.sound.getPath().endsWith("/renvevo/notify.mp3"));
		// Vibration 500 becomes the pattern {0, 500}: no delay, then 500 ms on.
		assertArrayEquals(new long[] {0, 500}, notification.vibrate);
		assertTrue((notification.flags & Notification.FLAG_INSISTENT) != 0);

		// Without a sound URL the bundled raw resource is used, and false leaves FLAG_INSISTENT
		// clear; the same id 17 is replaced.
		bridge.sendNotify("新订单", "内容", null, 0, false);
		ShadowLooper.idleMainLooper();
		notification = shadowOf(manager).getNotification(17);
		assertEquals("android.resource://com.renvevo/" + R.raw.incomingorder, notification.sound.toString());
		assertEquals(0, notification.flags & Notification.FLAG_INSISTENT);
		bridge.cancelNotify();
		assertNull(shadowOf(manager).getNotification(17));
	}

	@Test
	public void uncaughtExceptionShowsToastAndFinishes() {
		Throwable[] passedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn[0] = ex);
		// The recorder is installed first so the activity's handler, set by reflection, passes the
		// exception on to it, as passedOn proves.
		ReflectionHelpers.callInstanceMethod(activity, "setDefaultUncaughtExceptionHandle");
		RuntimeException boom = new RuntimeException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("很抱歉，程序出现异常"));
		assertSame(boom, passedOn[0]);
	}
}
