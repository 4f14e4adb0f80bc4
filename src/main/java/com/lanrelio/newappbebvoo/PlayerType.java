/*
 * Has a single value, which is stored and read back by its name.
 */
package com.lanrelio.newappbebvoo;

/**
 * How the audio screens play their tracks; the radio plays them as streams.
 */
public enum PlayerType {
    STREAM
}
