/*
 * A one-value enum: STREAM is the only player kind defined.
 */
package com.mivorio.dev450419.app798359;

/**
 * The kind of player the audio screens use.
 */
public enum PlayerType {
    STREAM
}
