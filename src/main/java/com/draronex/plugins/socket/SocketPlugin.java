/*
 * Bridges Cordova JavaScript actions to a desktop file server over TCP port 32179 and to a
 * Bluetooth RFCOMM socket. execute dispatches each action name: downloads and local listings run
 * on Cordova's thread pool, while connecting and Bluetooth run on the calling thread. Every
 * download opens a fresh socket through reconnectToServer using serverIP, which only
 * connectToServer sets, so connectToServer must run first. Requests are text commands of the form
 * [file]path<EOF> or [dir]path<EOF>. A directory reply is one line of semicolon-separated
 * backslash paths that createJSONArray turns into entries, and getSavePath picks the local folder
 * from each name's last three characters.
 */
package com.draronex.plugins.socket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that turns JavaScript actions into requests to a TCP file server and a Bluetooth
 * RFCOMM link. It keeps the socket that connectToServer opened in client, and the Bluetooth one in
 * mBluetoothSocket; each transfer opens its own.
 */
public class SocketPlugin extends CordovaPlugin {

	/**
	 * Replaced on each connectToServer call after the previous socket is closed; the download
	 * methods open their own sockets and never read this one.
	 */
	public Socket client;
	public int port;
	public String serverIP;
	public JSONArray jsDevicesDiscovered = new JSONArray();
	/**
	 * Set by tryBluetooth; sendBtMessage reads it.
	 */
	public BluetoothSocket mBluetoothSocket = null;

