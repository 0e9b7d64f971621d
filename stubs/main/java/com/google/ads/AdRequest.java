package com.google.ads;

/**
 * Stand-in for the ad SDK's AdRequest: a request with no targeting, which is all the game sends.
 */
public class AdRequest {
}
