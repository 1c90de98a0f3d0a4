/*
 * Posted when a track's info can't be read. It drops the progress dialog and shows a long toast
 * with a fixed error message. The track info fields stay as they were.
 */
package com.mivorio.dev450419.app798359;

import android.widget.Toast;

// Reports that the track info couldn't be fetched
final class Audio317345_TrackInfoErrorRunnable implements Runnable {

	/*
	 * Closes the fetching dialog and shows an error toast.
	 */
	@Override
	public final void run() {
		// The fetching dialog is dismissed before the error toast appears.
		outer.removeDialog(Audio317345.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	Audio317345_TrackInfoErrorRunnable(Audio317345 outer) { this.outer = outer; }
	final Audio317345 outer;
}
