/*
 * Plays a Playlist's tracks with one reused MediaPlayer and reports each change by broadcasts to
 * the app's own package. Commands arrive as intents. Play, previous and next end in playCurrent,
 * which resets the player, loads the track from the assets or its URL, and prepares it
 * asynchronously, so playback starts only in onPrepared. onCompletion advances through the
 * playlist and onError stops it. setState keeps the service's state and the playlist's playerState
 * in step and broadcasts the state with the current item.
 */
package com.mivorio.dev450419.app798359;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the screens' playlists with the framework MediaPlayer. The screens bind to it for its
 * getters, send it the play/pause/stop/previous/next actions with startService, and follow it
 * through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.mivorio.dev450419.app798359.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev450419.app798359.broadcast.";
    private static final String EXTRA = "com.mivorio.dev450419.app798359.extra.";

    /** Position in milliseconds where the next track starts when resume playback is on. */
    public int startPosition;
    /**
     * Set through setResumePlayback; only when it is on does onPrepared seek to startPosition.
     */
    private boolean resumePlayback;
    private int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next reset; the position, duration and seek calls check
     * it because the player can't answer them before it is prepared.
     */
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            // Any action intent may carry a player type; without one the earlier value is kept,
            // and it goes out with each state broadcast.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            } else if (action.equals(getPauseAction())) {
                // Pausing acts only while playing; a pause during Preparing or Stopped is ignored.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPreviousAction())) {
                if ((playlist != null) && (playlist.size() > 0)) {
                    // previous moves the index, and the track then starts from scratch whatever
                    // the state was.
                    playlist.previous();
                    playCurrent();
                }
            } else if (action.equals(getNextAction())) {
                // next with MANUAL answers whether there is a track to move to; when it says no,
                // playback is left as it was.
                if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    playCurrent();
                }
            }
        }
        // START_NOT_STICKY: after the system kills the service it isn't recreated unless new
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /** A paused current track resumes; any other index (or none, -1: the first) starts anew. */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        // An index of -1, or one past the end, becomes 0, the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Resuming needs all three conditions: paused, the same index, and the same track at that
        // index; a playlist that changed under the same index starts over instead.
        if ((state == PlaybackState.Paused) && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        // reset puts the player back to idle, which setDataSource requires whatever the player was
        // doing.
        player.reset();
        prepared = false;
        currentItem = item;
        streaming = !item.isAsset();
        try {
            if (item.isAsset()) {
                // Asset URLs are relative to the playlist's folder: folder music and url a.mp3
                // open music/a.mp3 from the assets.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failing asset open or data source stops playback and broadcasts ERROR with the
            // track's title.
            fail();
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        setState(PlaybackState.Stopped);
    }

    private void fail() {
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.playback_error, currentItem.title));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before seeking because seekTo does nothing while it is false.
        prepared = true;
        if (resumePlayback && (startPosition > 0)) {
            seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The playlist picks the next track under its repeat mode; at the end of it playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With COMPLETED the playlist applies its repeat mode; false means the list has ended.
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or the "no track" text while nothing is loaded. */
    public String getNowPlayingText() {
        // While stopped, even with a current item, the no-track text is returned.
        if ((state != PlaybackState.Stopped) && (currentItem != null) && (currentItem.title != null)) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** In milliseconds; -1 while no track is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 while no track is prepared or its length is unknown. */
    public int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        // A reported length of 0 or less becomes -1.
        return (duration > 0) ? duration : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track is played from its URL rather than from the app's assets. */
    public boolean isStreaming() {
        // Stopping ends streaming at once, even though the flag itself is only reassigned by
        // playCurrent.
        return streaming && (state != PlaybackState.Stopped);
    }
}
