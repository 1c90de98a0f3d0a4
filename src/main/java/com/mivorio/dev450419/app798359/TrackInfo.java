/*
 * Immutable holder for three tag strings fixed in the package-private constructor; any of them may
 * be null.
 */
package com.mivorio.dev450419.app798359;

/**
 * The tags read from a file or asset track. A tag the track does not have is null.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
