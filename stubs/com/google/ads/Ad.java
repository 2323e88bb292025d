// Stand-in for the ad service's SDK, which is not rebuilt here: what shows an ad.
package com.google.ads;

/**
 * Empty here; the SDK's Ad declares loading and listener methods.
 */
public interface Ad {
}
