// Stand-in for Cinematic Teleport's landing pose: how a traveller is shown landing.
package com.raldaro.cinematicteleport;

public enum LandingPose {
    STAND, KNEEL, IRON
}
