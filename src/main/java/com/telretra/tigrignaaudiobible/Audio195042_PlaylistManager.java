package com.telretra.tigrignaaudiobible;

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
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio195042_PlaylistManager extends IntentService
{
	/** Member Data: */
	private static Playlist currentPlaylist;
	
	/**
	 * Created in onCreate; every result goes out as a local broadcast within this app.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Constants: */
	private final static String ACTION_PREFIX = "com.telretra.tigrignaaudiobible.Audio195042.PlaylistManager.";
	
	/* Actions. */
	private final static String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	/**
	 * Only action and broadcast names use ACTION_PREFIX; the extra keys below use a different
	 * prefix.
	 */
	private final static String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/* Completion notifications. */
	private final static String BROADCAST_PLAYLIST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED     = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR                 = ACTION_PREFIX + "broadcast.ERROR";
	
	/* Extras. */
	private final static String EXTRA_FILENAME                   = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS          = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING       = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_ID                = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS                     = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.STATUS";

	/* Input extras for EXPAND. */
	private final static String EXTRA_FILES_RES_ID               = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID              = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID        = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID         = "com.telretra.tigrignaaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";


	/**
	 * Creates the IntentService; its worker thread is named after this class.
	 */
	public Audio195042_PlaylistManager()
	{
		super("Audio195042_PlaylistManager");
	}
	
	/**
	 * Simple accessor method for changing the current {@link Playlist}.
	 * 
	 * @param playlist  The current {@link Playlist}.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Simple accessor method for retrieving the current {@link Playlist}.
	 * 
	 * @return  The current {@link Playlist}.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		// Make sure parent class methods are run first.
		super.onCreate();
		
		// Create the local broadcast manager instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any threads currently loading the playlist.
		if (status != PlaylistStatus.SAVING)
			if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// Cancel any threads currently expanding the playlist.
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		// Make sure to call super's method after cleaning up.
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If the intent is to CANCEL, register this operation as cancelled.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// CANCEL is handled here because onHandleIntent runs queued intents one at a time on
			// the worker thread. This method runs as soon as the intent arrives and can flag work
			// that is already running. Once set, cancelled stays true for this instance, so later
			// requests it handles are reported as cancelled.
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, but it matches no action in onHandleIntent and is
		// ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Dispatch the specific service action request.
		if (intent != null)
		{
			// Get the intent action.
			final String action = intent.getAction();
			Playlist playlist = null;

			// Check if this is a LOAD playlist action.
			if (ACTION_LOAD.equals(action))
			{
				// Each status is also written to preferences, so other components can read it
				// through getStatus without binding to the service.
				setStatus(PlaylistStatus.LOADING);
				
				// Retrieve the FILENAME extra value.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Retrieve the MAX_AGE_MILLISECS extra value.
				// One day by default. Zero or less turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// If the filename is invalid, just broadcast the error and return.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Try to load the existing playlist file. If successful, this will return with the
				// full file's contents stored as a Playlist object.
				playlist = loadPlaylist(filename, maxAgeMillis);
        		// A cancelled expander left over from an earlier EXPAND also ends this load as
        		// cancelled.
        		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
        				(this.playlistExpander != null && this.playlistExpander.isCancelled()))
        		{
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
        		}

				// Notify clients of the completion of the task.
				if (playlist != null)
				{
					// Broadcast the final result to the user.
					if (playlist != null)
					{
						// Construct the Extra data that we will send along with the broadcast message.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio195042_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Construct the Extra data that we will send along with the broadcast message.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio195042_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			// Check if this is an EXPAND playlist action.
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
	    		// If there is no playlist to expand, broadcast the error and return.
	    		Playlist origPlaylist = currentPlaylist;
	    		if (origPlaylist == null)
	    		{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	    		}
				
	    		Playlist.PlaylistBuilder playlistBuilder = null;
	    		String[] files = null;
	    		String[] titles = null;
	    		String[] descriptions = null;
	    		String[] trackTypes = null;
				boolean save = false;

				// Retrieve the FILES_RES_ID extra value.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				// Retrieve the TITLES_RES_ID extra value.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

				// Retrieve the DESCRIPTIONS_RES_ID extra value.
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

				// Retrieve the TRACK_TYPES_RES_ID extra value.
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Retrieve the FILENAME extra value.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; a later save then reports ERROR_SAVING.
				if (!"".equals(filename))
				{
					// Retrieve the SAVE_AFTER_EXPANDING extra value.
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
	    		// Check if the cancellation flag is set. If so, broadcast the cancellation and
	    		// leave the playlist unexpanded.
	    		if (cancelled)
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, origPlaylist.id);
	    			return;
	    		}
	    		else
	    		{
		    		// Retrieve the text resources containing all dynamic data of this playlist.
		    		Resources resources = getResources();
		    		if (resources != null)
		    		{
			    		// The builder is stored in the volatile field before any work starts, so
			    		// CANCEL and onDestroy can reach it.
			    		playlistExpander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.name);
			    		if (playlistExpander != null)
			    		{
				    		files = resources.getStringArray(filesResId);
				    		titles = resources.getStringArray(titlesResId);
				    		descriptions = resources.getStringArray(descriptionsResId);
				    		trackTypes = resources.getStringArray(trackTypesResId);
			    			
				    		// Copy the playlist's parameters into the playlist builder.
				    		playlistBuilder = playlistExpander;
				    		playlistBuilder.baseUrl = origPlaylist.baseUrl;
				    		playlistBuilder.author = origPlaylist.author;
				    		playlistBuilder.imageUrl = origPlaylist.imageUrl;
				    		playlistBuilder.language = origPlaylist.language;
							
							// Expand the playlist with the tracks specified above.
							playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
			    		}
		    		}
	    		}
				
				// Notify clients of the completion of the task.
	    		if ((playlistExpander != null) && playlistExpander.isCancelled())
	    		{
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, origPlaylist.id);
	    			return;
	    		}
	    		
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(origPlaylist);
					
					// Broadcast that completion of the playlist expansion.
					if (playlist != null)
					{
						// Construct the Extra data that we will send along with the broadcast message.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio195042_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist before clients are told.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Save the expanded playlist, if requested to do so.
					if (save)
						savePlaylist(playlist, filename);
				}
				else
				{
					// If unable to expand the playlist, broadcast this error to the user.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylist.id);
				}
			}

			// Check if this is a SAVE playlist action.
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE writes the static currentPlaylist; if that is null, the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Retrieve the FILENAME extra value.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Save the current playlist with the given filename.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/*
	 * loadPlaylist:	Loads a playlist from the local file system.
	 * 
	 * RETURNS:			The loaded playlist, or null if it could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns null when loading is cancelled or fails, when the file is stale, missing or
		// unreadable; the status records which case it was.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
		        // Note the current time BEFORE reading the playlist.
		    	long currentMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// Only use the result if the loading process was neither cancelled nor failed.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					// If the loading process was succesful in loading a playlist read from the local filesystem, then
					// see if the playlist is up-to-date (i.e., NOT too old).
					long age = currentMillis - playlistLoader.lastModified;
					// A negative age, meaning a modification time later than now, also counts as
					// stale.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					{
						// The playlist is too old.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist is built and announced to AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
	    	}
	    	catch (FileNotFoundException e)
	    	{
				// FileNotFoundException must be caught before IOException, its superclass, or
				// NOT_FOUND is never set.
				setStatus(PlaylistStatus.NOT_FOUND);
	    	}
			catch (IOException e)
			{	
				// Output the stack trace.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Return with the loaded playlist, if any.
		return playlist;
	}
	
	/*
	 * savePlaylist:	Saves the given playlist under the given filename and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// If the playlist or the filename is null, just return.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Prepare to save the playlist.
		playlistLoader = new Playlist.PlaylistLoader(playlist);	// must set the loaded playlist
		if (playlistLoader == null)
			return;
		try
		{	
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/*
	 * setStatus:	Sets the private status member as well as saves the status to the preferences file.
	 * 
	 * RETURNS:		void
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Set the private status member variable.
		this.status = status;
		// broadcastError reads this.status, so setStatus must run before every broadcastError
		// call.
		saveStatus("STATUS", status);
	}
	
	/*
	 * saveStatus:	Saves the given status under the given key in the preferences file.
	 * 
	 * RETURNS:		void
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		final String PREFS_NAME = "com.telretra.tigrignaaudiobible.Audio195042.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if ((prefs != null) && ((editor = prefs.edit()) != null))
		{
			editor.putString(key, value.name());
			// commit writes synchronously on the worker thread, so the value is stored before the
			// next step runs.
			editor.commit();
		}
	}
	
	/**
	 * getStatus:	Retrieves the playlist state, saved in the preferences file.
	 * @param wrapper The current ContextWrapper from which to retrieve the PlaylistStatus.
	 * 
	 * RETURNS:		The PlaylistStatus of the playlist stored in the preferences file.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String PREFS_NAME = "com.telretra.tigrignaaudiobible.Audio195042.PlaylistManager";
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			// If no status has ever been stored, the result is UNKNOWN.
			if (prefs.contains("STATUS"))
			{
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// Enum constant names are stored. Renaming a PlaylistStatus constant makes valueOf
				// throw IllegalArgumentException on an older stored value.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/**
	 * isExpanding:	Returns whether or not the playlist is currently expanding, based on the
	 * 				saved preferences.
	 * @param wrapper The current ContextWrapper from which to retrieve the PlaylistStatus.
	 * 
	 * RETURNS:		Whether or not the playlist is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		// This reflects the last stored status, which stays EXPANDING if the process ends
		// mid-expansion.
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * isLoadingOrExpanding:	Returns whether or not the current {@link Playlist} is currently loading or expanding.
	 * @param wrapper The current ContextWrapper from which to retrieve the PlaylistStatus.
	 * 
	 * RETURNS:		Whether or not the current {@link Playlist} is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * isSavingOrExpanding:	Returns whether or not the current {@link Playlist} is currently saving or expanding.
	 * @param wrapper The current ContextWrapper from which to retrieve the PlaylistStatus.
	 * 
	 * RETURNS:		Whether or not the current {@link Playlist} is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/*
	 * createLoadIntent:	Creates an intent that is set to contain the given filename and a maximum-age setting
	 * 						of 0 (meaning data over any age can be returned).
	 * 
	 * RETURNS:				A valid intent with the specified filename, and a default age of 0.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio195042_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age check, so a playlist of any age is returned.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/*
	 * broadcastSaved:	Broadcasts that the playlist was saved under the given filename.
	 */
	private void broadcastSaved(String filename)
	{
		// Construct the Extra data that we will send along with the broadcast message.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio195042_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/*
	 * broadcastError:	Broadcasts the current status as an error, with the filename and playlist ID if given.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio195042_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/*
	 * getActionPrefix:	Simple accessor method used to return the action prefix used in addressing the
	 * 					appropriate {@link BroadcastReceiver} when sending intents to this service.
	 * 
	 * RETURNS:			The action prefix to this {@link IntentService}.
	 */
	public static String getActionPrefix()
	{
		// Only action and broadcast names start with this prefix; extra keys do not.
		return ACTION_PREFIX;
	}
}
