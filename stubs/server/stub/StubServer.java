/*
 * Serves http on the loopback address: /7.html returns one HTML line of the seven status fields
 * with &, < and > escaped; /stream repeats a folder file forever in quarter-second chunks sized
 * from the bitrate (128 kbps gives 128*1000/8/4 = 4000 bytes); any other path returns a file
 * inside the folder, or 404. The status values and stream file name are static, shared by every
 * instance and guarded by the class lock, so setStatus changes what later requests to any running
 * server see. Each request runs on its own daemon thread, and stop interrupts them, which ends a
 * running stream.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stream and file server the app reads over http (it is not part of the app).
 * The audio screens' network entries point at http://localhost:8765/..., and this small server
 * answers them from real content:
 * <ul>
 * <li><code>/7.html</code>: the stream's status page, as classic stream servers answer it: an HTML
 * page whose body is one line of seven comma-separated fields (current listeners, server status,
 * peak listeners, maximum listeners, unique listeners, bitrate, song title). The values are the ones
 * it is given (command line or {@link #setStatus}); <code>RemoteInfoTask</code> reads this page.</li>
 * <li><code>/stream</code>: a live stream: the bytes of an audio file of the folder (by default
 * <code>stream.ogg</code>), sent over and over at the status's bitrate until the client hangs up.</li>
 * <li>any other path: the file of that path under the folder, with a Content-Type from its
 * extension (audio files to download, M3U and PLS playlists), or 404.</li>
 * </ul>
 * Run: <code>java stubs/server/stub/StubServer.java [port] [folder] [stream=FILE]
 * [status=CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE]</code> (defaults 8765 and
 * <code>stubs/server/www</code>). Tests start it in-process with {@link #start(int, File)}.
 */
public class StubServer {

	private static int currentListeners;
	private static int serverStatus = 1;
	private static int peakListeners;
	private static int maxListeners = 100;
	private static int uniqueListeners;
	private static int bitrate = 128;
	private static String songTitle = "";
	private static String streamFile = "stream.ogg";

	private final HttpServer server;
	private final ExecutorService executor;
	private final File folder;

	private StubServer(int port, File folder) throws IOException {
		this.folder = folder.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// A stream never ends, so each request gets its own (daemon) thread.
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StubServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Starts a server on localhost
	 * @param port The port (0 picks a free one)
	 * @param folder The folder whose files it serves
	 * @return The running server
	 * @throws IOException If the port cannot be bound
	 */
	public static StubServer start(int port, File folder) throws IOException {
		return new StubServer(port, folder);
	}

	/** @return The port the server listens on */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Stops the server at once, hanging up on running streams */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Sets what the status page tells, in the order of its fields
	 * @param current The number of listeners now
	 * @param status 1 while the stream's source is connected, 0 otherwise
	 * @param peak The most listeners at once
	 * @param max The most listeners admitted
	 * @param unique The number of different listeners now
	 * @param kbps The bitrate in kbit/s (also the pace of <code>/stream</code>)
	 * @param title The title of the song playing
	 */
	public static synchronized void setStatus(int current, int status, int peak, int max, int unique,
			int kbps, String title) {
		currentListeners = current;
		serverStatus = status;
		peakListeners = peak;
		maxListeners = max;
		uniqueListeners = unique;
		bitrate = kbps;
		songTitle = title;
	}

	/**
	 * Sets the file of the folder that <code>/stream</code> sends
	 * @param name The file's path relative to the folder
	 */
	public static synchronized void setStreamFile(String name) {
		streamFile = name;
	}

	/** @return The status line: the seven fields, comma-separated */
	static synchronized String statusLine() {
		return currentListeners + "," + serverStatus + "," + peakListeners + "," + maxListeners + ","
				+ uniqueListeners + "," + bitrate + "," + songTitle;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/7.html")) {
				String body = statusLine().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				send(exchange, 200, "text/html; charset=UTF-8",
						("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/stream")) {
				stream(exchange);
			} else {
				File file = new File(folder, path).getCanonicalFile();
				// Only files inside the folder are served.
				if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
					send(exchange, 404, "text/plain; charset=UTF-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
				}
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Sends the stream file over and over, a quarter second of it at a time, until the client goes */
	private void stream(HttpExchange exchange) throws IOException {
		String name;
		int kbps;
		synchronized (StubServer.class) {
			name = streamFile;
			kbps = bitrate;
		}
		File file = new File(folder, name);
		if (!file.isFile()) {
			send(exchange, 404, "text/plain; charset=UTF-8", ("No stream source: " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] audio = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", contentType(name));
		exchange.getResponseHeaders().set("icy-br", String.valueOf(kbps));
		if ("HEAD".equals(exchange.getRequestMethod()) || audio.length == 0) {
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, 0);
		int chunk = Math.max(1, kbps * 1000 / 8 / 4);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int offset = 0; ; ) {
				int n = Math.min(chunk, audio.length - offset);
				out.write(audio, offset, n);
				out.flush();
				offset = (offset + n) % audio.length;
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException e) {
			// The client hung up or the server stops
		}
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
			case "mp3": return "audio/mpeg";
			case "ogg": case "oga": return "audio/ogg";
			case "wav": return "audio/wav";
			case "m4a": case "mp4": return "audio/mp4";
			case "aac": return "audio/aac";
			case "flac": return "audio/flac";
			case "m3u": return "audio/x-mpegurl";
			case "m3u8": return "application/vnd.apple.mpegurl";
			case "pls": return "audio/x-scpls";
			case "html": case "htm": return "text/html; charset=UTF-8";
			case "txt": return "text/plain; charset=UTF-8";
			case "json": return "application/json";
			case "xml": return "application/xml";
			default: return "application/octet-stream";
		}
	}

	/**
	 * Runs the server until it is killed
	 * @param args [port] [folder] [stream=FILE] [status=CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE]
	 * @throws IOException If the port cannot be bound
	 */
	public static void main(String[] args) throws IOException {
		int port = 8765;
		File folder = new File("stubs/server/www");
		int positional = 0;
		for (String arg : args) {
			if (arg.startsWith("stream=")) {
				setStreamFile(arg.substring(7));
			} else if (arg.startsWith("status=")) {
				String[] f = arg.substring(7).split(",", 7);
				setStatus(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()),
						Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()),
						f.length > 6 ? f[6] : "");
			} else if (positional++ == 0) {
				port = Integer.parseInt(arg);
			} else {
				folder = new File(arg);
			}
		}
		StubServer server = start(port, folder);
		System.out.println("StubServer on http://localhost:" + server.getPort() + "/ serving " + server.folder
				+ " (status: " + statusLine() + ", stream: " + streamFile + ")");
	}
}
