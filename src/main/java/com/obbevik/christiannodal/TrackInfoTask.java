package com.obbevik.christiannodal;

import android.os.AsyncTask;

/**
 * Base of the background look-ups behind the track menu's "track info": the stream status of a
 * live stream (<code>RemoteInfoTask</code>) and the artist, album and year of a file
 * (<code>FileInfoTask</code>) or an asset (<code>AssetInfoTask</code>). A screen keeps the one that
 * is running in a single field, so cancelling the progress dialog or leaving the screen cancels it
 * whatever kind it is.
 * @param <Params> What the task is given to read
 * @param <Result> What it reads
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
} // end class TrackInfoTask
