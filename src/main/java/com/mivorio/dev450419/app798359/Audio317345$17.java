package com.mivorio.dev450419.app798359;

// Listener for track info results
final class Audio317345$17 implements TrackInfoListener {

	/*
	 * Callback method called when the track info has been fetched
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The fetching dialog is removed before the track info dialog, dialog 2, is opened.
		outer.removeDialog(3);

		// Old fields are reset first, so a null trackInfo shows blank artist, album and year
		// rather than an earlier track's values.
		Audio317345.resetTrackInfo(outer);
		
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

		Audio317345.updateTrackInfoViews(outer);
		
		outer.showingTrackInfo = true;

		Audio317345.refreshTrackInfo(outer);

		outer.showDialog(2);
	}
	
	Audio317345$17(Audio317345 paramAudio317345, AudioItem paramAudioItem) { outer = paramAudio317345; track = paramAudioItem; }
	final Audio317345 outer;
	final AudioItem track;
}
