/*
 * Exercises the printer path end to end: the paired-device picker, MainActivity's Bluetooth
 * handling and the bridge's printText, running through the real WorkService, WorkThread and
 * BTRWThread on Robolectric's shadow Bluetooth stack. setUp creates the service so its worker
 * thread exists before anything connects. tearDown destroys any main activity, clears the
 * uncaught-exception handler and destroys the service, which also closes the connection. connect
 * queues an automatic connect to MPT and polls until BTRWThread reports the link open, so tests
 * that print or disconnect start from a live link.
 */
package com.beldavio.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.beldavio.Backend;
import com.beldavio.activity.ConnectBTPairedActivity;
import com.beldavio.activity.MainActivity;
import com.lvrenyang.rwbt.BTRWThread;
import com.renvevo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
	/**
	 * The picker lists a device at this address as MPT蓝牙打印机 whatever name it reports.
	 */
	private static final String MPT = "00:02:0A:00:00:01";
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private ServiceController<WorkService> service;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		service = Robolectric.buildService(WorkService.class).create();
	}

	@After
	public void tearDown() {
		if (main != null)
			main.destroy();
		Thread.setDefaultUncaughtExceptionHandler(null);
		service.destroy();
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	private BluetoothSocket printerSocket() throws Exception {
		// The UUID does not matter here: the tests use this to reach the same shadow socket
		// BTRWThread connects and writes to.
		return adapter.getRemoteDevice(MPT).createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private MainActivity startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return main.get();
	}

	private MainActivity.WebAppInterface bridge(MainActivity activity) {
		return (MainActivity.WebAppInterface) shadowOf(
				(android.webkit.WebView) activity.findViewById(R.id.webView1)).getJavascriptInterface("renvevo");
	}

	private void setMajorClass(BluetoothDevice device, int majorClass) {
		// Built through reflection from the raw major-class value.
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, majorClass)));
	}

	private void connect() throws Exception {
		WorkService.workThread.connectBt(MPT, 1);
		Backend.await(() -> BTRWThread.IsOpened());
	}

	private String savedAddress() {
		return main.get().getSharedPreferences("bt", Context.MODE_PRIVATE).getString("address", null);
	}

	@Test
	public void pairedListKeepsKnownPrintersAndTapConnects() throws Exception {
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
		bonded.add(device(MPT, "x"));
		bonded.add(device("8C:DE:52:00:00:02", "y"));
		bonded.add(device("98:D3:31:00:00:03", "自带打印机"));
		bonded.add(device("11:22:33:44:55:66", "手机"));
		shadowOf(adapter).setBondedDevices(bonded);
		startMain();
		ConnectBTPairedActivity activity = Robolectric.setupActivity(ConnectBTPairedActivity.class);
		activity.findViewById(R.id.pariedButton).performClick();
		// A short idle lets the click's posted list update run.
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		ListView list = activity.findViewById(R.id.listView1);
		Set<Object> names = new HashSet<Object>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(((Map<?, ?>) list.getItemAtPosition(i)).get(ConnectBTPairedActivity.PRINTERNAME));
		// The two known printer addresses get fixed brand names, the device already named 自带打印机
		// keeps its name, and the phone is left out.
		assertEquals(Set.of("MPT蓝牙打印机", "佳博蓝牙打印机", "自带打印机"), names);

		// Tapping the first entry connects, shows toast_success and closes the picker.
		shadowOf(list).performItemClick(0);
		Backend.await(() -> activity.isFinishing());
		assertTrue(activity.isFinishing());
		assertTrue(WorkService.workThread.isConnected());
		assertEquals(Global.toast_success, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchListsFoundDevicesButPhones() {
		ConnectBTPairedActivity activity = Robolectric.setupActivity(ConnectBTPairedActivity.class);
		activity.findViewById(R.id.searchButton).performClick();
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		assertTrue(adapter.isDiscovering());
		BluetoothDevice phone = device("11:22:33:44:55:66", "手机");
		// Found devices of major class PHONE are left out, the nameless one at 8C:DE:52 is listed
		// as 佳博蓝牙打印机 and the scale keeps its own name, in arrival order.
		setMajorClass(phone, BluetoothClass.Device.Major.PHONE);
		BluetoothDevice scale = device("22:33:44:55:66:77", "秤");
		setMajorClass(scale, BluetoothClass.Device.Major.MISC);
		for (BluetoothDevice found : List.of(phone, device("8C:DE:52:00:00:02", null), scale))
			activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		ShadowLooper.idleMainLooper();
		ListView list = activity.findViewById(R.id.listView1);
		assertEquals(2, list.getCount());
		assertEquals("佳博蓝牙打印机", ((Map<?, ?>) list.getItemAtPosition(0)).get(ConnectBTPairedActivity.PRINTERNAME));
		assertEquals("秤", ((Map<?, ?>) list.getItemAtPosition(1)).get(ConnectBTPairedActivity.PRINTERNAME));
	}

	@Test
	public void setBTOpensChoiceOrAsksToSwitchPrinter() throws Exception {
		MainActivity activity = startMain();
		MainActivity.WebAppInterface bridge = bridge(activity);
		// With no link, setBT opens the picker; with one, it first asks whether to switch, and
		// confirming closes the link before opening the picker.
		bridge.setBT();
		assertEquals(ConnectBTPairedActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		connect();
		bridge.setBT();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Global.isConnectOtherPrinter, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(BTRWThread.IsOpened());
		assertEquals(ConnectBTPairedActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainAutoConnectsSavedPrinterFirst() throws Exception {
		List<Message> results = new ArrayList<Message>();
		// Message.obtain copies each message because the Looper recycles the original after
		// dispatch.
		Handler recorder = new Handler(Looper.getMainLooper(), msg -> results.add(Message.obtain(msg)));
		WorkService.addHandler(recorder);
		RuntimeEnvironment.getApplication().getSharedPreferences("bt", Context.MODE_PRIVATE).edit()
				.putString("address", "98:D3:31:00:00:03").commit();
		shadowOf(adapter).setBondedDevices(Set.of(device("8C:DE:52:00:00:02", "y")));
		startMain();
		// Idling one second runs main-looper work posted with a delay of up to a second.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Backend.await(() -> !results.isEmpty());
		WorkService.delHandler(recorder);
		assertEquals("98:D3:31:00:00:03", results.get(0).obj);
		assertEquals(1, results.get(0).arg2);
	}

	@Test
	public void mainAutoConnectsBondedPrinterAndSavesIt() throws Exception {
		// With nothing saved, the bonded printer is chosen over the phone, connected and stored
		// under address in the bt preferences.
		shadowOf(adapter).setBondedDevices(Set.of(device("11:22:33:44:55:66", "手机"), device("8C:DE:52:00:00:02", "y")));
		startMain();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Backend.await(() -> savedAddress() != null);
		assertEquals("8C:DE:52:00:00:02", savedAddress());
		assertTrue(BTRWThread.IsOpened());
	}

	@Test
	public void failedUserConnectRetriesAfterBluetoothRestartThenShowsFailure() throws Exception {
		startMain();
		// Closing the shadow socket for MPT first makes the user's type 3 connect fail; the
		// please-wait toast comes first and a toast_fail dialog ends it, with Bluetooth left
		// enabled.
		printerSocket().close();
		WorkService.workThread.connectBt(MPT, 3);
		Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("正在连接蓝牙打印机，请稍等...", ShadowToast.getTextOfLatestToast());
		Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(Global.toast_fail, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(adapter.isEnabled());
	}

	@Test
	public void printTextWritesEscPosOrAsksToConnect() throws Exception {
		MainActivity activity = startMain();
		MainActivity.WebAppInterface bridge = bridge(activity);
		// Without a connection, printing asks through a dialog whether to connect.
		bridge.printText("<dwh>A</dwh><br/><bold>合</bold>");
		Backend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(Global.toast_notconnect, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		connect();
		bridge.printText("<dwh>A</dwh><br/><bold>合</bold>");
		// The tagged text must produce exactly this stream, compared byte for byte.
		byte[] expected = {0x1B, 0x40, 0x1C, 0x26, 0x1D, 0x21, 0x11, 'A', 0x1D, 0x21, 0x00, 0x0D, 0x0A,
				0x1B, 0x45, 0x01, (byte) 0xBA, (byte) 0xCF, 0x1B, 0x45, 0x00, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A};
		PipedInputStream sink = shadowOf(printerSocket()).getOutputStreamSink();
		// Bytes arrive from the worker thread, so the test waits until the whole expected stream
		// is in the pipe.
		Backend.await(() -> sink.available() >= expected.length);
		assertTrue(sink.available() >= expected.length);
		byte[] printed = new byte[expected.length];
		new DataInputStream(sink).readFully(printed);
		assertArrayEquals(expected, printed);

		// Eight dividing tags must give 256 dashes in GBK starting at offset 6, 268 bytes in all
		// with the commands around them.
		bridge.printText("<br/>" + "<dividing/>".repeat(8));
		Backend.await(() -> sink.available() >= 268);
		assertTrue(sink.available() >= 268);
		printed = new byte[268];
		new DataInputStream(sink).readFully(printed);
		assertEquals("-".repeat(256), new String(printed, 6, 256, "GBK"));
	}

	@Test
	public void receiverAnswersPairingAndClosesOnDisconnect() throws Exception {
		MainActivity activity = startMain();
		BluetoothDevice printer = device(MPT, "x");
		BluetoothDevice other = device("11:22:33:44:55:66", "手机");
		// A pairing request is answered with PIN 0000 only for the printer address; the phone gets
		// none.
		for (BluetoothDevice d : List.of(printer, other))
			activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		ShadowLooper.idleMainLooper();
		assertArrayEquals("0000".getBytes(), shadowOf(printer).getPin());
		assertNull(shadowOf(other).getPin());

		connect();
		// An ACL disconnect from the printer closes the link, and so does Bluetooth turning off.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
		ShadowLooper.idleMainLooper();
		assertFalse(BTRWThread.IsOpened());

		ShadowBluetoothDevice.reset();
		connect();
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		ShadowLooper.idleMainLooper();
		assertFalse(BTRWThread.IsOpened());
	}
}
