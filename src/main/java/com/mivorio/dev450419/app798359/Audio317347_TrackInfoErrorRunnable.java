package com.mivorio.dev450419.app798359;

import android.widget.Toast;

/**
 * Closes the fetching dialog before the toast, so it does not stay open after a failure.
 */
final class Audio317347_TrackInfoErrorRunnable implements Runnable {
    final Audio317347 owner;
    Audio317347_TrackInfoErrorRunnable(Audio317347 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(Audio317347.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
