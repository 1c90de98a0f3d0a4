/*
 * Swaps the fetching dialog for the track info dialog, using only the item's title and description
 * and blanking the other track fields.
 */
package com.mivorio.dev450419.app798359;

final class Audio317347_ShowTrackInfoRunnable implements Runnable {
    final Audio317347 owner;
    final AudioItem item;
    Audio317347_ShowTrackInfoRunnable(Audio317347 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(Audio317347.GETTING_TRACK_INFO_DIALOG_ID);
        owner.hideRefreshAction();
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        // Blanking these fields keeps values from an earlier track out of the view.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfoView();
        // Set after populating the view and before the dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio317347.TRACK_INFO_DIALOG_ID);
    }
}
