package com.talrator.advertising;

/**
 * A splash ad. No ad system here has one.
 */
public interface SplashAd {
}
