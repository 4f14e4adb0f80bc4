/*
 * Names the ad placements a screen may request; the class itself is never instantiated.
 */
package com.lanrelio.newappbebvoo;

/**
 * Stand-in for the ad service's configuration: the placements a screen can ask an ad for. No ad
 * network is part of this build (see README).
 */
public final class AdConfig {

    public enum AdPlacement {
        CONTENT
    }

    private AdConfig() {
    }
}
