/*
 * Declares an ad placement enum whose only value is NONE.
 */
package com.mivorio.dev450419.app798359;

/**
 * Plain stand-in for the ad service's configuration, which is not rebuilt.
 */
public class AdConfig {

    public enum AdPlacement {
        NONE
    }
}
