/*
 * Receives a StreamInfoTask's outcome for one track of the outer screen. A result is passed
 * straight to the screen's showTrackInfo together with the track. An error shows nothing; it only
 * records the page text, and only for the two response codes handled below.
 */
package com.mivorio.dev450419.app798359;

// Listener for StreamInfoTask results
final class Audio317346_StreamInfoListener implements StreamInfoTask.ResultListener {
	/*
	 * Callback method called by StreamInfoTask when it finishes
	 */
	@Override
	public final void onResult(PlaybackResult result) {
		// The outer screen decides how the result is shown; this listener keeps no state of its
		// own.
		Audio317346.showTrackInfo(outer, track, result);
	}
	/*
	 * Callback method called by StreamInfoTask on an error. Keeps the
	 * response text for ERROR_HTTP and ERROR_NOT_STATUS_PAGE.
	 */
	@Override
	public final void onError(String html, int responseCode) {
        // Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE store the response text; any other code leaves
        // lastBadHtml holding its earlier value.
        switch (responseCode) {
        
        case StreamInfoTask.ERROR_HTTP:
        case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
            outer.lastBadHtml = html;
            break;
        
        default:
            break;
        }
	}
	
	/**
	 * Holds the outer activity and the track so the result can be shown for this exact item.
	 */
	Audio317346_StreamInfoListener(Audio317346 outer, AudioItem track) { this.outer = outer; this.track = track; }
	final Audio317346 outer;
	final AudioItem track;
}
