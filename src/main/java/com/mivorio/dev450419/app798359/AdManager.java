/*
 * Static init and refresh hooks that return at once and change nothing.
 */
package com.mivorio.dev450419.app798359;

/**
 * Plain stand-in for the ad service, which is not rebuilt: the screens' calls run and do nothing.
 */
public class AdManager {

    public static void init() {
    }

    public static void refresh() {
    }
}
