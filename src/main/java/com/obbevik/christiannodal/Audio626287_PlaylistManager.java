package com.obbevik.christiannodal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service implementation for managing playlists.  This class inspects the intent and takes
 * the appropriate action to either load from an existing playlist or expand from
 * playlist resources.  It uses the supporting <code>PlaylistLoader</code> and
 * <code>PlaylistBuilder</code> classes in the expansion process.
 *
 */
public class Audio626287_PlaylistManager extends IntentService {
	/** The action for loading the playlist */
	public static final String ACTION_LOAD = "com.obbevik.christiannodal.Audio626287.PlaylistManager.action.LOAD";
	/** The action for expanding the playlist */
	public static final String ACTION_EXPAND = "com.obbevik.christiannodal.Audio626287.PlaylistManager.action.EXPAND";
	/** The action for saving the playlist */
	public static final String ACTION_SAVE = "com.obbevik.christiannodal.Audio626287.PlaylistManager.action.SAVE";
	/** The action for canceling the current load, save, or expand operation */
	public static final String ACTION_CANCEL = "com.obbevik.christiannodal.Audio626287.PlaylistManager.action.CANCEL";
	
	/** The name of the file intent extra */
	public static final String EXTRA_FILENAME = "com.obbevik.christiannodal.PlaylistManager.extra.FILENAME";
	
	/** The ID of the loaded playlist intent extra */
	public static final String EXTRA_PLAYLIST_ID = "com.obbevik.christiannodal.PlaylistManager.extra.PLAYLIST_ID";
	/** The maximum age of a saved playlist intent extra */
	public static final String EXTRA_MAX_AGE = "com.obbevik.christiannodal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** The files resource ID intent extra */
	public static final String EXTRA_FILES_RES_ID = "com.obbevik.christiannodal.PlaylistManager.extra.FILES_RES_ID";
	/** The titles resource ID intent extra */
	public static final String EXTRA_TITLES_RES_ID = "com.obbevik.christiannodal.PlaylistManager.extra.TITLES_RES_ID";
	/** The descriptions resource ID intent extra */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obbevik.christiannodal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** The track types resource ID intent extra */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obbevik.christiannodal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** The save-after-expand flag intent extra */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obbevik.christiannodal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** The playlist status intent extra */
	public static final String EXTRA_STATUS = "com.obbevik.christiannodal.PlaylistManager.extra.STATUS";
	
	/** The playlist-loaded broadcast message */
	public static final String MSG_PLAYLIST_LOADED = "com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** The playlist-not-loaded broadcast message */
	public static final String MSG_PLAYLIST_NOT_LOADED = "com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** The playlist-expanded broadcast message */
	public static final String MSG_PLAYLIST_EXPANDED = "com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** The playlist-saved broadcast message */
	public static final String MSG_PLAYLIST_SAVED = "com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** The error broadcast message */
	public static final String MSG_ERROR = "com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.ERROR";
	
	/** The status of the current operation */
	private volatile PlaylistManagerStatus status = 
		PlaylistManagerStatus.UNKNOWN;
	/** The object that performs the loading task for the given file */
	private volatile Playlist.PlaylistLoader loader;
	/** The object that performs the expansion task for the given set of resource data */
	private volatile Playlist.PlaylistBuilder expander;
	/** Indicates whether the current task has been cancelled */
	private volatile boolean cancelled;
	/** The manager for broadcasts related to the loading, saving, and expansion of playlists */
	private LocalBroadcastManager broadcastManager;
	/** The playlist that was loaded by the most recent LOAD request */
	private static Playlist loadedPlaylist;

