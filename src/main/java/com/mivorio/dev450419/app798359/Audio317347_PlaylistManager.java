/*
 * Runs queued LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and
 * reports each outcome through a status and broadcasts. The status is kept in a field and also
 * persisted to SharedPreferences, so the static is* helpers can read it from any context. LOAD
 * reads a file through a PlaylistReader and keeps the result only if its timestamp is within a
 * maximum age. The accepted playlist is stored in a static field that EXPAND and SAVE work from.
 * CANCEL is caught in onStartCommand on the main thread, where it flags the running reader or
 * expander through the volatile fields.
 */
package com.mivorio.dev450419.app798359;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio317347_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the last status. setStatus also persists it, and onDestroy and the
     * broadcasts read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Reader of the current load or save, replaced on each call. It is read from the main thread
     * by onStartCommand and onDestroy to cancel it.
     */
    private volatile Playlist.PlaylistReader loader;
    /**
     * Set by a CANCEL intent in onStartCommand. onHandleIntent checks it after a load and before
     * an expansion starts.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives one service instance and is shared with callers. It is set after a
     * successful load or expansion and is the input for EXPAND and SAVE.
     */
    private static volatile Playlist loadedPlaylist;

    public Audio317347_PlaylistManager() {
        super("Audio317347_PlaylistManager");
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    
    
    /**
     * Returns the built playlist only for a fresh, error-free read, and null in every other case.
     * Each non-cancelled outcome sets a status (FRESH, STALE, NOT_FOUND or ERROR_LOADING), which
     * the caller then reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistReader();
        if (loader!=null) {
            try {
                // The clock is read before the load, so the time spent reading the file does not
                // add to the measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read sets no status here, so the caller reports it as cancelled; a
                // failed one is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long diff = now - loader.timestamp;
                    // With the default of 86,400,000 ms, a file stamped 2 hours earlier gives diff
                    // 7,200,000 and is FRESH. One stamped 25 hours earlier gives 90,000,000 and is
                    // STALE. A timestamp in the future gives a negative diff and is also STALE. A
                    // maxAge of 0 or less accepts any age.
                    if (maxAgeInMillisecs<=0 || (diff>=0 && diff<=maxAgeInMillisecs)) {
                        playlist = loader.buildPlaylist(this);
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
        return playlist;
    }


    /**
     * Lets other code replace the shared playlist, for example before sending a SAVE intent.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    

    /**
     * Writes the playlist and announces it with PLAYLIST_SAVED and the filename. A null playlist,
     * a null or empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the writer in loader exposes it to onDestroy. onDestroy leaves it alone
            // while the status is SAVING, so a write is not cut short.
            loader = new Playlist.PlaylistReader(playlist);
            if (loader==null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify others that the playlist has been saved
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // The early return keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The field is written before the preference. commit writes synchronously, so readStatus sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }


    /**
     * The broadcast carries the current status name so receivers can tell which failure occurred.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.STATUS", status.name());
        if (filename!=null) {
            intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId!=null) {
            intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }


    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * EXPANDING counts as loading, because an expansion works on the loaded playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * EXPANDING also counts as saving, because an expansion may finish by saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Returns UNKNOWN when no status has been stored. A stored string that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    

    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * A running load is cancelled unless a save is in progress. A running expansion is cancelled
     * in either case.
     */
    @Override
    public void onDestroy() {
        if (status!=PlaylistStatus.SAVING) {
            if (loader!=null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistReader.LoadState.CANCELLED;
        }
        if (expander!=null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
                // day.
                long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename!=null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is tested before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist!=null) {
                        if (null != playlist) {
                            // Notify others that the playlist has been loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The playlist is null and nothing was cancelled. loadPlaylist has already
                        // set STALE, NOT_FOUND or ERROR_LOADING, and that status is sent as the
                        // STATUS extra.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is never read and is reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once, so a later setLoadedPlaylist cannot change the
                // source partway through the expansion.
                final Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist!=null) {
                    // Expand the loaded playlist with tracks from the resource arrays
                    Playlist expandedPlaylist = null;
                    // The id is kept so the error broadcasts below can name the playlist even when
                    // expansion fails.
                    final String playlistId = sourcePlaylist.id;
                    // Each id must name a string-array resource. An id that doesn't exist, such as
                    // the default 0, ends in ERROR_EXPANDING.
                    final int fileNamesResId = intent.getIntExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME");
                    final boolean saveAfterExpand = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist!=null) {
                        Resources resources = getResources();
                        if (resources!=null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander!=null) {
                                try {
                                    // getStringArray throws Resources.NotFoundException for an
                                    // unknown id. The catch leaves expandedPlaylist null, which
                                    // leads to ERROR_EXPANDING.
                                    String[] fileNames = resources.getStringArray(fileNamesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander currentExpander = expander;
                                    // The source playlist's metadata is copied onto the expander
                                    // before expandTracks, so build() carries it into the new
                                    // playlist.
                                    currentExpander.description = sourcePlaylist.description;
                                    currentExpander.artwork = sourcePlaylist.artwork;
                                    currentExpander.author = sourcePlaylist.author;
                                    currentExpander.link = sourcePlaylist.link;
                                    expandedPlaylist = currentExpander.expandTracks(fileNames, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Cancellation is tested before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is set before the optional save. savePlaylist then moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != expandedPlaylist) {
                            // Notify others that the playlist has been expanded
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so later EXPAND and
                            // SAVE requests use it.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // Nothing has been loaded, so there is nothing to expand. The error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again for valid input. Setting it here as well covers
                // the invalid-input path until ERROR_SAVING is written.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            String action = intent.getAction();
            if ("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader!=null)
                    loader.state = Playlist.PlaylistReader.LoadState.CANCELLED;
                if (expander!=null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
