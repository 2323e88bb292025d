// Stand-in for the ad service's SDK, which is not rebuilt here: the size of an ad view.
package com.google.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