    /**
     * Constructor
     */
    public Audio626287_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio626287_PlaylistManager");
    } // end Audio626287_PlaylistManager()
    
    /**
     * Creates an intent whose target is this class and whose action is
     * {@link Audio626287_PlaylistManager#ACTION_LOAD}
     * @param context The context in which the playlist manager is running
     * @param fileName The name of the file whose data will be loaded into the playlist
     * @return The newly created intent
     */
	static Intent createLoadIntent(Context context, String fileName) {
		// The explicit component delivers the intent only to this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio626287_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 disables the staleness check on the saved playlist file
		intent.putExtra(EXTRA_MAX_AGE, (long) 0);
        return intent;
    } // end createLoadIntent()
    
    /**
     * Loads a playlist from the given file, checking to see if it's not older than
     * <code>maxAgeMillisecs</code> milliseconds (if an age restriction is desired)
     * @param fileName The name of the file from which to read the playlist data
     * @param maxAgeMillisecs The maximum age in milliseconds allowed to consider this
     *        an appropriate playlist file to load; needed only if we're restricting the
     *        age of the file
     * @return The loaded playlist if successful or <code>null</code> otherwise
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if (loader != null) {
    		try {
    			// The time is taken before loading, so elapsed = start - saved time. Example:
    			// maxAge 86,400,000 (24 h) and a file saved 25 h earlier give STALE and null.
    			long currentTimestamp = System.currentTimeMillis();
    			loader.load(this, fileName);
    			// On cancel, null is returned without a new status, so the status stays LOADING.
    			// A loader error sets ERROR_LOADING.
    			if (!loader.isCancelled() && !loader.isFailed()) {
    				long elapsedMilliSecs = currentTimestamp - loader.timestamp;
    				// A saved time later than now (negative elapsed) also counts as stale, but
    				// only when an age limit is set.
    				if ((maxAgeMillisecs > 0) && 
    						((elapsedMilliSecs < 0) || (elapsedMilliSecs > maxAgeMillisecs))) {
    					setStatus(PlaylistManagerStatus.STALE);
    					return (playlist);
    				}
    				playlist = loader.build(this);
    				setStatus(PlaylistManagerStatus.FRESH);
    				// AudioService receives the playlist before the caller broadcasts it.
    				AudioService.onPlaylistLoaded(playlist);
    			} else if (loader.isFailed()) {
    				setStatus(PlaylistManagerStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException fnfe) {
    			setStatus(PlaylistManagerStatus.NOT_FOUND);
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistManagerStatus.ERROR_LOADING);
    		}
    	}
    	return (playlist);    	
    } // end loadPlaylist()
    
    /**
     * Reads the playlist manager's status (if any) from the playlist manager's shared
     * preferences
     * @param context The context from which this request is being made
     * @return The status of the playlist manager
     */
    static PlaylistManagerStatus readStatus(
    		ContextWrapper context) {
    	PlaylistManagerStatus status_ = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences preferences = 
			context.getSharedPreferences(getActionPrefix().
				substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		// With no stored status the result is UNKNOWN.
		if ((preferences != null) && preferences.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException if the stored name matches no constant of
			// the enum.
			status_ = PlaylistManagerStatus.valueOf(preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		} // end if there's a preference called "STATUS"
    	return (status_);
    }
    
    /**
     * Returns the prefix for all our actions and such cases
     * @return The prefix for all actions and such, namely 
     *         "com.obbevik.christiannodal.Audio626287.PlaylistManager."
     */
    public static String getActionPrefix() {
    	return ("com.obbevik.christiannodal.Audio626287.PlaylistManager.");
    }

	/**
	 * Sets the loaded playlist
	 * @param loadedPlaylist_ The newly loaded playlist
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist_) {
		loadedPlaylist = loadedPlaylist_;
	} // end setLoadedPlaylist()

    /**
     * Saves the playlist to the given file
     * @param playlist The playlist to be saved
     * @param fileName The name of the file to which the playlist data will be saved
     */
	private void savePlaylist(Playlist playlist, String fileName) {
    	boolean goodFlag = true;
		// An empty or null file name, or no playlist, sets ERROR_SAVING and broadcasts at once.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			goodFlag = false;
		}
		if (goodFlag) {
			setStatus(PlaylistManagerStatus.SAVING);
			// The saving loader is kept in the field so onStartCommand() and onDestroy() can see
			// it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			if (goodFlag) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistManagerStatus.SAVED);
					sendSavedBroadcast(fileName);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					goodFlag = false;
				}
			}
			if (!goodFlag) {
				setStatus(PlaylistManagerStatus.ERROR_SAVING);
				sendErrorBroadcast(fileName, null);
			}
		}
    }

	/**
	 * Sets the manager's status flag
	 * @param status_ The new status
	 */
	private void setStatus(PlaylistManagerStatus status_) {
		// Status is kept in memory for this instance's broadcasts and in preferences for the
		// static readers.
		status = status_;
		putStatus("STATUS", status_);
    } // end setStatus()

	/**
	 * Broadcasts a <code>MSG_PLAYLIST_SAVED</code> message to the broadcast manager
	 * @param fileName The name of the file to which the <code>Playlist</code> was saved
     */
	private void sendSavedBroadcast(String fileName) {
		Intent theIntent = new Intent();
		theIntent.setAction(MSG_PLAYLIST_SAVED);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(theIntent);				
	} // end sendSavedBroadcast()
	
	/**
	 * Puts data on the playlist manager's preference file.
	 * @param field The data field whose value is to be assigned
	 * @param value The status whose name the <code>field</code> should be assigned
	 */
	private void putStatus(
		String field, PlaylistManagerStatus value) {
		SharedPreferences preferences = 
				getSharedPreferences(getActionPrefix().
					substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putString(field, value.name());
					// commit() writes synchronously, so the status is on disk before the next step
					// runs.
					editor.commit();
				}
			} // end if we got some shared preferences
	} // end putStatus()
   
	/**
	 * Sends an error broadcast with the given filename and playlist ID, if they're not
	 * <code>null</code>
	 * @param fileName The name of the file whose data wasn't loaded into the
	 *        <code>Playlist</code>
	 * @param playlistId The ID of the playlist that could not be expanded
     */
	private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent theIntent = new Intent();
		theIntent.setAction(MSG_ERROR);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the current status, so setStatus() must run before this broadcast.
		theIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			theIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			theIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(theIntent);				
	} // end sendErrorBroadcast()

	/**
     * Returns the loaded playlist
     * @return The loaded playlist if available or <code>null</code> otherwise
     */
    static Playlist getLoadedPlaylist() {
    	// Static, so it is shared across service instances. LOAD, EXPAND and setLoadedPlaylist()
    	// replace it.
    	return (loadedPlaylist);
    } // end getLoadedPlaylist()
    
    /**
     * Returns <code>true</code> if a playlist manager task is expanding the playlist and 
     * <code>false</code> otherwise 
     *
     * @param context The context from which this request is being made
     * @return <code>true</code> if the playlist manager is expanding the playlist and
     *         <code>false</code> otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
    	// This reads the last persisted status, so it reports what was written last even when no
    	// task is running.
    	return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
    } // end isExpanding()
    
    /**
     * Returns <code>true</code> if a playlist manager task is loading or expanding the
     * playlist and <code>false</code> otherwise 
     *
     * @param context The context from which this request is being made
     * @return <code>true</code> if the playlist manager is loading or expanding the
     *         playlist and <code>false</code> otherwise
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistManagerStatus status_ = readStatus(context);
    	return ((status_ == PlaylistManagerStatus.LOADING) ||
    		    (status_ == PlaylistManagerStatus.EXPANDING));
    } // end isLoading()
    
    /**
     * Returns <code>true</code> if a playlist manager task is saving or expanding the
     * playlist and <code>false</code> otherwise 
     *
     * @param context The context from which this request is being made
     * @return <code>true</code> if the playlist manager is saving or expanding the
     *         playlist and <code>false</code> otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistManagerStatus status_ = readStatus(context);
    	return ((status_ == PlaylistManagerStatus.SAVING) || 
    		    (status_ == PlaylistManagerStatus.EXPANDING));
    } // end isSavingOrExpanding()
    
    /**
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created here, before any onHandleIntent() call on the worker thread uses it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    } // end onCreate()
    
    /**
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish. Only a loading loader is marked cancelled.
    	if ((status != PlaylistManagerStatus.SAVING) && (loader != null) && 
    	    (loader.isLoading() || loader.isSaving())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	// The expander is cancelled whether it is running or already done.
    	if ((expander != null) && (expander.isRunning() || expander.isDone())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    } // end onDestroy()

    /**
     * Implements the handling of passed-in actions
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistManagerStatus.LOADING);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillisecs = intent.getLongExtra(
            		EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            	if ((fileName != null) && !("".equals(fileName))) {
            		// Load the playlist from the saved file and, if that succeeds,
            		// broadcast the loaded playlist.
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked after loading, because onStartCommand() may set
					// these flags from the main thread meanwhile.
					if (cancelled || ((loader != null) && loader.isCancelled()) || 
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent theIntent = new Intent();
							theIntent.setAction(MSG_PLAYLIST_LOADED);
							theIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers calling
							// getLoadedPlaylist() get the new playlist.
							loadedPlaylist = playlist;
							theIntent.putExtra(EXTRA_FILENAME, fileName);
							theIntent.putExtra(EXTRA_PLAYLIST_ID, 
											   playlist.playlistId);
							broadcastManager.sendBroadcast(theIntent);				
						}
					} // end if we were able to load a playlist correctly
					else {
						Intent theIntent = new Intent();
						theIntent.setAction(MSG_PLAYLIST_NOT_LOADED);
						theIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						theIntent.putExtra(EXTRA_STATUS, status.name());
						theIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(theIntent);				
					} // end else we weren't able to load a playlist properly
            	} // end if we are loading the playlist data from the playlist file
            	else {
            		setStatus(PlaylistManagerStatus.ERROR_LOADING);
            		sendErrorBroadcast(fileName, null);
            	}
            } // end if we're loading a stored playlist
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistManagerStatus.EXPANDING);
            	// EXPAND needs a playlist from an earlier LOAD or setLoadedPlaylist().
            	Playlist playlist = loadedPlaylist;
            	if (playlist != null) {
                	String playlistId = playlist.playlistId;
                	// Missing extras default to 0, which is not a valid resource ID.
                	// getStringArray() throws Resources.NotFoundException for it.
                	int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			int descriptionsResID = intent.getIntExtra(
    					EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int trackTypesResID = intent.getIntExtra(
    					EXTRA_TRACK_TYPES_RES_ID, 0);
        			String fileName = intent.getStringExtra(EXTRA_FILENAME);
        			boolean saveAfter = false;
        			// A null file name passes this test. If saving is then requested,
        			// savePlaylist() reports ERROR_SAVING.
        			if (!("".equals(fileName))) {
        				saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			}
        			if (cancelled) {
        				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
        				sendErrorBroadcast(null, playlist.playlistId);
        				playlist = null;
        				return;
        			} // end if the operation was cancelled
        			else {
            			if (playlist != null) {
            				Resources resources = getResources();
            				if (resources != null) {
            					expander = 
            						new Playlist.PlaylistBuilder(playlist.playlistId, 
            											playlist.name);
            					if (expander != null) {
            						String[] files = 
            							resources.getStringArray(filesResID);
            						String[] titles = 
            							resources.getStringArray(titlesResID);
            						String[] descriptions = 
            							resources.getStringArray(descriptionsResID);
            						String[] types = 
            							resources.getStringArray(trackTypesResID);
            						// The builder takes these properties from the loaded playlist,
            						// not from the resource arrays.
            						expander.playlistName = playlist.name;
            						expander.folderName = playlist.folder;
            						expander.sourceDirectory = playlist.sourceDir;
            						expander.fileExtension = playlist.extension;
            						expander.activityClassName = playlist.activityClassName;
            						playlist = expander.setEntries(files, titles, descriptions,
            							types).build();
            					} // end if we can build the playlist
            					else {
            						playlist = null;
            					}
            				} // end if we can get the context resources
            				else {
            					playlist = null;
            				}
            			} // end if we have a playlist to build
            		} // end else the user hasn't cancelled the operation
        			// Checked after build() to catch a cancel during expansion. It returns before
        			// any save.
        			if ((expander != null) && expander.isCancelled()) {
    					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
    					sendErrorBroadcast(null, playlistId);
    					return;
        			}
        			if (playlist != null) {
            			setStatus(PlaylistManagerStatus.EXPANDED);
            			// Hand the expanded playlist to AudioService before it replaces the
            			// loaded one here
						AudioService.onPlaylistExpanded(playlist);
            			if (playlist != null) {
    						Intent theIntent = new Intent();
    						theIntent.setAction(MSG_PLAYLIST_EXPANDED);
    						theIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// The expanded playlist replaces the static one before the broadcast
    						// goes out.
    						loadedPlaylist = playlist;
    						theIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
    						broadcastManager.sendBroadcast(theIntent);
            			} // end if the playlist is still non-null
            			// Saving runs after the EXPANDED broadcast, so the status moves on to
            			// SAVING and then SAVED or ERROR_SAVING.
            			if (saveAfter) {
            				savePlaylist(playlist, fileName);
            			}
        			} // end if the playlist hasn't reverted to null
        			else {
            			setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            			sendErrorBroadcast(null, playlistId);
        			} // end if the playlist builder failed and set 'playlist' back to null
            	} // end if we have a loaded playlist to expand
            	else {
            		setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
            	}
            } // end if we're expanding the empty playlist
            else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist() sets SAVING again on success, or ERROR_SAVING for missing input.
            	setStatus(PlaylistManagerStatus.SAVING);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(loadedPlaylist, fileName);
            } // end if we're saving the playlist
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand()
            } // end if we've cancelled the operation in progress
        }
    }

	/**
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, while onHandleIntent() runs on the worker. A CANCEL takes
		// effect here at once instead of waiting behind the current task.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any running load or expansion and stop the service
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() leads to onDestroy(), which cancels any loader or expander still
				// active.
				stopSelf();
			} // end if we've cancelled the operation in progress
		}
		// The CANCEL intent is still queued, and onHandleIntent() ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

} // end class Audio626287_PlaylistManager