	/**
	 * Returns false for unknown action names. The thread-pool actions return true at once and
	 * answer later through callbackContext.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {

		if (action.equals("connectToServer")) {
			// Only the IP comes from JavaScript; the port is the literal 32179 in both
			// connectToServer and reconnectToServer.
			serverIP = args.getString(0);

			try {
				connectToServer(callbackContext);
			} catch (Exception err) {
				callbackContext
						.error("Failed to connect to server...check IP|Port settings in configuration menu.");
				return false;
			}

			return true;

		} else if (action.equals("downloadFile")) {
			final String filename = args.getString(0);
			final String filepath = args.getString(1);

			try {
				// Runs the transfer off the calling thread because the socket read below blocks
				// until the server closes the stream.
				cordova.getThreadPool().execute(new Runnable() {

					public void run() {
						downloadFile(filename, filepath, callbackContext);
						callbackContext.success();
					}

				});
			} catch (Exception err) {
				callbackContext.error(err.getMessage());
			}

			return true;

		} else if (action.equals("downloadDirectory")) {

			final String directory = args.getString(0);

			try {

				cordova.getThreadPool().execute(new Runnable() {

					public void run() {
						downloadDirectory(directory, callbackContext);
						callbackContext.success();
					}

				});
			} catch (Exception err) {
				callbackContext.error(err.getMessage());
			}

			return true;

		} else if (action.equals("isSDPresent")) {
			try {
				// Replies with the Pictures folder's name and absolute path joined by " :: ", e.g.
				// "Pictures :: " followed by the full path.
				callbackContext.success(Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_PICTURES).getName()
						+ " :: "
						+ Environment.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_PICTURES)
								.getAbsolutePath());
			} catch (Exception e) {
				callbackContext.error("fail");
			}
		} else if (action.equals("getDevicePaths")) {
			try {
				callbackContext.success(devicePaths());
			} catch (Exception e) {
				callbackContext.error("fail");
			}
		} else if (action.equals("getLocalFiles")) {

			try {
				cordova.getThreadPool().execute(new Runnable() {

					public void run() {
						try {
							// getLocalFiles sends its own error for JSON and security failures and
							// then returns an empty array, which is passed to success here.
							callbackContext.success(getLocalFiles(callbackContext));
						} catch (Exception err) {
							callbackContext.error(err.getMessage());
						}
					}

				});
			} catch (Exception err) {
				callbackContext.error(err.getMessage());
			}

		} else if (action.equals("tryBluetooth")) {

			tryBluetooth(callbackContext);

		} else if (action.equals("sendBtMessage")) {

			sendBtMessage(callbackContext);

		} else {
			return false;
		}

		return true;
	}

	private void sendBtMessage(CallbackContext callbackContext)
			throws JSONException {
		try {
			// If tryBluetooth has not run, the socket is null; the NullPointerException here lands
			// in the catch with the same message as an unconnected socket.
			if (mBluetoothSocket.isConnected()) {
				OutputStream os = mBluetoothSocket.getOutputStream();
				// Uses the same [dir]...<EOF> framing as the TCP directory request, with an empty
				// path.
				String message = "[dir]<EOF>";
				os.write(message.getBytes());
				os.flush();
				os.close();

				callbackContext.success("Message Sent");
			} else {
				callbackContext
						.error("Message wasn't sent...maybe socket isnt connected?");
			}
		} catch (Exception err) {
			callbackContext
					.error("Message wasn't sent...maybe socket isnt connected?");
		}

	}

	private void tryBluetooth(CallbackContext callbackContext)
			throws JSONException {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			// Device does not support Bluetooth
			callbackContext.error("Bluetooth not supported");

		} else {
			// Device supports Bluetooth

			if (mBluetoothAdapter.isEnabled()) {

				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
						.getBondedDevices();
				// The bonded set only gates the attempt: any non-empty set lets it go on, and an
				// empty one ends with an error.
				if (pairedDevices.size() > 0) {
					// connect to a fixed device address rather than one of the paired devices
					BluetoothDevice device = mBluetoothAdapter
							.getRemoteDevice("02:00:00:00:00:01");

					// Discovery is cancelled first because an ongoing scan slows down RFCOMM
					// connection attempts.
					mBluetoothAdapter.cancelDiscovery();
					try {

						// Reflection reaches createRfcommSocket(int), a hidden BluetoothDevice
						// method that opens RFCOMM on a fixed channel without an SDP UUID lookup;
						// channel 1 is used here.
						Method m = device.getClass().getMethod(
								"createRfcommSocket", int.class);
						mBluetoothSocket = (BluetoothSocket) m.invoke(device, 1);
						// Blocks until the link is up or throws; on failure mBluetoothSocket still
						// holds the unconnected socket, which sendBtMessage rejects through
						// isConnected.
						mBluetoothSocket.connect();

					} catch (Exception err) {
						callbackContext.error(err.getMessage());
						return;
					}

					callbackContext.success("Connection succeeded");

				} else {
					// no bonded devices

					callbackContext.error("No bonded devices");

				}

			} else {
				// bluetooth not enabled

				callbackContext.error("Please enable bluetooth...");

			}

		}
	}

	private void connectToServer(CallbackContext callbackContext) {
		try {
			// Closing the old socket first keeps repeated connect calls from leaving sockets open.
			if (this.client != null) {
				this.client.close();
			}
			this.client = new Socket();
			// A refused or timed-out connect throws and is reported by the catch below, with the
			// 2500 ms limit applied to the connect only.
			this.client.connect(new InetSocketAddress(serverIP, 32179), 2500);

			if (this.client.isConnected()) {
				// success, return the devices paths
				callbackContext.success(devicePaths());
			} else {
				callbackContext
						.error("Connection timeout reached...check IP and port settings in settings menu");
			}
		} catch (Exception err) {
			callbackContext
					.error("Unabled to find or connect to server...verify the file server is running on your computer and that your firewall settings are configured properly");
		}
	}

	/**
	 * Returns a one-element array holding one object with the four public media folder paths under
	 * musicLocation, picturesLocation, moviesLocation and downloadsLocation.
	 */
	public JSONArray devicePaths() throws JSONException {
		final JSONArray mArray = new JSONArray();
		JSONObject mObject = new JSONObject();
		mObject.put("musicLocation", Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
				.toString());
		mObject.put("picturesLocation", Environment
				.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES).toString());
		mObject.put("moviesLocation", Environment
				.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_MOVIES).toString());
		mObject.put("downloadsLocation", Environment
				.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS).toString());

		mArray.put(mObject);
		return mArray;
	}

	/**
	 * Swallows connect failures and returns the unconnected socket, so callers test isConnected
	 * instead of catching.
	 */
	private Socket reconnectToServer() {
		// Each transfer gets its own socket, so transfers running at once don't share one.
		Socket client = new Socket();
		try {
			// Allows 3000 ms, 500 ms more than connectToServer.
			client.connect(new InetSocketAddress(serverIP, 32179), 3000);
		} catch (Exception err) {

		}
		return client;
	}

	private void downloadFile(String filename, String remotePath,
			CallbackContext callbackContext) {
		File file;
		Socket client = null;

		try {
			client = reconnectToServer();
		} catch (Exception error) {
			callbackContext.error("Couldn't reach server..." + error.getMessage());
		}

		try {
			if(client.isConnected()) {
				// The local name's last three characters pick the folder, e.g. "photo.jpg" gives
				// "jpg" and the Pictures folder; a name shorter than three characters throws here
				// and is reported by the outer catch.
				File path = getSavePath(filename.substring(filename.length() - 3));
				file = new File(path, filename);
				// Rejects names that resolve outside the chosen folder, e.g. "../x.jpg"
				// canonicalises into the parent and fails the prefix test.
				if (!isInsideDirectory(path, file)) {
					callbackContext.error("Invalid file name: " + filename);
					client.close();
					return;
				}

				PrintWriter pw = new PrintWriter(client.getOutputStream());
				// The request is the remote path wrapped in [file] and <EOF>; flush is needed
				// because PrintWriter buffers.
				pw.println("[file]" + remotePath + "<EOF>");
				pw.flush();

				InputStream inputStream = client.getInputStream();
				OutputStream outputStream = new FileOutputStream(file);

				// The whole reply is held in memory until the server closes its side (read returns
				// -1), then written to disk at once; a failed read leaves the file created above
				// empty.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] content = new byte[2048];
				int bytesRead = -1;

				while ((bytesRead = inputStream.read(content)) != -1) {
					baos.write(content, 0, bytesRead);
				}

				baos.writeTo(outputStream);
				outputStream.close();
				client.close();
				// Reports the number of bytes received, e.g. 2048 for a reply of one full buffer.
				callbackContext.success(baos.size());
			} else {
				callbackContext
				.error("Lost connection to server...please restart server before attempting to download file");
			}
		} catch (Exception err) {
			callbackContext.error(err.getMessage());
		}

	}

	/**
	 * Canonical paths resolve ".." and symbolic links; appending the separator stops a sibling
	 * such as Pictures2 from matching a base of Pictures.
	 */
	private boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}

	/**
	 * MD5 of the name's bytes in the platform charset, as 32 lowercase hex digits, so the same
	 * name always gives the same id; returns an empty string if MD5 is unavailable.
	 */
	public String buildGUID(String filename) {
		// generate md5 sum of filename
		String buffer = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(filename.getBytes());
			byte[] byteData = md.digest();

			// Calculate Hex String
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) keeps the last two, e.g.
				// byte 0x0a gives 0x10a, "10a", then "0a".
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
			buffer = sb.toString();
		} catch (Exception err) {
		}
		return buffer;
	}

	/**
	 * Casts each signed byte straight to char, so bytes 0x80 and above become U+FF80 to U+FFFF
	 * rather than Latin-1 characters.
	 */
	public String convertByteToString(byte[] buf) {
		String tmp = "";

		for (int b = 0; b < buf.length; b++) {
			tmp += (char) buf[b];
		}

		return tmp;
	}

	/**
	 * Returns the text after the (n+1)-th backslash from the end. For "C:\a\b\" with n = 1 there
	 * are 3 slashes, so the count starts at 2 and reaches 0 at index 4, giving "b\". If there are
	 * no more than n slashes, index stays -1 and the whole path is returned.
	 */
	public String parseDirectoryName(String path, int n) {
		char[] chars = path.toCharArray();
		int slashes = 0;
		for (char ch : chars) {
			if (ch == '\\')
				slashes++;
		}

		int remainingSlashes = slashes - n;
		int index = -1;

		for (int i = 0; i < path.length(); i++) {
			if (chars[i] == '\\') {
				if (--remainingSlashes == 0) {
					index = i;
				}
			}
		}

		return path.substring(index + 1);
	}

	/**
	 * A trailing backslash marks a folder and yields its name with the slash, as above; otherwise
	 * the text after the last backslash is returned, or the whole path if there is none.
	 */
	public String getFolderFileName(String path) {
		if (path.charAt(path.length() - 1) == '\\') {
			return parseDirectoryName(path, 1);
		} else {
			return path.substring(path.lastIndexOf('\\') + 1);
		}

	}

	/**
	 * Expects a lowercase three-character extension; anything else, such as "peg" cut from "jpeg",
	 * falls through to FOLDERS.
	 */
	public String getGroupType(String ext) {
		if (ext.equals("jpg") || ext.equals("png") || ext.equals("bmp")) {
			return "IMAGES";
		} else if (ext.equals("avi") || ext.equals("mp4") || ext.equals("wmv")) {
			return "VIDEOS";
		} else if (ext.equals("mp3") || ext.equals("wma")) {
			return "MUSIC";
		} else {
			return "FOLDERS";
		}
	}

	public JSONArray createJSONArray(String listing) throws JSONException {
		final JSONArray jsonArray = new JSONArray();
		// NUL characters are stripped before splitting. A null listing, which readLine gives when
		// the server closes without sending a line, throws here, and downloadDirectory reports it.
		listing = listing.replace("\0", "");
		final String[] entries = listing.split(";");
		// loop through all the entries
		for (int i = 0; i < entries.length; i++) {
			File path = getSavePath(entries[i].substring(entries[i].length() - 3));
			// E.g. the entry "C:\pics\a.jpg" is checked as a.jpg under the Pictures folder.
			File localFile = new File(path, "/" + getFolderFileName(entries[i]));
			JSONObject object = new JSONObject();
			// Only entries with no local copy are listed, so downloaded files drop out; the size
			// fields are the string "0" because the listing carries no sizes.
			if (!localFile.exists()) {
				object.put("id", buildGUID(getFolderFileName(entries[i])));
				object.put("name", getFolderFileName(entries[i]));
				object.put("type", getGroupType(entries[i].substring(
						entries[i].length() - 3).toLowerCase()));
				object.put("location", entries[i]);
				object.put("size", "0");
				object.put("readableSize", "0");
				jsonArray.put(object);
			}
		}

		return jsonArray;
	}

	/**
	 * The exponent is floor(log base 1024 of size); for 1536 it is 1, and 1536 / 1024 formats as
	 * "1.5 KB".
	 */
	public static String readableFileSize(long size) {
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size
				/ Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	/**
	 * "peg" catches ".jpeg". Other extensions, including bmp, avi and wma that getGroupType
	 * recognises, go to Downloads.
	 */
	public File getSavePath(String ext) {
		if (ext.equals("jpg")) {
			return Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else if (ext.equals("png")) {
			return Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else if (ext.equals("peg")) {
			return Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else if (ext.equals("mp3")) {
			return Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		} else if (ext.equals("mp4")) {
			return Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		} else {
			return Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		}
	}

	/**
	 * Lists every entry directly inside Pictures, Movies and Music, typed by folder rather than by
	 * extension; an empty or uncreatable folder is only logged.
	 */
	public JSONArray getLocalFiles(CallbackContext callbackContext) throws JSONException {
		try {
			final JSONArray mArray = new JSONArray();
			// handle pictures
			File picPath = new File(
					Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_PICTURES).toString());

			if (!picPath.exists()) {
				// mkdir creates only the last level, so it fails if the storage root itself is
				// missing.
				if (!picPath.mkdir()) {
					SendErrorMessage();
				}
			}

			// listFiles returns null when the path is not a readable directory. The
			// NullPointerException that follows is neither of the caught types, so it reaches the
			// catch in execute.
			if (picPath.listFiles().length <= 0) {
				SendErrorMessage();
			}

			File[] picFileArray = picPath.listFiles();
			for (int i = 0; i < picFileArray.length; i++) {
				JSONObject object = new JSONObject();
				object.put("id", buildGUID(picFileArray[i].getName()));
				object.put("name", picFileArray[i].getName());
				object.put("type", "IMAGES");
				object.put("location", "local");
				// Size is a number here, but the string "0" in remote entries.
				object.put("size", picFileArray[i].length());
				object.put("readableSize",
						readableFileSize(picFileArray[i].length()));
				mArray.put(object);
			}

			// handle videos
			File videoPath = new File(Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_MOVIES).toString());

			if (!videoPath.exists()) {
				if (!videoPath.mkdir()) {
					SendErrorMessage();
				}
			}

			if (videoPath.listFiles().length <= 0) {
				SendErrorMessage();
			}

			File[] videoPathFileArray = videoPath.listFiles();
			for (int i = 0; i < videoPathFileArray.length; i++) {
				JSONObject object = new JSONObject();
				object.put("id", buildGUID(videoPathFileArray[i].getName()));
				object.put("name", videoPathFileArray[i].getName());
				object.put("type", "VIDEOS");
				object.put("location", "local");
				object.put("size", videoPathFileArray[i].length());
				object.put("readableSize",
						readableFileSize(videoPathFileArray[i].length()));
				mArray.put(object);
			}
			// handle music

			File musicPath = new File(Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_MUSIC).toString());

			if (!musicPath.exists()) {
				if (!musicPath.mkdir()) {
					SendErrorMessage();
				}
			}

			if (musicPath.listFiles().length <= 0) {
				SendErrorMessage();
			}

			File[] musicPathFileArray = musicPath.listFiles();
			for (int i = 0; i < musicPathFileArray.length; i++) {
				JSONObject object = new JSONObject();
				object.put("id", buildGUID(musicPathFileArray[i].getName()));
				object.put("name", musicPathFileArray[i].getName());
				object.put("type", "MUSIC");
				object.put("location", "local");
				object.put("size", musicPathFileArray[i].length());
				object.put("readableSize",
						readableFileSize(musicPathFileArray[i].length()));
				mArray.put(object);
			}

			return mArray;
		} catch (JSONException err) {
			callbackContext.error("JSONException: " + err.getMessage());
		} catch (SecurityException err) {
			callbackContext.error("Security Exception: " + err.getMessage());
		}
		// Reached only after one of the two caught exceptions has been sent through error.
		return new JSONArray();
	}

	/**
	 * Reads exactly one line as the reply, so the server must send the whole listing before its
	 * first newline.
	 */
	private void downloadDirectory(String directory,
			CallbackContext callbackContext) {
		try {
			// check for connections, if none connect, send error message
			// otherwise download directory

			Socket client = reconnectToServer();
			
			if (client.isConnected()) {
				PrintWriter pw = new PrintWriter(client.getOutputStream());
				pw.println("[dir]" + directory + "<EOF>");
				pw.flush();

				InputStream streamIn = client.getInputStream();
				InputStreamReader inFromServer = new InputStreamReader(streamIn);
				BufferedReader in = new BufferedReader(inFromServer);

				String listing = in.readLine();
				// Closing the writer closes the socket's output stream and therefore the socket
				// itself, after the listing line has been read.
				pw.close();
				in.close();
				
				callbackContext.success(createJSONArray(listing));
			} else {
				callbackContext
						.error("Connection to server to lost...please try again or verify the file server is running on your computer and your firewall settings are properly configured");
			}
		} catch (Exception err) {
			callbackContext.error("Exception caught..." + err);
		}
	}

	/**
	 * Only logs at error level; callers keep listing after it.
	 */
	private void SendErrorMessage() {
		Log.e("SocketPlugin", "A media folder could not be created, or it holds no files");
	}

}
