/*
 * Holds an ordered list of AudioItem tracks and a current index, which is -1 for none and which
 * the move methods step according to the shuffle and repeat modes. PlaylistBuilder makes tracks
 * from a screen's string arrays, either as given (addTracks) or by expanding M3U and PLS entries
 * from the assets or over http (setEntries), and build() copies its fields into a new Playlist.
 * PlaylistLoader writes a playlist through toJson, with a timestamp, to private app storage and
 * reads it back through fromJson. Both helpers poll volatile flags that another thread sets to
 * cancel them. The static appContext is set only by PlaylistBuilder's Context constructor, and
 * asset expansion reads through it.
 */
package com.obbevik.christiannodal;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The list of tracks an audio screen shows and the player plays, with its current index, its
 * shuffle and repeat modes, and the entries (files, titles, descriptions, track types) it was
 * built from. <code>PlaylistBuilder</code> makes playlists from a screen's string arrays,
 * expanding M3U and PLS entries into the tracks they list; <code>PlaylistLoader</code> saves a
 * playlist to a JSON file in the app's storage and loads it back.
 */
public class Playlist {

	/** How the player repeats */
	public enum RepeatMode {
		/** Stop after the last track */
		OFF,
		/** Play the current track again when it ends */
		ONE_TRACK,
		/** Go back to the first track after the last */
		ALL_TRACKS
	} // end enum RepeatMode

	/** The order of play */
	public enum ShuffleMode {
		/** The list order */
		SEQUENTIAL,
		/** A random order */
		SHUFFLE
	} // end enum ShuffleMode

	/** Why the current track moves on */
	public enum AdvanceReason {
		/** The user asked for the next track */
		MANUAL,
		/** The player finished the current track */
		AUTOMATIC
	} // end enum AdvanceReason

	/** How a playlist gets its tracks */
	public enum PlaylistLoadMode {
		/** From the screen's arrays, loaded or expanded by the playlist manager without asking */
		AUTOMATIC
	} // end enum PlaylistLoadMode

	/** The folder in the assets that holds the asset tracks and playlist files of all screens */
	private static final String ASSET_FOLDER = "audio";

	/** The application context, for reading playlist files from the assets when expanding */
	private static Context appContext;

	/** The ID that tells playlists apart, e.g. "Audio626287/playlist_0" */
	public String playlistId;
	/** The playlist's name */
	public String name;
	/** The playlist's folder */
	public String folder;
	/** The playlist's source directory */
	public String sourceDir;
	/** The playlist's file extension */
	public String extension;
	/** The playlist's description */
	public String description;
	/** The playlist's category */
	public String category;
	/** The playlist's author */
	public String author;
	/** The playlist's language */
	public String language;
	/** The entries the playlist was built from: files, titles, descriptions and track types */
	public String[] files;
	/** @see #files */
	public String[] titles;
	/** @see #files */
	public String[] descriptions;
	/** @see #files */
	public String[] trackTypes;
	/** The folder in the assets that asset tracks are relative to */
	public String assetFolder = ASSET_FOLDER;
	/** How the playlist gets its tracks */
	public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	/** The class name of the screen that owns the playlist */
	public String activityClassName;
	/** The order of play */
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** How the player repeats */
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The player's state for this playlist */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/** The tracks */
	private List<AudioItem> tracks = new ArrayList<AudioItem>();
	/** The index of the current track, or -1 for none */
	private int currentIndex = -1;

	/**
	 * Returns <code>true</code> if one of the entries in the given arrays is a playlist file
	 * (type "m3u" or "pls") that the playlist manager expands
	 * @param context The context whose resources hold the arrays
	 * @param typesRes The track-types array
	 * @param filesRes The files array
	 * @return <code>true</code> if the playlist has an expandable entry
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] entries = resources.getStringArray(filesRes);
		// Only indexes present in both arrays are checked, so with types {"asset", "m3u"} and a
		// single file the answer is false.
		for (int i = 0; (i < types.length) && (i < entries.length); i++) {
			if (isPlaylistFile(AudioItem.TrackType.fromWord(types[i]))) {
				return (true);
			}
		}
		return (false);
	} // end isExpandable()

	/**
	 * Checks the playlists before they are compared. Playlists keep no shared state, so there is
	 * nothing to check.
	 */
	public static void checkConsistency() {
	} // end checkConsistency()

