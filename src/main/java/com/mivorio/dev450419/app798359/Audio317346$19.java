package com.mivorio.dev450419.app798359;

import android.widget.Toast;

// Reports that the track info couldn't be fetched
final class Audio317346$19 implements Runnable {

	/*
	 * Closes the fetching dialog and shows an error toast.
	 */
	@Override
	public final void run() {
		// The fetching dialog is dismissed before the error toast appears.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	Audio317346$19(Audio317346 paramAudio317346) { outer = paramAudio317346; }
	final Audio317346 outer;
}
