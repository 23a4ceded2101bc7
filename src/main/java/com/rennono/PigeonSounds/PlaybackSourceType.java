package com.rennono.PigeonSounds;

/**
 * How remote sounds are played: streamed while they load, or downloaded first.
 */
public enum PlaybackSourceType {
    STREAM,
    DOWNLOAD
}
