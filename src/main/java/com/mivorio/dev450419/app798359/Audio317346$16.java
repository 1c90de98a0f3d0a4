package com.mivorio.dev450419.app798359;

// Listener for StreamInfoTask results
final class Audio317346$16 implements StreamInfoTask.ResultListener {
	/*
	 * Callback method called by StreamInfoTask when it finishes
	 */
	@Override
	public final void onResult(PlaybackResult result) {
		Audio317346.showTrackInfo(outer, track, result);
	}
	/*
	 * Callback method called by StreamInfoTask on an error. Keeps the
	 * response text for codes -3 and -1.
	 */
	@Override
	public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 store the response text; any other code leaves lastBadHtml holding
        // its earlier value.
        switch (responseCode) {
        
        case -3:
        case -1:
            outer.lastBadHtml = html;
            break;
        
        default:
            break;
        }
	}
	
	/**
	 * Holds the outer activity and the track so the result can be shown for this exact item.
	 */
	Audio317346$16(Audio317346 paramAudio317346, AudioItem paramAudioItem) { outer = paramAudio317346; track = paramAudioItem; }
	final Audio317346 outer;
	final AudioItem track;
}
