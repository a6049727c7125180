/*
 * Sends one prebuilt request string over HTTP connections supplied by a Connection, either
 * blocking the caller or on a worker thread that reports through a Listener. Data produces that
 * string: a raw string is used as-is, otherwise a JSON object merged with process-wide default
 * data. SendRequest walks connection indices, returning the response body paired with its
 * Content-Hash header. Timeouts consume a retry budget and can wrap back to index 0, while other
 * I/O errors just move on to the next index. Connection.Validate then turns the pair into data or
 * null.
 */
package com.obvovel.adsystem;

import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
@Keep public class Request
{
	@Keep public static class Data
	{
		/**
		 * Static, so shared by every Data instance that builds with addDefaults set.
		 */
		@NonNull static JSONObject _defaultData = new JSONObject();

		/**
		 * A null argument resets the defaults to empty. Otherwise a top-level copy is stored, so
		 * later changes to the caller's object do not alter the defaults.
		 */
		static void ResetDefaultData(@Nullable JSONObject data)
		{
			if(data == null) _defaultData = new JSONObject();
			else
			{
				JSONObject n = Utils.JSONCopy(data);
				assert n != null;
				_defaultData = n;
			}
		}

		/**
		 * With mutation allowed, keys of the current defaults that are missing from data are
		 * written into data itself. Data then becomes the new defaults, so its keys override older
		 * defaults and the passed object is kept and shared.
		 */
		static void ApplyDefaultData(@NonNull JSONObject data) { _defaultData = Utils.JSONExtend(_defaultData, data, true); }

		private boolean addDefaults = true;
		@Nullable private String rawData = null;
		@NonNull private JSONObject data = new JSONObject();

		@Keep public Data() {}
		@Keep public Data(@NonNull String rawData) { this.rawData = rawData; }
		@Keep public Data(@NonNull JSONObject data) { this.data = data; }
		@Keep public Data(@NonNull JSONObject data, boolean addDefaults)
		{
			this.data = data;
			this.addDefaults = addDefaults;
		}

		@Keep public void SetData(@Nullable JSONObject object) { data = object == null ? new JSONObject() : object; }
		@Keep public void SetRawData(@Nullable String rawData) { this.rawData = rawData; }
		@Keep public void SetAddDefaults(boolean addDefaults) { this.addDefaults = addDefaults; }

		/**
		 * A set rawData always wins. Otherwise the result is a copy of data with any missing
		 * default keys added, so keys in data override defaults and data itself is left unchanged.
		 */
		@CheckResult @Keep @NonNull public String Build()
		{
			String command = rawData;
			if(command == null)
			{
				if(addDefaults) command = Utils.JSONExtend(_defaultData, data).toString();
				else command = data.toString();
			}
			return command;
		}
	}

	// Called on the worker thread created by Start. If OnResponseReceived returns false,
	// validation is skipped and no further callback follows.
	@Keep public static class Listener
	{
		protected void OnRequestCanceled() {}
		protected void OnRequestFailed(@NonNull Error error) {}
		protected boolean OnResponseReceived(@NonNull Pair<String, String> response) { return true; }
		protected void OnResponseValidationFailed(@NonNull Pair<String, String> response) {}
		protected void OnResponseValidated(@NonNull String data) {}
	}

	@Nullable private Listener listener = null;
	@Nullable private Thread thread = null;
	@NonNull private final Connection asConnection;
	@NonNull private final String requestString;

	// The connection index passed to BuildUrlConnection. It is kept between sends, so a later send
	// starts at the last index used.
	private int index = 0;
	// Caps retries after timeouts: 0 rethrows the first timeout, and a negative value is never
	// decremented, so timeouts retry without limit.
	private int retryCount = -1;

	@Keep public Request(@NonNull Data data, @NonNull Connection connection)
	{
		this.asConnection = connection;
		// Built once, so later changes to the Data or to the defaults do not affect this request.
		this.requestString = data.Build();
	}

