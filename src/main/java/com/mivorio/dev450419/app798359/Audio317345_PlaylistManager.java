package com.mivorio.dev450419.app798359;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Audio317345_PlaylistManager
 * 
 * IntentService which runs in a background Thread to manage Playlist operations:
 * loading, expanding and saving playlists.
 * 
 */
public class Audio317345_PlaylistManager extends IntentService {

	// Keep track of the current Playlist so that it can be accessed by the UI
	// thread. This is done as a static field which is set/get with two static 
	// methods.
	private static volatile Playlist	currentPlaylist;
	/**
	 * Written by onHandleIntent on the worker thread and read from other threads.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio317345_PlaylistManager.currentPlaylist = currentPlaylist;
	}	
	
	// Reference to the currently active PlaylistReader. Set by loadPlaylist()
	// and savePlaylist().
	private volatile Playlist.PlaylistReader		playlistReader;
	
	// Reference to currently running PlaylistExpander. Used to cancel
	// any in-progress expand operations.
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Flag to check if the user has cancelled a pending operation
	private volatile boolean cancelled;
	
	// Current status, may be set and read from different threads
	private volatile PlaylistStatus	status;
	
	public Audio317345_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio317345_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the stored STATUS is not changed until
		// setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/*
	 * Loads a playlist from the given file and checks its age against
	 * maxAgeMillis.
	 * 
	 * Non-static method which should be called from onHandleIntent()
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null unless the file is read and passes the age check. A cancelled read sets no
		// status here, so the caller reports it as cancelled; a failed one is ERROR_LOADING.
		Playlist playlist;
		
		playlist = null;
				
		// Create a PlaylistReader
		playlistReader = new Playlist.PlaylistReader();
		
		try {
			if (playlistReader != null) {
				long				timeNowMillis;
				
				// Read before load(), so the time spent loading does not count toward the file's
				// age.
				timeNowMillis = System.currentTimeMillis();
				playlistReader.load(this, filename);
				
				if (playlistReader.isCancelled() || playlistReader.hasError()) {
					
					// If loading was cancelled or failed, leave the playlist
					// set to null
					if (playlistReader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// See if we have a last-modified time and check the max
					// age
					long	lastModifiedAgeMillis;
					
					lastModifiedAgeMillis = timeNowMillis - playlistReader.timestamp;
										
					// Example: maxAgeMillis 86,400,000 (one day) and a file modified 25 hours ago
					// gives an age of 90,000,000, which is STALE. A negative age, meaning a
					// modification time in the future, is also STALE. A maxAgeMillis of 0 or less
					// skips the check.
					if (maxAgeMillis > 0 && (lastModifiedAgeMillis < 0 || lastModifiedAgeMillis > maxAgeMillis)) {
						// Playlist exceeds max age
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistReader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
		} catch (FileNotFoundException e) {
			playlist = null;
			// Playlist doesn't exist
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/*
	 * Saves a Playlist to the given file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename is still passed to broadcastError, which then omits the FILENAME extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Set up a new playlist reader for saving
		playlistReader = new Playlist.PlaylistReader(playlist);
		
		if (playlistReader == null) {
			return;
		}

		try {
			playlistReader.save(this, filename);
		
			// SAVED is only reached if save() returns without throwing.
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast;
			
			broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.broadcast.PLAYLIST_SAVED");					
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
		
	/*
	 * Updates the status and logs it to SharedPreferences ("STATUS").
	 * 
	 * The status is saved so that it can be read even when the
	 * PlaylistManager isn't running.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences	prefs;
		
		// The field is updated first. commit() writes synchronously, so getStatus in another
		// component sees the value once this returns.
		this.status = status;

		prefs = getSharedPreferences("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor;
			
			editor = prefs.edit();
			
			if (editor != null) {
				// The enum constant name is the stored format, and getStatus parses it back with
				// valueOf.
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent 	broadcast;
		
		broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.broadcast.ERROR");					
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the status before broadcasting.
		broadcast.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/*
	 * Checks if the current playlist is being expanded. Can be called
	 * even when the PlaylistManager isn't running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored STATUS rather than the field, so no running service instance is needed.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Checks if the playlist is currently loading or expanding. 
	 * Used to enable or disable UI controls during loading. Can be called
	 * even when the PlaylistManager isn't running.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus	status;
		
		status = getStatus(context);
		
		// EXPANDING counts as both loading and saving.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Checks if the current playlist is currently being saved or expanded.
	 * Used to enable/disable UI controls when saving.  Can be called even when 
	 * PlaylistManager isn't running.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus	status;
		
		status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Reads the STATUS from SharedPreferences, defaulting to
	 * PlaylistStatus.UNKNOWN.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus 	result;
		SharedPreferences	prefs;
		
		result = PlaylistStatus.UNKNOWN;
		
		prefs = context.getSharedPreferences("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name that is not a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/*
	 * Creates the service.
	 * 
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * Destroys the service
	 * 
	 * Make sure to cancel any threads that are still running
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Don't cancel while saving
		if (status != PlaylistStatus.SAVING) {
			// Set the LoadState to CANCELLED so that any running
			// PlaylistReader won't keep on going
			if (playlistReader != null && 
				(playlistReader.isPending() || playlistReader.isRunning())) {
				// Only a pending or running reader is marked as cancelled.
				playlistReader.state = Playlist.PlaylistReader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is, including during SAVING.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/* 
	 * Manage the various actions we support - load, expand, save
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles intents one at a time on a single worker thread, in the order they
		// arrive.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted before the work begins so isLoading() reports true while the load is
				// running.
				setStatus(PlaylistStatus.LOADING);
				
				String filename;
				long	maxAgeMillis;
				
				// 1000 × 60 × 60 × 24 = 86,400,000 ms.
				final long	DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;  // 1 day

				filename = intent.getStringExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME");
				maxAgeMillis = intent.getLongExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
			
				if (filename != null && !"".equals(filename)) {
					Playlist	playlist;
					
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A cancel from onStartCommand, the reader or the expander all win over any
					// loaded result.
					if (cancelled ||
						(playlistReader != null && playlistReader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);				
					}
					else {
						if (playlist != null) {
							Intent broadcast;
							
							if (playlist != null) {
								broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.broadcast.PLAYLIST_LOADED");					
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful load; otherwise
								// the previous playlist stays.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);						
							}
						}
						else {
							Intent broadcast;
							
							broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");					
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the playlist kept from an earlier LOAD or EXPAND.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					String		playlistId;
					int			filesResId, titlesResId, descriptionsResId, trackTypesResId;
					String 		saveFilename;
					boolean		saveAfterExpanding;
										
					playlistId = playlist.id;
					filesResId = intent.getIntExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					saveFilename = intent.getStringExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME");
					saveAfterExpanding = false;
					
					// A missing FILENAME extra is null and passes this check; savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						playlist = null;
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null) {
						Resources	resources;
					
						resources = getResources();

						if (resources != null) {				
							// Replaces any earlier expander, so onDestroy and CANCEL reach only
							// this one.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
							
							if (playlistExpander != null) {
								// Retrieve arrays of strings
								String[]	files, titles, descriptions, trackTypes;
							
								try {
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);

									// Copy over metadata from current playlist
									playlistExpander.title = playlist.title;
									playlistExpander.author = playlist.author;
									playlistExpander.description = playlist.description;
									playlistExpander.artwork = playlist.artwork;

									playlist = playlistExpander.expandTracks(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// A missing or unknown array id, such as the default 0, ends in
									// ERROR_EXPANDING.
									e.printStackTrace();
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					
					// A cancelled expander overrides any playlist it returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}
					else if (playlist != null) {	
						setStatus(PlaylistStatus.EXPANDED);						
						if (playlist != null) {
							Intent broadcast;
							
							broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");					
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling
							// getCurrentPlaylist() get the expanded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);						
						}
						
						if (saveAfterExpanding) {
							// Status moves on from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, saveFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// NO current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set even when savePlaylist then rejects a null playlist or filename
				// and switches to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.action.CANCEL".equals(action)) {
				
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/*
	 *  Handles CANCEL as soon as it arrives, before it is queued for
	 *  onHandleIntent().
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, while onHandleIntent may still be busy.
		// This is why the shared fields are volatile.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// Set the LoadState to CANCELLED so that any running
				// PlaylistReader won't keep on going
				if (playlistReader != null) {
					playlistReader.state = Playlist.PlaylistReader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service, and onDestroy then cancels the expander again if it is still
				// pending or running.
				stopSelf();
			}			
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
