// Stand-in for the AdColony SDK's zone (an ad service, not rebuilt).
package com.adcolony.sdk;

public class AdColonyZone
{
	private final boolean valid;

	AdColonyZone(boolean valid) { this.valid = valid; }

	public boolean isValid() { return valid; }
}