	/**
	 * Returns <code>true</code> for the types that name a playlist file
	 */
	private static boolean isPlaylistFile(AudioItem.TrackType type) {
		return ((type == AudioItem.TrackType.M3U) || (type == AudioItem.TrackType.PLS));
	} // end isPlaylistFile()

	/**
	 * Returns the number of tracks
	 * @return The number of tracks
	 */
	public int getTrackCount() {
		return (tracks.size());
	} // end getTrackCount()

	/**
	 * Returns the track at the given index
	 * @param index The index
	 * @return The track, or <code>null</code> for an invalid index
	 */
	public AudioItem getTrack(int index) {
		// The bounds check makes any out-of-range index, including -1, give null rather than
		// throw.
		return (isValidIndex(index) ? tracks.get(index) : null);
	} // end getTrack()

	/**
	 * Returns the current track
	 * @return The current track, or <code>null</code> if there is none
	 */
	public AudioItem getCurrentTrack() {
		// With no current track, currentIndex is -1, which fails isValidIndex, so this gives null.
		return (getTrack(currentIndex));
	} // end getCurrentTrack()

	/**
	 * Returns the index of the current track
	 * @return The index, or -1 if there is no current track
	 */
	public int getCurrentIndex() {
		return (currentIndex);
	} // end getCurrentIndex()

	/**
	 * Makes the track at the given index current; an invalid index leaves no current track
	 * @param index The index
	 */
	public void setCurrentIndex(int index) {
		// For example, index 5 on a three-track list leaves no current track (-1) rather than a
		// stale index.
		currentIndex = isValidIndex(index) ? index : -1;
	} // end setCurrentIndex()

	/**
	 * Returns <code>true</code> if the given index is the current track's
	 * @param index The index
	 * @return <code>true</code> if the track at <code>index</code> is current
	 */
	public boolean isCurrentIndex(int index) {
		// The -1 test keeps isCurrentIndex(-1) false when there is no current track.
		return ((currentIndex != -1) && (index == currentIndex));
	} // end isCurrentIndex()

	/**
	 * Returns <code>true</code> if the given index names a track
	 * @param index The index
	 * @return <code>true</code> if <code>0 <= index < getTrackCount()</code>
	 */
	public boolean isValidIndex(int index) {
		return ((index >= 0) && (index < tracks.size()));
	} // end isValidIndex()

