/*
 * Shows one screen's playlist of audio tracks in a RecyclerView under a bar of transport controls,
 * and drives playback through a bound AudioService. In onCreate the playlist is either built at
 * once from resource arrays or requested from Audio317347_PlaylistManager, whose LOADED or
 * EXPANDED broadcast later swaps the new playlist in, hands it to the audio service and refreshes
 * the list. Taps on buttons and rows become intents to the audio service, and its STATE_CHANGED
 * and POSITION_CHANGED broadcasts drive the seek bar, the time labels, the title and the
 * play/pause buttons. Shuffle and repeat modes are kept in a named preferences file and read back
 * each time they are needed. onStart binds the services and registers the receivers, and onStop
 * releases them, so UI updates only arrive while the screen is started.
 */
package com.mivorio.dev450419.app798359;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row click and
 * context-menu listener. refreshPlaylistView passes `this` three times to the AudioListAdapter
 * constructor.
 */
public class Audio317347 extends MivorioActivity implements
        android.view.View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These group ids tag each context-menu entry with its action. The first three also serve as
     * permission request codes, so onRequestPermissionsResult can tell from the code alone which
     * ringtone type the user chose.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * This string is returned as the analytics type. getEventName lowercases it and adds a suffix,
     * so "Audio" becomes "audio_event".
     */
    private static final String EVENT_CATEGORY = "Audio";

    /**
     * Determines whether the parent activity can be navigated to.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * A value of -1 means the index has not been resolved yet. onCreate fills it from
     * NavigationIndexer, and the share actions use it to find this screen's title when no track
     * text is available.
     */
    int navigationIndex = -1;
    /**
     * These two fields carry the chosen menu group and row across the system write-settings screen
     * and the storage-permission dialogs. -1 means nothing is pending, and every outcome path
     * (grant, denial, cancel, negative button) resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * This field stays null until a playlist is built or loaded. It can later be replaced by a
     * freshly loaded or expanded playlist, or by the audio service's own copy when the two are the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * This value is reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These keys live in the activity's private preferences (getPreferences). savePlaylistState
     * writes them, and refreshPlaylistView reads LIST_INDEX back to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * This named preferences file holds the shuffle and repeat mode names. getPlaylistMode and
     * getRepeatMode read from it, and setShuffleMode and setRepeatMode write to it, so the modes
     * outlive any single playlist object.
     */
    private static final String SHARED_PREFERENCES = "com.mivorio.dev450419.app798359.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * The returned value is not stored by any caller in this class. Its result is fixed:
     * "audio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * One Toast is created lazily and then reused, so a new message replaces the text of the one
     * on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * This field is null until onCreateOptionsMenu runs, and it stays null when the refresh item
     * is removed. showRefreshAction checks it and, when it is null, defers the progress display
     * through startProgressWhenActionReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * These keys hold the activity's own fields in the saved-instance Bundle, so an open
     * track-info dialog, a pending lookup and the refresh progress survive recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * This flag is set when refresh progress was asked for before the menu item existed.
     * onCreateOptionsMenu consumes it, and showRefreshAction or hideRefreshAction clears it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * When this is false, onCreateOptionsMenu removes the refresh item entirely. It is true only
     * when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * This flag comes from Playlist.isExpandable over the track type and file arrays. It chooses
     * between loading through the playlist manager and building the bundled playlist, and it gates
     * saving in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * This flag is true while the track-info dialog is meant to be open. showTrackInfo sets it,
     * and the dialog's OK button or a cancel clears it. populateTrackInfoView does nothing while
     * it is false.
     */
    boolean showingTrackInfo;
    /**
     * This is the description scroll offset. It is captured in onSaveInstanceState while the
     * dialog is shown, and it is reapplied after layout by populateTrackInfoView. showTrackInfo
     * resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This field holds the item whose details are being fetched, and it is non-null while the
     * progress dialog should run a lookup. It is stored as a Parcelable so a recreated activity
     * restarts the lookup in onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * This is the running lookup task. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and it is cleared by showTrackInfo and clearPendingTrackInfo when a lookup
     * ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose url equals this value is not queried again, and its item's own details
     * are shown instead. The value is saved and restored with the instance state. Because the
     * field is volatile, a write made on another thread is seen by the UI thread's next
     * isHtmlChanged call.
     */
    volatile String lastBadHtml;
    /**
     * This task is cancelled and cleared in onStop so it does not outlive the started state.
     */
    private CacheStateSyncTask cacheTask;

    /**
     * These ids select the managed dialog in onCreateDialog and onPrepareDialog. showDialog and
     * removeDialog use the same ids.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * This view is inflated once, when the info dialog is first created. populateTrackInfoView
     * fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * This field holds the last text passed to setTrackTitle, even when the title view is missing.
     * It is saved and restored with the instance state, and it is compared against the no_track
     * string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * These are placeholder colours. applyThemeColors replaces both during onCreate, and again
     * whenever the toolbar swatch is ready.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    // Current Time View
    private TextView currentTimeView;
    // Total Time View
    private TextView totalTimeView;
    // Play Button
    private ImageButton playButton;
    // Pause Button
    private ImageButton pauseButton;
    // SeekBar
    private SeekBar seekBar;
    // Title Text Box
    private TextView trackTitleView;

    /**
     * "Bound" becomes true only in onServiceConnected. "Requested" is set as soon as bindService
     * is called, so onStart does not bind twice while a connection is still pending. onStop
     * unbinds when either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    /**
     * This field is null until the connection callback runs, and it is set to null again in
     * onDestroy. Almost every use checks it first, because clicks and broadcasts can arrive before
     * the bind completes.
     */
    private AudioService audioService;
    /**
     * When the service connects, the seek bar and indicators are refreshed and the screen's
     * playlist is reconciled with the service's. If the service has none, it takes ours and starts
     * from position 0 without resuming. If it already has the same playlist, we adopt its copy so
     * the current index and state match what is playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServiceBinder binder = (ServiceBinder)service;
            // The service instance is taken from the binder's serviceReference. This only works
            // in-process, where the IBinder returned is a ServiceBinder.
            audioService = (AudioService)binder.serviceReference.get();
            audioServiceBound = true;

            // The seek bar could not be enabled before the service existed, so it is rebuilt now
            // against the live service state.
            updateSeekBar();

            // A service that is already paused gets the blinking time display at once, without
            // waiting for the next state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressTicker != null) {
                    progressTicker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A null or empty service playlist means nothing is loaded there, so ours
                    // becomes the service's playlist and playback will start at the beginning
                    // rather than resuming.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        //set playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    } else {
                        // the service already has this playlist, so use its copy
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // The service's object replaces ours so that both refer to one
                            // playlist. The adapter is pointed at it as well, so row highlights
                            // follow the service's current index.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (audioAdapter != null) {
                                audioAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                }
                // This flag is set when a playlist arrived and should start playing as soon as a
                // service is available. The flag is cleared after the first track is started, so
                // it fires only once.
                if (pendingPlaylistRefresh) {
                    // start playing the selected item in the playlist
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The indicators are drawn from the stored preferences, not from either playlist
            // object.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. The audioService reference stays set, and it is
            // cleared in onDestroy.
            audioServiceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheItemDialogHolder cacheItemDialogHolder;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            // This selects the cache data file named for this screen, so the cache service's
            // entries refer to this activity's tracks.
            audioCacheService.switchCache("Audio317347_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The dialog holder depends on the cache service, so it is dropped together with the
            // connection.
            cacheItemDialogHolder = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * All broadcasts are ignored unless the service is playing this screen's playlist. That keeps
     * another screen's playback from changing these controls. Each state maps to a set of updates
     * to the title, buttons, seek bar, time label and blink ticker.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev450419.app798359.broadcast.STATE_CHANGED".equals(action)) {
                    // the playback state has changed
                    String stateName = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev450419.app798359.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the extra is missing or names no known state, so the
                    // service must always send a valid state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // While a track is preparing, the title comes from the service, the pause
                        // button shows, blinking stops with the time left visible, and the
                        // position resets to 0 and "0:00".
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((progressTicker != null) && (currentTimeView != null)) {
                                progressTicker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // updateSeekBar re-reads the duration and position, and it reschedules the
                        // once-a-second refresh when the service is playing.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((progressTicker != null) && (currentTimeView != null)) {
                                progressTicker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // A paused player makes the current time blink through progressTicker
                        // until a Preparing, Playing or Stopped broadcast stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressTicker != null) {
                                progressTicker.start();
                            }
                            break;
                        // On Stopped the position resets, the play button returns and blinking
                        // stops. The title is blanked unless it already shows the no-track text.
                        case Stopped:
                            // onStop sets seekBar to null, so the view is looked up again before
                            // it is reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((progressTicker != null) && (currentTimeView != null)) {
                                progressTicker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track playback state, so the whole list is redrawn after every
                    // state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // refresh the list
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev450419.app798359.broadcast.POSITION_CHANGED".equals(action)) {
                    // the playback position has changed
                    if (seekBar != null) {
                        // The position is applied to the seek bar as is. updateSeekBar sets the
                        // bar's maximum from getDuration, so the position and the duration share
                        // one unit.
                        int position = intent.getIntExtra("com.mivorio.dev450419.app798359.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev450419.app798359.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string. A non-empty text is
                    // replaced by "" when the service is already stopped and the title shows a
                    // specific track, so a late update does not bring back a stopped track's
                    // title.
                    if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                        // if the service is stopped and it's showing a specific track title,
                        // ignore the message. user probably pressed the stop button.
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev450419.app798359.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev450419.app798359.broadcast.ERROR".equals(action)) {
                    // The service's error message is shown in the title area, and it is recorded
                    // in statusText like any other title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    };

    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev450419.app798359.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev450419.app798359.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };

    /**
     * This is the file name used for every LOAD, SAVE and EXPAND request to the playlist manager,
     * so all three act on one stored playlist.
     */
    private static final String NEW_PLAYLIST_FILENAME = "Audio317347_playlist.json";

    /**
     * When this is true, the next service connection or refreshPlaylistView starts track 0 and
     * then clears the flag. onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * This receiver handles the playlist manager's results. LOADED and EXPANDED both swap in the
     * manager's playlist while keeping the user's repeat and shuffle modes. NOT_LOADED falls back
     * to a fresh expansion, and an ERROR_EXPANDING status ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service's playlist with the old one. A service with no playlist counts as
                // "same", which means the new one is handed over.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // remember the repeat and shuffle modes from the old playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                // retrieve the new playlist
                Playlist newPlaylist = Audio317347_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // wait until the repeat and shuffle modes are set to set the playlist to the audio service
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back with the current modes. The
                    // expanded branch below does not save, because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    // When the service held nothing or held the old copy of this playlist, it is
                    // given the new object and restarts from position 0.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // blink the current time if the current playlist is paused
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        AudioService.PlaybackState newState = audioService.getState();
                        if (newState == AudioService.PlaybackState.Paused) {
                            if (progressTicker != null) {
                                progressTicker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so the playlist is built afresh.
                // expandPlaylist also shows the refresh progress until EXPANDED or an expansion
                // error arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This branch does the same work as the LOADED branch, except that it does not
                // save and it always ends the refresh progress.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // remember the repeat and shuffle modes from the old playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                // retrieve the new playlist
                Playlist newPlaylist = Audio317347_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // wait until the repeat and shuffle modes are set to set the playlist to the audio service
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // This runs even when getLoadedPlaylist returned null, so the progress spinner
                // never stays up after an expansion finishes.
                hideRefreshAction();
            } else if ("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
                    // effect: it stops the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * A simple broadcast receiver for receiving status updates from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * when the service is playing the same playlist.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            // When the service has no playlist yet, the new one is handed over with no index or
            // state reconciliation.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.getUrlKey();
                // If the service's playlist is equal to ours, the index search is skipped, and
                // only the player state below is copied before the handover.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    // The service is playing some other playlist. Returning here leaves it
                    // untouched, and the new playlist is not handed over.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // same playlist. pick up where the service left off.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only when it is valid and its item is the one
                    // actually playing. Otherwise the playing item is searched in the new
                    // playlist, first as an item and then by url. For example, if the service's
                    // index is 3 but track 3 is not what plays, and the playing track sits at 5 in
                    // the new list, the result is 5.
                    if ((currentIndex == -1) || (!AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        // invalid index or doesn't match.
                        // find the index of the currently playing track
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentIndex = newPlaylist.indexOf(currentTrackItem);
                            if (currentIndex == -1) {
                                // try to find it by url
                                currentIndex = newPlaylist.indexOfUrl(currentTrackItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist records the service's playback state, so savePlaylistState
                // writes a state that matches the player.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Determines whether the audio service is using the current playlist.
     * @return true if the audio service's playlist is the current playlist; false otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        // This returns false while either object is missing. isSamePlaylist receives the service's
        // playlist even when that playlist is null.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Determines whether we have permission to change system settings (Write Settings)
     */
    private boolean canWriteSettings() {
        // From API 23 the WRITE_SETTINGS grant is given per app through a system screen. On older
        // releases the manifest permission is enough, so the method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The chosen group and row are recorded before anything else, because the positive path leaves
     * the activity. onActivityResult with request code 50 rechecks the grant and resumes with
     * these values.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // The same click listener serves OK and Cancel, so `which` tells them apart. Only
        // BUTTON_POSITIVE opens the system screen, and any other button or a cancel clears the
        // pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev450419.app798359"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Determines whether the device has telephony.
     * @return true if the phone type is unknown or not none; false otherwise.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as "has telephony", so ringtone options are not
        // hidden just because the service is unavailable.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored. These include RecyclerView.NO_POSITION, which is -1 and
        // is reported for rows that are being removed.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position, and its group id is the action.
     * onContextItemSelected recovers both from the MenuItem. Entries appear only for a valid row.
     * The track-info entry needs a non-null item, the ringtone entry also needs telephony, and
     * each entry needs its enable flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // Bundle the data about the list item
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // This entry is offered only when the row has an item, because the info lookup
                // needs the item.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A device without telephony never shows "set as ringtone". The notification and alarm
            // entries do not depend on it.
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Play hands our playlist to the service and sends the current index, or 0 when there is
        // no playlist, as TRACK_INDEX. Pause and stop only send their actions. Prev and next go to
        // the service when it is playing this playlist. Otherwise they move the local current
        // index and redraw the rows.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // start audio service
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // This is an explicit intent built from the service's own action and class, so
                    // it reaches the running service instance.
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio317347.this, audioService.getClass());
                    // When there is no playlist, 0 is sent as the default index.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev450419.app798359.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev450419.app798359.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio317347.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio317347.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Without the service playing this playlist, prev and next only move the list's
                // current index. Nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    // playing.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio317347.this, audioService.getClass());
                    startService(intent);
                } else {
                    // get the previous track in the list
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio317347.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // playing.
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio317347.this, audioService.getClass());
                    startService(intent);
                } else {
                    // get the next track in the list
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio317347.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes. Any mode other than SEQUENTIAL turns
                // shuffle off.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the index of the selected item is stored in the item's itemId
        int index = item.getItemId();
        // The row index is stored as the item id, and -1 is treated as "no row". A known group
        // returns true even when its action did nothing, and an unknown group falls through to
        // super.
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_SET_RINGTONE:
                    // Write-settings is checked first, and only then the storage permission. Each
                    // step remembers the group and row so it can resume after the user answers.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSetRingtone(MENU_GROUP_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSetRingtone(MENU_GROUP_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSetRingtone(MENU_GROUP_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_ALARM, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        // intent stays null on every error path, so an activity is started only
                        // when a share text was built.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                // When no text could be built for the item, the screen's
                                // navigation title is shared in the "listening to" form instead.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, NavigationIndexer.getTitle(this, navigationIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio317347.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio317347.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.streamType.isLive();
                            // Only the item is recorded here. onPrepareDialog for the progress
                            // dialog starts the matching lookup task.
                            pendingTrackItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                // Only downloadable, non-live items are fetched. When the cache service is bound
                // it is called directly, and otherwise it is started with a DOWNLOAD intent. In
                // both paths the item plays once downloaded: the third argument true matches the
                // AUTOPLAY extra.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if ((selectedItem.isDownloadable()) && (!selectedItem.streamType.isLive())) {
                                // A bound service is called directly. Without a binding, the
                                // intent starts the service and delivers the same request.
                                if (audioCacheService != null) {
                                    // use the service to download the item and play it. AudioCacheService will store the item.
                                    audioCacheService.download(selectedItem.url, false, true);
                                } else {
                                    // use the service to download the item and play it. AudioCacheService will store the item.
                                    Intent intent = new Intent("com.mivorio.dev450419.app798359.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev450419.app798359.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.mivorio.dev450419.app798359.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // This branch is the same download as above, but the item is not played
                // afterwards.
                case 12:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if ((selectedItem.isDownloadable()) && (!selectedItem.streamType.isLive())) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.url, false, false);
                                } else {
                                    // use the service to download the item without playing it
                                    Intent intent = new Intent("com.mivorio.dev450419.app798359.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev450419.app798359.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.mivorio.dev450419.app798359.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service. Without one the selection does
                    // nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                // Both of these groups simply play the chosen row.
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only when the service is playing this playlist and the chosen row is
                // its current track. The saved start position and the resume flag are cleared
                // first.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (playingCurrentPlaylist) {
                            boolean isCurrent = playlist.isCurrentIndex(index);
                            if (isCurrent) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, Audio317347.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (playingCurrentPlaylist) {
                            boolean isCurrent = playlist.isCurrentIndex(index);
                            if (isCurrent) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, Audio317347.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // On the row that is currently playing, the track restarts at 0 and its stored
                // progress is reset. On any other row only the stored progress is reset, which
                // needs the cache service. The list is redrawn only when something was changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean handled = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (playingCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUrl(index), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(index), 0);
                            handled = true;
                        }
                        if (handled) {
                            // refresh the list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // The bound cache service deletes the file directly. Otherwise the service is
                // started with a DELETE intent for the item's url.
                case 19:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.url);
                            } else {
                                // use the service to delete the cached item
                                Intent intent = new Intent("com.mivorio.dev450419.app798359.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev450419.app798359.extra.FROM_URI", selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // The return value tells the framework the menu event was consumed, even if the action
            // had nothing to act on.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * onCreate inflates the controls, wires the buttons, sets up the list, restores any saved
     * dialog and refresh state, and then either builds the bundled playlist at once or asks the
     * playlist manager to load or expand it. A manager that is already loading is left running,
     * and only its progress is reflected.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setToolbarTitle(R.string.Audio317347_activity_title);

        // The music controls live in a ViewStub and are inflated here. If inflation returns null,
        // the stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub != null) {
                if (stub.inflate() == null) {
                    // error inflating
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // connect the Events to the handler functions.
        // Obtain references to components
        if (playButton == null) {
            // Each button is looked up only if not already cached, and it is wired only if it
            // exists, so a layout without some control does not crash.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Each row has a fixed size, so the list need not re-measure itself when the adapter's
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Every RecyclerView item has the same size/height.
        // If the UI uses wrap_content for the layout height, don't set this to true.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The index is resolved once, and only if it is still the -1 placeholder.
        if (navigationIndex == -1) {
            navigationIndex = NavigationIndexer.getIndex(this);
        }

        // This becomes true when the info dialog was showing, or when a lookup item was saved. It
        // relaxes the age limit of the saved-playlist load below.
        boolean trackInfoPending = false;
        // was activity destroyed and recreated?
        if (state != null) {
            // Restoring state: the info dialog's text, its scroll position, the last title and the
            // refresh-progress flags are all read back. A saved title is written straight to the
            // view.
            showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = state.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = (AudioItem) state.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = state.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = state.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = state.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = state.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = state.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // A new instance never inherits an auto-play request.
        pendingPlaylistRefresh = false;
        // Only when no background load is running is a decision made between loading through the
        // manager and building the bundled playlist.
        if (!Audio317347_PlaylistManager.isLoading(this)) {
            // the playlist is not loading in the background.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio317347_track_types, R.array.Audio317347_track_files);
            // An expandable playlist always needs the refresh action, so the user can rebuild it.
            if (playlistExpandable) {
                needRefreshAction = true;
                // try to load it from temporary storage
                final long ONE_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;
                // accept any saved playlist if the track info was being shown or fetched
                final boolean alreadyRunning = showingTrackInfo || trackInfoPending;
                // The limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, so on a normal start a stored
                // playlist older than one day is not accepted. While track info was showing or
                // being fetched, 0 is sent instead.
                final long maxAgeMillis = alreadyRunning ? 0 : ONE_DAY_IN_MILLISECS;
                // load the playlist in the background.
                Intent intent = new Intent("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.action.LOAD", null, this, Audio317347_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME", NEW_PLAYLIST_FILENAME);
                intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            } else {
                // load the included playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The bundled playlist is built synchronously from the four resource arrays with
                // the current modes, and it is shown at once.
                builder.playlistPath = "Audio317347/playlist_798359_450419_317347";
                builder.addTracks(this, R.array.Audio317347_track_files, R.array.Audio317347_track_titles, R.array.Audio317347_track_descriptions, R.array.Audio317347_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // background task is loading the playlist
            if (state == null) {
                // On a fresh start the flags are computed here. A recreated instance already
                // restored them from the Bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio317347_track_types, R.array.Audio317347_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still in progress gets the spinner back. If the menu does not exist
            // yet, the request is deferred.
            if (Audio317347_PlaylistManager.isExpanding(this)) {
                // background task is expanding the playlist
                showRefreshAction();
            }
        }

        // While this screen is in front, the volume keys adjust music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.init();

        // The display rotation is recorded when the screen is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF is the value applyThemeColors treats as "use the theme's colours", so the
        // controls start in the default theme until a toolbar swatch arrives.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Fills the info dialog from the trackInfo fields, only while showingTrackInfo is set and the
     * view exists. An empty title shows the track_has_no_title text. Artist, album, year, stream
     * details and description each show their heading, divider line and text when non-empty, and
     * otherwise hide all three with GONE so no gap is left.
     */
    @SuppressWarnings("deprecation")
    void populateTrackInfoView() {
        if (showingTrackInfo && (trackInfoView != null)) {
            // Populate title view
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            // The title row is always visible. Only its text changes.
            if (titleView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }
            // Populate artist view
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // The same show-or-hide pattern repeats for album, year, stream details and
            // description. A null or zero-length value hides the whole section.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            // Populate album view
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            // Populate year view
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            // Populate Shoutcast view
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            // Populate Description view
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    // The scroll is posted, so it runs after the new text is laid out. Scrolling
                    // before layout would have no content height to scroll into.
                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * These are managed dialogs. The Activity creates each id once and caches it until
     * removeDialog, and onPrepareDialog runs on every showDialog call. The info dialog's OK button
     * and cancel both clear showingTrackInfo. The progress dialog's cancel stops the lookup and
     * removes the dialog, so the next request builds a fresh one.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // The view is kept in trackInfoView, so later prepares and the instance-state save can
            // find its child views.
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel listener acts only while a task is running. It stops the task,
                // forgets the item and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Each time the progress dialog is shown, a lookup starts for pendingTrackItem. A live stream
     * uses StreamInfoTask, a bundled asset uses AssetInfoTask, and anything else uses
     * FileInfoTask. Each task gets a listener bound to this activity and the item. Showing the
     * info dialog simply re-populates it from the stored fields.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                populateTrackInfoView();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                // Without a pending item there is nothing to look up. The dialog is then removed
                // on a later handler turn, after this show has finished.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // A live stream is queried over the network, unless its url equals
                    // lastBadHtml.
                    if (item.streamType.isLive()) {
                        // A live stream is queried only when its url differs from lastBadHtml. For
                        // the url stored there, the item's own details are shown at once.
                        if (isHtmlChanged(item.url)) {
                            StreamInfoTask.ResultListener listener = new Audio317347_StreamInfoListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                        } else {
                            handler.post(new Audio317347_ShowTrackInfoRunnable(this, item));
                        }
                    } else {
                        // One listener type serves both the asset and the file lookups.
                        TrackInfoListener listener = new Audio317347_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.url;
                                // The playlist is still null while a recreated screen waits for it.
                                String directory = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist's folder when one is
                                // set. For example, folder "music" and url "a.mp3" open
                                // "music/a.mp3". An empty folder leaves the url as is.
                                if ((directory != null) && (!"".equals(directory))) {
                                    uri = directory + "/" + uri;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // When the asset cannot be opened, the item's own details are shown
                                // so the progress dialog is still removed and the user gets the
                                // info dialog.
                                if (handler != null) {
                                    handler.post(new Audio317347_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets are looked up by their url
                            // through FileInfoTask.
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // hide the progress view
                    if (handler != null) {
                        // Removing the dialog is posted rather than done here, so it does not
                        // happen in the middle of the showDialog call that is preparing it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio317347_activity_title);
    }

    /**
     * Share is forced into the action bar when enabled, and removed otherwise. The refresh item is
     * kept and remembered only when needRefreshAction is set. A refresh requested before the menu
     * existed starts its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            // locate share action item
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // force it to be displayed as an action
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set only here, so showRefreshAction can expand it only after the menu
        // has been created.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Share prefers the service's now-playing text when a track is prepared, and appends the url
     * when the item says it should be shared. It otherwise describes the playlist's current item,
     * and as a last resort it shares the screen title. Refresh saves the list position and then
     * rebuilds the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio317347.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(Audio317347.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The text is built in up to three steps. The service's now-playing text is ignored
            // when it is empty or equals the no-track string.
            case R.id.share:
                String shareText = "";
                // isPrepared means the service has a track loaded, so its now-playing text and
                // current item describe real playback.
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean showUrl = (audioItem != null) && (audioItem.shouldShareUrl());
                    if (showUrl) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // When nothing is prepared, the playlist's selected row is described with
                    // buildNowPlayingText.
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }
                // A text is always shared. When both sources give nothing, the screen's navigation
                // title fills in.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, NavigationIndexer.getTitle(this, navigationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The list position is saved first, so the rebuilt list can scroll back to the same
            // row.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the submenu entry that matches the stored mode. An unexpected repeat mode shows as
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update the checked items
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getPlaylistMode();
                int id = (mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission starts the system screen with. The
     * outcome is decided by rechecking canWriteSettings rather than by resultCode. On success, the
     * remembered action moves on to the storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both pending values must still be set. A cancel or a negative answer would already have
        // reset them to -1.
        if (requestCode == 50) { // Write Settings permission?
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestStoragePermissionThenSetRingtone(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ads are refreshed on restart only for screens whose playlist is expandable.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * A running lookup is cancelled, so its listener does not act on a destroyed activity. The
     * service reference is dropped, so later callbacks see null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // null out any reference to the audioService
        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position, the player state and the current index are saved on every pause, so
     * refreshPlaylistView can scroll back to the row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        // reset the flag for the next time
        retainingInstance = false;
    }

    /**
     * Stores everything onCreate reads back. The scroll offset is read from the live view only
     * while the info dialog is showing. In other cases the last value of trackInfoScrollY is not
     * written again.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        state.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // has the dialog been shown already?
        if (showingTrackInfo) {
            // The scroll offset is taken from the dialog's view at save time, so the description
            // reopens at the same place.
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }

        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenActionReady);
        state.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        state.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * This flag is set when the framework asks for a retained non-configuration instance, and it
     * is cleared again on every onPause.
     */
    private boolean retainingInstance;
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // keep track of it in case the application is terminated without onDestroy() being called
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Binds the audio service at most once per start, and registers the three receivers. Each
     * receiver is created only if its field is null, and onStop unregisters it and nulls the
     * field. So every start registers each receiver exactly once. The seek bar is then refreshed
     * from whatever service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a preference change takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to LocalService
        if (!audioServiceBound) {
            // Both flags are checked, so a bind still in flight is not requested twice.
            if (!audioServiceBindRequested) {
                audioServiceBindRequested = true;
                Intent intent = new Intent("com.mivorio.dev450419.app798359.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev450419.app798359.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // register a receiver to respond to the broadcasts from AudioService
        if (audioServiceReceiver == null) {
            // All five service actions share one filter with the default category, and
            // AudioServiceReceiver dispatches on the action string.
            IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app798359.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev450419.app798359.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev450419.app798359.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev450419.app798359.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev450419.app798359.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // register a receiver to respond to the broadcasts from SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app798359.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev450419.app798359.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // register a receiver to respond to the broadcasts from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a restart with the service still bound, this brings the bar up to date at once.
        updateSeekBar();
    }

    /**
     * The seek bar is enabled only while the service plays this playlist. For a prepared track,
     * the maximum is set to the duration, and the position and total labels are set. A -1 from the
     * service shows as progress 0 and "0:00". If the service is playing, progressRunnable is
     * scheduled one second later. The bar is looked up again on every call, because onStop clears
     * it.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // broadcasts keep the seekbar in sync as the audio service is fired up.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                // Enabling happens before the prepared check, so a track that is still loading
                // shows an enabled bar at 0.
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the service duration, so positions from broadcasts and
                    // from getCurrentPosition map straight onto it.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // trackTitleView is null after onStop and after playTrack, so the title is
                    // refreshed from the service only in those cases.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows as progress 0 and "0:00".
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // if the service is playing, keep refreshing
                    if (audioService.isPlaying()) {
                        // The first tick is scheduled one second out. progressRunnable then
                        // reschedules itself while playback continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on every call. Only moves made by the user seek,
                // and only on this screen's playlist, but the time label follows the thumb
                // whenever the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Programmatic setProgress calls from broadcasts and the ticker arrive
                        // with fromUser false, so they never loop back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    // Set the position of the playback
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                // The buttons follow isPlaying here. updatePlayPauseButtons also requires that the
                // service plays this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * If the menu item exists, expanding its action view shows the progress. Otherwise the request
     * is remembered, and onCreateOptionsMenu shows it when the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a deferred request is cancelled too.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Releases what onStart acquired. The expandable playlist is saved unless a save is already
     * running, the cache task is cancelled, the service is unbound if bound or requested, and all
     * three receivers are unregistered. Cached views are dropped so they are looked up again on
     * return, and the refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are saved, and only when no save is running, so two saves of
        // the same file do not overlap.
        if (playlistExpandable) {
            if (!Audio317347_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the service
        if (audioServiceBound || audioServiceBindRequested) {
            // Unbinding also covers a bind that is only requested, so the connection is not left
            // registered after a stop.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        // unregister the receiver to respond to the broadcast from AudioService
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // unregister the receiver to respond to the broadcast from SetRingtoneService
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // unregister the receiver to respond to the broadcast from the playlist manager
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again lazily. The null title view also makes updateSeekBar
        // reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Runnable to update the seek bar when the audio service is playing
     */
    private Runnable progressRunnable = new Runnable() {
        // The runnable runs once a second while the service plays. Each run copies the service
        // position to the bar and the label, and it reschedules itself only while isPlaying holds.
        // It stops when the service reference or the seek bar is null, and onStop sets the seek
        // bar to null.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // get the current position from the audio service
                    int position = audioService.getCurrentPosition();
                    // update the user interface
                    if (position != -1) {
                        // For a valid position, the bar and the label both show it.
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // if the service is still playing, keep refreshing
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties each tick to the view's message queue. Once
                        // playback stops, the next run does not reschedule.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // blinks the current time while playback is paused
    private BlinkController progressTicker = new BlinkController(new Runnable() {

        // Each run flips the current-time view between visible and invisible. Starting from false,
        // the first run hides it and the next shows it. Playing, Preparing and Stopped states stop
        // the ticker and force the view visible, so it never stays hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This flag holds the phase of the next blink. It is shared with the ticker's runnable.
     */
    private boolean blinkVisible = false;
    /**
     * The handler is created with the activity, on the main thread, so the runnables posted by the
     * track-info code run on the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Helper method to set the Track time
     * @param timeString the track time
     */
    private void setCurrentTime(String timeString) {
        // The view is found once and cached. Calls made before the controls exist are ignored.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Helper method to set the Total Track time
     * @param timeString the Total track time
     */
    private void setTotalTime(String timeString) {
        // The total-time label follows the same lazy lookup, and a missing view makes the call do
        // nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Helper method to set the Track Title string
     * @param title the Track Title
     */
    private void setTrackTitle(String title) {
        // statusText is recorded before the view check, so the saved state and the no-track
        // comparisons see the latest title even when the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * This returns false for a null url. With lastBadHtml null, any non-null url counts as
     * changed. A url equal to lastBadHtml does not.
     */
    private boolean isHtmlChanged(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Determines whether the cached file for the given url exists.
     */
    private boolean cachedFileExists(String url) {
        // This is true only with a bound cache service and a non-empty url whose path, as the
        // service reports it, exists on disk.
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared ParentChecker with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for one item. With a title, the details are added in brackets: title
     * "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". The url follows after a
     * space when shouldShareUrl says so. With no title, the url alone is used. The result is
     * always wrapped in the listening_to format, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackName = "";
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            trackName += audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // The brackets are added only when at least one detail exists, and the present details
            // are joined with ", " in the order album, artist, year.
            if (hasAlbum || hasArtist || hasYear) {
                trackName += " (";
                if (hasAlbum) {
                    trackName += album;
                    if (hasArtist) {
                        trackName += ", " + artist;
                    }
                    if (hasYear) {
                        trackName += ", " + year;
                    }
                } else {
                    if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                }
                trackName += ")";
            }
            // if the item's URL should be shared then include it
            if (audioItem.shouldShareUrl()) {
                // The space goes in only when there is already text, so no leading space appears
                // before the url.
                if (trackName.length() > 0) {
                    trackName += " ";
                }
                trackName += audioItem.url;
            }
        } else if ((audioItem != null) && (audioItem.url != null && audioItem.url.length() > 0)) {
            // An item with no title falls back to its url. An item with neither leaves trackName
            // empty.
            trackName += audioItem.url;
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Colors the music controls with the toolbar colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int darkBackgroundColor) {
        // A background of -1 means no swatch colour, so the controls' background is left
        // unchanged. The accent colour is still updated from the dark colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkBackgroundColor);
    }

    /**
     * Colorizes various widgets.
     */
    private void applyThemeColors(int toolbarPrimaryColor) {
        // 0xFFFFFFFF is the marker for "use the theme". The accent colour then becomes the text
        // colour of the toolbar theme. Any other value becomes the accent itself.
        if (toolbarPrimaryColor == 0xFFFFFFFF) {
            // use default theme colors
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
            }
        } else {
            accentColor = toolbarPrimaryColor;
        }
        // The inactive colour starts as the accent colour, and it is derived from the toolbar
        // theme only when that theme attribute resolves.
        inactiveColor = accentColor;
        {
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resourceId), accentColor);
            }
        }
        // The play, pause, prev and next buttons, the title and the time labels take the accent
        // colour. Shuffle and repeat start inactive, and their update methods recolour them as the
        // modes change.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Clears the pending lookup at once, so a cancel can no longer act on it. The dialog work is
     * posted to the UI thread. A null result, or one that is PlaybackResult.empty(), shows only
     * the item's title. Otherwise the stream title and a five-line summary of stream status,
     * listeners and bitrate are added. Artist, album and year are blanked, and the description
     * comes from the item.
     */
    void showTrackInfo(final AudioItem item, final PlaybackResult result) {
        // set the task to null since it's done
        trackInfoTask = null;
        // Both fields are cleared on the calling thread, before the post, so onDestroy or a cancel
        // sees no task that is still running.
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // A usable result adds the stream's details. Anything else falls back to the
                    // item's own title.
                    if ((result != null) && (result != PlaybackResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // The stream title goes below the item title, after a blank line made of
                        // two line separators.
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero streamStatus reads as online, and 0 reads as offline.
                        String onlineStatus = result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = onlineStatus + lineSeparator +
                                currentListeners + lineSeparator +
                                peakListeners + lineSeparator +
                                maxListeners + lineSeparator +
                                bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These sections are hidden in the dialog, because populateTrackInfoView hides
                    // empty strings.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set first, so onPrepareDialog's populate call fills the
                    // view instead of returning early.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isHtmlChanged(item.url);
                }
            });
        }
    }

    /**
     * The lookup is over: no task or item is pending any more.
     */
    void clearPendingTrackInfo() {
        // No task or item is pending after this.
        trackInfoTask = null;
        pendingTrackItem = null;
    }
    /**
     * This value is -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The content view is supplied by this override.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens are listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * player state and the current track. commit writes synchronously, so the values are on disk
     * before the pause finishes.
     */
    private void savePlaylistState() {
        // remember our current position
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, for example before layout. It
            // is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // save our scroll position to the preferences
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        // The playlist fields are saved only when a playlist exists. Otherwise
                        // only the list index is written.
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the file name. The playlist object travels through the manager's
     * static setLoadedPlaylist, so it must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.action.SAVE", null, this, Audio317347_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME", NEW_PLAYLIST_FILENAME);
        // The slot is filled before startService is called.
        Audio317347_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call, and on later calls only swaps its playlist, so the
     * list keeps its state. The last saved scroll row is restored. A pending auto-play starts
     * track 0 when the service is stopped, or when it is paused on a different playlist, and the
     * request is always cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // wrap the playlist in a new adapter and set it on the RecyclerView.
            if (recyclerView.getAdapter() == null) {
                // This activity is passed as the context, the row click listener and the
                // context-menu listener.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio317347));
            } else {
                AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                // restore the saved scroll position
                int listIndex = pref.getInt(LIST_INDEX, 0);
                // The saved index is applied without checking it against the new playlist's size.
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // if the expansion occurred while the activity was running, start the playlist
            if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
                // A paused service on this same playlist keeps its place. Only a stopped service,
                // or one paused on another playlist, is restarted at track 0.
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean sameAsCurrentPlaylist = (playlist.isSamePlaylist(currentPlaylist));
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * The stored name defaults to OFF when nothing has been saved yet, so a first run gets OFF.
     * valueOf throws if the stored name matches no mode. The later branches use the playlist's
     * mode, then the service's, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (pref != null) {
            // The mode is parsed from the named preferences file that setRepeatMode writes.
            mode = Playlist.RepeatMode.valueOf(pref.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * This is the same lookup as getRepeatMode, for the shuffle mode, and it defaults to
     * SEQUENTIAL when nothing is stored.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (pref != null) {
            // The mode is parsed from the name setShuffleMode stored.
            mode = Playlist.PlaylistMode.valueOf(pref.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour. SEQUENTIAL and any
     * other mode reset the drawable and use the inactive colour.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // A null mode would throw here, but getPlaylistMode returns a mode on every path
            // shown.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. Only OFF and
     * unknown modes use the inactive tint.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            // ALL_TRACKS and ONE_TRACK both end with the accent tint, so "on" looks the same in
            // both modes apart from the icon.
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pause shows only when `playing` is true and the service plays this playlist. In every other
     * case play shows. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Another screen's playback therefore never flips these buttons to "playing".
        boolean isPlaying = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are dropped. Otherwise the single toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created with empty text and filled in below, so one instance serves
            // every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The local playlist gets the mode and is reshuffled when shuffle is turned on, and the rows
     * are redrawn. The service's playlist also gets the mode. It is shuffled only if its order
     * differs from ours, so an object shared with this screen is not shuffled twice. The mode is
     * then saved, and a toast is shown only when a message is given.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            // Turning shuffle off only changes the mode. The playlist keeps its shuffled order.
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // update the playlist modes.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // When the service holds the same object as `playlist`, hasSameOrder holds after the
        // shuffle above, and no second shuffle happens.
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if ((mode == Playlist.PlaylistMode.SHUFFLE) && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                // shuffle the service's playlist unless it matches the one already shuffled
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode name is stored, so getPlaylistMode returns it for this and later playlists.
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null here and change the mode silently. The indicator button passes
        // a message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The mode is applied to the service and to the local playlist, then the indicator is redrawn
     * and the mode is saved. The service is told first, so the track that is playing follows the
     * new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is updated even when the screen has no playlist yet.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
     * it when done. The result arrives as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING
     * status, and both end the progress display.
     */
    private void expandPlaylist() {
        // use the service to expand the playlist and save it afterwards
        Intent intent = new Intent("com.mivorio.dev450419.app798359.Audio317347.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio317347_PlaylistManager.class);

        // The base playlist carries the path, the current modes and this activity's class name,
        // but no tracks. The resource array ids sent in the intent supply the tracks.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistPath = "Audio317347/playlist_798359_450419_317347";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The manager reads this object through the same static slot that savePlaylist uses.
        Audio317347_PlaylistManager.setLoadedPlaylist(builder.build());
        // The four resource ids must refer to parallel arrays of equal order, with one entry per
        // track in each.
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILES_RES_ID", R.array.Audio317347_track_files);
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio317347_track_titles);
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio317347_track_descriptions);
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio317347_track_types);
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME", NEW_PLAYLIST_FILENAME);
        // Saving after expanding is the reason the EXPANDED broadcast handler does not save again.
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The progress starts at once. If the menu is not built yet, it is deferred.
        showRefreshAction();
    }

    /**
     * If storage is already granted, the item is set at once as a ringtone, notification or alarm
     * sound, according to the group code, and the pending values are cleared. Otherwise a
     * permission request is made, with the group code as the request code, after a rationale
     * dialog when the platform asks for one. onRequestPermissionsResult finishes the job with
     * pendingItemIndex.
     */
    private void requestStoragePermissionThenSetRingtone(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // The rationale dialog's OK button uses pendingRequestCode as the request code. Because
        // that field was just set, it carries the same group as requestCode.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; if accepted, request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the menu group, so the result
                                        // callback can map it to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio317347.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Only the three ringtone groups map to a type. Any other code sets nothing but still
            // clears the pending values.
            switch (requestCode) {
                case MENU_GROUP_SET_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_SET_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending values are cleared, so a later onActivityResult does not repeat this
            // action.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Maps the request code back to the ringtone type and sets it for the remembered row when the
     * first result is a grant. A cancelled request comes back with empty arrays and sets nothing.
     * The pending values are cleared on every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row comes from pendingItemIndex, because the permission callback carries
                    // only the request code.
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // This runs after every branch, so one request can never fire twice.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Turns a RingtoneManager type into its display name for error messages. Every caller here
     * passes one of the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type is a programming error, and it fails fast with the value in the
                // message.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that the item is not a live stream, and that telephony is present when a ringtone is
     * requested. Each failure shows its own toast. When all pass, SetRingtoneService gets the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        // The check is that external storage reports MEDIA_MOUNTED. Any other state, such as
        // read-only or removed, counts as absent.
        boolean sdCardExists = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!sdCardExists) {
            Toast.makeText(Audio317347.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            // An out-of-range index gives null here, which then shows the "could not get selected
            // item" toast.
            final AudioItem audioItem = ((playlist.isValidIndex(index)) ? playlist.getItem(index) : null);
            if (audioItem != null) {
                if (audioItem.streamType.isLive()) {
                    // a live stream cannot be set as a ringtone
                    Toast.makeText(Audio317347.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    // device does not have telephony components.
                    Toast.makeText(Audio317347.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The folder is sent with the item, so the service can resolve the item's
                    // relative path.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev450419.app798359.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev450419.app798359.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev450419.app798359.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(Audio317347.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio317347.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the row as current, then starts it through the service. Nothing plays if the adapter
     * has no item at that index or if the service is not connected yet. The play intent is reused
     * to bind when no binding exists yet. Otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int index) {
        // get the audio item
        if (playlist != null) {
            // The current index changes even when playback cannot start, so the row still shows as
            // selected.
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter rather than the playlist, so it matches what the list
        // displays.
        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (audioAdapter != null) {
            audioItem = audioAdapter.getItem(index);
        }
        // play the item
        if ((audioItem != null) && (audioService != null)) {
            // start the service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev450419.app798359.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updateSeekBar reload the title from the service for
            // the new track.
            trackTitleView = null;
            // Binding with the play intent connects the activity, and the connection callback then
            // brings the seek bar and indicators up to date.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // show the seek bar
                updateSeekBar();
            }
        }
    }

    /**
     * These flags decide which share, ringtone, notification and alarm options the menus offer.
     * onContextItemSelected checks them again before acting.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * The same listener handles OK and Cancel, so it must check `which`. Back or an outside touch
     * calls cancelListener instead of the click listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reconciles the cache service's per-url records with the files on disk and with the track
     * that is playing. It runs off the UI thread, and onPostExecute redraws the list when anything
     * changed. All access goes through the activity field, which must be set before execute.
     */
    final class CacheStateSyncTask extends AsyncTask {

        /**
         * Every read in doInBackground goes through this reference, so it must be non-null when
         * the task runs.
         */
        Audio317347 activity;

        /**
         * Nothing happens without both a playlist and a bound cache service. With an audio
         * service, each item's downloaded flag, queue state and playing state are checked. Without
         * one, only the downloaded flags are checked. The loop stops as soon as the task is
         * cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean refresh = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both policy flags are read once, before the loop, so one pass applies a single
                // consistent policy.
                boolean allowCache = CachePolicy.isCacheEnabled();
                boolean queueForDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used, so no row here
                    // matches the current track.
                    AudioItem serviceItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked on every iteration, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            // This marks the row that the service is playing, judged by item
                            // identity.
                            boolean isCurrentTrack = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded flag stays set only when caching is enabled and the
                                // file still exists. In every other case it is cleared and a
                                // redraw is requested.
                                if (cacheItem.downloaded && !(allowCache && activity.cachedFileExists(url))) {
                                    // the cached file is missing or caching is off, so clear the flag
                                    activity.audioCacheService.setCached(url, false);
                                    refresh = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are downloaded without playing. Otherwise a
                                // leftover PLAYING or STREAMING state on any row that is not the
                                // live track is reset to STOPPED.
                                if (queueForDownload && (state == CacheItem.State.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.streamType.isLive()) {
                                            activity.audioCacheService.download(item.url, false, false);
                                        }
                                    }
                                } else {
                                    // At most the current track keeps a playing state, so stale
                                    // indicators from earlier sessions are cleared.
                                    if ((state == CacheItem.State.PLAYING) || (state == CacheItem.State.STREAMING)) {
                                        if (!isCurrentTrack || !isCurrentPlaylist) {
                                            activity.audioCacheService.setState(url, CacheItem.State.STOPPED);
                                            refresh = true;
                                        }
                                    }
                                }
                            }
                            // The current track's state is set from the service: PLAYING or
                            // STREAMING while it plays, PAUSED while it is paused. A stopped
                            // service leaves the state as it is.
                            if (isCurrentTrack && isCurrentPlaylist) {
                                boolean isPlaying = activity.audioService.isPlaying();
                                if (isPlaying) {
                                    // A track that streams instead of playing from a local file is
                                    // marked STREAMING, so its row can be drawn differently from a
                                    // cached one.
                                    boolean streaming = activity.audioService.isStreaming();
                                    if (!streaming) {
                                        activity.audioCacheService.setState(url, CacheItem.State.PLAYING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.State.STREAMING);
                                    }
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.State.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service no row can be playing, so only the downloaded flags
                    // are checked against the files and the policy.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(allowCache && activity.cachedFileExists(url))) {
                                // the cached file is missing or caching is off, so clear the flag
                                activity.audioCacheService.setCached(url, false);
                                refresh = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed, because the raw AsyncTask's result type is Object.
            return Boolean.valueOf(refresh);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only when a record changed and the task was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean refresh = ((Boolean) result).booleanValue();
            // A cancelled task does not touch the views.
            if (!isCancelled()) {
                if (refresh) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
