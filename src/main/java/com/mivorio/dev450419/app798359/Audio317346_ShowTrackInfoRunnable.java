/*
 * Shows the track info dialog for an item from the item's own title and description alone, with
 * artist, album, year and Shoutcast left blank. It swaps the fetching dialog for the info dialog
 * on the outer screen. Before that it resets and clears the screen's pending info, fills the
 * screen's fields, refreshes the views, and only then marks the info as showing.
 */
package com.mivorio.dev450419.app798359;

// Shows the track info dialog with only the item's own details
final class Audio317346_ShowTrackInfoRunnable implements Runnable {

	/*
	 * Shows the track info dialog using just the title and description
	 * of the item.
	 */
	@Override
	public final void run() {
		outer.removeDialog(Audio317346.DIALOG_GETTING_TRACK_INFO);

		Audio317346.resetTrackInfo(outer);
		
		// Here clearPendingTrackInfo runs right after the reset, before the fields are filled and
		// before showingTrackInfo is set.
		Audio317346.clearPendingTrackInfo(outer);

		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		// Only title and description come from the item; every other field is blank.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;

		// The views are refreshed from the fields just set, so the dialog opened below shows this
		// item's values.
		Audio317346.updateTrackInfoViews(outer);
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(Audio317346.DIALOG_TRACK_INFO);
	}
	
	Audio317346_ShowTrackInfoRunnable(Audio317346 outer, AudioItem track) { this.outer = outer; this.track = track; }
	final Audio317346 outer;
	final AudioItem track;
}
