/*
 * Calls each phone-side job through PluginRun on a freshly started app and checks its status and
 * message; FileServerJobsTest also uses OK, ERROR and folder from here.
 */
package com.draronex.plugins.socket;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import com.teldenor.draroNex.PluginRun;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The phone's jobs, each called as the page calls it on the app that MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class SocketPluginTest {

	/**
	 * getStatus returns the status as an int, so the expected values are the enum's ordinals.
	 */
	static final int OK = PluginResult.Status.OK.ordinal();
	static final int ERROR = PluginResult.Status.ERROR.ordinal();

	private SocketPlugin plugin;

	@Before
	public void startApp() {
		plugin = PluginRun.start();
	}

	/**
	 * The same public external-storage folders that PluginRun.start creates before each test.
	 */
	static File folder(String type) {
		return Environment.getExternalStoragePublicDirectory(type);
	}

	private PluginResult call(String action) throws Exception {
		return PluginRun.call(plugin, action, new JSONArray());
	}

	@Test
	public void getDevicePathsGivesTheFourMediaFolders() throws Exception {
		PluginResult result = call("getDevicePaths");
		assertEquals(OK, result.getStatus());
		// The message is a JSON array whose first object carries the four paths.
		JSONObject paths = new JSONArray(result.getMessage()).getJSONObject(0);
		assertEquals(folder(Environment.DIRECTORY_MUSIC).toString(), paths.getString("musicLocation"));
		assertEquals(folder(Environment.DIRECTORY_PICTURES).toString(), paths.getString("picturesLocation"));
		assertEquals(folder(Environment.DIRECTORY_MOVIES).toString(), paths.getString("moviesLocation"));
		assertEquals(folder(Environment.DIRECTORY_DOWNLOADS).toString(), paths.getString("downloadsLocation"));
	}

	@Test
	public void isSDPresentNamesThePicturesFolder() throws Exception {
		assertEquals("Pictures :: " + folder(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
				call("isSDPresent").getStrMessage());
	}

	@Test
	public void getLocalFilesListsPicturesAndMoviesAndAnEmptyMusicFolderIsNoErrorButAnUnreadableOneIs() throws Exception {
		// 1536 bytes tests the readable size: 1536 / 1024 gives "1.5 KB", while the 3-byte movie
		// stays "3 B".
		Files.write(new File(folder(Environment.DIRECTORY_PICTURES), "a.jpg").toPath(), new byte[1536]);
		Files.write(new File(folder(Environment.DIRECTORY_MOVIES), "b.mp4").toPath(), new byte[3]);

		PluginResult result = call("getLocalFiles");
		assertEquals(OK, result.getStatus());
		JSONArray files = new JSONArray(result.getMessage());
		// Only the two written files appear, picture first; the empty Music folder adds no entry
		// and no error.
		assertEquals(2, files.length());
		JSONObject picture = files.getJSONObject(0);
		assertEquals("394659692a460258b45a99f1424ea357", picture.getString("id"));
		assertEquals("a.jpg", picture.getString("name"));
		assertEquals("IMAGES", picture.getString("type"));
		assertEquals("local", picture.getString("location"));
		assertEquals(1536, picture.getLong("size"));
		assertEquals("1.5 KB", picture.getString("readableSize"));
		JSONObject movie = files.getJSONObject(1);
		assertEquals("VIDEOS", movie.getString("type"));
		assertEquals(3, movie.getLong("size"));
		assertEquals("3 B", movie.getString("readableSize"));

		// With a file where the Music folder should be, that folder can be neither made nor listed.
		File music = folder(Environment.DIRECTORY_MUSIC);
		// delete succeeds because the Music folder is still empty.
		music.delete();
		Files.write(music.toPath(), new byte[0]);
		assertEquals(ERROR, call("getLocalFiles").getStatus());
	}

	@Test
	public void tryBluetoothThenSendBtMessageReachesThePeer() throws Exception {
		// Before tryBluetooth there is no connected socket, so the send fails.
		PluginResult early = call("sendBtMessage");
		assertEquals(ERROR, early.getStatus());
		assertEquals("Message wasn't sent...maybe socket isnt connected?", early.getStrMessage());

		assertEquals("Connection succeeded", call("tryBluetooth").getStrMessage());
		assertEquals("Message Sent", call("sendBtMessage").getStrMessage());

		// "[dir]<EOF>" is five plus five characters, so ten bytes read from the socket's sink is
		// the whole expected message.
		byte[] received = new byte[10];
		new DataInputStream(shadowOf(plugin.mBluetoothSocket).getOutputStreamSink()).readFully(received);
		assertEquals("[dir]<EOF>", new String(received));
	}

	@Test
	public void anUnknownActionIsRefused() throws Exception {
		// execute refuses the name, and the refusal reaches the test as INVALID_ACTION.
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call("noSuchAction").getStatus());
	}

	@Test
	public void tryBluetoothNeedsBluetoothOnAndABondedDevice() throws Exception {
		ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
		// Each step keeps the earlier changes, so the messages show the order of the checks: with
		// Bluetooth off and no bonded device the answer asks to enable it, and support is checked
		// before both.
		bluetooth.setBondedDevices(Collections.emptySet());
		PluginResult result = call("tryBluetooth");
		assertEquals(ERROR, result.getStatus());
		assertEquals("No bonded devices", result.getStrMessage());

		bluetooth.setEnabled(false);
		assertEquals("Please enable bluetooth...", call("tryBluetooth").getStrMessage());

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals("Bluetooth not supported", call("tryBluetooth").getStrMessage());
	}
}
