/*
 * Runs one HTTP GET of a stream server's status page off the UI thread and turns its
 * comma-separated body into a TrackInfo. doInBackground records the stream URI, the status page
 * URL and an error code in fields. onPostExecute then reads them back on the UI thread to choose
 * between the success path and the onFailure-then-none path. Each instance serves a single execute
 * call, because those fields hold that one call's state.
 */
package com.obbevik.christiannodal;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page and reads what it tells about the stream.
 * <p>
 * The status page is the one classic stream servers answer at <code>/7.html</code> on the host and
 * port of the stream: an HTML page whose body is one line of seven comma-separated fields, for
 * example <code>&lt;html&gt;&lt;body&gt;12,1,40,100,9,128,Artist - Song&lt;/body&gt;&lt;/html&gt;</code>:
 * current listeners, server status (1 = the stream's source is connected, 0 = not), peak listeners,
 * maximum listeners, unique listeners, bitrate (kbit/s) and the song title (the rest of the line, so
 * it may hold commas).
 * <p>
 * The listener is called on the UI thread: with the stream status when the page could be read;
 * otherwise first with <code>onFailure</code> and then with <code>TrackInfo.none()</code>, so a
 * screen still closes its progress dialog and shows what it knows of the track.
 */
class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

	/** Error code: the server could not be reached or read */
	private static final int ERROR_NO_SERVER = -1;
	/** Error code: the server answered, but not with a status line */
	private static final int ERROR_NO_STATUS = -3;

	/** Receives the result of a <code>RemoteInfoTask</code>, on the UI thread */
	interface TrackListener {

		/**
		 * Called when the look-up is over
		 * @param icyUrl The URL of the stream server's status page
		 * @param info The stream status, or <code>TrackInfo.none()</code> if it could not be read
		 */
		void onRemoteInfoRead(String icyUrl, TrackInfo info);

		/**
		 * Called, before <code>onRemoteInfoRead</code>, when the status could not be read
		 * @param streamUri The stream whose status page could not be read
		 * @param errorCode -1 if the server could not be reached or read, -3 if its answer was no
		 * status line
		 */
		void onFailure(String streamUri, int errorCode);
	} // end interface TrackListener

	private final TrackListener listener;
	/**
	 * Written by doInBackground and read back by onPostExecute, which AsyncTask runs after it.
	 */
	private String streamUri;
	/**
	 * Stays null when the stream URI cannot be parsed, so the listener then gets a null URL.
	 */
	private String statusUrl;
	/**
	 * Only meaningful when the result is null; it keeps its default 0 after a successful read.
	 */
	private int errorCode;

	/**
	 * Constructor
	 * @param listener Receives the result
	 */
	RemoteInfoTask(TrackListener listener) {
		this.listener = listener;
	} // end RemoteInfoTask()

	@Override
	protected TrackInfo doInBackground(String... uris) {
		streamUri = uris[0];
		try {
			// The status page sits at the root of the stream's server, whatever the stream's path.
			URL stream = new URL(streamUri);
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			statusUrl = status.toString();
			HttpURLConnection connection = (HttpURLConnection) status.openConnection();
			// Classic servers answer /7.html only to browsers; others get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Both timeouts are in milliseconds; an expiry throws an IOException subclass and so
			// ends in ERROR_NO_SERVER.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Any answer but 200, such as a redirect or a 404, counts as no status line rather
				// than as no server.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_NO_STATUS;
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// Buffers the whole body before parsing, since the status line may arrive split
				// over several reads.
				for (int n; (n = in.read(buffer)) != -1; ) {
					page.write(buffer, 0, n);
				}
				in.close();
				// The body is decoded as UTF-8 whatever charset the server declares.
				TrackInfo info = parse(page.toString("UTF-8"));
				if (info == null) {
					errorCode = ERROR_NO_STATUS;
				}
				return info;
			} finally {
				// Runs on every path out of the inner try, including the early return for a
				// non-200 answer.
				connection.disconnect();
			}
		} catch (IOException e) {
			// Also catches MalformedURLException from a bad stream URI, which leaves statusUrl
			// null.
			errorCode = ERROR_NO_SERVER;
			return null;
		}
	} // end doInBackground()

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (info == null) {
			listener.onFailure(streamUri, errorCode);
			info = TrackInfo.none();
		}
		listener.onRemoteInfoRead(statusUrl, info);
	} // end onPostExecute()

	/**
	 * Reads a status page
	 * @param page The page, its status line inside the HTML body
	 * @return The stream status, or <code>null</code> if the page holds no status line
	 */
	private static TrackInfo parse(String page) {
		// fromHtml drops the tags and decodes entities such as &amp; in the song title.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		// The limit of 7 stops splitting after the sixth comma, so a title such as "A, B" stays
		// whole in fields[6]; fewer than six commas means there is no status line.
		if (fields.length < 7) {
			return null;
		}
		try {
			// The arguments follow the status line's order, which is the TrackInfo constructor's
			// order; a single non-numeric field rejects the whole line.
			return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
					fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	} // end parse()
} // end class RemoteInfoTask