	@Keep public void SetListener(@Nullable Listener listener) { this.listener = listener; }
	@Keep public void SetRetryCount(int retryCount) { this.retryCount = retryCount; }

	// Blocks the calling thread, and returns null on any I/O failure or when validation rejects
	// the response.
	@Keep @CheckResult @Nullable public String Sync()
	{
		Pair<String, String> response = SyncWithoutValidation();
		if(response == null) return null;

		return asConnection.Validate(response);
	}

	@Keep @CheckResult @Nullable public Pair<String, String> SyncWithoutValidation()
	{
		try { return SendRequest(); }
		catch(IOException ignored) { return null; }
	}

	// Each call starts a new thread and replaces the field, so Cancel interrupts only the latest
	// one. The listener is cleared after a failure or cancel.
	@Keep public void Start()
	{
		thread = new Thread(new Runnable()
		{
			@WorkerThread @Override public void run()
			{
				Pair<String, String> response;
				// Catch order matters here because SocketTimeoutException extends
				// InterruptedIOException. Without that order, timeouts would be reported as
				// cancellations.
				try { response = SendRequest(); }
				catch(SocketTimeoutException ex)
				{
					if(listener != null) listener.OnRequestFailed(new Error("Couldn't get response", ex));
					listener = null;
					return;
				}
				catch(InterruptedIOException e) // Request was interrupted
				{
					if(listener != null) listener.OnRequestCanceled();
					listener = null;
					return;
				}
				catch(IOException ex)
				{
					if(listener != null) listener.OnRequestFailed(new Error("Couldn't get response", ex));
					listener = null;
					return;
				}

				if(listener != null && listener.OnResponseReceived(response))
				{
					String data = asConnection.Validate(response);
					if(data != null) listener.OnResponseValidated(data);
					else listener.OnResponseValidationFailed(response);
				}
			}
		});
		thread.start();
	}

	// The worker sees the interrupt at the top of the loop in SendRequest, which then throws
	// InterruptedIOException and reports a cancel.
	@Keep public void Cancel() { if(thread != null) thread.interrupt(); }

	@CheckResult @NonNull private Pair<String, String> SendRequest() throws IOException
	{
		HttpURLConnection connection = asConnection.BuildUrlConnection(requestString, index);
		// Each send gets the whole retry count.
		int retries = retryCount;

		// Thread.interrupted also clears the flag.
		while(!Thread.interrupted())
		{
			if(connection == null) throw new IOException("No addresses provided");

			boolean timeout = false;
			try
			{
				// A 504 is turned into a timeout so that it consumes a retry like a socket
				// timeout.
				if(connection.getResponseCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
					//noinspection SpellCheckingInspection
					throw new SocketTimeoutException("504 Gateway timeout");

				InputStream is = connection.getInputStream();

				String result = Utils.InputStreamToString(is);
				String hash = connection.getHeaderField("Content-Hash");
				if(hash == null) hash = "";
				// The second element is an empty string when the header is absent.
				return Pair.create(result, hash);
			}
			catch(SocketTimeoutException ex)
			{
				timeout = true;
				if(retries == 0) throw ex;
				if(retries > 0) --retries;
			}
			catch(IOException ignored) {}

			// Errors other than timeouts do not touch the retry count; they just move to the next
			// index.
			connection = asConnection.BuildUrlConnection(requestString, ++index);

			// Indices are exhausted. After a timeout the loop wraps to 0, otherwise it fails.
			// Example with retryCount 1 and indices 0 and 1: a timeout at 0 leaves 0 retries and
			// moves to 1, and a second timeout at 1 is thrown.
			if(connection == null)
			{
				if(timeout)
				{
					index = 0;
					connection = asConnection.BuildUrlConnection(requestString, index);
				}
				else throw new IOException("No more addresses");
			}
		}

		// Reached only after an interrupt has been seen.
		throw new InterruptedIOException("Canceled"); // Request was interrupted
	}
}
