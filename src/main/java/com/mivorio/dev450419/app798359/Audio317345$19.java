package com.mivorio.dev450419.app798359;

import android.widget.Toast;

// Reports that the track info couldn't be fetched
final class Audio317345$19 implements Runnable {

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
	Audio317345$19(Audio317345 paramAudio317345) { outer = paramAudio317345; }
	final Audio317345 outer;
}
