/*
 * Sends signed requests to a server and checks signed replies. Each instance fixes its URL list
 * and key when it is built, falling back to the static `_urls` and `_key`. It creates `Request`
 * objects bound to itself, and the sync and listener variants pass on its retry count. Requests
 * are signed with `GetHash`, a SHA1 over key plus content in hex. `BuildUrlConnection` posts the
 * body with that hash in a header, and `Validate` checks a reply body against its hash the same
 * way.
 */
package com.obvovel.adsystem;

import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Keep
public class Connection {
	@NonNull
	private final URL[] urls;
	@NonNull
	private final String key;
	@NonNull
	static URL[] _urls = new URL[0];
	@NonNull
	static String _key = "";
	/**
	 * Applied only by `RequestStartWithListener`, `SyncRequest` and
	 * `SyncRequestWithoutValidation`; `Request` leaves the new request's own setting untouched.
	 */
	private int retryCount = -1;

	@Keep
	public Connection() {
		urls = _urls;
		key = _key;
	}

	@Keep
	public Connection(@NonNull String key) {
		this.urls = _urls;
		this.key = key;
	}

	@Keep
	public Connection(@NonNull URL[] urls) {
		this.urls = urls;
		this.key = _key;
	}

	@Keep
	public Connection(@NonNull URL[] urls, @NonNull String key) {
		this.urls = urls;
		this.key = key;
	}

	@SuppressWarnings("PMD.LinguisticNaming")
	@Keep
	public void SetRetryCount(int count) {
  	    retryCount = count;
	}

	@SuppressWarnings("PMD.LinguisticNaming")
	@CheckResult
	@Keep
	@NonNull
	public Request Request(@NonNull Request.Data cb) {
	    return new Request(cb, this);
	}

	@SuppressWarnings("PMD.LinguisticNaming")
	@Keep
	@NonNull
	public Request RequestStartWithListener(@NonNull Request.Data cb, @Nullable Request.Listener l) {
		Request r = new Request(cb, this);
		r.SetRetryCount(retryCount);
		r.SetListener(l);
		r.Start();
		return r;
	}

	@SuppressWarnings("PMD.LinguisticNaming")
	@CheckResult
	@Keep
	@Nullable
	public String SyncRequest(@NonNull Request.Data cb) {
		Request r = new Request(cb, this);
		r.SetRetryCount(retryCount);
		return r.Sync();
	}

	@SuppressWarnings("PMD.LinguisticNaming")
	@CheckResult
	@Keep
	@Nullable
	public Pair<String,String> SyncRequestWithoutValidation(@NonNull Request.Data cb) {
		Request r = new Request(cb, this);
		r.SetRetryCount(retryCount);
		return r.SyncWithoutValidation();
	}

	@SuppressWarnings("PMD.LinguisticMethodsInspection")
	@CheckResult
	@Keep
	@Nullable
	public String Validate(@NonNull Pair<String,String> args) {
		String localhash = GetHash(args.first);
		// Recomputes the hash of the body in `first` and compares it with `second` using
		// `MessageDigest.isEqual`; only on a match is the body returned.
		if (!MessageDigest.isEqual(localhash.getBytes(), args.second.getBytes()))
			return null;
		return args.first;
	}

	@SuppressWarnings("PMD.LinguisticNaming")
	@CheckResult
	@Keep
	@Nullable
	public HttpURLConnection BuildUrlConnection(@NonNull String request, int urlDescriptor) throws IOException {
		HttpURLConnection result = null;

		// `urlDescriptor` indexes `urls`; an index out of range yields null rather than an
		// exception.
		if ((urlDescriptor < 0) || (urlDescriptor >= urls.length))
			return null;

 		// The hash covers exactly the string written as the body below, so the receiver can
 		// recompute it from what it reads.
 		String hash = GetHash(request);
		result = (HttpURLConnection) urls[urlDescriptor].openConnection();
		result.setDoInput(true);
		result.setDoOutput(true);
		result.setRequestMethod("POST");
		result.setRequestProperty("Content-Type", "application/json");
		result.setRequestProperty("Content-Hash", hash);

		OutputStream os = result.getOutputStream();
		os.write(request.getBytes());

		return result;
	}

	@SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
	@CheckResult
	@Keep
	@NonNull
	public String GetHash(@NonNull String content) {
		MessageDigest digester;
		try {
			digester = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			return "";
		}

		// The key is prepended before hashing, so with key "k" and content "{}" the digest is
		// taken over "k{}".
		String hashGenerator = key + content;

		digester.update(hashGenerator.getBytes());
		return Utils.AsHex(digester.digest());
	}

	@CheckResult
	@Keep
	@NonNull
	public Session OpenSession() {
        return new Session(this);
    }
}
