/*
 * Exercises StartActivity, the launch screen that shows the app version, asks the backend's
 * updata.json for the newest version and then opens MainActivity or offers an update dialog.
 * serveVersion writes the JSON the app reads, with fields under data and the APK on the same
 * backend. nextStarted and updateDialog poll the main looper until the app's background work
 * starts an activity or shows a dialog. Cases cover Bluetooth at start and exit, no network, an
 * empty answer, equal and older versions, and the download paths for a mounted card, a failed
 * download, no card and no free space.
 */
package com.beldavio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.beldavio.Backend;
import com.renvevo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	private Backend backend;
	private StartActivity activity;

	@After
	public void tearDown() {
		if (backend != null)
			backend.stop();
	}

	private void serveVersion(String versionName) throws Exception {
		// Created lazily, so a second call in the same test only replaces the answer.
		if (backend == null)
			backend = new Backend();
		backend.files.put("updata.json", ("{\"data\":{\"versionName\":\"" + versionName
				+ "\",\"downUrl\":\"" + Backend.URL + "app.apk\",\"description\":\"新功能\"}}").getBytes("UTF-8"));
	}

	private void mountCardWithSpace() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 100 blocks, all free, for the external directory so the free-space check
		// passes.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
	}

	private Intent nextStarted() throws Exception {
		// peek leaves the intent queued so get can take it afterwards.
		Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private AlertDialog updateDialog() throws Exception {
		activity = Robolectric.setupActivity(StartActivity.class);
		// The dialog appears only after the background version check answers, hence the wait.
		Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void showsVersionAndTurnsBluetoothOnForSavedPrinter() throws Exception {
		// A saved printer address with Bluetooth off must lead the launch screen to turn Bluetooth
		// back on.
		RuntimeEnvironment.getApplication().getSharedPreferences("bt", Context.MODE_PRIVATE).edit()
				.putString("address", "00:02:0A:01:02:03").commit();
		BluetoothAdapter.getDefaultAdapter().disable();
		activity = Robolectric.setupActivity(StartActivity.class);
		// The app's own version is 1.0, so served 1.1 counts as newer while 1.0 and 0.9.9 do not.
		assertEquals("版本V1.0", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
		View startRel = activity.findViewById(R.id.start_rel);
		Backend.await(() -> startRel.getVisibility() == View.GONE || shadowOf(activity).peekNextStartedActivity() != null);
		// A further second of idling runs main-looper work posted with a delay of up to a second.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void secondBackExitsAndTurnsBluetoothOff() throws Exception {
		activity = Robolectric.setupActivity(StartActivity.class);
		View startRel = activity.findViewById(R.id.start_rel);
		Backend.await(() -> startRel.getVisibility() == View.GONE);
		// Bluetooth is switched on so the exit can be seen turning it off.
		BluetoothAdapter.getDefaultAdapter().enable();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only warns; the second finishes and disables Bluetooth.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void newerVersionShowsDialogAndCancelOpensMain() throws Exception {
		serveVersion("1.1");
		AlertDialog dialog = updateDialog();
		assertEquals("检测到新版本", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("新功能"));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void noNetworkOrEmptyAnswerShowsRetryAndFlushChecksAgain() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network the check is skipped and the start layout is already hidden when
		// setup returns.
		shadowOf(manager).setActiveNetworkInfo(null);
		activity = Robolectric.setupActivity(StartActivity.class);
		View startRel = activity.findViewById(R.id.start_rel);
		assertEquals(View.GONE, startRel.getVisibility());

		shadowOf(manager).setActiveNetworkInfo(network);
		backend = new Backend();
		// An empty body, sent as 200 with no content, counts as a failed check; flush shows the
		// layout while checking and it hides again afterwards.
		backend.files.put("updata.json", new byte[0]);
		activity.findViewById(R.id.flush_btn).performClick();
		assertEquals(View.VISIBLE, startRel.getVisibility());
		Backend.await(() -> startRel.getVisibility() == View.GONE);
		assertEquals(View.GONE, startRel.getVisibility());
		// Equal 1.0 and older 0.9.9 both go straight to MainActivity.
		serveVersion("1.0");
		activity.findViewById(R.id.flush_btn).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		serveVersion("0.9.9");
		activity.findViewById(R.id.flush_btn).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void okDownloadsUpdateAndOpensInstaller() throws Exception {
		mountCardWithSpace();
		serveVersion("1.1");
		// With the APK served, the positive button downloads it to renvevo/app.apk and opens the
		// package installer on that file.
		backend.files.put("app.apk", new byte[] {1, 2, 3});
		updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Environment.getExternalStorageDirectory(), "renvevo/app.apk");
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals(3, apk.length());
	}

	@Test
	public void failedDownloadOpensMain() throws Exception {
		mountCardWithSpace();
		serveVersion("1.1");
		// No app.apk is registered, so the backend answers 404; the failed download shows a toast
		// and MainActivity opens instead.
		updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noCardOpensBrowserAndNoSpaceOpensMain() throws Exception {
		// Without mountCardWithSpace the card is not mounted, so the positive button hands downUrl
		// to a browser instead of downloading.
		serveVersion("1.1");
		backend.files.put("app.apk", new byte[] {1, 2, 3});
		updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Backend.URL + "app.apk", browser.getDataString());

		// Mounted but with no StatFs stats registered, the free-space check fails, so the app
		// toasts and opens MainActivity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Dropping the previous dialog makes updateDialog wait for the one from the new activity.
		ShadowAlertDialog.reset();
		updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("存储卡的空间不足", ShadowToast.getTextOfLatestToast());
	}
}
