/*
 * Keeps one player's save blob in sync with a remote server, using a private worker thread with
 * its own Looper and Handler. Public calls (SetPlayerId, Write, ResolveConflict, Flush) change the
 * shared State under its lock and call _schedule. _schedule uses _check to work out a delay and
 * posts _perform on the worker. _perform runs at most one blocking request per pass, trying write,
 * then logout, then login. Results go back through GetAdSystem().AddCallback, which updates State,
 * tells the ISaves listener and runs onFinish. onFinish clears BUSY and schedules again. The state
 * object is both the lock and the wait/notify monitor for the thread handshake.
 */
package com.obvovel.adsystem;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.obvovel.adsystem.Parameters.ELogLevels;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.obvovel.adsystem.Utils.AsHex;
import static com.obvovel.adsystem.Utils.JSONParse;
import static com.obvovel.adsystem.Utils.JSONPut;
import static com.obvovel.adsystem.Utils.OptIntFormJson;
import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.fail;

/**
 * Its fields and nested types sit at the end of the class. Every access to State fields and to the
 * scheduling timestamps is guarded by synchronized (state).
 */
@Keep
public class Saves extends Module {

	/**
	 * Blocks until the worker thread has built its Handler, so _schedule can assert handler is
	 * non-null from the first public call.
	 */
	@Keep
	public Saves(@NonNull Communicator comm, @Nullable ISaves listener) {
		super(comm, "Saves");
		this.listener = listener;
		// wait until the worker thread has created its handler
		synchronized (state) {
			// The thread starts while this thread holds the lock, and the worker must take the
			// same lock before it calls notify. So the notify cannot happen before state.wait()
			// has released the lock.
			thread.start();
			try {state.wait();} catch (InterruptedException e) {}
		}
		PostInit();
	}

	@Nullable final ISaves listener;

