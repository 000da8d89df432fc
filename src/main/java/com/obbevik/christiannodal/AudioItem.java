/*
 * Holds the data of one playlist track and decides from its TrackType how it is played and whether
 * it is the same track as another. Items pass between components as Parcelables, so writeToParcel
 * and the Parcel constructor must keep the same field order, and the type travels as its enum
 * name. One shared empty item stands for no track, and comparisons treat it like any other item.
 */
package com.obbevik.christiannodal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a <code>Playlist</code>: where it is (an asset under the playlist's asset folder,
 * a downloadable URL or a live stream), its title and description, and the artist, album and
 * year once they are known.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, named by the words of a screen's track-types array:
	 * "asset", "url", "stream", "m3u" and "pls".
	 */
	public enum TrackType {
		/** A file in the assets, under the playlist's asset folder */
		ASSET,
		/** A file on a web server that can be downloaded */
		URL,
		/** A live stream */
		STREAM,
		/** An M3U playlist file (from the assets or a URL), replaced by its tracks when expanded */
		M3U,
		/** A PLS playlist file (from the assets or a URL), replaced by its tracks when expanded */
		PLS;

		/**
		 * Returns the type named by a track-types word
		 * @param word One of "asset", "url", "stream", "m3u" or "pls" (any case)
		 * @return The track type
		 */
		static TrackType fromWord(String word) {
			// Trimming and Locale.US upper-casing make " Url " give URL on every device locale; an
			// unknown word throws IllegalArgumentException from valueOf, and a null word throws
			// NullPointerException.
			return valueOf(word.trim().toUpperCase(Locale.US));
		} // end fromWord()

		/**
		 * Returns <code>true</code> if the track is a live stream
		 * @return <code>true</code> for a live stream and <code>false</code> otherwise
		 */
		public boolean isStream() {
			return (this == STREAM);
		} // end isStream()
	} // end enum TrackType

	/** The shared item that stands for "no track" */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	/** The title shown in the list */
	public String title;
	/** The description shown in the track-info dialog */
	public String description;
	/** The asset path (relative to the playlist's asset folder) or the URL */
	public String uri;
	/** The artist, when known */
	public String artist;
	/** The album, when known */
	public String album;
	/** The year, when known */
	public String year;
	/** The kind of track */
	public TrackType type;

	/**
	 * Constructor
	 * @param uri The asset path or URL
	 * @param title The title
	 * @param description The description
	 * @param type The kind of track
	 */
	public AudioItem(String uri, String title, String description, TrackType type) {
		// artist, album and year stay null until they are set directly on the public fields.
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	} // end AudioItem()

	/**
	 * Returns the shared empty item, which is the same as no real track
	 * @return The empty item
	 */
	public static AudioItem empty() {
		return (EMPTY);
	} // end empty()

	/**
	 * Returns <code>true</code> if the track is a file on a web server that can be downloaded
	 * (an http URL that is not a live stream)
	 * @return <code>true</code> if the track can be downloaded
	 */
	public boolean isDownloadable() {
		// Only URL counts: a STREAM, and an M3U or PLS file that has not been expanded, is never
		// downloaded.
		return (type == TrackType.URL);
	} // end isDownloadable()

	/**
	 * Returns <code>true</code> if the track is played from the network (a URL or a stream)
	 * @return <code>true</code> for a network track
	 */
	public boolean isUrl() {
		// M3U and PLS are excluded here even when their file comes from a URL.
		return ((type == TrackType.URL) || (type == TrackType.STREAM));
	} // end isUrl()

	/**
	 * Returns <code>true</code> if the track is a file in the assets
	 * @return <code>true</code> for an asset track
	 */
	public boolean isAsset() {
		return (type == TrackType.ASSET);
	} // end isAsset()

	/**
	 * Returns <code>true</code> if the other item is the same track: same location, type and
	 * title
	 * @param other The other item (may be <code>null</code>)
	 * @return <code>true</code> if both name the same track
	 */
	public boolean isSameItem(AudioItem other) {
		// description, artist, album and year are ignored, so the same file with a new description
		// is still the same track; the type must match, so an asset and a URL with the same uri
		// string differ.
		return ((other != null) && (type == other.type) && equal(uri, other.uri) &&
				equal(title, other.title));
	} // end isSameItem()

	/**
	 * Returns <code>true</code> if both items are the same track; <code>null</code> only matches
	 * <code>null</code>
	 * @param a An item (may be <code>null</code>)
	 * @param b Another item (may be <code>null</code>)
	 * @return <code>true</code> if both name the same track
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// a == b covers two nulls and the same object; a null a with a non-null b gives false, and
		// a non-null a with a null b is answered false by isSameItem.
		return ((a == b) || ((a != null) && a.isSameItem(b)));
	} // end isSameTrack()

	/**
	 * Null-safe string comparison
	 */
	private static boolean equal(String a, String b) {
		return ((a == null) ? (b == null) : a.equals(b));
	} // end equal()

	/**
	 * Constructor for the parcel
	 * @param in The parcel written by {@link #writeToParcel(Parcel, int)}
	 */
	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		uri = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		// valueOf needs exactly the name written by type.name(); writing an item whose type is
		// null already throws in writeToParcel.
		type = TrackType.valueOf(in.readString());
	} // end AudioItem()

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type.name());
	} // end writeToParcel()

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	} // end describeContents()

	/** Creates items from parcels */
	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

} // end class AudioItem
