/*
 * Runs the plugin's network jobs against a FileServer on the loopback address, which serves a
 * temporary folder over the one-line "[dir]" and "[file]" protocol. Each test first calls
 * connectToServer, and the later jobs use that connection; the phone's media folders are the ones
 * PluginRun.start makes.
 */
package com.draronex.plugins.socket;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.teldenor.draroNex.PluginRun;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.FileServer;

import static com.draronex.plugins.socket.SocketPluginTest.ERROR;
import static com.draronex.plugins.socket.SocketPluginTest.OK;
import static com.draronex.plugins.socket.SocketPluginTest.folder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The jobs that fetch from the computer's file server, served here by the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class FileServerJobsTest {

	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private FileServer server;
	private SocketPlugin plugin;

	@Before
	public void start() throws Exception {
		// photos holds one subfolder and two files, so a listing can show both kinds of entry.
		File photos = served.newFolder("photos");
		new File(photos, "sub").mkdir();
		Files.write(new File(photos, "a.jpg").toPath(), "on the phone".getBytes());
		Files.write(new File(photos, "b.mp3").toPath(), new byte[] { 1, 2, 3 });
		// Binds port 32179, so only one server can listen at a time; stop closes each one after
		// its test.
		server = new FileServer(served.getRoot());
		plugin = PluginRun.start();
	}

	@After
	public void stop() throws Exception {
		// withNoServerListeningTheNetworkJobsFail closes the server first; a second close of a
		// closed ServerSocket has no effect, and joining the ended thread returns at once.
		server.close();
	}

	/**
	 * A job that gives no result within five seconds yields null here, so the caller's getStatus
	 * then throws and the test fails.
	 */
	private PluginResult call(String action, String... args) throws Exception {
		return PluginRun.call(plugin, action, new JSONArray(args));
	}

	@Test
	public void connectToServerThenDownloadDirectoryListsWhatThePhoneLacks() throws Exception {
		// a.jpg now already sits in Pictures, with one byte instead of the served twelve, and the
		// listing below leaves it out.
		Files.write(new File(folder(Environment.DIRECTORY_PICTURES), "a.jpg").toPath(), new byte[1]);

		PluginResult connected = call("connectToServer", "127.0.0.1");
		assertEquals(OK, connected.getStatus());
		assertEquals(folder(Environment.DIRECTORY_MUSIC).toString(),
				new JSONArray(connected.getMessage()).getJSONObject(0).getString("musicLocation"));

		PluginResult listed = call("downloadDirectory", "photos\\");
		assertEquals(OK, listed.getStatus());
		JSONArray entries = new JSONArray(listed.getMessage());
		// The server sends a.jpg, b.mp3 and sub\ in sorted order; with a.jpg dropped, b.mp3 comes
		// first.
		assertEquals(2, entries.length());
		JSONObject song = entries.getJSONObject(0);
		assertEquals("f27e906f4cf82fbea1d4f25d51833610", song.getString("id"));
		assertEquals("b.mp3", song.getString("name"));
		assertEquals("MUSIC", song.getString("type"));
		assertEquals("photos\\b.mp3", song.getString("location"));
		JSONObject sub = entries.getJSONObject(1);
		assertEquals("sub\\", sub.getString("name"));
		assertEquals("FOLDERS", sub.getString("type"));
		assertEquals("photos\\sub\\", sub.getString("location"));
	}

	@Test
	public void downloadFileSavesTheBytesInTheFolderThatItsExtensionPicks() throws Exception {
		call("connectToServer", "127.0.0.1");
		PluginResult result = call("downloadFile", "b.mp3", "photos\\b.mp3");
		assertEquals(OK, result.getStatus());
		// The message is the count of bytes saved, and b.mp3 holds three.
		assertEquals("3", result.getMessage());
		assertArrayEquals(new byte[] { 1, 2, 3 },
				Files.readAllBytes(new File(folder(Environment.DIRECTORY_MUSIC), "b.mp3").toPath()));

		assertEquals(OK, call("downloadFile", "a.jpeg", "photos\\a.jpg").getStatus());
		assertTrue(new File(folder(Environment.DIRECTORY_PICTURES), "a.jpeg").exists());
		// The saved name's extension decides, not the served file's: the same a.jpg saved as a.txt
		// lands in Downloads.
		assertEquals(OK, call("downloadFile", "a.txt", "photos\\a.jpg").getStatus());
		assertTrue(new File(folder(Environment.DIRECTORY_DOWNLOADS), "a.txt").exists());

		// Downloads that the page starts at once each save their own file's bytes.
		ExecutorService page = Executors.newFixedThreadPool(8);
		List<Future<PluginResult>> results = new ArrayList<Future<PluginResult>>();
		for (int i = 0; i < 8; i++) {
			final String name = "c" + i + ".mp3";
			// Each file's bytes are its own name, so a download that got another's data fails the
			// content check below; the location is just the name because the files sit in the
			// served root.
			Files.write(new File(served.getRoot(), name).toPath(), name.getBytes());
			results.add(page.submit(() -> call("downloadFile", name, name)));
		}
		for (int i = 0; i < 8; i++) {
			assertEquals(OK, results.get(i).get().getStatus());
			assertEquals("c" + i + ".mp3", new String(Files.readAllBytes(
					new File(folder(Environment.DIRECTORY_MUSIC), "c" + i + ".mp3").toPath())));
		}
		page.shutdown();
	}

	@Test
	public void aFileNameThatLeavesItsFolderIsRefused() throws Exception {
		call("connectToServer", "127.0.0.1");
		PluginResult result = call("downloadFile", "../x.jpg", "photos\\a.jpg");
		assertEquals(ERROR, result.getStatus());
		assertEquals("Invalid file name: ../x.jpg", result.getStrMessage());
		// The refused name would have climbed from Pictures into its parent folder.
		assertFalse(new File(folder(Environment.DIRECTORY_PICTURES).getParentFile(), "x.jpg").exists());
	}

	@Test
	public void withNoServerListeningTheNetworkJobsFail() throws Exception {
		server.close();
		PluginResult result = call("connectToServer", "127.0.0.1");
		assertEquals(ERROR, result.getStatus());
		assertTrue(result.getStrMessage().startsWith("Unabled to find or connect to server..."));
		assertTrue(call("downloadDirectory", "photos\\").getStrMessage()
				.startsWith("Connection to server to lost..."));
	}
}
