// Stand-in for the AdColony SDK's app options (an ad service, not rebuilt).
package com.adcolony.sdk;

public class AdColonyAppOptions
{
	String appVersion;
	String originStore;

	public AdColonyAppOptions setAppVersion(String appVersion) { this.appVersion = appVersion; return this; }
	public AdColonyAppOptions setOriginStore(String originStore) { this.originStore = originStore; return this; }
}
