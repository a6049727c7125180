// Stand-in for Google Play services' Drive API entry (the services are not rebuilt).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive
{
	public static final Api API = new Api("Drive.API");
	public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
}
