package com.mivorio.dev450419.app798359;

/**
 * Replaces the fetching dialog with the track info dialog, showing the track's metadata. Fields are
 * filled and refreshed before showingTrackInfo is set and the dialog opens.
 */
final class Audio317347_TrackInfoListener implements TrackInfoListener {
    final Audio317347 owner;
    final AudioItem item;
    Audio317347_TrackInfoListener(Audio317347 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(Audio317347.GETTING_TRACK_INFO_DIALOG_ID);
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfoView();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackInfo();
        owner.showDialog(Audio317347.TRACK_INFO_DIALOG_ID);
    }
}
