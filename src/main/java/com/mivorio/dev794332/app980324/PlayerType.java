/*
 * Lists the ways the player can get audio; only streaming exists.
 */
package com.mivorio.dev794332.app980324;

/** How the player gets its audio. */
public enum PlayerType {
    STREAM
}
