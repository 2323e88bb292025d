// Stand-in for the ad service's SDK, which is not rebuilt here: a request for an ad.
package com.google.ads;

import android.location.Location;

public class AdRequest {

	/**
	 * The SDK's ErrorCode has more values than NO_FILL.
	 */
	public enum ErrorCode { NO_FILL }

	private Location location;

	public void setLocation(Location location) {
		this.location = location;
	}
}
