/*
 * Runs friend-related server requests (invites, friends' progress, challenger names) as tasks on
 * the communicator, and attaches this user's social IDs and saved progress to each refresh query.
 * Each public request method returns a new task id at once and reports its result later through
 * IFriends callbacks queued with AdSystem.AddCallback; it returns 0 when no user ID is set, and
 * then no callback follows. SetId fills userIds, which maps social network ids to user ids.
 * Progress moves from progress to updatingProgress when a refresh query takes it. It is dropped
 * once that refresh succeeds, and put back on failure unless newer progress has arrived.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class Friends extends Module {
	/**
	 * Progress requests are split into batches of at most this many ids; for example, 120 friends
	 * give three requests of 50, 50 and 20.
	 */
	public static final int MAX_FRIENDS = 50;

	private static final String TAG = "AdSystem: Friends";

	//----- Interfaces, enums -----------------------------------------------------------------------------------------

	@Keep
	public enum EInviteStatus {
		/** User is successfully invited. */
		OK(0),
		/** User is already invited. */
		ALREADY_INVITED(1),
		/** User invites himself. */
		SELF(2),
		/** User ID is duplicated. */
		DUPLICATE(3),
		/** Unknown error occured. */
		UNKNOWN_ERROR(4);

		private final int value;

		EInviteStatus(final int value) { this.value = value; }

		public int asInt() { return this.value; }
	}

	//-----------------------------------------------------------------------------------------------------------------

	@Keep
	public interface IFriends {
		/**
		 * Each Received/Failed pair belongs to InviteFriends, RequestFriendsProgress and
		 * GetChallengers in that order, and gets the task id that method returned.
		 */
		void OnFriendsInviteResponseReceived(int id, @NonNull Map<String, EInviteStatus> statuses);
		void OnFriendsInviteFailed(int id);
		void OnFriendsProgressReceived(int id, @NonNull Map<String, byte[]> progresses);
		void OnFriendsProgressFailed(int id);
		void OnFriendsChallengersReceived(int id, @NonNull String[] names);
		void OnFriendsChallengersFailed(int id);
	}

	//-----------------------------------------------------------------------------------------------------------------

	private static final @NonNull HashMap<String, EInviteStatus> inviteStates = new HashMap<>();

	static {
		// Any server status not listed here, including a missing one, becomes UNKNOWN_ERROR in
		// InviteFriends.
		inviteStates.put("ok", EInviteStatus.OK);
		inviteStates.put("invited", EInviteStatus.ALREADY_INVITED);
		inviteStates.put("self", EInviteStatus.SELF);
		inviteStates.put("duplicate", EInviteStatus.DUPLICATE);
	}

	//-----------------------------------------------------------------------------------------------------------------

	final @Nullable IFriends listener;
	/**
	 * Keyed by social network id; GetChallengers reads only key 0.
	 */
	private final @NonNull SparseArray<String> userIds = new SparseArray<>();

	/**
	 * progress holds the latest value from SetProgress not yet sent; updatingProgress is the value
	 * riding with the refresh numbered updatingProgressId, where 0 means none.
	 */
	private @Nullable byte[] progress = null, updatingProgress = null;
	private int updatingProgressId = 0;
	/**
	 * Pre-incremented before use, so the first task id is 1 and 0 stays free to mean "not
	 * started".
	 */
	private int nextTaskId = 0;

	//-----------------------------------------------------------------------------------------------------------------

	@Keep
	public Friends(final @NonNull Communicator com, final @Nullable IFriends listener) {
		super(com, "Friends");

		this.listener = listener;

		PostInit();
	}

	@Keep
	public void SetId(final int socialId, final @NonNull String userId) {
		// Setting an id that is already mapped replaces the old user id.
		userIds.put(socialId, userId);
	}

	@Keep
	public void UnsetId(final int socialId) {
		userIds.remove(socialId);
	}

	// Returns taskId
	@Keep
	public int InviteFriends(final int socialId, final @NonNull String[] friends, final int pointsAdd) {
		final String userId = userIds.get(socialId);
		if (userId == null) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.e(TAG, "Cannot invite friends: not logged in.");

			return 0;
		} else {
			// The id is returned before the request runs; the listener gets it back in its
			// callback.
			final int taskId = ++nextTaskId;

			Communicator().PushTask(new Runnable() {
  				@Override @WorkerThread
  				public void run() {
					try {
						final JSONObject params = new JSONObject();
						params.put("cm", "invite");
						params.put("fbid", userId);
						params.put("fbtarget", new JSONArray(Arrays.asList(friends)));
						// pointsAdd is sent as a string, for example 5 becomes "5".
						params.put("ptype", "" + pointsAdd);
						// A blocking request on the worker thread; a null result is reported as an
						// invite failure.
						final String result = Connection().SyncRequest(new Request.Data(params));

						if (result == null) {
							GetAdSystem().AddCallback(new Runnable() {
								public void run() {
									if (listener != null) listener.OnFriendsInviteFailed(taskId);
								}
							});

							return;
						}

						final JSONObject d = Utils.JSONParse(result);
						// An unparsable reply and a reply without a "Status" object both end in
						// OnFriendsInviteFailed.
						final JSONObject statuses = (d != null) ? d.optJSONObject("Status") : null;
						if (statuses == null) {
							GetAdSystem().AddCallback(new Runnable() {
								public void run() {
									if (listener != null) listener.OnFriendsInviteFailed(taskId);
								}
							});

							return;
						}

						final Iterator<String> it = statuses.keys();
						final Map<String, EInviteStatus> resStatuses = new HashMap<>();

						while (it.hasNext()) {
							final String key = it.next();
							// For example, {"a":"ok","b":"banned"} gives a → OK and b →
							// UNKNOWN_ERROR.
							EInviteStatus status = inviteStates.get(statuses.optString(key));
							if (status == null) status = EInviteStatus.UNKNOWN_ERROR;
							resStatuses.put(key, status);
						}

						GetAdSystem().AddCallback(new Runnable() {
							public void run() {
								if (listener != null)
									listener.OnFriendsInviteResponseReceived(taskId, resStatuses);
							}
						});
					} catch (final Throwable th) {
						if (Communicator().LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
							Log.d(TAG, "Exception while performing task!");
							th.printStackTrace();
						}
					}
  				}
			}, 0);

			return taskId;
		}
	}

	@Keep
	public void SetProgress(final @NonNull byte[] progress) {
		// The array is kept by reference and picked up by the next refresh query; calls before
		// that refresh keep only the last array.
		this.progress = progress;
	}

	// Returns taskId
	@Keep
	public int RequestFriendsProgress(final @NonNull String[] friends) {
		final int taskId = ++nextTaskId;

		Communicator().PushTask(new Runnable() {
  			@Override @WorkerThread
  			public void run() {
				final Map<String, byte[]> progresses = new HashMap<>();

				// One failed batch ends the whole task with a single failure callback, and results
				// from earlier batches are discarded.
				for (int iStart = 0; iStart < friends.length; iStart += MAX_FRIENDS) {
					final int iEnd = Math.min(iStart + MAX_FRIENDS, friends.length);
					final String part[] = Arrays.copyOfRange(friends, iStart, iEnd);

					final JSONObject params = new JSONObject();
					Utils.JSONPut(params, "cm", "fp");
					Utils.JSONPut(params, "fbtarget", new JSONArray(Arrays.asList(part)));
					final String result = Connection().SyncRequest(new Request.Data(params));

					if (result == null) {
						GetAdSystem().AddCallback(new Runnable() {
							public void run() {
								if (listener != null) listener.OnFriendsProgressFailed(taskId);
							}
						});

						return;
					}

					final JSONObject res = Utils.JSONParse(result);

					if (res == null) {
						GetAdSystem().AddCallback(new Runnable() {
							public void run() {
								if (listener != null) listener.OnFriendsProgressFailed(taskId);
							}
						});

						return;
					}

					final Iterator<String> it = res.keys();

					while (it.hasNext()) {
						final String key = it.next();
						byte value[];

						try {
							// A value that cannot be decoded becomes an empty array instead of
							// failing the task.
							value = Base64.decode(res.optString(key));
						} catch (final Base64DecoderException ex) {
							value = new byte[0];
						}

						// If a key appears in more than one batch, the later batch's value wins.
						progresses.put(key, value);
					}
				}

				GetAdSystem().AddCallback(new Runnable() {
					public void run() {
						if (listener != null) listener.OnFriendsProgressReceived(taskId, progresses);
					}
				});
  			}
		}, 0);

		return taskId;
	}

	// Returns taskId
	@Keep
	public int GetChallengers() {
		// Challengers are always requested for social id 0, whatever other ids are set.
		final String userId = userIds.get(0);
		if (userId == null) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.e(TAG, "Cannot get challengers: not logged in.");

			return 0;
		} else {
			final int taskId = ++nextTaskId;

			Communicator().PushTask(new Runnable() {
  				@Override @WorkerThread
  				public void run() {
					final JSONObject params = new JSONObject();
					Utils.JSONPut(params, "cm", "pl");
					Utils.JSONPut(params, "fbid", userId);
					final String result = Connection().SyncRequest(new Request.Data(params));

					if (result == null) {
						GetAdSystem().AddCallback(new Runnable() {
							public void run() {
								if (listener != null) listener.OnFriendsChallengersFailed(taskId);
							}
						});

						return;
					}

					final JSONArray jnames = Utils.JSONParseArray(result);

					if (jnames == null) {
						GetAdSystem().AddCallback(new Runnable() {
							public void run() {
								if (listener != null) listener.OnFriendsChallengersFailed(taskId);
							}
						});

						return;
					}

					final List<String> lnames = new ArrayList<>();

					for (int i = 0; (i < jnames.length()); ++i)
						lnames.add(jnames.optString(i));

					final String names[] = lnames.toArray(new String[lnames.size()]);

					GetAdSystem().AddCallback(new Runnable() {
						public void run() {
							if (listener != null) listener.OnFriendsChallengersReceived(taskId, names);
						}
					});
  				}
			}, 0);

			return taskId;
		}
	}

	@Override
	protected void Refresh(final int id, final @NonNull JSONObject result) {
		synchronized (this) {
			// Because updatingProgressId is 0 when nothing is in flight, a refresh with id 0 never
			// clears progress.
			if (id != 0 && id == updatingProgressId) {
				updatingProgress = null;
				updatingProgressId = 0;
			}
		}
	}

	@Override
	protected void RefreshFailed(final int id) {
		synchronized (this) {
			if (id == updatingProgressId) {
				// The failed upload is restored for the next refresh unless SetProgress stored
				// newer progress meanwhile, which then wins.
				if (progress == null) progress = updatingProgress;
				updatingProgress = null;
				updatingProgressId = 0;
			}
		}
	}

	@Override
	protected @NonNull JSONObject BuildRefreshQuery(final int id, final @NonNull JSONObject q, final boolean testMode) {
		byte updatingProgress_[] = null;

		synchronized (this) {
			// Only one progress upload is in flight at a time, and it needs at least one user id
			// to be attached to.
			if (updatingProgress == null && progress != null && userIds.size() > 0) {
				updatingProgress = progress;
				updatingProgress_ = updatingProgress;
				progress = null;
				updatingProgressId = id;
			}
		}

		// One id is sent as a plain string and several as an array in ascending social id order.
		if (userIds.size() == 1)
			Utils.JSONPut(q, "fbid", userIds.valueAt(0));
		else if (userIds.size() > 1) {
			final JSONArray fbids = new JSONArray();

			for (int i = 0; i < userIds.size(); ++i)
				fbids.put(userIds.valueAt(i));

			Utils.JSONPut(q, "fbid", fbids);
		}

		// The encoding uses the local copy taken under the lock, so it runs outside the
		// synchronized block.
		if (updatingProgress_ != null)
			Utils.JSONPut(q, "progress", Base64.encode(updatingProgress_));

		return q;
	}
}
