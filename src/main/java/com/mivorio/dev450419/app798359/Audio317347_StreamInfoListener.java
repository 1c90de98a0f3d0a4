package com.mivorio.dev450419.app798359;

/**
 * Passes results on to the owner. Errors only record the HTML, and nothing is shown to the user.
 */
final class Audio317347_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio317347 owner;
    final AudioItem item;
    Audio317347_StreamInfoListener(Audio317347 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(PlaybackResult result) {
        owner.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String html, int which) {
        switch (which) {
        // Only codes -3 and -1 keep the HTML. Other codes are ignored.
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
