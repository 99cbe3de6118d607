package com.teldenor.draroNex;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.draronex.plugins.socket.SocketPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: starts the app on Robolectric's phone and plays the page's calls against
 * SocketPlugin, printing each result.
 * mvn -B test -Dtest=PluginRun -Dcalls='[["getDevicePaths",[]],["tryBluetooth",[]]]'
 * Surefire's default run leaves it out by its name; the tests start the host through it.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginRun {

	/** The computer that the phone is paired with: the device that tryBluetooth connects to. */
	public static final String PEER = "02:00:00:00:00:01";

	/** A CallbackContext on the host's web view that prints each result the page receives. */
	static class PrintingCallback extends CallbackContext {
		final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();

		PrintingCallback(String action, CordovaWebView webView) {
			super(action, webView);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			if (!isFinished()) {
				System.out.println(getCallbackId() + " -> "
						+ PluginResult.StatusMessages[result.getStatus()] + ": " + result.getMessage());
				results.add(result);
			}
			super.sendPluginResult(result);
		}
	}

	/**
	 * Starts MainActivity on a phone with its media folders, Bluetooth on and PEER bonded, and
	 * returns the plugin that the host created from config.xml.
	 */
	public static SocketPlugin start() {
		for (String folder : new String[] { Environment.DIRECTORY_PICTURES,
				Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC,
				Environment.DIRECTORY_DOWNLOADS }) {
			Environment.getExternalStoragePublicDirectory(folder).mkdirs();
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter bluetooth = shadowOf(adapter);
		bluetooth.setEnabled(true);
		bluetooth.setBondedDevices(Collections.singleton(adapter.getRemoteDevice(PEER)));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		CordovaWebView webView = ((CordovaWebViewEngine.EngineView) content.getChildAt(0))
				.getCordovaWebView();
		return (SocketPlugin) webView.getPluginManager().getPlugin("SocketPlugin");
	}

	/**
	 * Calls the action as the page does and returns the first result, or null when none came in
	 * a few seconds. An action that execute refuses is answered as Cordova's host answers it.
	 */
	public static PluginResult call(SocketPlugin plugin, String action, JSONArray args)
			throws Exception {
		PrintingCallback callback = new PrintingCallback(action, plugin.webView);
		if (!plugin.execute(action, args, callback)) {
			callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
		}
		PluginResult result = callback.results.poll(5, TimeUnit.SECONDS);
		if (result == null) {
			System.out.println(action + " -> no result came");
		}
		return result;
	}

	@Test
	public void run() throws Exception {
		String calls = System.getProperty("calls");
		if (calls == null) {
			System.out.println("Give the page's calls: -Dcalls='[[\"getDevicePaths\",[]]]'");
			return;
		}
		SocketPlugin plugin = start();
		JSONArray list = new JSONArray(calls);
		for (int i = 0; i < list.length(); i++) {
			call(plugin, list.getJSONArray(i).getString(0), list.getJSONArray(i).getJSONArray(1));
		}
	}
}
