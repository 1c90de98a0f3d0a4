/*
 * Fills the outer screen's track info from a fetched TrackInfo and opens the info dialog. The
 * title and description always come from the item the listener was built with. Artist, album and
 * year come from the result when there is one. The views are refreshed and showingTrackInfo is set
 * before the pending info is cleared and the dialog is shown.
 */
package com.mivorio.dev450419.app798359;

// Listener for track info results
final class Audio317346_TrackInfoListener implements TrackInfoListener {

	/*
	 * Callback method called when the track info has been fetched
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The fetching dialog is removed before the track info dialog is opened.
		outer.removeDialog(Audio317346.DIALOG_GETTING_TRACK_INFO);

		// Old fields are reset first, so a null trackInfo shows blank artist, album and year
		// rather than an earlier track's values.
		Audio317346.resetTrackInfo(outer);
		
		outer.trackInfoTitle = track.title;

		// Assign the results from the track info or just blanks
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		// Shoutcast is always blank on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;

		Audio317346.updateTrackInfoViews(outer);
		
		outer.showingTrackInfo = true;

		Audio317346.clearPendingTrackInfo(outer);

		outer.showDialog(Audio317346.DIALOG_TRACK_INFO);
	}
	
	Audio317346_TrackInfoListener(Audio317346 outer, AudioItem track) { this.outer = outer; this.track = track; }
	final Audio317346 outer;
	final AudioItem track;
}
