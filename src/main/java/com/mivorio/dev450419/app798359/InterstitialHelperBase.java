/*
 * Holds static state that a broadcast receiver updates. When a Paused state broadcast arrives
 * while a restore is pending, the receiver stores the broadcast's current item and clears the
 * pending flag, so only the first such broadcast is taken.
 */
package com.mivorio.dev450419.app798359;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev450419.app798359.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.mivorio.dev450419.app798359.extra.STATE");
                // valueOf throws if the extra is missing or is not a PlaybackState name; states
                // other than Paused fall through unchanged.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        if (restorePending) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev450419.app798359.extra.CURRENT_ITEM");
                            restorePending = false;
                        }
                        break;
                }
            }
        }
    }

    static AudioServiceReceiver receiver;
    /**
     * Must be true before a Paused broadcast for currentItem to be replaced.
     */
    static boolean restorePending;
    static AudioItem currentItem;

}
