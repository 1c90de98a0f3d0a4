/*
 * Ends a failed track info fetch on the outer screen: the fetching dialog is removed and a long
 * toast reports that the info couldn't be got.
 */
package com.mivorio.dev450419.app798359;

import android.widget.Toast;

// Reports that the track info couldn't be fetched
final class Audio317346_TrackInfoErrorRunnable implements Runnable {

	/*
	 * Closes the fetching dialog and shows an error toast.
	 */
	@Override
	public final void run() {
		// The fetching dialog is dismissed before the error toast appears.
		outer.removeDialog(Audio317346.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	Audio317346_TrackInfoErrorRunnable(Audio317346 outer) { this.outer = outer; }
	final Audio317346 outer;
}
