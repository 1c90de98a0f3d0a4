/*
 * Runs a screen that lists one playlist of audio tracks and controls playback through a bound
 * AudioService. onCreate either builds the playlist directly from resource arrays or asks
 * Audio317345_PlaylistManager to load or expand it, and PlaylistManagerReceiver adopts the result.
 * onStart binds the service and registers the broadcast receivers, and onStop saves the playlist
 * and undoes both. AudioServiceReceiver turns the service's broadcasts into seek bar, title and
 * play/pause updates. Shuffle and repeat modes persist in shared preferences and are pushed to
 * both the local and the service playlist, while context menu actions set sounds through a
 * permission chain, share text, show track info fetched by background tasks, or drive the cache
 * service.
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

public class Audio317345 extends MivorioActivity implements AudioListAdapter.OnItemClickListener, View.OnClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Sound request types. They are also passed as permission request codes, so
     * onRequestPermissionsResult can tell from the code alone which RingtoneManager type to set.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    /**
     * Context menu group ids. onContextItemSelected switches on the group id and reads the track
     * index from the item id, so every id here must differ from the others, and each one does.
     */
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_CACHE = 11;
    private static final int CONTEXT_CACHE_AS_POD = 12;
    private static final int CONTEXT_CACHE_CANCEL = 13;
    private static final int CONTEXT_CACHE_PLAY = 15;
    private static final int CONTEXT_DELETE_CACHED_FILE = 19;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET_PROGRESS = 18;
    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle. They are
     * package-visible so code outside the instance can refer to them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate asks NavigationIndexer for it. The share actions use it to get a
     * fallback title when no track text exists.
     */
    int activityIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Together with pendingTrackIndex, this holds a ringtone/notification/alarm request while a
     * permission dialog or the settings screen is open. -1 means nothing is pending, and every
     * path that completes or cancels the request resets both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * serviceStarting is set as soon as bindService is called, before the connection arrives, and
     * serviceBound once it does. onStop unbinds when either flag is true, and onStart binds only
     * when both are false, so a repeated onStart never binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate both the context menu entries and their handlers, so clearing one hides the
     * entry and also makes a stale selection do nothing.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It is saved in the instance state, and onStop saves the playlist only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, setupList or the service connection plays track 0 and then clears the flag.
     * onCreate always starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress that came before the menu existed.
     * onCreateOptionsMenu honours it once refreshItem is found.
     */
    private boolean startProgressPending;
    /**
     * Flipped on each blink tick. It decides whether the current time view is shown or hidden on
     * the next tick.
     */
    private boolean blinkOn = false;
    private View trackInfoView;
    /**
     * The track info dialog reads these fields, not the views, so the dialog can be rebuilt after
     * recreation. onSaveInstanceState writes every one of them, and onCreate reads them back.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrack is the track whose info is being looked up, and pendingTask is the task doing
     * it. Both are set in onPrepareDialog and cleared when the result is shown, the lookup fails,
     * the progress dialog is cancelled, or the screen is destroyed.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * hasNewStatus compares a stream URL against this value, which is restored from the bundle key
     * "LastBad7Html". It is volatile so a write made on another thread is visible to the UI
     * thread.
     */
    volatile String lastStatusHtml;
    /**
     * The last text given to setTrackTitle. The receivers compare it with the no_track string, and
     * it is saved so the title survives recreation.
     */
    private String statusText;
    private Audio317345.CacheStateTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheConnection cacheConnection;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Posts to it
     * therefore run UI work, such as dialog changes requested from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick hides or shows the current time view in turn, so the time blinks while playback is
     * paused. The service connection and the state broadcasts start it on Paused, and stop it on
     * Playing, Stopped and Preparing, making the view visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * On connect it takes the cache service from the binder's weak-style reference, marks it bound
     * and loads the cache data file. On disconnect it only clears the bound flag and
     * cacheConnection, while cacheService keeps its last value.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.loadCache("Audio317345_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and their commas. For example
     * title "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)". With no title,
     * the URL alone is used. A null item gives an empty description, and the result is always
     * passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        String artist;
        String title;
        String album;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so a bare title like "Song" has no trailing "()".
                boolean havePart = hasArtist || hasAlbum || hasYear;
                description = title;
                if (havePart) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.shouldShareUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = url;
                }
            }
        }
        // The description is inserted into the listening_to string resource even when it is empty,
        // so the returned text always contains the resource's own wording.
        return getString(R.string.listening_to, description);
    }

    /**
     * First step of setting a sound once write-settings access is known. It records the request,
     * then either asks for storage permission (with a rationale dialog when the platform suggests
     * one) or, if already granted, sets the sound at once. When permission is requested, the
     * result comes back in onRequestPermissionsResult with the sound type as the request code.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field rather than the argument.
                                // If another request replaced the pending one while the dialog was
                                // open, the newer type is asked for.
                                ActivityCompat.requestPermissions(Audio317345.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button drop the pending request, because no
                            // permission result will arrive to clear it.
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system dialog is shown directly, and
                // onRequestPermissionsResult receives requestCode.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission is already granted. The request type is mapped to its RingtoneManager
            // type, and any unknown type is ignored.
            switch (requestCode) {
                case RINGTONE: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_SOUND: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_SOUND: {
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // The request completed synchronously, so nothing is left pending.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Called with a finished lookup result. It clears the pending lookup at once, then on the
     * handler's thread removes the progress dialog, fills the trackInfo fields and shows the info
     * dialog. A null item would fail inside the posted runnable, so callers must pass the track
     * they looked up.
     */
    private void showTrackInfo(final AudioItem item, final PlaybackResult result) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // A result equal to PlaybackResult.empty() is treated the same as null: the
                    // title only, and no station section.
                    if (result != null && result != PlaybackResult.empty()) {
                        // A non-empty stream title goes below the item title after a blank line,
                        // for example "Radio" + separator + separator + "Now on air". Otherwise
                        // only the item title is shown.
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Station section, one line per fact: online or offline from streamStatus
                        // (non-zero means online), current and unique listeners, peak, max, and
                        // bitrate, each through its string resource.
                        trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never has artist, album or year, so they are blanked and
                    // updateTrackInfoViews hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top, and showingTrackInfo marks
                    // the dialog as open for save and restore.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewStatus(item.url);
                }
            });
        }
    }

    /**
     * Static entry point that forwards to the private instance method. It lets classes holding
     * only a screen reference deliver a lookup result.
     */
    static void showTrackInfo(Audio317345 screen, AudioItem item, PlaybackResult result) {
        screen.showTrackInfo(item, result);
    }

    /**
     * Blanks the fields of the track info dialog and its scroll position, before a new track's
     * details are filled in.
     */
    static void resetTrackInfo(Audio317345 screen) {
        screen.trackInfoTitle = "";
        screen.trackInfoArtist = "";
        screen.trackInfoAlbum = "";
        screen.trackInfoYear = "";
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = "";
        screen.trackInfoScrollY = 0;
    }

    /**
     * The lookup is over, so nothing is pending any more and a save of the instance state does
     * not restart it.
     */
    static void clearPendingTrackInfo(Audio317345 screen) {
        screen.pendingTask = null;
        screen.pendingTrack = null;
    }

    /**
     * Tints the shuffle indicator with the active color for SHUFFLE. For every other mode it
     * restores the plain shuffle icon and uses the inactive color. A layout without the indicator
     * is skipped.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both colors start equal. applyThemeColor recomputes them from the theme or the toolbar
     * swatch, and the indicators read them on every update.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * File and keys for the persistent shuffle and repeat modes. The values are enum names, which
     * getPlaylistMode and getRepeatMode turn back with valueOf.
     */
    private static final String AUDIO_PREFS = "com.mivorio.dev450419.app798359.AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Applies a shuffle mode in four places: the local playlist (shuffled, with the rows
     * refreshed), the service's playlist, the indicator, and the preferences. Shuffling happens
     * only when the mode is SHUFFLE, and switching back to SEQUENTIAL just changes the mode field
     * on both lists.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                // The rows show the playlist's order, so they must be redrawn after a shuffle.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service list is shuffled when there is no local playlist, or when
                // hasSameOrder reports that its order differs from the local one. When it already
                // has the local list's fresh order, it is not shuffled a second time.
                if (playlist != null ? !svcList.hasSameOrder(playlist) : true) {
                    svcList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after, such as the
                // next indicator tap, already sees the new mode.
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast. Indicator taps pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the repeat icon and tint. ONE_TRACK uses the repeat-one icon in the active color,
     * ALL_TRACKS the plain repeat icon in the active color, and OFF or any other value the plain
     * icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeat) {
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, persists
     * the enum name and shows the optional toast. Each target is skipped when it is null, but the
     * preference is always written.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     * Dismissal without a button goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playback is
     * running and the service is playing this screen's playlist, so another screen's playback
     * leaves the play button showing here. Missing buttons are looked up lazily and skipped if
     * absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True when the URL differs from the last stored status value. A null URL is never new, and a
     * null stored value makes any non-null URL new.
     */
    private boolean hasNewStatus(String url) {
        return url != null && !url.equals(lastStatusHtml);
    }

    /**
     * Asks the user before opening the system screen that grants this package write-settings
     * access. The answer returns to onActivityResult under REQUEST_WRITE_SETTINGS, which continues
     * with the storage permission step using the stored request.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this one package
                                // instead of the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev450419.app798359"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is reused, and each message replaces its text, so quick repeated taps update a
     * single toast.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private int toolbarColor;
    /**
     * Colors the music controls. A swatch of -1 takes the toolbar theme's text color, and any
     * other value is used as the active color. The inactive color is then derived from the theme
     * and the active color. Buttons and time or title labels get the active color, and the shuffle
     * and repeat indicators get the inactive color until their update methods recolor them.
     */
    private void applyThemeColor(int swatchColor) {
        // With -1 and no resolvable toolbar theme (resource id 0), activeColor keeps its previous
        // value.
        if (swatchColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = swatchColor;
        }
        // If the theme cannot be resolved, inactive simply equals active.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService after checks, each of which shows a long toast on
     * failure: external storage is mounted, a playlist exists, the index is valid and has an item,
     * the item is not a live stream, and a ringtone is not requested on a device without
     * telephony.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused for all three
                    // sound types.
                    if (item.streamType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder for locating the file,
                        // and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev450419.app798359.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev450419.app798359.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev450419.app798359.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its user-visible name. Any other type throws
     * IllegalArgumentException. The callers in this class pass only the three types handled here.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Looks the view up once and reuses it. onStop leaves this reference alone, unlike titleView
     * and seekBar.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of one row. It selects the index locally, reads the row's item from the
     * adapter, and, when the service exists, gives it this playlist from position 0 without
     * resuming, then sends the play action with the index. If the service is not bound yet, it
     * binds, and the connection then refreshes the seek bar. Without a service, nothing plays.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter alAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (alAdapter != null) {
            item = alAdapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev450419.app798359.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar set the title from
                // the service's now-playing text.
                titleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Lazily finds the current time label. The blink controller toggles this same view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The text is remembered in statusText even when no title view exists, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A fresh playlist
     * carrying path, modes and class name is handed over through the manager's static setter
     * before the intent goes out. The manager saves after expanding. The outcome comes back as
     * PLAYLIST_EXPANDED or ERROR, both of which hide the refresh progress shown here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio317345_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistPath = "Audio317345/playlist_798359_450419_317345";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The playlist travels through a static slot rather than the intent. The receiver later
        // reads the finished one back with getCurrentPlaylist.
        Audio317345_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILES_RES_ID", R.array.Audio317345_track_files);
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio317345_track_titles);
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio317345_track_descriptions);
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio317345_track_types);
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME", "Audio317345_playlist.json");
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Binds the playlist to the list. The adapter is created only once, and later calls just swap
     * its playlist. The scroll position saved by savePosition is restored. A pending autoplay
     * starts track 0 only when the service is stopped, or is paused on a different playlist.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(
                        this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio317345);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter alAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (alAdapter != null) {
                    alAdapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own file, separate from AUDIO_PREFS. It holds the
            // scroll index and the player state saved in savePosition.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt(PLAYLIST_POSITION_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean serviceHasThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, if the service is paused on this same playlist, nothing is started,
                // so the user's paused track is kept, but the pending flag is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisList)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws for a string that is not a
     * RepeatMode name, so only setRepeatMode's name() values may be stored. The fallback to the
     * playlist, then the service, then OFF applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same pattern for the shuffle mode, defaulting to SEQUENTIAL. The stored string must be a
     * PlaylistMode name, or valueOf throws.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString(KEY_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaylistMode();
                } else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Preference key for the first fully visible row, written in savePosition and read in
     * setupList.
     */
    private static final String PLAYLIST_POSITION_KEY = "listIndex";
    private int rotation = -1;
    /**
     * Saves the scroll position and, when a playlist exists, its player state name and current
     * index to the activity's own preferences. Nothing is written before the layout manager
     * exists.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // When no row is fully visible, the result is NO_POSITION, stored as 0 so the restore
            // scrolls to the top.
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_POSITION_KEY, currentPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean sFirstLaunch = true;

    /**
     * True only when the service exists, a local playlist exists, and the service holds the same
     * playlist. The seek bar, the buttons and every service broadcast are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (M), write-settings access needs no runtime grant, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE,
     * which devices without a phone radio report, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean retainingConfig;
    /**
     * Saving here means the scroll position is stored whenever the screen leaves the foreground,
     * including before a rotation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows refresh progress by expanding the refresh action view. Before the menu exists, it only
     * sets startProgressPending, which onCreateOptionsMenu acts on.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a hide that comes before the menu exists cancels an
     * earlier show request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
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

    /**
     * A background of -1 means no swatch, so the controls keep their background. The foreground
     * value goes to applyThemeColor, where -1 likewise means falling back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackground, int swatchForeground) {
        if (swatchBackground != -1) {
            toolbarColor = swatchBackground;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchForeground);
    }

    /**
     * Refreshes the seek bar from the service. It is enabled only while the service plays this
     * playlist. When prepared, max is the duration, the position and both time labels are set (-1
     * is shown as "0:00"), and progressUpdater ticks every second while playing. The change
     * listener is replaced each time, and the play/pause buttons follow the service state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        // Only set when the cached title view was cleared, for example by
                        // playTrackAt or onStop, so an existing title is not overwritten on every
                        // refresh.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service is told to seek only when it plays this
                        // playlist, but the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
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
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the seek bar and time label once a second. It reposts itself only while the service is
     * playing, so the loop ends on pause or stop. onStop nulls seekBar, which also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Hands the current playlist to the manager's static slot and asks it to save to the JSON
     * file. Completion is broadcast as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.action.SAVE",
                null, this, Audio317345_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME", "Audio317345_playlist.json");
        Audio317345_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the playing track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service list is equal to the local playlist, only the player state is copied.
        // Otherwise a service list that is not the same playlist returns early without handing
        // anything over. If it is the same, the playing track's index is carried into the new list
        // before the service gets it from position 0. In both callers, the local playlist field
        // has already been set to newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.getUrlKey();
                if (!svcList.isEqualTo(playlist)) {
                    if (!svcList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = svcList.getCurrentIndex();
                    // The service's own index is trusted only when its item is still the playing
                    // one. For example, if index 3 now holds another track, the playing item is
                    // searched in the new list by identity and then by URL, and -1 results if
                    // neither matches.
                    if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices are ignored. A valid row tap starts playback through playTrackAt.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * On connect it stores the service, refreshes the seek bar, and starts the blink if the
     * service is paused. An empty or missing service playlist receives this screen's playlist. If
     * the service already holds the same playlist, the screen adopts the service's instance so
     * both share one object. A pending autoplay plays track 0, and the indicators are refreshed
     * from preferences.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist svcList = audioService.getPlaylist();
                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(svcList)) {
                    // From here on, local changes such as selection or shuffle act directly on the
                    // list the service plays from.
                    playlist = svcList;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcList);
                    }
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Binds to the service with the START action unless a bind exists or is in progress, and
     * registers the three receivers. Each receiver is registered only while its field is null, and
     * onStop nulls it after unregistering, so registrations never pile up across start/stop
     * cycles.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev450419.app798359.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev450419.app798359.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev450419.app798359.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev450419.app798359.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev450419.app798359.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev450419.app798359.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev450419.app798359.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev450419.app798359.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev450419.app798359.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
     * task, unbinds, and unregisters all three receivers. The cached title view and seek bar are
     * dropped so they are looked up again, which also ends the progress loop, and the refresh
     * progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio317345_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // the flags guard it. A bind still in progress also counts.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    private AudioService audioService;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio317345_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad refresh happens only for an expandable playlist when the screen comes back from
        // being stopped.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A running info lookup is cancelled so it cannot deliver a result to a destroyed screen. The
     * service reference is dropped too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Dispatches the control buttons. Play, pause and stop send service actions. Prev and next go
     * to the service only while it plays this playlist, and otherwise just move the local
     * selection. Shuffle toggles between the two modes, and repeat cycles through its three modes,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist the play action asks for index 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev450419.app798359.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev450419.app798359.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When another playlist is playing, prev and next change only which row is
                // selected here, and nothing is played.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. For example,
                // two taps from OFF give ALL_TRACKS.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a row's menu. Each entry's group is its action and its item id is the track index,
     * which lets onContextItemSelected recover both. The info entry needs an item. The ringtone
     * entry also needs telephony. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Keeps the share action always visible with its icon, or removes it. The refresh item is kept
     * only when needRefreshAction is set, and it shows progress now if a show was requested before
     * the menu existed. Dropping it sets refreshItem to null, so later show/hide calls only record
     * the pending flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = null;
        if (shareVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The info dialog inflates its layout and keeps trackInfoView, which updateTrackInfoViews and
     * onSaveInstanceState read. OK and cancel both clear showingTrackInfo. The progress dialog is
     * indeterminate, and cancelling it cancels the pending lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task was pending. Otherwise the plain
                        // cancel just dismisses it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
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

    /**
     * Fills the track info dialog's views from the trackInfo fields, while the dialog is meant to
     * be showing and its view exists. Each section's heading, divider and text are shown together
     * when the value is non-empty, and hidden together otherwise. This way a null and an empty
     * string look the same.
     */
    static void updateTrackInfoViews(final Audio317345 screen) {
        View trackInfoView = screen.trackInfoView;
        if (screen.showingTrackInfo && trackInfoView != null) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // A missing or empty title shows the track_has_no_title string instead of a blank
                // line.
                if (screen.trackInfoTitle != null && screen.trackInfoTitle.length() > 0) {
                    tv.setText(screen.trackInfoTitle);
                } else {
                    tv.setText(screen.getString(R.string.track_has_no_title));
                }
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (screen.trackInfoArtist != null && screen.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(screen.trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (screen.trackInfoAlbum != null && screen.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(screen.trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (screen.trackInfoYear != null && screen.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(screen.trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (screen.trackInfoShoutcast != null && screen.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(screen.trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (screen.trackInfoDescription != null && screen.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(screen.trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the new text is laid out.
                        // Scrolling earlier would be limited to the old, shorter content.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, screen.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The info dialog is refreshed from the fields each time it is shown. For the progress dialog,
     * the matching lookup for pendingTrack starts. A live stream with a new status fetches stream
     * info, and one whose status is unchanged is shown directly. An asset file is read through
     * AssetInfoTask, and any other track through FileInfoTask. With no pending track, the progress
     * dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                updateTrackInfoViews(this);
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrack != null) {
                    final AudioItem track = pendingTrack;
                    if (track.streamType.isLive()) {
                        if (hasNewStatus(track.url)) {
                            StreamInfoTask.ResultListener listener = new Audio317345_StreamInfoListener(this, track);
                            StreamInfoTask metadataTask = new StreamInfoTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[] { track.url });
                        } else {
                            // The status is not fetched again, and the dialog shows only the item's
                            // own title and description.
                            handler.post(new Audio317345_ShowTrackInfoRunnable(this, track));
                        }
                    } else {
                        TrackInfoListener listener = new Audio317345_TrackInfoListener(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);
                            pendingTask = infoTask;
                            String trackPath = null;
                            String prefix = null;
                            try {
                                trackPath = track.url;
                                // The playlist is still null while a recreated screen waits for it.
                                prefix = playlist != null ? playlist.folder : null;
                                if (prefix != null && !"".equals(prefix)) {
                                    // The playlist folder prefixes asset paths. For example,
                                    // folder "music" and url "a.mp3" open "music/a.mp3", while an
                                    // empty or missing folder opens "a.mp3".
                                    trackPath = prefix + "/" + trackPath;
                                }
                                infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackPath) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio317345_TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            FileInfoTask infoTask = new FileInfoTask(listener);
                            pendingTask = infoTask;
                            infoTask.execute(new String[] { track.url });
                        }
                    }
                } else {
                    if (handler != null) {
                        // The removal is posted, so it runs after this prepare call has returned.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The item id is the track index and the group id is the action. An id of -1 goes to the base
     * class. Each known action reports the item handled even when its checks stop it. An unknown
     * group is passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemHandled;
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            final int contextType = item.getGroupId();
            switch (contextType) {
                case CONTEXT_RINGTONE:
                    if (ringtoneAllowed) {
                        // Setting a sound needs write-settings access first. With it, the storage
                        // step runs at once. Without it, the settings screen is opened, and
                        // onActivityResult continues the chain.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(RINGTONE, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_SHARE:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(trackIndex);
                            if (sharedItem != null) {
                                String info = describeTrack(sharedItem);
                                if (info.length() == 0) {
                                    info = getString(R.string.listening_to, NavigationIndexer.getTitle(this, activityIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, info);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(trackIndex);
                        if (infoItem != null) {
                            infoItem.streamType.isLive();
                            pendingTrack = infoItem;
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the lookup for the pendingTrack just set.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Only downloadable, non-live items are cached. A bound cache service is called
                // directly, and otherwise the service is started with a DOWNLOAD intent. The third
                // argument and AUTOPLAY are true here, and false for CONTEXT_CACHE_AS_POD.
                case CONTEXT_CACHE:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            if (cacheItem.isDownloadable()) {
                                if (!cacheItem.streamType.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(cacheItem.url, false, true);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev450419.app798359.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev450419.app798359.extra.FROM_URI", cacheItem.url);
                                        cacheIntent.putExtra("com.mivorio.dev450419.app798359.extra.AUTOPLAY", true);
                                        startService(cacheIntent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_PLAY:
                    playTrackAt(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Playing a cached track goes through the same path as a normal play.
                case CONTEXT_CACHE_PLAY:
                    playTrackAt(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_CACHE_CANCEL:
                    // Cancelling needs the bound cache service, because no intent fallback exists
                    // for it.
                    if (playlist != null &&
                            cacheService != null) {
                        final AudioItem cancelItem = playlist.getItem(trackIndex);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.url);
                        }
                    }
                    break;
                case CONTEXT_CACHE_AS_POD:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            if (cacheItem.isDownloadable()) {
                                if (!cacheItem.streamType.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(cacheItem.url, false, false);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev450419.app798359.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev450419.app798359.extra.FROM_URI", cacheItem.url);
                                        cacheIntent.putExtra("com.mivorio.dev450419.app798359.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Deleting uses the bound service when available, and otherwise a DELETE intent
                // with the URL.
                case CONTEXT_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(trackIndex);
                        if (cacheItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(cacheItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev450419.app798359.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev450419.app798359.extra.FROM_URI", cacheItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Stop and pause act only on the row that is current in the playlist the service
                // is playing. Any other row is ignored.
                case CONTEXT_STOP:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_PAUSE:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // For the playing row, the service seeks to 0 and any cached progress is zeroed.
                // For other rows, only cached progress can be reset, which needs the bound cache
                // service. The rows are redrawn only if something changed, and nothing happens
                // without the audio service.
                case CONTEXT_RESET_PROGRESS:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean progressChanged = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                                }
                                progressChanged = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                                progressChanged = true;
                            }
                            if (progressChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            itemHandled = true;
        } else {
            itemHandled = super.onContextItemSelected(item);
        }
        return itemHandled;
    }

    /**
     * Refresh saves the scroll position and re-expands the playlist. Share builds text from the
     * service's now-playing title plus the URL, or else from the local current item, or else from
     * the screen title. The shuffle entries apply their mode but report unhandled, and the repeat
     * entries apply only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePosition();
                startPlaylistExpand();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title, although the
                    // URL can still be added.
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareMessage = describeTrack(playlist.getCurrentItem());
                    }
                }
                // If neither the service nor the playlist gave text, the shared text names this
                // screen's navigation title.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, NavigationIndexer.getTitle(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;
            default:
                itemHandled = false;
                break;
        }
        // Anything not handled here, including the shuffle entries, is passed to the base class.
        return itemHandled ? itemHandled : super.onOptionsItemSelected(item);
    }

    /**
     * Checks the sub-menu entries that match the stored shuffle and repeat modes, so the menu
     * reflects preferences even before a playlist loads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleIdentifier = getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = shuffleSubMenu.findItem(shuffleIdentifier);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatIdentifier = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatIdentifier = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatIdentifier = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatIdentifier = R.id.repeat_mode_off;
                        break;
                }
                item = repeatSubMenu.findItem(repeatIdentifier);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the music controls, wires the click listeners and sets up the list. It then
     * restores saved state and obtains the playlist: it asks the manager to load it when it is
     * expandable, builds it from resource arrays otherwise, or only restores flags when the
     * manager is already loading. Finally it routes volume keys to music playback and applies the
     * theme colors.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio317345_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the RecyclerView's own size, which lets it skip a full relayout
        // on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityIndex == -1) {
            activityIndex = NavigationIndexer.getIndex(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastStatusHtml = bundle.getString("LastBad7Html");
            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A track info dialog open or pending at save time affects the maximum age below.
            restoringTrackInfo = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        autoPlayPending = false;
        // When the manager is already loading, for example after recreation, no second load
        // starts. The result reaches PlaylistManagerReceiver once onStart registers it.
        if (!Audio317345_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio317345_track_types, R.array.Audio317345_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day-old saved playlist is reloaded unless track info is being shown.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                // 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
                Intent intent = new Intent("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.action.LOAD",
                        null, this, Audio317345_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.FILENAME", "Audio317345_playlist.json");
                intent.putExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays and bound at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistPath = "Audio317345/playlist_798359_450419_317345";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Audio317345_track_files,
                        R.array.Audio317345_track_titles,
                        R.array.Audio317345_track_descriptions,
                        R.array.Audio317345_track_types);
                filled.loadMode = Playlist.LoadMode.AUTOMATIC;
                filled.playlistMode = getPlaylistMode();
                filled.repeatMode = getRepeatMode();
                filled.activityClassName = getClass().getName();
                playlist = filled.build();
                setupList();
            }
        } else {
            if (bundle == null) {
                // A fresh start with a load already running gets no flags from a bundle, so they
                // are recomputed from the resources.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio317345_track_types, R.array.Audio317345_track_files);
            }
            if (Audio317345_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.init();
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Initial colors come from the theme. onToolbarSwatchReady may recolor the controls later.
        applyThemeColor(-1);
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is stored, the
     * chain continues with the storage step. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request code is the sound type, and the track comes from pendingTrackIndex. A denial or
     * empty result sets nothing. The pending request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retention. onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup track so a recreated screen has the track to look up again. While
     * the info dialog is open, the live scroll offset is captured from its view. The remaining
     * trackInfo fields, menu flags and title text are saved under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastStatusHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Background pass that reconciles the cache records with the playlist. Downloaded entries are
     * marked not cached when caching is off or their file is gone. With auto download on, queued
     * items are downloaded. PLAYING or STREAMING marks on other tracks are reset to STOPPED, and
     * the playing track's state is set from the service. The activity field must be set before
     * execute, because it is used without a null check.
     */
    final class CacheStateTask extends AsyncTask {
        Audio317345 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playlistSelected = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the rows are compared with an empty item
                    // instead of null, so no row counts as selected.
                    AudioItem currentItem = playlistSelected ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so cancel(true) in onStop ends
                    // the pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isSelected = item.isSameAs(currentItem);
                            CacheItem cacheItem;
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry stays valid only while caching is
                                    // enabled, the URI is non-empty and the file at the cache
                                    // service's path exists.
                                    boolean isValid = cachingEnabled && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (!isValid) {
                                        activity.cacheService.setCached(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                final CacheItem.State state = cacheItem.state;
                                // Auto download applies only to QUEUED items that are downloadable
                                // and not live.
                                if (autoDownload && state == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                    if (!playlistSelected || !isSelected) {
                                        activity.cacheService.setState(uri, CacheItem.State.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. A stopped service leaves it
                            // as it is.
                            if (playlistSelected && isSelected) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.State.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.State.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.State.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the validity of downloaded files is checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (!activity.cacheService.hasItem(uri)) {
                                continue;
                            }
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (!cacheItem.downloaded) {
                                continue;
                            }
                            boolean isValid = cachingEnabled && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                            if (!isValid) {
                                activity.cacheService.setCached(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's playlist. Now-playing text
     * becomes the title, with empty text replaced by no_track. State changes update the seek bar,
     * buttons, blink and title, then redraw the rows. A position change moves the seek bar, and an
     * error message becomes the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev450419.app798359.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // While the service is stopped, incoming text blanks the title unless it
                        // already shows no_track. For example, a stopped service and a title of
                        // "Song" give "".
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev450419.app798359.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev450419.app798359.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state extra is missing or is not a PlaybackState
                    // name, so the service must send the enum name.
                    AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(state);
                    switch (serviceState) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Stopping clears a real title but leaves the no_track placeholder in
                            // place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev450419.app798359.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev450419.app798359.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev450419.app798359.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, takes the stored modes, is synced into the service, is bound to the list and is handed
     * to the service when it was selected. Loading also saves it and restarts the seek bar and
     * blink. NOT_LOADED triggers an expand, and an expand error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // list with the previous local one. A service without a playlist counts as
                // selected.
                final boolean playlistSelected = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio317345_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so it is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playlistSelected = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio317345_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshItem();
            } else if ("com.mivorio.dev450419.app798359.Audio317345.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev450419.app798359.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING hides the progress, and other statuses change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev450419.app798359.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev450419.app798359.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
