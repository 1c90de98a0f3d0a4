package com.mivorio.dev450419.app798359;

// Shows the track info dialog with only the item's own details
final class Audio317345$18 implements Runnable {

	/*
	 * Shows the track info dialog using just the title and description
	 * of the item.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);

		Audio317345.resetTrackInfo(outer);
		
		// Here refreshTrackInfo runs right after the reset, before the fields are filled and
		// before showingTrackInfo is set.
		Audio317345.refreshTrackInfo(outer);

		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		// Only title and description come from the item; every other field is blank.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;

		Audio317345.updateTrackInfoViews(outer);
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
	
	Audio317345$18(Audio317345 paramAudio317345, AudioItem paramAudioItem) { outer = paramAudio317345; track = paramAudioItem; }
	final Audio317345 outer;
	final AudioItem track;
}
