/*
 * Runs playlist loading, expanding and saving as queued background work, driven by action intents
 * and answered with broadcasts. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so the static helpers can report progress to other components through any
 * ContextWrapper. The current playlist lives in a static field shared with the rest of the
 * process: a load or expand replaces it, and an expand or save works on whatever it holds, so a
 * playlist must be loaded or set before either. A cancel is caught in onStartCommand on the main
 * thread, which flags the instance and cancels the active reader or expander.
 */
package com.mivorio.dev450419.app798359;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio317346_PlaylistManager extends IntentService {
    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    private static final String PLAYLIST_MANAGER_INTENT_SERVICE_NAME = "Audio317346_PlaylistManager";
    /**
     * Prefs file holding only the status; getStatus reads it from outside the service.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev450419.app798359.Audio317346.PlaylistManager";
    /**
     * The value stored under this key is a PlaylistStatus constant's name().
     */
    public static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * ACTION_CANCEL is acted on in onStartCommand; the other three are handled one at a time in
     * onHandleIntent.
     */
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev450419.app798359.Audio317346.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev450419.app798359.Audio317346.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev450419.app798359.Audio317346.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev450419.app798359.Audio317346.PlaylistManager.action.CANCEL";
    /**
     * Every broadcast sent here adds CATEGORY_DEFAULT, so receivers' filters must accept that
     * category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev450419.app798359.Audio317346.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev450419.app798359.Audio317346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev450419.app798359.Audio317346.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev450419.app798359.Audio317346.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR =
            "com.mivorio.dev450419.app798359.Audio317346.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev450419.app798359.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev450419.app798359.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev450419.app798359.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev450419.app798359.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev450419.app798359.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev450419.app798359.PlaylistManager.extra.STATUS";

    /** Maximum age of playlist file in msec. Default is 1 day. */
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev450419.app798359.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Read only when EXTRA_FILENAME is not the empty string; a null filename still reads it, and
     * the later save then fails with ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev450419.app798359.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives each service instance; volatile because the worker thread
     * writes it while other threads read it.
     */
    private static volatile Playlist playlist = null;
    /**
     * Set on the worker thread and read on the main thread by onStartCommand and onDestroy, which
     * cancel whichever reader or expander is current.
     */
    private volatile Playlist.PlaylistReader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only ever set to true, by ACTION_CANCEL, so the rest of this instance treats later loads and
     * expands as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the status; broadcastError and the not-loaded broadcast copy its name into
     * their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio317346_PlaylistManager() {
        super(PLAYLIST_MANAGER_INTENT_SERVICE_NAME);
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Returns a playlist only for a fresh, error-free, uncancelled read; otherwise null, with
     * status STALE, NOT_FOUND or ERROR_LOADING. A cancelled read without error leaves status at
     * LOADING, and the caller detects the cancellation itself. Example: maxAgeMsec 86,400,000 and
     * a timestamp 7,200,000 ms before loadTime gives age 7,200,000, so FRESH; a timestamp after
     * loadTime gives a negative age and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsec) {
        Playlist result = null;
        // Storing the reader in the field lets a cancel from the main thread reach this read.
        loader = new Playlist.PlaylistReader();
        if (null != loader) {
            try {
                // Taken before the read, so age is measured from when loading started.
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = loadTime - loader.timestamp;
                    // A maxAgeMsec of zero or less turns the age check off and accepts any
                    // timestamp.
                    if (maxAgeMsec <= 0 || (age >= 0 && age <= maxAgeMsec)) {
                        result = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    /**
     * Wraps p in a reader and stores it in the loader field, so an ACTION_CANCEL can reach the
     * save; onDestroy skips it while status is SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        // Invalid arguments fail before any write; the error broadcast then carries the filename
        // only if it is not null.
        if (null == p || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistReader(p);
        try {
            if (null == loader) {
                return;
            }
            loader.save(this, filename);
            // SAVED is set only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes the prefs synchronously, so a status read through getStatus right after this
     * call already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor ed = sp.edit();
            if (null != ed) {
                ed.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Copies the current status into the broadcast, so callers must call setStatus before this;
     * every call site here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not the field, so it works from any component.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well, so an expand shows as busy here.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, since an expand may end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gives UNKNOWN when no status has ever been stored.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (null != sp && sp.contains(SHARED_PREFS_KEY_STATUS)) {
            // valueOf throws on a name that is not a PlaylistStatus constant. Renaming constants
            // breaks reading of statuses already stored.
            status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onDestroy() {
        // Make sure the thread doesn't live on after the service is destroyed.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistReader.LoadState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the single worker thread, one intent at a time, so a load, an expand and a save
        // never overlap within one instance.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // Set before the filename check, so isLoading reports busy right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMsec = intent.getLongExtra(EXTRA_MAX_AGE,
                        60 * 60 * 24 * 1000);
                Playlist p = null;
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAgeMsec);
                    // Cancellation is checked first and wins even when p is not null, because a
                    // cancelled read leaves status at LOADING.
                    if (cancelled || (null != loader && loader.isCancelled()) ||
                            (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != p) {
                        if (null != p) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers calling getPlaylist see the new one; status stays FRESH
                            // from loadPlaylist.
                            setPlaylist(p);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here can be STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist already held in the static field; with none, status becomes
                // ERROR_EXPANDING and the error broadcast carries no id.
                Playlist p = getPlaylist();
                String playlistId = null;
                if (null != p) {
                    playlistId = p.id;
                    Playlist expanded = null;
                    // All four array ids are needed. A missing one, 0 or any other unknown id, ends
                    // in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean shouldSave = false;
                    // Only an empty filename turns saving off here.
                    if (!"".equals(filename)) {
                        shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // The flag is checked once before the work starts; a cancel during
                    // expandTracks is caught through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        if (null != p) {
                            Resources resources = getResources();
                            if (null != resources) {
                                // The expander gets the id and title here and the remaining
                                // metadata from p; the tracks come from the four string arrays.
                                expander = new Playlist.PlaylistExpander(p.id, p.title);
                                if (null != expander) {
                                    try {
                                        String[] files = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        expander.description = p.description;
                                        expander.copyright = p.copyright;
                                        expander.author = p.author;
                                        expander.imageUrl = p.imageUrl;
                                        expanded = expander.expandTracks(files, titles, descriptions, trackTypes).build();
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Tested before expanded, so a cancel takes priority even when building
                    // finished.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (null != expanded) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, as in the load path.
                            setPlaylist(expanded);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcast);
                        }

                        // Saving moves status from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, and sends a second broadcast after the expanded one.
                        if (shouldSave) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                // A null current playlist or a missing filename makes savePlaylist end in
                // ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancel is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
     * worker is busy; the cancel intent still goes to super and reaches onHandleIntent, which
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistReader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then runs its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
