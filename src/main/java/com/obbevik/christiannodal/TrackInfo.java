/*
 * Holds the seven values of one status line as RemoteInfoTask parses them, with the counters as
 * public fields and the title fixed at construction.
 */
package com.obbevik.christiannodal;

/**
 * What a live stream's server tells about the stream on its status page: whether the stream is up,
 * how many listen now (and how many of them are unique), the peak and maximum number of listeners,
 * the bitrate and the title of the song playing.
 */
public class TrackInfo {

	/** The shared instance that stands for "nothing known"; it is compared by identity */
	private static final TrackInfo NONE = new TrackInfo(0, 0, 0, 0, 0, 0, "");

	/** 1 while the stream's source is connected, 0 when the server runs without one */
	public int serverStatus;
	/** The number of listeners now */
	public int currentListeners;
	/** The number of different listeners now */
	public int uniqueListeners;
	/** The most listeners the server has had at once */
	public int peakListeners;
	/** The most listeners the server admits */
	public int maxListeners;
	/** The bitrate in kbit/s */
	public int bitrate;
	/**
	 * Final, unlike the counters, so the title read from the server cannot be replaced after
	 * construction.
	 */
	private final String songTitle;

	/**
	 * Constructor, with the fields in the order of the status line
	 * @param currentListeners The number of listeners now
	 * @param serverStatus 1 while the stream's source is connected, 0 otherwise
	 * @param peakListeners The most listeners at once
	 * @param maxListeners The most listeners admitted
	 * @param uniqueListeners The number of different listeners now
	 * @param bitrate The bitrate in kbit/s
	 * @param songTitle The title of the song playing
	 */
	TrackInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		// The parameter order follows the status line, not the field order above: serverStatus
		// comes second and uniqueListeners fifth.
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	} // end TrackInfo()

	/**
	 * Returns the shared instance that stands for "nothing known about the stream"
	 * @return The shared empty instance
	 */
	static TrackInfo none() {
		// Every call returns the same object, so callers can test for the empty case with ==
		// rather than by its zero counters.
		return NONE;
	} // end none()

	/**
	 * Returns the title of the song playing
	 * @return The song title; empty, never <code>null</code>, when the server gives none
	 */
	public String getSongTitle() {
		return songTitle;
	} // end getSongTitle()
} // end class TrackInfo