	@Keep @CheckResult public boolean IsPlayerSet() {synchronized (state){return state.pid != null;}}
	@Keep @CheckResult public boolean IsConflictPending() {synchronized (state){return state.flags.contains(EFlags.CONFLICT);}}
	@Keep @CheckResult public boolean IsSavePending() {synchronized (state){return state.local != null;}}
	/**
	 * Records the requested player (tpid) and leaves the switch to the worker. A null pid means
	 * disconnect.
	 */
	@Keep public void SetPlayerId(/*@Nullable*/ String pid) {
		if (Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Preconnecting with player id: " + pid);
		synchronized (state) {
			state.tpid = pid;
			// If the requested player is already the connected one (both null, or equal), nothing
			// would differ, so RECONNECT forces a pass. For the same pid, _logout then logs out
			// and _login logs back in.
			if (state.tpid == null && state.pid == null || state.tpid != null && state.tpid.equals(state.pid)) state.flags.add(EFlags.RECONNECT);
			_schedule();
		}
	}
	@Keep public void UnsetPlayerId() {SetPlayerId(null);}
	/**
	 * Only valid while a player is connected. Login and disconnect set and clear remote together
	 * with pid.
	 */
	@Keep @CheckResult /*@NonNull*/ public byte[] Read() {synchronized (state) {assertNotNull(state.remote); return state.remote;}}
	@Keep @CheckResult /*@NonNull*/ public String GetDeviceId() {synchronized (state) {assertNotNull(state.did); return state.did;}}
	@Keep @CheckResult public long GetTimestamp() {synchronized (state) {return state.timestamp;}}
	@Keep @CheckResult public long GetLastResponseTimestamp() {return currentStamp;}
	/**
	 * Server time in seconds, moved forward by the local clock since the last response. Example:
	 * Stamp 1000, received 2500 ms ago, gives 1000 + 2500/1000 = 1002. It returns 0 before any
	 * response.
	 */
	@Keep @CheckResult public long GetServerTime() {return currentStamp != 0 ? currentStamp + (SystemClock.elapsedRealtime() - stampUpdate)/1000 : 0L;}
	/**
	 * Queues data as the pending save, replacing any earlier unsent data, so only the newest Write
	 * reaches the server.
	 */
	@Keep public void Write(/*@NonNull*/ byte[] data) {
		if (Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Requested write for " + Arrays.toString(data));
		synchronized (state) {
			if (!IsPlayerSet()) throw new RuntimeException("Cannot write while not connected.");
			if (IsConflictPending()) throw new RuntimeException("Cannot write while conflict is pending.");
			state.local = data;
			SetSaveState(ESaveState.WRITE_PENDING, false, true);
			// max is set only by the first Write after a request, so a batch waits at most
			// srefresh*2 ms. Example: srefresh 15000 gives a cap of 30000 ms, even if Writes keep
			// moving target 3000 ms ahead.
			if (max == 0) max = SystemClock.elapsedRealtime() + srefresh * MAX_BATCH_MUL;
			target = SystemClock.elapsedRealtime() + BATCH_TIME;
			_schedule();
		}
	}
	/**
	 * Clears the conflict by queueing data as a new write. sid must equal the id passed to
	 * OnSavesConflict.
	 */
	@Keep public void ResolveConflict(int sid, /*@NonNull*/ byte[] data, boolean local, boolean preserve) {
		if (Communicator().LogLevelEnabled(ELogLevels.ALL))Log.d(TAG, "Requested" + (local?" local ":" ") + "conflict(" + sid + ") resolution with " + Arrays.toString(data));
		synchronized (state) {
			assertNotNull(state.sid);
			if (!IsConflictPending()) throw new RuntimeException("No conflict to resolve.");
			if (sid != state.sid) throw new RuntimeException("Conflict id does not match.");
			state.local = data;
			// PRESERVE makes the next _write send "conflict":"1" with the save.
			if (preserve) state.flags.add(EFlags.PRESERVE);
			state.flags.remove(EFlags.CONFLICT);
			SetSaveState(ESaveState.WRITE_PENDING, false, true);
			if (max == 0) max = SystemClock.elapsedRealtime() + srefresh * MAX_BATCH_MUL;
			target = SystemClock.elapsedRealtime() + BATCH_TIME;
			_schedule();
		}
	}
	/**
	 * FORCE makes _check ignore the batching timers. Only forceMin, the back-off after a failure,
	 * still delays the next pass.
	 */
	@Keep public void Flush() {
		if (Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Forcing write to server");
		synchronized (state) {
			state.flags.add(EFlags.FORCE);
			_schedule();
		}
	}

	/**
	 * Produces zlib-format output with the default Deflater settings. It drains the deflater in
	 * 1024-byte chunks until finished() after finish(), so output of any size is collected.
	 */
	@CheckResult private /*@NonNull*/ byte[] compress(/*@NonNull*/ byte[] data) {

		if (Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Original: " + data.length);
		Deflater cmp = new Deflater();
		cmp.setInput(data);

		ByteArrayOutputStream consoleOutputStream = new ByteArrayOutputStream(data.length);
		cmp.finish();
		byte[] buf = new byte[1024];
		while (!cmp.finished()) {
			int count = cmp.deflate(buf);
			consoleOutputStream.write(buf, 0, count);
		}
		data = consoleOutputStream.toByteArray();
		cmp.end();
		if (Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Compressed: " + data.length);

		return data;

	}

	/**
	 * Accepts either zlib or gzip input. Corrupt or truncated input returns an empty array instead
	 * of throwing, so a bad save from the server reads as empty.
	 */
	@CheckResult private /*@NonNull*/ byte[] decompress(/*@NonNull*/ byte[] data) {

		if (Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Original: " + data.length);
		Inflater dcm;
		int offset = 0;
		int length = data.length;
		// The gzip magic bytes 0x1f 0x8b select raw inflate. It skips the 10-byte gzip header and
		// drops the 8-byte trailer (CRC and size), hence the minimum length of 18.
		if (data.length >= 18 && data[0] == 31 && data[1] == (byte)0x8b) {//gzip
			dcm = new Inflater(true);
			offset = 10;
			length = data.length - 18;
		}
		else {
			dcm = new Inflater();
		}
		dcm.setInput(data, offset, length);

		ByteArrayOutputStream consoleOutputStream = new ByteArrayOutputStream(data.length);
		byte[] buf = new byte[1024];
		while (!dcm.finished()) {
			int count;
			try {count = dcm.inflate(buf);} catch (DataFormatException e) {dcm.end(); return "".getBytes();}//wrong format of compressed data
			// With no output and the inflater asking for more input or a dictionary, the stream
			// ended early, and the loop would otherwise never finish.
			if (count == 0 && (dcm.needsInput() || dcm.needsDictionary())) {dcm.end(); return "".getBytes();}//truncated compressed data
			consoleOutputStream.write(buf, 0, count);
		}
		data = consoleOutputStream.toByteArray();
		dcm.end();
		if (Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Decompressed: " + data.length);

		return data;

	}
	/**
	 * Runs on the worker. It returns false when there is no player to connect (tpid is null) or
	 * one is already connected, so _perform moves on. Otherwise it makes one blocking request and
	 * returns true, and the result is handled in a callback that ends with onFinish.
	 */
	@WorkerThread private boolean _login(/*@NonNull*/ final Runnable onFinish) {
		assertNotNull(connection);
		final String pid;
		synchronized (state) {
			if (state.tpid == null || state.pid != null) return false;
			pid = state.tpid;
			SetSaveState(ESaveState.CONNECTING, true, true);
		}
		if (IsTestMode() && Communicator().LogLevelEnabled(ELogLevels.ALL)) {
			Log.d(TAG, "Connecting with player id: " + pid);
			Log.d(TAG, "Loading player data for: " + pid);
		}
		JSONObject cmd = new JSONObject();
		JSONPut(cmd, "cm", "save");
		JSONPut(cmd, "uid", pid);
		// Login is a save command with an empty save. The server answers either OK (no cloud save
		// yet) or fail with the stored save and its sid.
		JSONPut(cmd, "sh", hash("".getBytes()));
		JSONPut(cmd, "save", "");
		final String response = connection.SyncRequest(new Request.Data(cmd));
		synchronized (state) {
			// Every request, successful or not, delays the next pending write by srefresh ms and
			// resets the batch cap for the next Write.
			min = SystemClock.elapsedRealtime() + srefresh;
			max = 0;
		}
		final JSONObject json = response != null ? JSONParse(response) : null;
		if (json == null) {
			if (IsTestMode() && Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Couldn't connect.");
			// After a network failure, _check holds every further pass back for MIN_DELAY ms.
			synchronized (state) {forceMin = SystemClock.elapsedRealtime() + MIN_DELAY;}
			GetAdSystem().AddCallback(new Runnable() {@Override public void run() {
				if (listener != null) listener.OnPlayerConnectionError();
				SetSaveState(ESaveState.DISCONNECTED, true, false);
				onFinish.run();
			}});
			return true;
		}
		else {
			updateServersListFromJson(json);
			currentStamp = json.optLong("Stamp"); stampUpdate = SystemClock.elapsedRealtime();
			final String status = json.optString("status", "Unknown");
			if (IsTestMode() && Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Status: " + status);
			// A "fail" without sid falls into default and counts as a connection error, like any
			// unknown status.
			switch (status) {
				case "OK":
					if (IsTestMode() && Communicator().LogLevelEnabled(ELogLevels.ALL)) {
						Log.d(TAG, "No save in cloud");
						Log.d(TAG, "Connected successfully.");
					}
					GetAdSystem().AddCallback(new Runnable() {@Override public void run() {
						synchronized (state) {
							state.pid = pid;
							state.sid = OptIntFormJson(json, "sid", 0);
							state.remote = "".getBytes();
							state.timestamp = OptIntFormJson(json, "t", 0);
							state.did = Communicator().GetDeviceID();
							state.flags.remove(EFlags.RECONNECT);
						}
						if (listener != null) listener.OnPlayerConnect(pid);
						SetSaveState(ESaveState.IDLE, true, false);
						onFinish.run();
					}});
					return true;
				case "fail":
					if (json.has("sid")) {
						final byte[] save;{
							/*@NonNull*/ String data = json.optString("save", "");
							/*@NonNull*/ byte[] compressed;
							// An empty save string means an empty remote save. Undecodable Base64
							// becomes empty input, which decompress then returns as an empty
							// array.
							if (data.length() == 0) save = "".getBytes();
							else {
								try {compressed = Base64.decode(data);}catch (Base64DecoderException e) {compressed = "".getBytes();}
								save = decompress(compressed);
							}
						}
						GetAdSystem().AddCallback(new Runnable() {@Override public void run() {
							synchronized (state) {
								state.pid = pid;
								state.sid = OptIntFormJson(json, "sid", 0);
								state.remote = save;
								state.timestamp = OptIntFormJson(json, "t", 0);
								state.did = json.optString("did", "");
								state.flags.remove(EFlags.RECONNECT);
							}
							if (listener != null) listener.OnPlayerConnect(pid);
							SetSaveState(ESaveState.IDLE, true, false);
							onFinish.run();
						}});
						return true;
					}
					else if (IsTestMode() && Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "No save in cloud");
					/*FALLTHROUGH*/
				default:
					if (IsTestMode() && Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Couldn't connect");
					GetAdSystem().AddCallback(new Runnable() {@Override public void run() {
						synchronized (state) {forceMin = SystemClock.elapsedRealtime() + MIN_DELAY;}
						if (listener != null) listener.OnPlayerConnectionError();
						SetSaveState(ESaveState.DISCONNECTED, true, false);
						onFinish.run();
					}});
					return true;
			}
		}
	}
	/**
	 * Returns false while a local write is pending, so unsent data for the current player is
	 * uploaded first. It also returns false when tpid already matches pid and no reconnect was
	 * asked for.
	 */
	@WorkerThread private boolean _logout(/*@NonNull*/ final Runnable onFinish) {
		final String pid;
		synchronized (state) {
			if (state.pid == null || state.local != null) return false;
			if (state.pid.equals(state.tpid) && !state.flags.contains(EFlags.RECONNECT)) return false;
			pid = state.pid;
		}
		if (Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Disconnecting with player id: " + pid);
		// Clears all player-bound state and the flags tied to it. The local field is already null
		// here, as checked above.
		GetAdSystem().AddCallback(new Runnable() {@Override public void run() {
			synchronized (state) {
				state.pid = null;
				state.sid = null;
				state.did = null;
				state.remote = null;
				state.flags.removeAll(Arrays.asList(EFlags.RECONNECT, EFlags.FORCE, EFlags.PRESERVE, EFlags.CONFLICT));
			}
			if (listener != null) listener.OnPlayerDisconnect();
			SetSaveState(ESaveState.DISCONNECTED, true, false);
			onFinish.run();
		}});
		return true;
	}
	/**
	 * Takes the pending data out of state before the request. A Write made during the request then
	 * shows up as a new non-null local and is not overwritten by the retry paths below.
	 */
	private boolean _write(/*@NonNull*/ final Runnable onFinish) {
		final byte[] local;
		final boolean preserve;
		final boolean force;
		synchronized (state) {
			if (state.pid == null || state.local == null || state.flags.contains(EFlags.CONFLICT)) return false;
			local = state.local;
			state.local = null;
			preserve = state.flags.contains(EFlags.PRESERVE);
			force = state.flags.contains(EFlags.FORCE);
			state.flags.removeAll(Arrays.asList(EFlags.PRESERVE, EFlags.FORCE));
			SetSaveState(ESaveState.WRITING, true, true);
		}
		assertNotNull(connection);
		final /*@NonNull*/ byte[] compressed = compress(local);
		final /*@NonNull*/ String save = Base64.encode(compressed);
		final /*@NonNull*/ String sh;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The MD5 is taken over the Base64 text that is sent, not over the raw or compressed
			// bytes.
			sh = AsHex(md.digest(save.getBytes()));
		}
		catch (NoSuchAlgorithmException e) {throw new RuntimeException(e);}//algorithm is predefined, but it can throw
		JSONObject cmd = new JSONObject();
		JSONPut(cmd, "cm", "save");
		JSONPut(cmd, "uid", state.pid);
		JSONPut(cmd, "sh", sh);
		JSONPut(cmd, "save", save);
		// sid is the server's id of the save this client last saw. It is sent so the server can
		// detect that another device wrote in between.
		if (state.sid != null) JSONPut(cmd, "sid", state.sid.toString());
		if (preserve) JSONPut(cmd, "conflict", "1");
		final String response = connection.SyncRequest(new Request.Data(cmd));
		synchronized (state) {
			min = SystemClock.elapsedRealtime() + srefresh;
			max = 0;
		}
		final JSONObject json = response != null ? JSONParse(response) : null;
		// On network failure the data is put back only if no newer Write arrived, and the PRESERVE
		// and FORCE flags taken with it are restored.
		if (json == null) {
			synchronized (state) {
				if (state.local == null) {
					state.local = local;
					if (preserve) state.flags.add(EFlags.PRESERVE);
					if (force) state.flags.add(EFlags.FORCE);
				}
				forceMin = SystemClock.elapsedRealtime() + MIN_DELAY;
			}
			GetAdSystem().AddCallback(new Runnable() {@Override public void run() {
				if (listener != null) listener.OnSavesConnectionError();
				SetSaveState(ESaveState.WRITE_PENDING, true, false);
				onFinish.run();
			}});
			return true;
		}
		else {
			updateServersListFromJson(json);
			currentStamp = json.optLong("Stamp"); stampUpdate = SystemClock.elapsedRealtime();
			final String status = json.optString("status", "Unknown");
			if (Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Status: " + status);
			switch (status) {
				case "OK":
					GetAdSystem().AddCallback(new Runnable() {@Override public void run() {
						boolean pending;
						synchronized (state) {
							// On success the uploaded bytes become the known remote copy, and the
							// device id is this device's.
							state.sid = OptIntFormJson(json, "sid", 0);
							state.remote = local;
							state.timestamp = OptIntFormJson(json, "t", 0);
							state.did = Communicator().GetDeviceID();
							// A Write that came during the request keeps the state at
							// WRITE_PENDING, and the onFinish reschedule sends it.
							pending = state.local != null;
							if (IsTestMode() && Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Saved successfully. New sid: " + String.valueOf(state.sid));
						}
						SetSaveState(pending ? ESaveState.WRITE_PENDING : ESaveState.IDLE, true, false);
						onFinish.run();
					}});
					return true;
				case "fail":
					// "fail" with a sid means another copy won on the server. The server's save
					// replaces remote, the local data is dropped, and CONFLICT blocks Write and
					// _write until ResolveConflict is called.
					if (json.has("sid")) {
						if (IsTestMode() && Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Conflict while saving");
						final byte[] decoded;
						try {decoded = decompress(Base64.decode(json.optString("save", "")));}
						catch (Base64DecoderException e) {throw new RuntimeException(e);}
						GetAdSystem().AddCallback(new Runnable() {@Override public void run() {
							synchronized (state) {
								state.remote = decoded;
								state.sid = OptIntFormJson(json, "sid", 0);
								state.did = json.optString("did", "");
								state.timestamp = OptIntFormJson(json, "t", 0);
								state.local = null;
								state.flags.add(EFlags.CONFLICT);
							}
							if (listener != null) listener.OnSavesConflict(state.sid, state.remote, state.timestamp, state.did);
							SetSaveState(ESaveState.CONFLICT, true, false);
							onFinish.run();
						}});
						return true;
					}
					else if (IsTestMode() && Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Unknown status");
					break;
				default:
					if (Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Unknown status");
					break;
			}
			synchronized (state) {
				// The unsent data is kept for the next upload, as after a failed send, unless a newer
				// Write replaced it.
				if (state.local == null) {
					state.local = local;
					if (preserve) state.flags.add(EFlags.PRESERVE);
				}
			}
			// Unlike the other outcomes, this path sets the state and runs onFinish directly on
			// the worker thread, not through AddCallback.
			SetSaveState(ESaveState.WRITE_PENDING, true, true);
			onFinish.run();
			return true;
		}
	}

	/**
	 * Returns -1 when there is nothing to do, or else the delay in ms before the next pass. For a
	 * pending write the delay is max(min(target, max), min, forceMin) - now, floored at 0.
	 * Example: now 0, target 3000, max 30000, min 15000, forceMin 0 gives 15000.
	 */
	@CheckResult private long _check() {
		synchronized (state) {
			// A forced or reconnect request, or a gap between the requested and the connected
			// player, waits only for forceMin.
			if (!Collections.disjoint(EnumSet.of(EFlags.FORCE, EFlags.RECONNECT), state.flags) || state.tpid == null && state.pid != null || state.tpid != null && !state.tpid.equals(state.pid))
				return Math.max(forceMin - SystemClock.elapsedRealtime(), 0);
			else if (state.local == null) return -1L;
			else return Math.max(Math.max(Math.max(Math.min(target, max), min), forceMin) - SystemClock.elapsedRealtime(), 0);
		}
	}
	/**
	 * Only one pass is ever queued: any earlier posted runnable is removed before the new one is
	 * posted.
	 */
	private void _schedule(@IntRange(from = 0) final long time) {
		assertNotNull(handler);
		synchronized (state) {
			if (scheduled != null) {
				handler.removeCallbacks(scheduled);
				scheduled = null;
			}
			if (IsTestMode() && Communicator().LogLevelEnabled(ELogLevels.ALL)) Log.d(TAG, "Scheduling after " + time * 0.001 + " seconds");
			scheduled = new Runnable() {@Override public void run() {
				synchronized (state) {
					// Clears the field only if it still points to this runnable, so a newer one
					// scheduled in the meantime is not forgotten.
					if (scheduled == this) scheduled = null;
				}
				_perform();
			}};
			handler.postDelayed(scheduled, time);
		}
	}
	/**
	 * Does nothing while a pass is running, because that pass's onFinish calls this again when it
	 * finishes.
	 */
	private void _schedule() {
		synchronized (state) {
			if (!state.flags.contains(EFlags.BUSY)) {
				long time = _check();
				if (time >= 0) _schedule(time);
			}
		}
	}
	/**
	 * Runs on the worker. It checks the delay again because state may have changed since it was
	 * posted, and marks BUSY before the request is made outside the lock.
	 */
	private void _perform() {
		synchronized (state) {
			if (state.flags.contains(EFlags.BUSY)) return;
			long time = _check();
			if (time < 0) return;
			else if (time > 0) {_schedule(time); return;}
			else state.flags.add(EFlags.BUSY);
		}
		final Runnable onFinish = new Runnable() {@Override public void run() {
			synchronized (state) {
				state.flags.remove(EFlags.BUSY);
				_schedule();
			}
		}};
		// Only one operation runs per pass, in this priority: a pending write goes before logout,
		// so data queued for the current player is sent before the player changes, and logout goes
		// before login. If none applies, the FORCE and RECONNECT that asked for work are dropped,
		// so the worker does not run again at once, and onFinish still clears BUSY.
		if (!_write(onFinish) && !_logout(onFinish) && !_login(onFinish)) {
			synchronized (state) {state.flags.removeAll(Arrays.asList(EFlags.FORCE, EFlags.RECONNECT));}
			onFinish.run();
		}
	}

	/**
	 * Returns the MD5 of data as hex. If MD5 is missing, fail throws an assertion error, so the
	 * null return is not reached.
	 */
	@Nullable @CheckResult private String hash(/*@NonNull*/ byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");//algorithm is predefined
			return AsHex(md.digest(data));
		} catch (NoSuchAlgorithmException e) {
			fail("MD5 not supported");
			return null;
		}
	}

	/**
	 * Reads "SV", an array of Base64-encoded server base addresses, and replaces the Connection
	 * with the decoded ones. Entries that fail to decode or form a URL are skipped.
	 */
	private void updateServersListFromJson(@NonNull JSONObject json) {
		JSONArray newServersJArr;
		try {
			newServersJArr = json.getJSONArray("SV");
		} catch (JSONException e) {
			return;//json does not contain server list
		}
		if (newServersJArr.length() == 0) return;
		List<URL> newServersList = new ArrayList<>();
		for (int i = 0; i < newServersJArr.length(); i++) {
			String serverBase64;
			try {serverBase64 = newServersJArr.getString(i);}
			catch (JSONException e) {continue;}
			byte[] urlBytes;
			try {urlBytes = Base64.decode(serverBase64);}
			catch (Base64DecoderException e) {continue;}
			String newUrlStr = new String(urlBytes, Charset.forName("UTF-8"));
			// Each decoded base gets this endpoint path appended to build the request URL.
			newUrlStr += "/UDS/update_hd.php";
			URL newUrl;
			try {newUrl = new URL(newUrlStr);}
			catch (MalformedURLException e) {continue;}
			newServersList.add(newUrl);
		}
		// If no entry is usable, the current connection is kept, so a bad list never removes
		// working servers.
		if (newServersList.size() == 0) return;
		// OnSavesModuleReady fires only when the first Connection is created, not when the list is
		// later replaced.
		boolean needNotifyListener = (connection == null);
		connection = new Connection(newServersList.toArray(new URL[newServersList.size()]));
		if (needNotifyListener) {GetAdSystem().AddCallback(new Runnable() {@Override public void run() {if (listener != null) listener.OnSavesModuleReady();}});}
	}

	/**
	 * The state last reported to the listener. It is read and written under the state lock.
	 */
	@NonNull private ESaveState saveState = ESaveState.DISCONNECTED;
	/**
	 * With force false, the change is ignored while the current state is CONNECTING or
	 * WRITE_PENDING, so only the worker's forced results leave those states. An unchanged state is
	 * not reported. With async true, the update runs via AddCallback and not on the calling
	 * thread.
	 */
	private void SetSaveState (/*@NonNull*/ final ESaveState state, final boolean force, boolean async) {
		Runnable r = new Runnable() { @Override public void run() {
			synchronized (Saves.this.state) {
				if (saveState == state)
					return;
				if (!force && (saveState == ESaveState.CONNECTING || saveState == ESaveState.WRITE_PENDING))
					return;
				saveState = state;
			}
			if (listener != null)
				listener.OnSavesStateChanged(state);
		}};
		if (async)
			GetAdSystem().AddCallback(r);
		else
			r.run();
	}

	/**
	 * PRIVATE
	 */

	enum EFlags {PRESERVE, FORCE, CONFLICT, BUSY, RECONNECT}
	/**
	 * tpid is the requested player and pid the connected one. local holds unsent data (non-null
	 * means a write is pending). remote, sid, timestamp and did describe the last save known from
	 * the server.
	 */
	private class State {@Nullable private String tpid = null, pid = null, did = null;@Nullable private Integer sid = null;@Nullable private byte[] local = null, remote = null;private int timestamp = 0;@NonNull private EnumSet<EFlags> flags = EnumSet.noneOf(EFlags.class);}
	/**
	 * handleMessage is empty because the worker only runs Runnables posted with postDelayed.
	 */
	private static class MyHandler extends Handler {MyHandler() {super();} @Override public void handleMessage(Message msg) {}}
	/**
	 * Ms of quiet after the last Write before a batch is sent.
	 */
	private static final int BATCH_TIME = 3000;
	/**
	 * Multiplier of srefresh for the longest a batch may keep waiting.
	 */
	private static final int MAX_BATCH_MUL = 2;
	/**
	 * Ms of back-off after a failed request.
	 */
	private static final int MIN_DELAY = 15000;
	@NonNull private static final String TAG = "AdSystem: Saves";
	/**
	 * Gives the Looper and Handler their own thread, so blocking SyncRequest calls never run on
	 * the caller's thread.
	 */
	@NonNull private final Thread thread = new Thread(new Runnable() {@Override public void run() {
		Looper.prepare();
		handler = new MyHandler();
		// Wakes the constructor waiting on state once handler has been assigned.
		synchronized (state) { state.notify(); }
		Looper.loop();
	}});
	@NonNull private final State state = new State();
	@Nullable private Connection connection = null;
	@Nullable private Handler handler = null;
	/**
	 * Absolute elapsedRealtime() times in ms. min is the earliest next write after a request, max
	 * the batch cap, target the end of the quiet period, and forceMin the failure back-off.
	 */
	private long min = 0, max = 0, target = 0, forceMin = 0;
	@Nullable private Runnable scheduled = null;
	/**
	 * currentStamp and stampUpdate are written on the worker and read from any thread. srefresh is
	 * the interval in ms between requests.
	 */
	private volatile long currentStamp = 0, stampUpdate = 0, srefresh = 15000;

	/**
	 * Takes a new server list and srefresh from config. srefresh may be a JSON number or a numeric
	 * string, and an unparsable value is ignored.
	 */
	@Override
	protected void Refresh(int version, /*@NonNull*/ JSONObject config) {
		updateServersListFromJson(config);
		// srefresh
		Object srefreshObj = config.opt("srefresh");
		Integer srefreshInt = null;
		if (srefreshObj instanceof Number)
			srefreshInt = ((Number) srefreshObj).intValue();
		else if (srefreshObj instanceof String) {
			try {srefreshInt = Integer.valueOf((String)srefreshObj);} catch (NumberFormatException ignored){}
		}
		// Values below 15000 ms are raised to 15000. Example: "5000" gives 15000, and 20000 stays
		// 20000.
		if (srefreshInt != null)
			srefresh = Math.max(srefreshInt, 15000);
	}
	/**
	 * A cached config only updates the server list. srefresh keeps its current value.
	 */
	@Override protected void RefreshFromCache(/*@NonNull*/ JSONObject config, long stamp, long updated) {updateServersListFromJson(config);}

	/**
	 * INTERFACES
	 */
	@Keep public interface ISaves {
		void OnPlayerConnectionError();
		void OnSavesConnectionError();
		void OnPlayerConnect(String pid);
		void OnPlayerDisconnect();
		/**
		 * sid is the value ResolveConflict must be given back. remote is the decompressed server
		 * save, and did is the server's "did" string.
		 */
		void OnSavesConflict(int sid, /*@NonNull*/ byte[] remote, int timestamp, /*@NonNull*/ String did);
		void OnSavesModuleReady();
		void OnSavesStateChanged(ESaveState state);
	}

	@Keep public enum ESaveState {
		IDLE(0),
		DISCONNECTED(1),
		CONNECTING(2),
		WRITE_PENDING(3),
		WRITING(4),
		CONFLICT(5);

		/**
		 * Returns the fixed integer given to each state, which does not depend on the declaration
		 * order.
		 */
		public int asInt() { return value; }
		private final int value;
		private ESaveState(int value) { this.value = value; }
	}
}
