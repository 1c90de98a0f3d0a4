/*
 * Runs one audio list screen: it loads or rebuilds its playlist through
 * Audio317346_PlaylistManager, binds to AudioService to play tracks, and mirrors playback in the
 * seek bar, buttons and title. Playlist requests go out as service intents, with the list placed
 * in the manager's static slot. Their outcome comes back as broadcasts handled by
 * PlaylistManagerReceiver, while playback state arrives through the binder connection and
 * AudioServiceReceiver. Track info runs from the context menu to onPrepareDialog, which starts a
 * background lookup whose listener fills the package-visible trackInfo fields and opens
 * DIALOG_TRACK_INFO.
 */
package com.mivorio.dev450419.app798359;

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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The third audio screen. Its playlist is loaded, expanded and saved by Audio317346_PlaylistManager,
 * played by AudioService through the shared music controls, and its track info is shown through
 * Audio317346_StreamInfoListener, _TrackInfoListener, _ShowTrackInfoRunnable and
 * _TrackInfoErrorRunnable.
 */
public class Audio317346 extends MivorioActivity implements AudioListAdapter.OnItemClickListener, View.OnClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * The context menu group of the track info entry; the item id carries the track index.
     */
    private static final int CONTEXT_TRACK_INFO = 6;
    /**
     * The track info listeners and runnables remove and show these dialogs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Each time this progress dialog is prepared it starts a fresh lookup for pendingTrack.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The same file name is passed on every load and save, so both use one saved copy.
     */
    private static final String PLAYLIST_FILENAME = "Audio317346_playlist.json";
    /**
     * Static, so every instance uses one checker; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onCreateOptionsMenu runs; until then showRefreshItem only records the request in
     * startProgressPending.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh indicator is asked for before the menu exists; onCreateOptionsMenu
     * replays it, and hideRefreshItem clears it.
     */
    private boolean startProgressPending;
    /**
     * The list shown on screen. When the bound service already holds the same playlist, this field
     * is replaced by the service's own instance, so the two then share one current index.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * serviceStarting is set when binding is requested in onStart, and serviceBound once the
     * connection arrives. onStop unbinds if either is set and clears both, so the next onStart
     * binds again.
     */
    private boolean serviceStarting = false;
    /**
     * Flipped on every blink tick to alternate the current time's visibility.
     */
    private boolean blinkOn = false;
    /**
     * Set when the info dialog is created; while it is null, updateTrackInfoViews does nothing.
     */
    private View trackInfoView;
    /**
     * True from when the info dialog is filled until its OK button or cancel. It is saved across
     * recreation, and while it is true onCreate passes a max age of 0 to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Dialog field values written by the listeners, runnables and showTrackInfo, read by
     * updateTrackInfoViews and saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item chosen from the context menu, read by onPrepareDialog to start a lookup. It is
     * cleared when the lookup ends or is cancelled and is never saved, so after recreation it is
     * null.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * A live stream whose url equals this value is not queried again for stream info. It is saved
     * and restored across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null checks keep a receiver
     * from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created during construction on the main thread, so runnables posted to it run there, even
     * when posted from a background callback.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // blinkOn starts false, so the first tick hides the time and the next shows it again.
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });

    /**
     * Called by Audio317346_StreamInfoListener, possibly off the main thread, so the dialog work is
     * posted to the handler.
     */
    static void showTrackInfo(final Audio317346 outer, final AudioItem item, final PlaybackResult result) {
        // The pending lookup is cleared on the calling thread at once, so a cancel arriving before
        // the posted work runs finds no task to cancel.
        clearPendingTrackInfo(outer);
        outer.handler.post(new Runnable() {
            @Override
            public void run() {
                outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
                resetTrackInfo(outer);
                String lineSeparator = System.getProperty("line.separator");
                // PlaybackResult.empty() carries no stream data: the title comes from the item alone.
                if (result != null && result != PlaybackResult.empty()) {
                    // A non-empty stream title goes under the item title after one blank line,
                    // because two separators are joined, e.g. "Morning Show", an empty line, then
                    // the stream's own title.
                    if (result.getStreamTitle().length() > 0) {
                        outer.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                    } else {
                        outer.trackInfoTitle = item.title;
                    }
                    // The statistics block lists online or offline status (online when
                    // streamStatus is non-zero), current and unique listeners, peak, maximum and
                    // bitrate. Each entry sits on its own line and is formatted through string
                    // resources.
                    outer.trackInfoShoutcast = (result.streamStatus != 0 ? outer.getString(R.string.metadata_status_online) : outer.getString(R.string.metadata_status_offline)) +
                            lineSeparator +
                            outer.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                            outer.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                            outer.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                            outer.getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    // With no result or an empty one, the statistics stay blank from
                    // resetTrackInfo, so showSection hides that section.
                    outer.trackInfoTitle = item.title;
                }
                outer.trackInfoDescription = item.description;
                updateTrackInfoViews(outer);
                // Set only after updateTrackInfoViews, so that call may skip the views; showDialog
                // then runs onPrepareDialog, which fills them with the flag already true.
                outer.showingTrackInfo = true;
                outer.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Blanks the track info fields, so a track without some value never shows an earlier track's.
     */
    static void resetTrackInfo(Audio317346 outer) {
        outer.trackInfoTitle = "";
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = "";
    }

    /**
     * The lookup has finished, so nothing is pending any more and a saved state does not restart it.
     */
    static void clearPendingTrackInfo(Audio317346 outer) {
        // Only the references are dropped; a task still running is not cancelled here, so callers
        // that need it stopped cancel it first.
        outer.pendingTask = null;
        outer.pendingTrack = null;
    }

    /**
     * Fills the open track info dialog. Each section is shown only when its value is non-empty.
     */
    static void updateTrackInfoViews(Audio317346 outer) {
        View view = outer.trackInfoView;
        if (outer.showingTrackInfo && view != null) {
            TextView tv = (TextView) view.findViewById(R.id.title_text);
            // A null or empty title shows a fixed no-title string instead of hiding the title.
            tv.setText(outer.trackInfoTitle != null && outer.trackInfoTitle.length() > 0 ? outer.trackInfoTitle : outer.getString(R.string.track_has_no_title));
            showSection(view, outer.trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
            showSection(view, outer.trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
            showSection(view, outer.trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
            showSection(view, outer.trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
            showSection(view, outer.trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
        }
    }

    /**
     * Heading, divider line and text share one visibility: all visible for a non-empty value, all
     * GONE for null or empty, so no bare heading remains. The text is set even when it is hidden.
     */
    private static void showSection(View view, String value, int headingId, int lineId, int textId) {
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView tv = (TextView) view.findViewById(textId);
        tv.setText(value);
        tv.setVisibility(visibility);
    }

    private boolean hasNewStatus(String html) {
        // True for any non-null value that differs from lastBadHtml. With lastBadHtml null every
        // non-null url counts as new, and a null value never does.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and holds a list that isSamePlaylist reports as this
        // screen's; seeking, prev and next, and the service broadcasts act only then.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service plays and its list is this screen's. In every other
        // case play shows, so exactly one of the two buttons is visible.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void showRefreshItem() {
        if (refreshItem != null) {
            // The refresh item's action view is expanded as a busy indicator, and the remembered
            // request is consumed.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu, so a request that is no longer wanted isn't replayed when
        // the menu is built.
        startProgressPending = false;
    }

    /**
     * The manager expands from its static slot, so a playlist with this screen's path is stored
     * there before the service is started. The result comes back as the expanded broadcast.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(Audio317346_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio317346_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistPath = "Audio317346/playlist_798359_450419_317346";
        Audio317346_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra(Audio317346_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio317346_track_files);
        intent.putExtra(Audio317346_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio317346_track_titles);
        intent.putExtra(Audio317346_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio317346_track_descriptions);
        intent.putExtra(Audio317346_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio317346_track_types);
        intent.putExtra(Audio317346_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Asks the manager to write the rebuilt list to PLAYLIST_FILENAME, so a later load can
        // find a saved copy.
        intent.putExtra(Audio317346_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // The indicator stays until an expanded or error broadcast hides it, or until onStop
        // collapses it.
        showRefreshItem();
    }

    private void savePlaylist() {
        Intent intent = new Intent(Audio317346_PlaylistManager.ACTION_SAVE_PLAYLIST, null, this, Audio317346_PlaylistManager.class);
        intent.putExtra(Audio317346_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The current list is placed in the manager's static slot before the service starts, so
        // the save sees this list and not one left from an earlier request.
        Audio317346_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Takes the manager's loaded or expanded playlist. A service on the same playlist gets the new
     * copy with its current track kept; a service on another playlist keeps playing it.
     */
    private void applyManagerPlaylist() {
        Playlist newPlaylist = Audio317346_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
            playlist = newPlaylist;
            if (audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList == null || svcList.isSamePlaylist(playlist)) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    // The service's current track is found by url in the new copy, e.g. a playing
                    // url at position 4 of the new list makes 4 the current index. If isValidIndex
                    // rejects the result, the copy keeps its own current index.
                    int index = currentItem != null ? playlist.indexOfUrl(currentItem.url) : -1;
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                    // The copy takes the service's playback state before it replaces the service's
                    // list.
                    playlist.playerState = audioService.getState();
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                }
            }
            // Runs whether or not a service is bound, so the list appears even before the
            // connection arrives.
            setupList();
            updateSeekBar();
        }
    }

    /**
     * The adapter is created once and later only given the new list.
     */
    private void setupList() {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio317346));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    /**
     * The current index is set first, so the list and the service agree on the track.
     */
    private void playTrackAt(int trackIndex) {
        // Does nothing when there is no list, the index is out of range or the service isn't bound
        // yet, e.g. a tap made before the connection arrives.
        if (playlist != null && playlist.isValidIndex(trackIndex) && audioService != null) {
            playlist.setCurrentIndex(trackIndex);
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index travels in the intent as well as in the list's current index set just
            // above.
            intent.putExtra("com.mivorio.dev450419.app798359.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            updateSeekBar();
        }
    }

    private void updateSeekBar() {
        // The bar accepts input only while the service plays this screen's list.
        if (isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // The bar's range is the track duration, so progress values from the updater and
                // from POSITION_CHANGED map straight onto it.
                seekBar.setMax(audioService.getDuration());
                titleView.setText(audioService.getNowPlayingText());
                // A position or duration of -1 means unknown and is shown as 0:00.
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position != -1 ? position : 0);
                currentTimeView.setText(position != -1 ? TimeFormat.format(position) : "0:00");
                int duration = audioService.getDuration();
                totalTimeView.setText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // The once-a-second updater starts only while the service is playing; a paused
                    // track leaves the bar where it is.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Before the service is prepared the bar rests at 0.
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; moves made by the code leave the service alone.
                    if (fromUser && isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                        currentTimeView.setText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // With no service, or with the service on another list, the bar is disabled and its
            // position left as it was.
            seekBar.setEnabled(false);
        }
    }

    /**
     * Re-posts itself only while the service keeps playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Checks only that the service exists, not that it plays this list.
            if (audioService != null) {
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position);
                currentTimeView.setText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running service, which is read here and cast
            // to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceStarting stays set as well; onStop clears both flags.
            serviceBound = true;
            // A service with an empty list gets this screen's list. A service already playing the
            // same playlist has its list adopted, so both share one instance and its index.
            if (playlist != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(svcList)) {
                    playlist = svcList;
                    setupList();
                }
            }
            // The bar, buttons and title then follow whatever the service is already doing.
            updateSeekBar();
            // A paused service makes the time blink at once, without waiting for a state
            // broadcast.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkController.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio317346_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // The inflated view keeps the id from its own layout.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        titleView = (TextView) findViewById(R.id.track_title);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.prev).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        // This screen offers no shuffle or repeat.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The activity reopens its managed dialogs after recreation, so their field values are
        // restored here. pendingTrack is not restored, and onPrepareDialog handles that case.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
        }
        // While the manager is still busy from an earlier instance, no new load is started; its
        // result arrives as a broadcast all the same.
        if (!Audio317346_PlaylistManager.isLoading(this)) {
            // A day-old saved playlist is reloaded, unless track info is being shown.
            long maxAge = showingTrackInfo ? 0L : 86400000L;
            Intent intent = new Intent(Audio317346_PlaylistManager.ACTION_LOAD_PLAYLIST, null, this, Audio317346_PlaylistManager.class);
            intent.putExtra(Audio317346_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
            intent.putExtra(Audio317346_PlaylistManager.EXTRA_MAX_AGE, maxAge);
            startService(intent);
        } else if (Audio317346_PlaylistManager.isExpanding(this)) {
            showRefreshItem();
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds only once per start; serviceStarting blocks a second request while the first is
        // still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev450419.app798359.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev450419.app798359.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Both receivers live only between onStart and onStop, so no updates arrive while the
            // screen is stopped.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev450419.app798359.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev450419.app798359.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev450419.app798359.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev450419.app798359.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            registerReceiver(audioReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Audio317346_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(Audio317346_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(Audio317346_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(Audio317346_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, intentFilter);
        }
        // Refreshes the controls on return, since broadcasts sent while the screen was stopped
        // were never received.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on leaving, unless the manager is already saving it.
        if (playlist != null && !Audio317346_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (serviceBound || serviceStarting) {
            // Both flags are cleared, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The indicator is collapsed on leaving, even if the manager is still busy.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled, so its listener does not post dialogs to a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        clearPendingTrackInfo(this);
        // Drops the service reference held by this instance.
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Each key here must match the one read in onCreate, including LastBad7Html.
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, which holds the music controls stub and the list that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the fixed key "material" to the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio317346_activity_title);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // A tap plays that row at once, through the same path as any other track change.
        playTrackAt(trackIndex);
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play first hands the service this screen's list, so it takes over even when the
                // service was playing another list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, the service is asked for track 0.
                serviceIntent.putExtra("com.mivorio.dev450419.app798359.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev450419.app798359.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause is sent even while the service plays another list.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (isPlayingCurrentPlaylist()) {
            // prev or next while the service plays this list
            String action = viewId == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, audioService.getClass()));
        } else if (playlist != null) {
            // Otherwise prev and next only move this list's selection.
            if (viewId == R.id.prev) {
                playlist.previous();
            } else {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            // The rows are redrawn so the moved selection shows.
            recyclerView.getAdapter().notifyDataSetChanged();
        } else {
            // With no list loaded yet, prev and next only show an error toast.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Rows without an item get no menu entry.
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track index travels as the menu item id, and onContextItemSelected reads it
            // back.
            menu.add(CONTEXT_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == CONTEXT_TRACK_INFO && playlist != null) {
            AudioItem infoItem = playlist.getItem(item.getItemId());
            if (infoItem != null) {
                // pendingTrack must be set before showDialog, since preparing the progress dialog
                // reads it to start the lookup.
                pendingTrack = infoItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
            // The selection counts as handled even when the index has no item.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Only refresh is offered here.
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.stop);
        menu.removeItem(R.id.shuffle_mode);
        menu.removeItem(R.id.repeat_mode);
        refreshItem = menu.findItem(R.id.refresh);
        // An indicator requested before the menu existed is shown now.
        if (startProgressPending) {
            showRefreshItem();
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh rebuilds the list from the track resources and keeps the busy indicator up
            // until the manager reports back.
            startPlaylistExpand();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so updateTrackInfoViews can fill it whenever the
                // dialog is prepared.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so updateTrackInfoViews stops
                                // writing to the view and the saved state records the dialog as
                                // closed.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the lookup, so its result never
                // opens the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a task, e.g. while an item-only runnable is pending, nothing is
                        // cancelled and the dialog is only dismissed.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            clearPendingTrackInfo(Audio317346.this);
                            // removeDialog discards the dialog, so the next showDialog builds a
                            // fresh one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Runs on every showDialog, so the view always shows the latest field values.
            updateTrackInfoViews(this);
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Each showing starts its own lookup: live streams get station statistics, files get
            // their tags read, from the bundled assets for asset tracks, otherwise from the url.
            final AudioItem track = pendingTrack;
            if (track == null) {
                // Shown without a track to look up (after recreation), so it is closed again.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            } else if (track.streamType.isLive()) {
                if (hasNewStatus(track.url)) {
                    StreamInfoTask task = new StreamInfoTask(new Audio317346_StreamInfoListener(this, track));
                    // Stored before it runs, so cancelling the progress dialog or destroying the
                    // activity can reach it.
                    pendingTask = task;
                    task.execute(new String[] { track.url });
                } else {
                    // The status is not fetched again: only the item's own details are shown.
                    handler.post(new Audio317346_ShowTrackInfoRunnable(this, track));
                }
            } else if (track.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(new Audio317346_TrackInfoListener(this, track));
                pendingTask = task;
                // Asset tracks are opened under the playlist folder, e.g. "Audio317346/track_01.wav".
                String trackPath = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + track.url : track.url;
                try {
                    // openFd throws an IOException for a missing or compressed asset. The task
                    // then never runs, so the pending lookup is cleared and an error toast is
                    // posted instead.
                    task.execute(new AssetFileDescriptor[] { getAssets().openFd(trackPath) });
                } catch (IOException e) {
                    clearPendingTrackInfo(this);
                    handler.post(new Audio317346_TrackInfoErrorRunnable(this));
                }
            } else {
                // Any other track has its tags read from its url.
                FileInfoTask task = new FileInfoTask(new Audio317346_TrackInfoListener(this, track));
                pendingTask = task;
                task.execute(new String[] { track.url });
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays a different list.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev450419.app798359.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows a no-track string instead.
                    titleView.setText(nowPlayingText != null && nowPlayingText.length() != 0 ? nowPlayingText : getString(R.string.no_track));
                } else if ("com.mivorio.dev450419.app798359.broadcast.STATE_CHANGED".equals(action)) {
                    // Enum.valueOf throws if the STATE extra is missing or is not the name of a
                    // PlaybackState.
                    AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev450419.app798359.extra.STATE"));
                    if (serviceState == AudioService.PlaybackState.Paused) {
                        updatePlayPauseButtons(false);
                        // Pausing shows the play button and starts the time blinking.
                        blinkController.start();
                    } else {
                        blinkController.stop();
                        // Made visible again because the blink may have left the time hidden.
                        currentTimeView.setVisibility(View.VISIBLE);
                        if (serviceState == AudioService.PlaybackState.Playing) {
                            // Playing rebuilds the whole bar, including the duration, title and
                            // the once-a-second updater.
                            updateSeekBar();
                        } else {
                            // Preparing or Stopped: the bar starts again from 0:00. Preparing
                            // already counts as playing, so pause shows while the track loads.
                            seekBar.setProgress(0);
                            currentTimeView.setText("0:00");
                            updatePlayPauseButtons(serviceState == AudioService.PlaybackState.Preparing);
                            titleView.setText(serviceState == AudioService.PlaybackState.Preparing ? audioService.getNowPlayingText() : "");
                        }
                    }
                    // Every state change redraws the list, so the rows show the new state.
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else if ("com.mivorio.dev450419.app798359.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing position defaults to 0.
                    int position = intent.getIntExtra("com.mivorio.dev450419.app798359.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    currentTimeView.setText(TimeFormat.format(position));
                } else if ("com.mivorio.dev450419.app798359.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.ERROR_MESSAGE");
                    // A null message leaves the title as it was.
                    if (error != null) {
                        titleView.setText(error);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio317346_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // A loaded saved copy becomes the list; the refresh indicator is left alone here.
                applyManagerPlaylist();
            } else if (Audio317346_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No fresh saved copy: the list is rebuilt from the track resources.
                startPlaylistExpand();
            } else if (Audio317346_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                applyManagerPlaylist();
                // Expanding ends the refresh started by startPlaylistExpand, so the indicator is
                // hidden once the new list is in place.
                hideRefreshItem();
            } else if (Audio317346_PlaylistManager.BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // On error the current list is kept and only the indicator is hidden.
                hideRefreshItem();
            }
        }
    }
}
