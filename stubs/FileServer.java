// Stand-in for the file server on the user's computer, written from SocketPlugin's side of its protocol.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Serves a folder on the loopback address at port 32179, one thread a connection. A connection
 * sends one line: "[dir]PATH<EOF>" is answered with one line, the folder's entries separated by
 * ";", and "[file]PATH<EOF>" with the file's bytes; then the connection closes. Paths are
 * backslash-separated and relative to the served folder; a folder's entry ends with a backslash,
 * and an empty PATH is the served folder itself.
 * Start: java stubs/FileServer.java FOLDER
 */
public class FileServer implements Runnable {

	public static final int PORT = 32179;

	private final File root;
	private final ServerSocket server;
	private final Thread acceptor = new Thread(this, "file-server");

	public FileServer(File root) throws IOException {
		this.root = root.getCanonicalFile();
		this.server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		acceptor.start();
	}

	/** Stops listening: once the accepting thread has ended, connections are refused. */
	public void close() throws IOException, InterruptedException {
		server.close();
		acceptor.join();
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				Thread connection = new Thread(() -> serve(socket), "file-server-connection");
				connection.setDaemon(true);
				connection.start();
			}
		} catch (IOException closed) {
			// close() ends the server.
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			String request = new BufferedReader(new InputStreamReader(s.getInputStream(),
					StandardCharsets.UTF_8)).readLine();
			if (request == null || !request.endsWith("<EOF>")) {
				return;
			}
			OutputStream out = s.getOutputStream();
			if (request.startsWith("[dir]")) {
				File folder = resolve(request.substring(5, request.length() - 5));
				File[] entries = folder == null ? null : folder.listFiles();
				if (entries == null) {
					return;
				}
				Arrays.sort(entries);
				StringBuilder listing = new StringBuilder();
				for (File entry : entries) {
					listing.append(listing.length() == 0 ? "" : ";").append(name(entry));
				}
				out.write((listing + "\n").getBytes(StandardCharsets.UTF_8));
			} else if (request.startsWith("[file]")) {
				File file = resolve(request.substring(6, request.length() - 5));
				if (file != null && file.isFile()) {
					Files.copy(file.toPath(), out);
				}
			}
		} catch (IOException err) {
			System.err.println("file server: " + err);
		}
	}

	/** The file that a request's path names, or null when it lies outside the served folder. */
	private File resolve(String path) throws IOException {
		File file = new File(root, path.replace('\\', File.separatorChar)).getCanonicalFile();
		return file.toPath().startsWith(root.toPath()) ? file : null;
	}

	private String name(File entry) {
		String path = root.toPath().relativize(entry.toPath()).toString();
		return path.replace(File.separatorChar, '\\') + (entry.isDirectory() ? "\\" : "");
	}

	public static void main(String[] args) throws IOException {
		FileServer server = new FileServer(new File(args[0]));
		System.out.println("Serving " + server.root + " on port " + PORT);
	}
}
