/*
 * Connects one AudioItem to a stream info request: a result goes with that item to the owner's
 * showTrackInfo, and an error page's HTML may be kept in lastBadHtml.
 */
package com.mivorio.dev450419.app798359;

final class Audio317347_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio317347 owner;
    final AudioItem item;
    Audio317347_StreamInfoListener(Audio317347 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(PlaybackResult result) {
        // The item comes from construction, so each result is shown for the track the listener was
        // made for.
        owner.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String html, int code) {
        switch (code) {
        // Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the HTML. Other codes are ignored.
        case StreamInfoTask.ERROR_HTTP:
        case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
            owner.lastBadHtml = html;
            break;
        default:
            break;
        }
    }
}
