/*
 * Runs an Android service that keeps a map of audio URLs to local cache entries and hands
 * downloads, deletions and cache-file saves and loads to other services. Requests arrive as start
 * intents or as calls from bound clients. Results come back as broadcasts from the downloader,
 * saver and loader services; they update the shared map and are relayed as this service's own
 * AudioCache broadcasts. The map lives in one field: the CacheConnection methods delegate to it, a
 * finished load replaces it, and onDestroy clears it. Switching cache files happens in order: the
 * loaded file is saved first, the wanted file is kept as pending, and the saver receiver starts
 * its load once the save ends, whatever the outcome.
 */
package com.mivorio.dev450419.app798359;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheConnection {
    /**
     * Turns the downloader's broadcasts into status changes on the map; broadcasts with no URL, or
     * for URLs the map does not hold, are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Sets the item to DOWNLOADING and relays the event under this service's own action,
            // with the same URL and target path.
            if ("com.mivorio.dev450419.app798359.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FROM_URI");
                if (null != url && 0 < url.length() && cache.hasItem(url)) {
                    String localFilename = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.TO_PATH");
                    cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction("com.mivorio.dev450419.app798359.AudioCache.broadcast.DOWNLOADING");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.FROM_URI", url);
                    notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.TO_PATH", localFilename);
                    sendBroadcast(notifyIntent);
                }
            }

            // Starts a separate if chain, but one action equals at most one of these constants, so
            // at most one branch runs per broadcast.
            if ("com.mivorio.dev450419.app798359.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FROM_URI");
                if (null != url && 0 < url.length() && cache.hasItem(url)) {
                    final String path = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.TO_PATH");
                    // The cached flag is set before the status, so a status listener reacting to
                    // DOWNLOADED already finds the item cached; the relayed broadcast carries the
                    // downloader's autoplay extra, false when absent.
                    cache.setCached(url, true);
                    cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev450419.app798359.extra.AUTOPLAY", false);
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction("com.mivorio.dev450419.app798359.AudioCache.broadcast.DOWNLOADED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.FROM_URI", url);
                    notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.TO_PATH", path);
                    notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.AUTOPLAY", autoplay);
                    sendBroadcast(notifyIntent);
                }
            } else if ("com.mivorio.dev450419.app798359.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FROM_URI");
                if (null != url && 0 < url.length() && cache.hasItem(url)) {
                    // A cancel only changes the item's status; no AudioCache broadcast is built
                    // for it here.
                    cache.setStatus(url, CacheItem.Status.CANCELLED);
                }
            } else if ("com.mivorio.dev450419.app798359.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FROM_URI");
                if (null != url && 0 < url.length() && cache.hasItem(url)) {
                    // The relayed error carries the downloader's message in the FILE extra when it
                    // is non-empty, otherwise an empty string.
                    cache.setStatus(url, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.ERROR_MESSAGE");
                    if (null != message && 0 < message.length()) {
                        AudioCacheService.this.broadcastError(message);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }
    
    /**
     * Ends a save started by saveCache and ignores results for any filename other than savingFile,
     * so only the latest save request is tracked. Example: if b.dat is saved while a.dat is still
     * saving, savingFile becomes b.dat and the SAVED broadcast for a.dat changes nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev450419.app798359.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastSaved(filename);
				    AudioCacheService.this.saving = false;
				    AudioCacheService.this.savingFile = "";
                    
                    // Check for pending load
                    if (null != pendingFile && 0 < pendingFile.length()) {
                        // A pending file set by switchCache is loaded only after the save ends, so
                        // the old map is written out before the loader replaces it.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev450419.app798359.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    // Cancelled and failed saves also clear the saving state and go on to the
                    // pending load, so a switch of cache files goes ahead even when the save did
                    // not finish.
                    AudioCacheService.this.broadcastCancelled(filename);
                    
                    AudioCacheService.this.saving = false;
				    AudioCacheService.this.savingFile = "";
                    
                    // Check for pending load
                    if (null != pendingFile && 0 < pendingFile.length()) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev450419.app798359.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    // The error broadcast carries an empty FILE extra, so the name of the file
                    // that failed is not passed on.
                    AudioCacheService.this.broadcastError();
                    
                    AudioCacheService.this.saving = false;
				    AudioCacheService.this.savingFile = "";
                    
                    // Check for pending load
                    if (null != pendingFile && 0 < pendingFile.length()) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
    
    /**
     * Ends a load started by loadCache; like the saver receiver, it acts only on results for the
     * file named in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev450419.app798359.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FILENAME");
                if (null != filename && filename.equals(loadingFile)) {
                    // The loaded filename becomes loadedFile, the file that switchCache and
                    // onDestroy later save the map back to.
                    loadedFile = filename;
                    // The map arrives as a parcelable extra and replaces the current one. The
                    // listener installed in onCreate was set on the old object, so it is set again
                    // below to keep status changes flowing to broadcasts and to the client
                    // listener.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev450419.app798359.extra.AUDIO_CACHE");
                    // A load that completes for the pending file clears it, so it is not loaded a
                    // second time.
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    AudioCacheService.this.cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String url, CacheItem.Status status) {
                            AudioCacheService.this.broadcastStatus(url, status);
                            if (null != listener) {
                                listener.onStatusChanged(url, status);
                            }
                        }
                    });
                    AudioCacheService.this.broadcastLoaded(filename);
                    
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev450419.app798359.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FILENAME");
                if (null != filename && filename.equals(loadingFile)) {
                    // Cancelled and failed loads keep the previous map and loadedFile; only the
                    // loading state is reset.
                    AudioCacheService.this.broadcastCancelled(filename);
                    
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev450419.app798359.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FILENAME");
                if (null != filename && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }
    
	/**
	 * Each receiver is created and registered once in onCreate, then unregistered and set to null
	 * in onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Client listener from setListener; it gets every status change the map reports, after the
     * matching STATUS_CHANGE broadcast.
     */
    private CacheConnection.CacheListener listener;
    /**
     * Name of the cache file whose contents the map holds; while it is empty, switchCache loads at
     * once without saving first.
     */
    private String loadedFile = "";
    private boolean loading;
    /**
     * Name of the file being loaded; null until onCreate sets it to empty, and reset to empty when
     * the matching result broadcast arrives or onDestroy runs.
     */
    private String loadingFile;
    private boolean saving;
    /**
     * Name of the file being saved, kept under the same rules as loadingFile but for the saver.
     */
    private String savingFile;
    /**
     * File that switchCache wants next, waiting for the save of the current file to end; empty
     * when there is none.
     */
    private String pendingFile = "";
    /**
     * The live map behind every CacheConnection method; a successful load replaces it and
     * onDestroy sets it to null, which is why the delegating methods check for null.
     */
    private CacheConnection cache = new AudioCacheMap();
    private final Handler handler = new Handler();

	public AudioCacheService() {
	}

    /**
     * From API 33 the receivers are registered as not exported, so broadcasts from other apps do
     * not reach them; apps targeting Android 14 must pass such a flag. Older versions take no
     * flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    
    /**
     * Hands the whole map to the saver service as a parcelable extra and records the file as being
     * saved. A request for the file already being saved is dropped, and an empty name or a null
     * map does nothing; the outcome arrives in AudioCacheSaverReceiver.
     */
    private void saveCache(String filename) {
        if (null != filename && 0 < filename.length() && null != cache && !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            saverIntent.putExtra("com.mivorio.dev450419.app798359.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saverIntent.putExtra("com.mivorio.dev450419.app798359.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(saverIntent);
        }
    }

    /**
     * The CacheConnection methods forward to the map; when the map is null they return neutral
     * values (an empty item, empty strings, false, NONE) or do nothing.
     */
    @Override
    public final CacheItem getItem(String from_uri) {
        return null != cache ? cache.getItem(from_uri) : CacheItem.empty();
    }
    
    @Override
    public final String getCacheDirPath() {
    	return null != cache ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheConnection.CacheListener l) {
        listener = l;
    }
    
    @Override
    public final void setProgress(String from_uri, int progress) {
        if (null != cache) {
            cache.setProgress(from_uri, progress);
        }
    }
    
    @Override
    public final void setItemStatusAt(String from_uri, int index, CacheItem.Status status) {
        if (null != cache) {
            cache.setItemStatusAt(from_uri, index, status);
        }
    }
    
    @Override
    public final void setStatus(String from_uri, CacheItem.Status status) {
        if (null != cache) {
            cache.setStatus(from_uri, status);
        }
    }
    
    @Override
    public final void setFilePath(String from_uri, String to_path) {
        if (null != cache) {
            cache.setFilePath(from_uri, to_path);
        }
    }
    
    @Override
    public final void setCached(String from_uri, boolean cached) {
        if (null != cache) {
            cache.setCached(from_uri, cached);
        }
    }

    /**
     * Sets the playback state the screens show for an item the map holds; other URLs are left
     * alone.
     */
    public final void setState(String from_uri, CacheItem.State state) {
        if (null != cache && cache.hasItem(from_uri)) {
            cache.getItem(from_uri).state = state;
        }
    }
    
    /**
     * Returns true when the file is already cached or a download was started, and false for a null
     * map, an empty URL or an unavailable cache. Example: with overwrite false and URL u cached at
     * a path that still exists, u becomes READY, ALREADY_IN_CACHE is broadcast with that path and
     * the autoplay flag, and no download starts; if the file is gone from disk, a fresh download
     * follows.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay) {
        if (null == cache || null == url || 0 >= url.length()) {
            return false;
        }
        
    	if (!overwrite && cache.isCached(url)) {
    		String filePath = cache.getFilePath(url);
            if ((new File(filePath)).exists()) {
                cache.setStatus(url, CacheItem.Status.READY);
	            Intent notifyIntent = new Intent();
	            notifyIntent.setAction("com.mivorio.dev450419.app798359.AudioCache.broadcast.ALREADY_IN_CACHE");
	            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.FROM_URI", url);
	            notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.TO_PATH", filePath);
	            notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.AUTOPLAY", autoplay);
	            sendBroadcast(notifyIntent);
	            return true;
            }
    	}
    	
        // The availability check comes after the cached-file shortcut, so an existing file is
        // still reported even when the cache is otherwise unavailable.
        if (!CachePolicy.isCacheAvailable()) {
            return false;
        }
        
        // The item is marked QUEUED and its target path is generated and stored before the
        // downloader starts, so the path is already recorded when the downloader's broadcasts
        // arrive.
        cache.setStatus(url, CacheItem.Status.QUEUED);
        
        (new File(cache.getCacheDirPath())).mkdirs();
        // Creates the cache directory and any missing parents before a path inside it is
        // generated.
        String filePath = cache.generateFilePath(url);
        cache.setFilePath(url, filePath);
        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.mivorio.dev450419.app798359.extra.FROM_URI", url);
        downloaderIntent.putExtra("com.mivorio.dev450419.app798359.extra.TO_PATH", cache.getFilePath(url));
        // The downloader is asked for audio types and told to reject text/html responses; the
        // overwrite argument only matters for the cached-file check above.
        downloaderIntent.putExtra("com.mivorio.dev450419.app798359.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.mivorio.dev450419.app798359.extra.AUTOPLAY", autoplay);
        downloaderIntent.putExtra("com.mivorio.dev450419.app798359.extra.OVERWRITE", false);
        ArrayList<String> mimeTypeList = new ArrayList<String>();
        mimeTypeList.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.mivorio.dev450419.app798359.extra.UNACCEPTABLE_MIME_TYPES", mimeTypeList);
        startService(downloaderIntent);
        
        return true;
    }
    
    /**
     * Broadcasts an AudioCache ERROR with an empty FILE extra; the overload below puts a message
     * in that same extra.
     */
    final void broadcastError() {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.mivorio.dev450419.app798359.AudioCache.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.FILE", "");
        sendBroadcast(notifyIntent);
    }
    
    void broadcastError(String message) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.mivorio.dev450419.app798359.AudioCache.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.FILE", message);
        sendBroadcast(notifyIntent);
    }
    
    /**
     * Relays a status change as STATUS_CHANGE, with the status's enum name and the URL in the FILE
     * extra; both map listeners call it.
     */
    final void broadcastStatus(String from_uri, CacheItem.Status status) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.mivorio.dev450419.app798359.AudioCache.broadcast.STATUS_CHANGE");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.STATUS", status.name());
        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.FILE", from_uri);
        sendBroadcast(notifyIntent);
    }
    
    @Override
    public final boolean hasItem(String from_uri) {
        return null != cache ? cache.hasItem(from_uri) : false;
    }
    
    @Override
    public final boolean isCached(String from_uri) {
        return null != cache ? cache.isCached(from_uri) : false;
    }
    
    @Override
    public final CacheItem.Status getStatus(String from_uri) {
        return null != cache ? cache.getStatus(from_uri) : CacheItem.Status.NONE;
    }
    
    @Override
    public final String getFilePath(String from_uri) {
        return null != cache ? cache.getFilePath(from_uri) : "";
    }
    
    @Override
    public final String getDisplayName(String from_uri) {
        return null != cache ? cache.getDisplayName(from_uri) : "";
    }
    
    @Override
    public final String generateFilePath(String from_uri) {
        return null != cache ? cache.generateFilePath(from_uri) : "";
    }

    /**
     * Starts the loader service for a file unless that file is already loading; the map itself is
     * replaced only when LOADED reaches AudioCacheLoaderReceiver. Starting a load also clears a
     * matching pending file, so it is not loaded twice.
     */
    final void loadCache(final String filename) {
        if (null == filename || 0 >= filename.length() || null == cache) {
            return;
        }
        
    	if (!filename.equals(loadingFile)) {
    		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
	        loaderIntent.putExtra("com.mivorio.dev450419.app798359.extra.FILENAME", filename);
            loading = true;
	        loadingFile = filename;

	        startService(loaderIntent);
            
            // Check for pending load
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
    	}
    }
    
    /**
     * Switches to another cache file. Example: with a.dat loaded, switchCache on b.dat stores
     * b.dat as pending and saves a.dat, and when that save ends the saver receiver loads b.dat.
     * With nothing loaded yet, the load starts at once; asking for the file already loaded just
     * drops any pending switch.
     */
    public final void switchCache(final String filename) {
        if (0 >= filename.length()) {
            return;
        }
        
        if (null ==  loadedFile || 0 == loadedFile.length()) {
            loadCache(filename);
        } else if (!filename.equals(loadedFile)) {
            pendingFile = filename;
            saveCache(loadedFile);
        } else {
            pendingFile = "";
        }
    }
    
    void broadcastLoaded(String filename) {
    	Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.mivorio.dev450419.app798359.AudioCache.broadcast.LOADED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.FILENAME", filename);
        sendBroadcast(notifyIntent);
    }
    
    void broadcastSaved(String filename) {
    	Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.mivorio.dev450419.app798359.AudioCache.broadcast.SAVED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.FILENAME", filename);
        sendBroadcast(notifyIntent);
    }
    
    /**
     * Only a download in progress is cancelled, by sending the downloader a CANCEL action with the
     * URL; QUEUED and other statuses leave everything as it is. The downloader's CANCELLED
     * broadcast then sets the item's status.
     */
    public final void cancelDownload(String from_uri) {
        if (null == cache || null == from_uri || 0 >= from_uri.length()) {
            return;
        }
        
        CacheItem.Status status = cache.getStatus(from_uri);
        if (status == CacheItem.Status.QUEUED) {
            
        } else if (status == CacheItem.Status.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.mivorio.dev450419.app798359.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.mivorio.dev450419.app798359.extra.FROM_URI", from_uri);
            startService(cancelIntent);
        }
    }
    
    /**
     * Returns false when nothing can be deleted (no map, empty URL, cache unavailable or item not
     * cached) and true otherwise, even though an existing file is deleted later on a background
     * task. An empty stored path returns true and leaves the item unchanged.
     */
    public final boolean deleteCachedFile(final String from_uri) {
    	if (null == cache || null == from_uri || 0 >= from_uri.length() || !CachePolicy.isCacheAvailable() || !cache.isCached(from_uri)) {
    		return false;
    	}
        
    	final String to_path = cache.getFilePath(from_uri);
    	if (null == to_path || 0 >= to_path.length()) {
    		return true;
    	}
        if ((new File(to_path)).exists()) {
            // The task's onComplete result picks the outcome: on success the item is marked
            // uncached and READY and DELETED is broadcast; on failure an ERROR broadcast carries a
            // localized message under ERROR_MESSAGE and the URL under FILE.
            DeleteTask task = new DeleteTask(new DeleteTask.DeleteListener() {
                @Override
                public void onComplete(boolean result) {
                    // A delete that finishes after onDestroy finds no cache to update.
                    if (null == cache) {
                        return;
                    }
                    if (result) {
                        cache.setCached(from_uri, false);
                        cache.setStatus(from_uri, CacheItem.Status.READY);
                        AudioCacheService.this.broadcastDeleted(from_uri, to_path);
                    } else {
                        String errorMessage = getString(R.string.unable_to_delete_file, to_path);
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction("com.mivorio.dev450419.app798359.AudioCache.broadcast.ERROR");
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.ERROR_MESSAGE", errorMessage);
                        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.FILE", from_uri);
                        AudioCacheService.this.sendBroadcast(notifyIntent);
                    }
                }
            });
            task.execute(to_path);
        } else {
            // A file already gone from disk is treated as deleted straight away, without a DELETED
            // broadcast.
            cache.setCached(from_uri, false);
            cache.setStatus(from_uri, CacheItem.Status.READY);
        }
        
        return true;
    }

    void broadcastDeleted(String from_uri, String to_path) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.mivorio.dev450419.app798359.AudioCache.broadcast.DELETED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.FROM_URI", from_uri);
        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.TO_PATH", to_path);
        sendBroadcast(notifyIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.mivorio.dev450419.app798359.AudioCache.broadcast.CANCELLED");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.mivorio.dev450419.app798359.extra.FILENAME", filename);
        sendBroadcast(notifyIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    @Override
    public void onCreate() {
        // A map that is null, as after onDestroy, or the shared EMPTY instance is replaced, so
        // after this line the service always holds its own map.
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change is broadcast as STATUS_CHANGE and then passed to the client
        // listener, if there is one.
        cache.setListener(new CacheConnection.CacheListener() {
            @Override
            public void onStatusChanged(final String url, CacheItem.Status status) {
                AudioCacheService.this.broadcastStatus(url, status);
                if (null != listener) {
                    listener.onStatusChanged(url, status);
                }
            }
        });
        
    	// The null checks keep each receiver from being registered twice; the saving and loading
    	// state is cleared when those receivers are registered.
    	if (null == downloaderReceiver) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app798359.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev450419.app798359.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev450419.app798359.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev450419.app798359.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
            	registerAppReceiver(downloaderReceiver, filter);
            }
    	}
    	
    	if (null == saverReceiver) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app798359.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev450419.app798359.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev450419.app798359.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
            	registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
    	}
    	
        if (null == loaderReceiver) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app798359.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev450419.app798359.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev450419.app798359.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
            	registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
    	}
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }
    
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results from downloads, saves and loads still
        // running after this point are not handled.
        if (null != downloaderReceiver) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (null != saverReceiver) {
        	unregisterReceiver(saverReceiver);
        	saverReceiver = null;
            saving = false;
            savingFile = "";
        }
    	
        if (null != loaderReceiver) {
        	unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        
        // The loaded file is saved after savingFile was reset above, so saveCache does not drop it
        // as a duplicate. This must also run before the map is set to null, because saveCache does
        // nothing without one; with nothing loaded, no save starts.
        saveCache(loadedFile);

        if (null != cache) {
            cache.setListener(null);
        }
        // With the listener and the map cleared, later calls to the delegating methods return
        // neutral values, and late delete results stop at their null check.
        cache = null;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM are accepted and do nothing; SAVE_CACHE and LOAD_CACHE fall back to a
        // default file name when none is given.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev450419.app798359.AudioCache.action.START")) {
            
        } else if (action.equals("com.mivorio.dev450419.app798359.AudioCache.action.SAVE_CACHE")) {
        	String filename = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FILENAME");
        	if (null == filename || 0 == filename.length()) {
        		filename = "com.mivorio.dev450419.app798359_cache.dat";
        	}
        	saveCache(filename);
        } else if (action.equals("com.mivorio.dev450419.app798359.AudioCache.action.LOAD_CACHE")) {
        	String filename = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FILENAME");
        	if (null == filename || 0 == filename.length()) {
        		filename = "com.mivorio.dev450419.app798359_cache.dat";
        	}
        	loadCache(filename);
        } else if (action.equals("com.mivorio.dev450419.app798359.AudioCache.action.SET_ITEM")) {
            
        } else if (action.equals("com.mivorio.dev450419.app798359.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD reads the URL and both flags, each false when absent; the result of
            // download is not reported back to the sender.
            String url = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev450419.app798359.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev450419.app798359.extra.AUTOPLAY", false);
            download(url, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev450419.app798359.AudioCache.action.DELETE")) {
            // DELETE passes the URL on; if it is missing, deleteCachedFile returns false and
            // nothing changes.
            String url = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.FROM_URI");
            deleteCachedFile(url);
        }
        
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service to redeliver commands.
        return START_NOT_STICKY;
	}
}
