package com.mivorio.dev450419.app798359;

// Shows the track info dialog with only the item's own details
final class Audio317346$18 implements Runnable {

	/*
	 * Shows the track info dialog using just the title and description
	 * of the item.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);

		Audio317346.resetTrackInfo(outer);
		
		// Here refreshTrackInfo runs right after the reset, before the fields are filled and
		// before showingTrackInfo is set.
		Audio317346.refreshTrackInfo(outer);

		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		// Only title and description come from the item; every other field is blank.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;

		Audio317346.updateTrackInfoViews(outer);
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
	
	Audio317346$18(Audio317346 paramAudio317346, AudioItem paramAudioItem) { outer = paramAudio317346; track = paramAudioItem; }
	final Audio317346 outer;
	final AudioItem track;
}
