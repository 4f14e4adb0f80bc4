/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Progress is kept twice: in the volatile
 * status field, and in the SharedPreferences file named by TAG under the key "STATUS", so other
 * components can poll it through readStatus and the is... helpers. The static currentPlaylist
 * links the requests: a load sets it, an expand reads it and replaces it, and a save writes it
 * out. CANCEL is handled on the main thread in onStartCommand, which sets the volatile flags that
 * the worker thread checks.
 */
package com.lanrelio.newappbebvoo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio254180_PlaylistManager extends IntentService {
    
	/**
	 * TAG also names the SharedPreferences file that setStatus writes and readStatus reads.
	 */
	private static String TAG = "com.lanrelio.newappbebvoo.Radio254180.PlaylistManager";
	private static String ACTION_PREFIX = TAG + ".action.";
	private static String BROADCAST_PREFIX = TAG + ".broadcast.";
	private static String EXTRA_PREFIX = "com.lanrelio.newappbebvoo.PlaylistManager.extra.";
	/**
	 * Every action and broadcast name here starts with TAG followed by a dot, so one prefix test
	 * on this value matches all of them.
	 */
	public static String getActionPrefix() { return TAG + "."; }
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * CANCEL is acted on in onStartCommand because an intent queued for onHandleIntent would wait
	 * behind the request it is meant to stop.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Extras
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
 
	// Constants
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	
    /**
     * Static, so the playlist outlives this service instance, which an IntentService destroys once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * change its state from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by CANCEL, so it stays set for the rest of this service instance and
     * makes a later EXPAND on the same instance report cancellation.
     */
    private volatile boolean cancelled = false;
    
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;

    public Radio254180_PlaylistManager() {
        super("Radio254180_PlaylistManager");
    }

    /**
     * Builds a LOAD request; the caller must still start the service with it. The max age of 0
     * makes loadPlaylist accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio254180_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a Playlist only when the file loaded, was not cancelled, did not end FAILED, and is
     * young enough; otherwise it returns null. Example: with maxAge 86,400,000 and a timestamp
     * 90,000,000 ms old, the playlist is STALE and null comes back. If the loader is cancelled or
     * ends FAILED without an exception, status keeps the LOADING value the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
    	boolean playlistLoaded = false;
    	long timestamp = 0;
    	long now = 0;
    	long age = 0;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) 
    	{
    		try
    		{
        		// The clock is read before load, so time spent reading the file does not count
        		// toward the age.
        		now = System.currentTimeMillis();
    			loader.load(this, filename);
    			playlistLoaded = !loader.isCancelled() && (loader.state != Playlist.PlaylistLoader.LoaderState.FAILED);
    			if (playlistLoaded) 
    			{
    				timestamp = loader.timestamp;
    				age = now - timestamp;
    				// A max age of 0 or less accepts any age. Otherwise a negative age, from a
    				// timestamp later than now, counts as stale.
    				if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) 
    				{
    					playlist = new Playlist(loader, this);
    			    	setStatus(LoadStatus.FRESH);
    			        // AudioService hears of a fresh playlist here, before onHandleIntent
    			        // broadcasts it.
    			        AudioService.onPlaylistLoaded(playlist);
    				}
    				else 
    				{
    			    	setStatus(LoadStatus.STALE);
    				}
    			}
    		}
    		catch (FileNotFoundException e) 
    		{
    			setStatus(LoadStatus.NOT_FOUND);
    		}
    		catch (IOException e) 
    		{
    			e.printStackTrace();
    			setStatus(LoadStatus.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }
    
	/**
	 * Reads the persisted status, so it works without a running service, and returns UNKNOWN if
	 * nothing was stored. valueOf throws if the stored text is not a LoadStatus name; setStatus
	 * writes only names.
	 */
	static LoadStatus readStatus(ContextWrapper contextWrapper) {
    	LoadStatus readStatus = LoadStatus.UNKNOWN;
    	
    	SharedPreferences settings = 
    			   contextWrapper.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    	if ((settings != null) && settings.contains("STATUS")) {
    	   readStatus = LoadStatus.valueOf(settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
    	}

		return readStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to an app-private file of that name, replacing its contents. A null
	 * playlist or an empty filename skips the write and ends with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

    	boolean loadedPlaylistSaved = false;
    	
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
        	setStatus(LoadStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				DataOutputStream dos = null;
				try
				{
					// The loader state goes through SAVING, then COMPLETED or FAILED, and
					// onDestroy checks it.
					loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
					try
					{
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						loader.save(dos);
						loader.state = Playlist.PlaylistLoader.LoaderState.COMPLETED;
					}
					catch (IOException e) 
					{
						loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
						// Rethrown so that, after the finally closes the stream, the outer catch
						// skips setting loadedPlaylistSaved.
						throw e;
					}
					finally {
						// The close sits in a finally so it runs even if flush throws. An
						// IOException from either one also reaches the outer catch and marks the
						// save failed.
						if (dos != null) {
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}
					loadedPlaylistSaved = true;
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			else {
				return;
	    	}
    	}
    	
    	if (loadedPlaylistSaved) {
        	setStatus(LoadStatus.SAVED);
    		// broadcast Event
        	Intent broadcastResults = new Intent();
        	broadcastResults.setAction(BROADCAST_PLAYLIST_SAVED);
        	broadcastResults.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	broadcastResults.putExtra(EXTRA_FILENAME, filename);

        	broadcastManager.sendBroadcast(broadcastResults);	    	
    	}
    	else {
    		setStatus(LoadStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}

    
	/**
	 * commit writes synchronously, so the stored status is in place before the broadcasts that
	 * follow, and readStatus callers see it.
	 */
	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
    	SharedPreferences settings = 
    	   getSharedPreferences(TAG, Context.MODE_PRIVATE);
    	if (settings != null) {
    	   SharedPreferences.Editor editor = settings.edit();
    	   if (editor != null) {
	    	   editor.putString("STATUS", status.name());
	    	   // Commit the edits!
	    	   editor.commit();
    	   }
    	}
	}
	
	/**
	 * Carries the current status name, so receivers can tell which step failed. Filename and id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent broadcastResults = new Intent();
    	broadcastResults.setAction(BROADCAST_ERROR);
    	broadcastResults.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastResults.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcastResults.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
        	broadcastResults.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcastResults);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not the field, so code outside this service can ask
	 * without a reference to it.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return (status == LoadStatus.LOADING) || 
			   (status == LoadStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = readStatus(contextWrapper);
		return (status == LoadStatus.SAVING) || 
				 (status == LoadStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {

	    super.onCreate();
		
        // Set before any onHandleIntent runs, since every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not marked cancelled. A
		// pending or running expander is cancelled in every case.
		if (status != LoadStatus.SAVING) {
			if (loader != null) {
				if ((loader.state == Playlist.PlaylistLoader.LoaderState.LOADING) ||
					(loader.state == Playlist.PlaylistLoader.LoaderState.SAVING)) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
				(expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING)) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);	
				// The one-day default applies only when the extra is absent.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((filename != null) && !("".equals(filename))) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// This local variable shadows the field. Cancellation outranks a loaded
					// playlist, which is then neither published nor set as current.
					boolean cancelled = this.cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled());
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
				    	// broadcast Event
						if (playlist != null) {
				        	Intent broadcastResults = new Intent();
				        	broadcastResults.setAction(BROADCAST_PLAYLIST_LOADED);
				        	broadcastResults.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The current playlist is set before sending, so receivers that call
				        	// getCurrentPlaylist get the new one.
				        	Radio254180_PlaylistManager.setCurrentPlaylist(playlist);
				        	broadcastResults.putExtra(EXTRA_FILENAME, filename);
				        	broadcastResults.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	broadcastManager.sendBroadcast(broadcastResults);
						}
					}
					else {
				    	// broadcast Event
			        	Intent broadcastResults = new Intent();
			        	broadcastResults.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        	broadcastResults.addCategory(Intent.CATEGORY_DEFAULT);
			        	// Status here is NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the
			        	// loader ended FAILED without an exception.
			        	broadcastResults.putExtra(EXTRA_STATUS, status.name());
			        	broadcastResults.putExtra(EXTRA_FILENAME, filename);
			        	broadcastManager.sendBroadcast(broadcastResults);
					}
				}
				else {
					setStatus(LoadStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				Playlist basePlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String basePlaylistId = null;
				String expansionFilename = null;
				boolean savePlaylist = false;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);	
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);	
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);	
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
					expansionFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the boolean extra to be true, and a filename of "" turns it
					// off.
					savePlaylist = (!"".equals(expansionFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
					// Checks for a CANCEL received earlier by this instance, before any expansion
					// work starts.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else {
						if (basePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
						    	expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						    	if (expander != null) {
							    	String[] playlistFiles = resources.getStringArray(filesResId);
							    	String[] trackTitles = resources.getStringArray(titlesResId);
							    	String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							    	String[] trackTypes = resources.getStringArray(trackTypesResId);
							    	// The base playlist's arrays are assigned, not copied, before
							    	// expand takes the resource arrays and build returns the new
							    	// playlist.
							    	expander.files = basePlaylist.files;
							    	expander.titles = basePlaylist.titles;
							    	expander.descriptions = basePlaylist.descriptions;
							    	expander.trackTypes = basePlaylist.trackTypes;
							    	expander.ownerName = basePlaylist.ownerName;
							    	expandedPlaylist = expander.expand(playlistFiles, trackTitles, trackDescriptions, trackTypes).build();
						    	}
							}
						}
					}
			    	// Checked after expand, because CANCEL can arrive while expansion runs.
			    	if ((expander != null) && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
			    	}
			    	else if (expandedPlaylist != null) {
				    	setStatus(LoadStatus.EXPANDED);
						// AudioService is told before the broadcast, and before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
				        	Intent broadcastResults = new Intent();
				        	broadcastResults.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        	broadcastResults.addCategory(Intent.CATEGORY_DEFAULT);
				        	Radio254180_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
				        	broadcastResults.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				        	broadcastManager.sendBroadcast(broadcastResults);
				        }

				        // Saved after the broadcast, so receivers learn of the expansion even if
				        // the save fails. savePlaylist sends its own SAVED or error broadcast.
				        if (savePlaylist) {
					    	savePlaylist(expandedPlaylist, expansionFilename);
				        }
			    	}
					else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries no id.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	    	}
			else if (ACTION_SAVE.equals(action)) {
	        	// A null current playlist leads savePlaylist to ERROR_SAVING.
	        	setStatus(LoadStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* Do Nothing - onStartCommand handles cancel operation */
			}

		}
    }
    
    
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. super still queues the intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
