/*
 * Two public static mutable fields share the size limit; nothing synchronizes their writes or
 * reads.
 */
package com.mivorio.dev450419.app798359;

/**
 * The largest bitmap size a hardware canvas takes, recorded by MaxTextureSizeLinearLayout on its
 * first accelerated draw. Until then the defaults hold.
 */
public class TextureLimits {

    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}