	/**
	 * Moves to the previous track; from the first track it goes to the last with
	 * <code>ALL_TRACKS</code>, and stays on the first otherwise
	 */
	public void moveToPrevious() {
		// From no current track (-1) the last two branches apply as well, so it lands on the last
		// track under ALL_TRACKS and on the first otherwise.
		if (tracks.isEmpty()) {
			currentIndex = -1;
		} else if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = tracks.size() - 1;
		} else {
			currentIndex = 0;
		}
	} // end moveToPrevious()

	/**
	 * Moves to the next track. When the player finishes a track in <code>ONE_TRACK</code> mode,
	 * the track stays current. After the last track, <code>ALL_TRACKS</code> goes back to the
	 * first (in a new order when shuffling); otherwise there is no next track and the current
	 * index becomes -1.
	 * @param reason Why the track moves on
	 */
	public void moveToNext(AdvanceReason reason) {
		// From -1 on a non-empty list, -1 + 1 = 0, so a playlist with no current track starts at
		// the first. MANUAL skips in ONE_TRACK mode still advance.
		if (tracks.isEmpty()) {
			currentIndex = -1;
		} else if ((reason == AdvanceReason.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) &&
				(currentIndex != -1)) {
			// The same track plays again
		} else if (currentIndex + 1 < tracks.size()) {
			// For example, three tracks at index 2 have no next: ALL_TRACKS wraps to 0, and OFF or
			// ONE_TRACK (on a MANUAL skip) gives -1.
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The list itself is reordered, so indexes taken before the wrap no longer name
				// the same tracks.
				Collections.shuffle(tracks);
			}
			currentIndex = 0;
		} else {
			currentIndex = -1;
		}
	} // end moveToNext()

	/**
	 * Puts the tracks in a random order; the current track stays current
	 */
	public void shuffle() {
		// The current track is taken before shuffling and found again afterwards, because its
		// index changes with the reorder.
		AudioItem current = getCurrentTrack();
		Collections.shuffle(tracks);
		if (current != null) {
			// List.indexOf compares with AudioItem.equals, not isSameItem, and picks the first
			// match.
			currentIndex = tracks.indexOf(current);
		}
	} // end shuffle()

	/**
	 * Returns <code>true</code> if the other playlist is the same playlist (same ID), whatever
	 * its tracks
	 * @param other The other playlist (may be <code>null</code>)
	 * @return <code>true</code> if both are the same playlist
	 */
	public boolean isSamePlaylist(Playlist other) {
		// Two distinct objects whose IDs are both null are never the same playlist.
		return ((other != null) && ((other == this) ||
				((playlistId != null) && playlistId.equals(other.playlistId))));
	} // end isSamePlaylist()

	/**
	 * Returns <code>true</code> if the other playlist is the same playlist with the same tracks in
	 * the same order
	 * @param other The other playlist (may be <code>null</code>)
	 * @return <code>true</code> if both are equal
	 */
	public boolean isEqualTo(Playlist other) {
		if (other == this) {
			return (true);
		}
		// Same ID and same count first; the loop then compares position by position, so the same
		// tracks in another order are not equal.
		if (!isSamePlaylist(other) || (other.tracks.size() != tracks.size())) {
			return (false);
		}
		for (int i = 0; i < tracks.size(); i++) {
			if (!tracks.get(i).isSameItem(other.tracks.get(i))) {
				return (false);
			}
		}
		return (true);
	} // end isEqualTo()

	/**
	 * Returns <code>true</code> if the other playlist is this very object
	 * @param other The other playlist
	 * @return <code>true</code> if both are the same instance
	 */
	public boolean isSameInstance(Playlist other) {
		return (other == this);
	} // end isSameInstance()

	/**
	 * Returns the index of the given track
	 * @param item The track
	 * @return The index of the first track that is the same item, or -1
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < tracks.size(); i++) {
			// Matches by isSameItem, unlike shuffle(), which relies on equals.
			if (tracks.get(i).isSameItem(item)) {
				return (i);
			}
		}
		return (-1);
	} // end indexOf()

	/**
	 * Returns the index of the track with the given URI
	 * @param uri The asset path or URL
	 * @return The index of the first track with this URI, or -1
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			// A null uri never matches, even against a track whose uri is null.
			if ((uri != null) && uri.equals(tracks.get(i).uri)) {
				return (i);
			}
		}
		return (-1);
	} // end indexOfUri()

	/**
	 * Returns the key under which the track's playback position is kept: its URI
	 * @param index The index
	 * @return The key, or <code>null</code> for an invalid index
	 */
	public String getTrackKey(int index) {
		AudioItem item = getTrack(index);
		// Because the key is the URI, two tracks with the same URI share one saved position.
		return ((item != null) ? item.uri : null);
	} // end getTrackKey()

	/**
	 * Writes the playlist as JSON
	 */
	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// JSONObject.put with a null value leaves the key out, and fromJson's optString(key, null)
		// turns a missing key back into null.
		json.put("playlistId", playlistId);
		json.put("name", name);
		json.put("folder", folder);
		json.put("sourceDir", sourceDir);
		json.put("extension", extension);
		json.put("description", description);
		json.put("category", category);
		json.put("author", author);
		json.put("language", language);
		json.put("assetFolder", assetFolder);
		// Enums are written by name and read back with valueOf, so renaming a constant makes
		// earlier files unreadable.
		json.put("loadMode", loadMode.name());
		json.put("activityClassName", activityClassName);
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		// The index is saved so that a loaded playlist resumes on the same track.
		json.put("currentIndex", currentIndex);
		json.put("files", toJsonArray(files));
		json.put("titles", toJsonArray(titles));
		json.put("descriptions", toJsonArray(descriptions));
		json.put("trackTypes", toJsonArray(trackTypes));
		JSONArray items = new JSONArray();
		for (AudioItem item : tracks) {
			JSONObject track = new JSONObject();
			track.put("uri", item.uri);
			track.put("title", item.title);
			track.put("description", item.description);
			track.put("artist", item.artist);
			track.put("album", item.album);
			track.put("year", item.year);
			// type must be non-null here, since name() is called on it.
			track.put("type", item.type.name());
			items.put(track);
		}
		json.put("tracks", items);
		return (json);
	} // end toJson()

	/**
	 * Reads a playlist written by {@link #toJson()}
	 */
	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.playlistId = json.optString("playlistId", null);
		playlist.name = json.optString("name", null);
		playlist.folder = json.optString("folder", null);
		playlist.sourceDir = json.optString("sourceDir", null);
		playlist.extension = json.optString("extension", null);
		playlist.description = json.optString("description", null);
		playlist.category = json.optString("category", null);
		playlist.author = json.optString("author", null);
		playlist.language = json.optString("language", null);
		playlist.assetFolder = json.optString("assetFolder", null);
		// These keys are required: getString throws JSONException when one is missing, which
		// load() reports as FAILED.
		playlist.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
		playlist.activityClassName = json.optString("activityClassName", null);
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.files = fromJsonArray(json.optJSONArray("files"));
		playlist.titles = fromJsonArray(json.optJSONArray("titles"));
		playlist.descriptions = fromJsonArray(json.optJSONArray("descriptions"));
		playlist.trackTypes = fromJsonArray(json.optJSONArray("trackTypes"));
		JSONArray items = json.getJSONArray("tracks");
		for (int i = 0; i < items.length(); i++) {
			JSONObject track = items.getJSONObject(i);
			AudioItem item = new AudioItem(track.optString("uri", null),
					track.optString("title", null), track.optString("description", null),
					AudioItem.TrackType.valueOf(track.getString("type")));
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			playlist.tracks.add(item);
		}
		// Set only after the tracks are added, because setCurrentIndex checks against the track
		// count and would otherwise always give -1.
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return (playlist);
	} // end fromJson()

	/**
	 * Returns the strings as a JSON array, or <code>null</code>
	 */
	private static JSONArray toJsonArray(String[] strings) {
		// A null array is kept as null, so put() then omits the key and fromJsonArray gives null
		// back.
		if (strings == null) {
			return (null);
		}
		JSONArray array = new JSONArray();
		for (String s : strings) {
			array.put(s);
		}
		return (array);
	} // end toJsonArray()

	/**
	 * Returns the JSON array's strings, or <code>null</code>
	 */
	private static String[] fromJsonArray(JSONArray array) throws JSONException {
		if (array == null) {
			return (null);
		}
		String[] strings = new String[array.length()];
		for (int i = 0; i < strings.length; i++) {
			// isNull catches entries stored as null, so they come back as null instead of going
			// through getString.
			strings[i] = array.isNull(i) ? null : array.getString(i);
		}
		return (strings);
	} // end fromJsonArray()

	/**
	 * Makes playlists from a screen's entries. <code>addTracks(Context, ...)</code> takes the
	 * entries as they are; <code>setEntries(...)</code> replaces each M3U or PLS entry by the
	 * tracks its file lists (read from the assets under the asset folder, or fetched over http),
	 * which takes a while and can be cancelled from another thread.
	 */
	public static class PlaylistBuilder {
		/** The playlist ID */
		public String id;
		/** How the playlist gets its tracks */
		public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
		/** The order of play */
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		/** How the player repeats */
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The class name of the screen that owns the playlist */
		public String activityClassName;
		/** The playlist's name */
		public String playlistName;
		/** The playlist's folder */
		public String folderName;
		/** The playlist's source directory */
		public String sourceDirectory;
		/** The playlist's file extension */
		public String fileExtension;
		/** The playlist's description */
		public String description;
		/** The playlist's category */
		public String category;
		/** The playlist's author */
		public String author;
		/** The playlist's language */
		public String language;
		/** The entries: files, titles, descriptions and track types */
		public String[] files;
		/** @see #files */
		public String[] titles;
		/** @see #files */
		public String[] descriptions;
		/** @see #files */
		public String[] trackTypes;

		/** The tracks made so far */
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/** Set while <code>setEntries()</code> runs */
		private volatile boolean running;
		/** Set when <code>setEntries()</code> has finished */
		private volatile boolean done;
		/** Set by <code>cancel()</code> */
		private volatile boolean cancelled;
		/** Set when a playlist file could not be read */
		private volatile boolean failed;
		/** The connection of a playlist file being fetched, closed by <code>cancel()</code> */
		private volatile HttpURLConnection connection;

		/**
		 * Constructor for a screen's playlist
		 * @param context The screen, whose application context is kept for reading the assets
		 *        when the playlist manager expands the playlist
		 */
		public PlaylistBuilder(Context context) {
			// Sets the static appContext shared by every builder; the (id, name) constructor
			// leaves it as it is, so expansion uses the context of the last screen builder.
			appContext = context.getApplicationContext();
		} // end PlaylistBuilder()

		/**
		 * Constructor for the playlist manager
		 * @param id The playlist ID
		 * @param name The playlist's name
		 */
		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.playlistName = name;
		} // end PlaylistBuilder()

		/**
		 * Adds a track for each entry of the given string arrays, as they are
		 * @param context The context whose resources hold the arrays
		 * @param filesRes The files array
		 * @param titlesRes The titles array
		 * @param descriptionsRes The descriptions array
		 * @param typesRes The track-types array
		 * @return This builder
		 */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			files = resources.getStringArray(filesRes);
			titles = resources.getStringArray(titlesRes);
			descriptions = resources.getStringArray(descriptionsRes);
			trackTypes = resources.getStringArray(typesRes);
			// Every entry becomes one track, an M3U or PLS entry included, since nothing is
			// expanded here. trackTypes is indexed directly and so needs at least as many entries
			// as files; shorter titles or descriptions give null through at().
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
						AudioItem.TrackType.fromWord(trackTypes[i])));
			}
			return (this);
		} // end addTracks()

		/**
		 * Adds the given entries after those the builder already holds (its <code>files</code>,
		 * <code>titles</code>, <code>descriptions</code> and <code>trackTypes</code>, e.g. copied
		 * from the current playlist) and makes the tracks of all of them, replacing each
		 * playlist-file entry ("m3u" or "pls") by the tracks its file lists. If a playlist file
		 * can't be read, <code>build()</code> gives <code>null</code>.
		 * @param files The files (asset paths relative to the asset folder, or URLs)
		 * @param titles The titles
		 * @param descriptions The descriptions
		 * @param types The track types
		 * @return This builder
		 */
		public PlaylistBuilder setEntries(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// Joins the held entries and the new ones into four parallel arrays. For example, with
			// 2 held and 3 new, 5 slots are filled: i = 3 is new, so j = 1 and the new arrays'
			// index 1 is used. Shorter arrays are padded with null by at().
			int held = (this.files != null) ? this.files.length : 0;
			String[][] entries = new String[4][held + files.length];
			for (int i = 0; i < held + files.length; i++) {
				boolean old = (i < held);
				int j = old ? i : (i - held);
				entries[0][i] = old ? this.files[i] : files[j];
				entries[1][i] = at(old ? this.titles : titles, j);
				entries[2][i] = at(old ? this.descriptions : descriptions, j);
				entries[3][i] = at(old ? this.trackTypes : types, j);
			}
			this.files = entries[0];
			this.titles = entries[1];
			this.descriptions = entries[2];
			this.trackTypes = entries[3];
			// Set after the merge and cleared in finally, together with done, so both flags are
			// right even after an IOException or a cancel.
			running = true;
			try {
				// cancelled is checked between entries, so a cancel stops at the next entry and
				// build() returns null.
				for (int i = 0; (i < this.files.length) && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromWord(this.trackTypes[i]);
					if (isPlaylistFile(type)) {
						// Every track from the file gets this entry's description; the entry's own
						// title is not used.
						addPlaylistFile(this.files[i], type, this.descriptions[i]);
					} else {
						tracks.add(new AudioItem(this.files[i], this.titles[i],
								this.descriptions[i], type));
					}
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				failed = true;
			} finally {
				running = false;
				done = true;
			}
			return (this);
		} // end setEntries()

		/**
		 * Adds the tracks that an M3U or PLS file lists. In the file, an http entry whose length
		 * is -1 is a live stream and any other http entry a downloadable file; other entries are
		 * assets relative to the playlist file's folder (or URLs relative to its URL).
		 */
		private void addPlaylistFile(String file, AudioItem.TrackType type, String description)
				throws IOException {
			boolean remote = isHttp(file);
			String base = "";
			InputStream in;
			if (remote) {
				// The connection is stored before getInputStream blocks, so cancel() on another
				// thread can disconnect it and end the read with an IOException.
				connection = (HttpURLConnection) new URL(file).openConnection();
				in = connection.getInputStream();
			} else {
				// base is the asset path up to and including its last slash: "sermons/list.m3u"
				// gives "sermons/", and a path with no slash gives "" (lastIndexOf -1 plus 1 is
				// 0).
				base = file.substring(0, file.lastIndexOf('/') + 1);
				in = appContext.getAssets().open(ASSET_FOLDER + "/" + file);
			}
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, StandardCharsets.UTF_8));
				// Each entry: location, title, length in seconds (-1 for a stream)
				List<String[]> entries = (type == AudioItem.TrackType.M3U)
						? readM3u(reader) : readPls(reader);
				for (String[] entry : entries) {
					String location = entry[0];
					AudioItem.TrackType itemType = AudioItem.TrackType.ASSET;
					if (remote && !isHttp(location)) {
						// A relative entry is resolved against the playlist file's own URL, so a
						// bare name replaces the last segment of that URL's path.
						location = new URL(new URL(file), location).toString();
					} else if (!remote && !isHttp(location)) {
						// A relative local entry keeps the playlist file's folder: "one.mp3" in
						// "sermons/list.m3u" becomes "sermons/one.mp3", still relative to
						// ASSET_FOLDER.
						location = base + location;
					}
					if (isHttp(location)) {
						// Only http locations become STREAM or URL, and only the exact string "-1"
						// means a stream; a missing length or "-1.0" gives URL, and local entries
						// stay ASSET.
						itemType = "-1".equals(entry[2]) ? AudioItem.TrackType.STREAM
								: AudioItem.TrackType.URL;
					}
					String title = entry[1];
					if ((title == null) || title.isEmpty()) {
						// With no title, the last path segment stands in: "sermons/one.mp3" gives
						// "one.mp3", and a location ending in "/" gives an empty title.
						title = location.substring(location.lastIndexOf('/') + 1);
					}
					tracks.add(new AudioItem(location, title, description, itemType));
				}
			} finally {
				in.close();
				// Clearing the field after the read stops a later cancel() from disconnecting a
				// connection that has already finished.
				connection = null;
			}
		} // end addPlaylistFile()

		/**
		 * Reads an M3U file: location lines, each after an optional
		 * <code>#EXTINF:length,title</code> line
		 */
		private List<String[]> readM3u(BufferedReader reader) throws IOException {
			List<String[]> entries = new ArrayList<String[]>();
			String title = null;
			String length = null;
			String line;
			// cancelled is checked before each line, so a cancel ends the read early with the
			// entries found so far.
			while (((line = reader.readLine()) != null) && !cancelled) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					String info = line.substring("#EXTINF:".length());
					int comma = info.indexOf(',');
					// "#EXTINF:-1,Live" gives length "-1" and title "Live"; without a comma the
					// whole text is the length and the title is null.
					length = ((comma >= 0) ? info.substring(0, comma) : info).trim();
					title = (comma >= 0) ? info.substring(comma + 1).trim() : null;
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					entries.add(new String[] {line, title, length});
					// The EXTINF values apply to the next location line only and are cleared once
					// it is used; other "#" lines and blank lines are skipped.
					title = null;
					length = null;
				}
			}
			return (entries);
		} // end readM3u()

		/**
		 * Reads a PLS file: <code>FileN=</code>, <code>TitleN=</code> and
		 * <code>LengthN=</code> lines under <code>[playlist]</code>
		 */
		private List<String[]> readPls(BufferedReader reader) throws IOException {
			// Keyed by the number N and sorted numerically, so File10 comes after File2 and lines
			// in any order still fall into the same entry.
			TreeMap<Integer, String[]> numbered = new TreeMap<Integer, String[]>();
			String line;
			while (((line = reader.readLine()) != null) && !cancelled) {
				int equals = line.indexOf('=');
				if (equals < 0) {
					continue;
				}
				// Keys are lower-cased so "File1" and "file1" match; Locale.US keeps that from
				// changing with the device's language.
				String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
				String value = line.substring(equals + 1).trim();
				// File, Title and Length go to slots 0, 1 and 2; keys such as "numberofentries" or
				// "version" give -1 and are skipped.
				int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1
						: key.startsWith("length") ? 2 : -1;
				String number = key.replaceFirst("^(file|title|length)", "");
				// The rest of the key must be digits only: "file3" gives 3, while "files" leaves
				// "s" and is skipped.
				if ((field < 0) || number.isEmpty() || !number.matches("[0-9]+")) {
					continue;
				}
				Integer n = Integer.valueOf(number);
				if (!numbered.containsKey(n)) {
					numbered.put(n, new String[3]);
				}
				// A repeated key for the same N overwrites, so the last line wins.
				numbered.get(n)[field] = value;
			}
			List<String[]> entries = new ArrayList<String[]>();
			for (String[] entry : numbered.values()) {
				// An entry with a Title or Length but no File line is dropped.
				if (entry[0] != null) {
					entries.add(entry);
				}
			}
			return (entries);
		} // end readPls()

		/**
		 * Returns <code>true</code> for an http or https URL
		 */
		private static boolean isHttp(String location) {
			String lower = location.toLowerCase(Locale.US);
			return (lower.startsWith("http://") || lower.startsWith("https://"));
		} // end isHttp()

		/**
		 * Returns the string at the index, or <code>null</code> past the end of the array
		 */
		private static String at(String[] strings, int index) {
			// A null array, or an index past its end, gives null, which is how shorter arrays are
			// padded.
			return (((strings != null) && (index < strings.length)) ? strings[index] : null);
		} // end at()

		/**
		 * Returns the playlist
		 * @return The playlist, or <code>null</code> if the expansion was cancelled or a
		 *         playlist file could not be read
		 */
		public Playlist build() {
			if (cancelled || failed) {
				return (null);
			}
			Playlist playlist = new Playlist();
			playlist.playlistId = id;
			playlist.name = playlistName;
			playlist.folder = folderName;
			playlist.sourceDir = sourceDirectory;
			playlist.extension = fileExtension;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.language = language;
			// The builder's array references are assigned, not copied, so the playlist and the
			// builder share them.
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			playlist.loadMode = loadMode;
			playlist.activityClassName = activityClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.tracks.addAll(tracks);
			// A shuffled playlist is reordered once here and then again at each ALL_TRACKS wrap in
			// moveToNext.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				Collections.shuffle(playlist.tracks);
			}
			// Starts on the first track, or at -1 when no tracks were made, because
			// setCurrentIndex rejects index 0 on an empty list.
			playlist.setCurrentIndex(0);
			return (playlist);
		} // end build()

		/**
		 * Returns <code>true</code> while the entries are being expanded
		 * @return <code>true</code> while <code>setEntries()</code> runs
		 */
		public boolean isRunning() {
			return (running);
		} // end isRunning()

		/**
		 * Returns <code>true</code> once the entries have been expanded
		 * @return <code>true</code> after <code>setEntries()</code> has finished
		 */
		public boolean isDone() {
			return (done);
		} // end isDone()

		/**
		 * Cancels the expansion; a playlist file being fetched is closed
		 */
		public void cancel() {
			// The flag is set before the disconnect so the loops stop at their next check even if
			// the connection has already closed.
			cancelled = true;
			// The volatile field is copied once, since addPlaylistFile may set it to null between
			// the test and the disconnect.
			HttpURLConnection current = connection;
			if (current != null) {
				current.disconnect();
			}
		} // end cancel()

		/**
		 * Returns <code>true</code> if the expansion was cancelled
		 * @return <code>true</code> after <code>cancel()</code>
		 */
		public boolean isCancelled() {
			return (cancelled);
		} // end isCancelled()
	} // end class PlaylistBuilder

	/**
	 * Saves a playlist to a JSON file in the app's storage, with the time it was written, and
	 * loads it back. The playlist manager sets <code>state</code> to <code>CANCELLED</code> to
	 * cancel a load.
	 */
	public static class PlaylistLoader {
		/** What the loader is doing or has done */
		public enum LoadState {
			/** Nothing yet */
			IDLE,
			/** Loading */
			LOADING,
			/** Loaded */
			LOADED,
			/** Saving */
			SAVING,
			/** Saved */
			SAVED,
			/** The file could not be read as a playlist */
			FAILED,
			/** Cancelled */
			CANCELLED
		} // end enum LoadState

		/** What the loader is doing or has done */
		public volatile LoadState state = LoadState.IDLE;
		/** The time (milliseconds since 1970) at which the file was written */
		public long timestamp;
		/** The playlist saved or loaded */
		private Playlist playlist;

		/**
		 * Constructor for loading
		 */
		public PlaylistLoader() {
		} // end PlaylistLoader()

		/**
		 * Constructor for saving
		 * @param playlist The playlist to be saved
		 */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		} // end PlaylistLoader()

		/**
		 * Loads the playlist from the given file in the app's storage
		 * @param context The context whose storage holds the file
		 * @param fileName The file's name
		 * @throws IOException if the file can't be read (<code>FileNotFoundException</code> if
		 *         there is none)
		 */
		public void load(Context context, String fileName) throws IOException {
			// Set directly rather than through setState, so a loader left CANCELLED starts over as
			// LOADING.
			state = LoadState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// The read stops at end of stream (-1) or on a cancel between reads.
				while (((count = in.read(buffer)) > 0) && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			// A cancelled load leaves the playlist and timestamp as they were, and the state stays
			// CANCELLED.
			if (isCancelled()) {
				return;
			}
			try {
				// Decoded as UTF-8, the encoding that save() writes.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a timestamp throws JSONException here and ends as FAILED.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				setState(LoadState.LOADED);
			} catch (JSONException e) {
				e.printStackTrace();
				setState(LoadState.FAILED);
			}
		} // end load()

		/**
		 * Sets the state unless the loader was cancelled meanwhile
		 */
		private synchronized void setState(LoadState state_) {
			// The check and the write happen under one lock, so a finished load or save never
			// replaces CANCELLED.
			if (state != LoadState.CANCELLED) {
				state = state_;
			}
		} // end setState()

		/**
		 * Returns the loaded playlist
		 * @param context The context the playlist is used in
		 * @return The playlist
		 */
		public Playlist build(Context context) {
			// Gives the playlist whatever the state is, so it is null after a failed or cancelled
			// load on a fresh loader; the context is not used.
			return (playlist);
		} // end build()

		/**
		 * Saves the playlist to the given file in the app's storage, with the current time
		 * @param context The context whose storage holds the file
		 * @param fileName The file's name
		 * @throws IOException if the file can't be written
		 */
		public void save(Context context, String fileName) throws IOException {
			state = LoadState.SAVING;
			try {
				JSONObject json = playlist.toJson();
				// The time is taken just before writing, and the same value is kept in the field
				// and in the file.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				setState(LoadState.SAVED);
			} catch (JSONException jsone) {
				setState(LoadState.FAILED);
				// A JSON failure is reported as FAILED and then rethrown as an IOException, so
				// callers handle one exception type.
				throw new IOException(jsone);
			}
		} // end save()

		/**
		 * Returns <code>true</code> if the load was cancelled
		 * @return <code>true</code> if cancelled
		 */
		public boolean isCancelled() {
			// Reads the volatile state, which the playlist manager may set to CANCELLED from
			// another thread.
			return (state == LoadState.CANCELLED);
		} // end isCancelled()

		/**
		 * Returns <code>true</code> if the file could not be read as a playlist
		 * @return <code>true</code> on failure
		 */
		public boolean isFailed() {
			return (state == LoadState.FAILED);
		} // end isFailed()

		/**
		 * Returns <code>true</code> while loading
		 * @return <code>true</code> while loading
		 */
		public boolean isLoading() {
			return (state == LoadState.LOADING);
		} // end isLoading()

		/**
		 * Returns <code>true</code> while saving
		 * @return <code>true</code> while saving
		 */
		public boolean isSaving() {
			return (state == LoadState.SAVING);
		} // end isSaving()
	} // end class PlaylistLoader

} // end class Playlist
