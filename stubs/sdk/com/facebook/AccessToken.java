// Stand-in for the Facebook SDK's AccessToken (sign-in is not rebuilt): the token that the
// stand-in login sets, and a refresh that reads me/permissions from the Graph base URL.
package com.facebook;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccessToken
{
	public interface AccessTokenRefreshCallback
	{
		void OnTokenRefreshed(AccessToken accessToken);
		void OnTokenRefreshFailed(FacebookException exception);
	}

	private static AccessToken current = null;

	private final String token;
	private final String userId;
	private final Date expires;
	private final Set<String> permissions;
	private final Set<String> declinedPermissions;

	public AccessToken(String token, String userId, Set<String> permissions, Set<String> declinedPermissions, Date expires)
	{
		this.token = token;
		this.userId = userId;
		this.permissions = permissions;
		this.declinedPermissions = declinedPermissions;
		this.expires = expires;
	}

	public static AccessToken getCurrentAccessToken() { return current; }
	/**
	 * Only a static field: unlike the SDK, nothing is saved or broadcast when the token changes.
	 */
	public static void setCurrentAccessToken(AccessToken token) { current = token; }

	public String getToken() { return token; }
	public String getUserId() { return userId; }
	public Set<String> getPermissions() { return permissions; }
	public Set<String> getDeclinedPermissions() { return declinedPermissions; }
	public boolean isExpired() { return new Date().after(expires); }

	/** Reads me/permissions and makes a new current token from the granted and declined ones. */
	public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback)
	{
		final AccessToken old = current;
		GraphRequest request = GraphRequest.newGraphPathRequest(old, "me/permissions", new GraphRequest.Callback()
		{
			@Override public void onCompleted(GraphResponse response)
			{
				if(response.getError() != null)
				{
					callback.OnTokenRefreshFailed(new FacebookException(response.getError().getErrorMessage()));
					return;
				}
				Set<String> granted = new HashSet<>();
				Set<String> declined = new HashSet<>();
				JSONArray data = response.getJSONObject().optJSONArray("data");
				for(int i = 0; data != null && i < data.length(); ++i)
				{
					JSONObject p = data.optJSONObject(i);
					(("granted".equals(p.optString("status"))) ? granted : declined).add(p.optString("permission"));
				}
				// Keeps the old token string and expiry, whereas the SDK's refresh can also extend
				// the token and change its expiry.
				current = new AccessToken(old.token, old.userId, granted, declined, old.expires);
				callback.OnTokenRefreshed(current);
			}
		});
		request.executeAsync();
	}
}
