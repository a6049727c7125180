// Stand-in for the Facebook SDK's GraphRequest (sign-in is not rebuilt): sends its GET or DELETE
// with the parameters and the token to the Graph base URL (system property facebook.graph.url)
// and hands the JSON answer, or the error, to the callback on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest
{
	public interface Callback
	{
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONArrayCallback
	{
		void onCompleted(JSONArray objects, GraphResponse response);
	}

	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public static String baseUrl()
	{
		// The host comes from a system property and no Graph API version is put into the path,
		// unlike the SDK, which adds its version.
		return System.getProperty("facebook.graph.url", "https://graph.facebook.com");
	}

	private final AccessToken token;
	private final String path;
	private final Callback callback;
	private Bundle parameters = new Bundle();
	private HttpMethod method = HttpMethod.GET;

	public GraphRequest(AccessToken token, String path, Callback callback)
	{
		this.token = token;
		this.path = path;
		this.callback = callback;
	}

	public static GraphRequest newGraphPathRequest(AccessToken token, String path, Callback callback)
	{
		return new GraphRequest(token, path, callback);
	}

	public static GraphRequest newMeRequest(AccessToken token, final GraphJSONObjectCallback callback)
	{
		return new GraphRequest(token, "me", new Callback()
		{
			@Override public void onCompleted(GraphResponse response) { callback.onCompleted(response.getJSONObject(), response); }
		});
	}

	public static GraphRequest newMyFriendsRequest(AccessToken token, final GraphJSONArrayCallback callback)
	{
		return new GraphRequest(token, "me/friends", new Callback()
		{
			@Override public void onCompleted(GraphResponse response)
			{
				JSONObject json = response.getJSONObject();
				callback.onCompleted(json == null ? null : json.optJSONArray("data"), response);
			}
		});
	}

	public void setParameters(Bundle parameters) { this.parameters = parameters; }
	public void setHttpMethod(HttpMethod method) { this.method = method; }

	public void executeAsync()
	{
		// Each request gets its own new thread, unlike the SDK, which runs requests on its
		// executor.
		new Thread(new Runnable()
		{
			@Override public void run() { executeAndPost(); }
		}).start();
	}

	void executeAndPost()
	{
		final GraphResponse response = executeAndWait();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override public void run() { if(callback != null) callback.onCompleted(response); }
		});
	}

	GraphResponse executeAndWait()
	{
		HttpURLConnection connection = null;
		try
		{
			StringBuilder url = new StringBuilder(baseUrl()).append('/').append(path.startsWith("/") ? path.substring(1) : path);
			char separator = path.contains("?") ? '&' : '?';
			for(String key : parameters.keySet())
			{
				// Parameters always go into the query string, even for POST, where the SDK sends
				// them in the request body.
				url.append(separator).append(key).append('=').append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
				separator = '&';
			}
			if(token != null && !path.contains("access_token=")) url.append(separator).append("access_token=").append(token.getToken());
			connection = (HttpURLConnection)new URL(url.toString()).openConnection();
			connection.setRequestMethod(method.name());
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for(int n; in != null && (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			JSONObject error = json.optJSONObject("error");
			if(error != null || code >= 400)
				return new GraphResponse(null, new FacebookRequestError(error != null ? error.optString("message") : "HTTP " + code));
			return new GraphResponse(json, null);
		}
		catch(Exception e)
		{
			return new GraphResponse(null, new FacebookRequestError(String.valueOf(e.getMessage())));
		}
		finally
		{
			if(connection != null) connection.disconnect();
		}
	}
}
