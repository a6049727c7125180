/*
 * Wraps the Facebook SDK for one Activity: login and logout, token refresh, friend and name
 * lookups, invite and game-request dialogs, reading and deleting incoming game requests, and
 * profile picture downloads. Every result goes back through the Listener, usually from SDK
 * callbacks after the calling method has returned. onCreate must run first, because it creates the
 * CallbackManager that the login and dialog callbacks are registered on, and the Activity must
 * pass its results to onActivityResult so those callbacks fire. The cached userId and
 * requestFriendID are shared between the public methods and the callbacks.
 */
package com.obvovel.cafe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

  private static final String TAG = "Facebook";

  /**
   * Receives every outcome of this class, so the caller never handles SDK callbacks directly.
   */
  public static interface Listener
  {
    void onDownloadFinished(boolean ok, LoadImage data);
    void onLoginError();
    void onRequestSent(String  request, boolean cancel);
    void onInviteSent(boolean cancel);
    void onInviteError();
    void onGetFriendListFinished(String[][] result);
    void onGetFBUserNameFinished(String id, String name);
    void onGetPlayerNameFinished(String name, boolean error);
    void onGetAllOrderRequests(String[][] reqs);
    void onLogIn();
    void onLogOut(boolean onError);
  	void setFbFragmentOn(boolean b);

  }
  /**
   * Hosts the login and dialogs and supplies the UI thread used by runOnUiThread.
   */
  private final Activity activity;
  private final Listener listener;
  /**
   * Stops a second refresh from starting while one is pending; the refresh callbacks set it back
   * to false.
   */
  private boolean tokenRefreshInProgress = false;
  /**
   * Stays null until onCreate, and onActivityResult ignores results while it is null.
   */
  private CallbackManager callbackManager = null;
  /**
   * Cached id of the logged-in user; it is empty after logOut and filled lazily by isConnected or
   * RequestMe.
   */
  private String userId = "";
  /**
   * Recipient of the last game request dialog, remembered so that onCancel can report who the
   * cancelled request was for.
   */
  private String requestFriendID = "";
  
  /**
   * The listener is asserted non-null; the activity is not checked.
   */
  public Facebook(Activity act, Listener list)
  {
    Assert.assertNotNull("No listener supplied to Facebook", list);
    activity = act;
    listener = list;

  }

  /**
   * Takes the user id from the current token and tells the listener about the login; with no token
   * it does nothing and reports nothing.
   */
  private void RequestMe()
  {
    AccessToken at = AccessToken.getCurrentAccessToken();
    if (at!=null) {
      userId = at.getUserId();
    	listener.onLogIn();
    }
  }

  /**
   * Builds the CallbackManager before any dialog or login can register on it, then reports a login
   * at once if a valid session already exists.
   */
  public void onCreate() {
    callbackManager = CallbackManager.Factory.create();
    if (isConnected()) {
      RequestMe();
    }
  }

  /**
   * Forwards Activity results to the SDK; without this call the login, invite and request
   * callbacks never run.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (callbackManager != null) {
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * A successful login goes through RequestMe, which reports onLogIn; cancelling and errors both
   * map to onLoginError. The user_friends check only logs and does not block the login.
   */
  private FacebookCallback<LoginResult> fbLoginCallback = new FacebookCallback<LoginResult>() {

    @Override
    public void onSuccess(LoginResult loginResult) {
      Log.d(TAG, "FB Success!\n");
      if (loginResult.getRecentlyGrantedPermissions().contains("user_friends")) {
        Log.d(TAG, "FB friends OK!\n");
      }
      RequestMe();
    }
    @Override
    public void onCancel() {
      Log.d(TAG, "FB user canceled!\n");
      listener.onLoginError();
    }
    @Override
    public void onError(FacebookException exception) {
      Log.d(TAG, "Error while connecting to facebook.. " + exception.getMessage());
      listener.onLoginError();
    }
  };

  /**
   * With no valid session it starts a read-permission login for user_friends, and fbLoginCallback
   * reports the result later. With a session it reports the login again on the UI thread.
   */
  public void logIn() {
	if (!isConnected()) {
      LoginManager loginManager = LoginManager.getInstance();
      Collection<String> permissions = new ArrayList<String>();
      permissions.add("user_friends");
      loginManager.registerCallback(callbackManager, fbLoginCallback);
      loginManager.logInWithReadPermissions(activity, permissions);
    } else {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          RequestMe();
        }
      });
    } 
  }

  /**
   * Clears the cached id before the SDK logout, so isConnected returns false from then on. The
   * onError flag is passed through to tell the listener why.
   */
  public void logOut(boolean onError) {
	userId = "";
    LoginManager loginManager = LoginManager.getInstance();
    if (loginManager != null) {
      loginManager.logOut();
    }
    listener.onLogOut(onError);
  }

  /**
   * True only when the current token exists and has not expired and the cached user id is
   * non-empty. It fills an empty userId from the token, but it does not clear userId when the
   * token is missing or expired.
   */
  public boolean isConnected() 
  {
	boolean ok = true;
	AccessToken at = AccessToken.getCurrentAccessToken();
	ok = at != null && !at.isExpired();
	if (ok) {
      if (userId == null || userId.isEmpty()) {
		  userId = at.getUserId();
	  }
	} else {
		ok = false;
	}
	// This also fails when the token holds an empty user id.
	ok &= (userId != null) && !userId.equals("");
	return ok;
  }
  
  public String GetUserId()
  {
	return userId;  
  }
  
  /**
   * Does nothing without a valid session or while a refresh is pending. The refresh runs
   * asynchronously, so callers go on using the token that was current before it.
   */
  public void forceRefreshAccessToken() {
	if (isConnected() && !tokenRefreshInProgress) {
		tokenRefreshInProgress = true;
		AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
			@Override
			public void OnTokenRefreshed(AccessToken accessToken) {
			// After a refresh, onLogIn fires only when some permission has been declined;
			// otherwise the refresh is silent.
			if (!accessToken.getDeclinedPermissions().isEmpty() && listener != null) {
				listener.onLogIn();
			}
			tokenRefreshInProgress = false;
		}

		@Override
		public void OnTokenRefreshFailed(com.facebook.FacebookException exception) {
			Log.d(TAG, exception.getMessage());
			// A failed refresh ends the session with onError set to true, so the listener can tell
			// this logout from one the user asked for.
			logOut(true);
			tokenRefreshInProgress = false;
		}
		});
	}
  }

  /**
   * Shows the app invite dialog only if the SDK reports it can show it; otherwise nothing happens
   * and the listener is not called.
   */
  public void inviteFriend()
  {
    if (AppInviteDialog.canShow()) {
      AppInviteContent content = new AppInviteContent.Builder()
              .setApplinkUrl("https://fb.me/APP_LINK_ID")
              .build();
      AppInviteDialog appInviteDialog = new AppInviteDialog(activity);
      appInviteDialog.registerCallback(callbackManager, appIviteCallback);
      appInviteDialog.show(content);
    }
  }
  /**
   * Success and cancel both map to onInviteSent, with the flag set to true on cancel; errors go to
   * onInviteError.
   */
  private FacebookCallback<AppInviteDialog.Result> appIviteCallback = new FacebookCallback<AppInviteDialog.Result>() {
	@Override
	public void onSuccess(AppInviteDialog.Result result) {
      Log.d(TAG,"Invite dialog: " + result.toString());
      listener.onInviteSent(false);
	}

	@Override
	public void onCancel() {
      listener.onInviteSent(true);
	}

	@Override
	public void onError(FacebookException e) {
      Log.d(TAG, "app invite error: " + e.getMessage());
      listener.onInviteError();
	}
  };
  
  /**
   * Opens a recipient-less game request dialog on the UI thread. The result goes to
   * inviteRequestCallback, which uses the same listener methods as the app invite dialog.
   */
  public void makeInviteFriendRequest()
  {
    if (isConnected()) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (GameRequestDialog.canShow()) {
            GameRequestDialog requestDialog = new GameRequestDialog(activity);
            requestDialog.registerCallback(callbackManager, inviteRequestCallback);
            GameRequestContent content = new GameRequestContent.Builder()
                    .setMessage("Invitation")
                    .build();
            requestDialog.show(content);
          }
        }
      });
    }
	  
  }
  
  public void downloadProfilePicture(String id, int width, int height)
  {
    // The Graph host can be overridden through the facebook.graph.url system property. The request
    // asks for the normal-size picture of the given id, and the width and height passed in are
    // replaced by the decoded size once the download succeeds.
    new LoadImage(listener, id, width, height).execute(System.getProperty("facebook.graph.url", "https://graph.facebook.com") + "/" + id + "/picture?type=normal");
  }

  private FacebookCallback<GameRequestDialog.Result> inviteRequestCallback = new FacebookCallback<GameRequestDialog.Result>() {
    @Override
    public void onSuccess(GameRequestDialog.Result result) {
      Log.d(TAG, "Invite dialog: " + result.toString());
      listener.onInviteSent(false);
    }
    @Override
    public void onCancel() {
      listener.onInviteSent(true);
    }
    @Override
    public void onError(FacebookException exception) {
      Log.d(TAG, "game request invite error: " + exception.getMessage());
      listener.onInviteError();
    }
  };

  /**
   * Requests up to 50 friends with name and gender and always answers through
   * onGetFriendListFinished. On failure the answer is a 0-by-3 array rather than null.
   */
  public void getFriendList() {
    GraphRequest meFriendsRequest = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
      @Override
      public void onCompleted(JSONArray jsonArray, GraphResponse response) {
        int friendCount = 0;
        String[][] result = null;
        if ((jsonArray != null) && (response.getError() == null)) {
          friendCount = jsonArray.length();
          // Each row holds name, id and gender. A row whose JSON parse fails keeps null entries,
          // and the other rows are still filled.
          result = new String[friendCount][3];

          for (int i = 0; i < friendCount; i++) {
            try {
              JSONObject friend = jsonArray.getJSONObject(i);
              result[i][0] = friend.getString("name");
              result[i][1] = friend.getString("id");
              result[i][2] = friend.getString("gender");
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }

          if (listener != null) {
            listener.onGetFriendListFinished(result);
          }
        } else {
          if (response.getError() != null) Log.d(TAG, response.getError().getErrorMessage());
          if (listener != null) {
            result = new String[friendCount][3];
            listener.onGetFriendListFinished(result);
          }
        }
      }
    });
    Bundle params = new Bundle();
    // The id read from each entry is not named in these fields.
    params.putString("fields", "name,gender");
    params.putString("limit", "50");
    meFriendsRequest.setParameters(params);
    meFriendsRequest.executeAsync();
  }


  /**
   * Batches one path request per id, asking only for the name. Each success calls
   * onGetFBUserNameFinished separately and in no fixed order, while failures are only logged, so
   * the caller may get fewer answers than ids. Without a valid session nothing is sent.
   */
  public void getFBUserName(String[] ids) {
    if (isConnected()) {
      GraphRequestBatch requestBatch = new GraphRequestBatch();

      for (String id : ids) {
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), id, new GraphRequest.Callback() {
          @Override
          public void onCompleted(GraphResponse response) {
            if (response.getError() != null) {
              Log.d(TAG, response.getError().getErrorMessage());
            } else {
              if (listener != null) {
                // optString gives an empty string when a field is missing, so the listener never
                // gets null here.
                listener.onGetFBUserNameFinished(response.getJSONObject().optString("id"), response.getJSONObject().optString("name"));
              }
            }
          }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "name");
        request.setParameters(parameters);
        requestBatch.add(request);
      }

      requestBatch.executeAsync();
    }
  }

  /**
   * Fetches only the first name of the logged-in user. When the request fails, the listener gets
   * an empty name and an error flag of true.
   */
  public void getPlayerName() {
    if (isConnected()) {
      GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
        @Override
        public void onCompleted(JSONObject jsonObject, GraphResponse response) {
          if (response.getError() != null) {
            Log.d(TAG, response.getError().getErrorMessage());
            listener.onGetPlayerNameFinished("", response.getError() != null);
          } else {
            Log.d(TAG, "fetched user:% " + response.getJSONObject().toString());
            if (listener != null) {
              // In this branch the error is null, so the flag passed is always false.
              listener.onGetPlayerNameFinished(jsonObject.optString("first_name"), response.getError() != null);
            }
          }
        }
      });

      Bundle parameters = new Bundle();
      parameters.putString("fields", "first_name");
      request.setParameters(parameters);
      request.executeAsync();
    }
  }

  /**
   * Sends one game request to one friend through the dialog. The payload joins type and dish with
   * an underscore, which getAllOrderRequests splits back apart.
   */
  public void sendRequestToFriend(final String message, String type, final String id, final String title, String dish) {
    if (isConnected()) {
      // For example type "order" and dish "soup_big" give "order_soup_big". The split with a limit
      // of 2 gives back "order" and "soup_big", so underscores inside dish survive the round trip.
      final String dataToSend = type + "_" + dish;
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (GameRequestDialog.canShow()) {
            GameRequestDialog requestDialog = new GameRequestDialog(activity);
            requestDialog.registerCallback(callbackManager, gameRequestCallback);
      	    // Stored just before the dialog opens, because the cancel callback gets no recipient
      	    // from the SDK.
      	    requestFriendID = id;
            GameRequestContent content = new GameRequestContent.Builder()
                    .setTitle(title)
                    .setData(dataToSend)
                    .setMessage(message)
                    .setRecipients(Collections.singletonList(id))
                    .build();
            requestDialog.show(content);
          }
        }
      });

    }
  }
  
  /**
   * Success reports the first recipient returned by the SDK, while cancel reports the stored id.
   * Errors are only logged, so the listener hears nothing for them.
   */
  private FacebookCallback<GameRequestDialog.Result> gameRequestCallback = new FacebookCallback<GameRequestDialog.Result>() {
    @Override
    public void onSuccess(GameRequestDialog.Result result) {
      Log.d(TAG, result.toString());
      listener.onRequestSent(result.getRequestRecipients().get(0), false);
    }

    @Override
    public void onCancel() {
      listener.onRequestSent(requestFriendID, true);
    }

    @Override
    public void onError(FacebookException exception) {
      Log.d(TAG, "!!!!!!!!!!!!!!!!!! ERROR " + exception.getMessage());
    }
  };

  /**
   * Reads all incoming app requests, reports the ones that carry a payload as order rows, and then
   * deletes every request it read, whether or not it had a payload.
   */
  public void getAllOrderRequests() {
    // This refresh is asynchronous, so the request below is built with the token that is current
    // now.
    forceRefreshAccessToken();
    if (isConnected()) {
      // date_format=U asks for created_time as a Unix timestamp. The token is also appended to the
      // path by hand.
      final String requestPath = "me/apprequests" + "?date_format=U&access_token=" + AccessToken.getCurrentAccessToken().getToken();

      GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), requestPath, new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse response) {
          if (response.getError() != null) {
            Log.d(TAG, response.getError().getErrorMessage());
          } else {
            List<String[]> result = null;
            GraphRequestBatch deleteRequests = null;
            try {
              JSONArray data = response.getJSONObject().getJSONArray("data");
              int dataCount = data.length();
              Log.d(TAG, "Request count: " + dataCount);
              result = new ArrayList<>(dataCount);
              for (int i = 0; i < dataCount; ++i) {
                // The batch is created lazily, so an empty data array leaves it null and no delete
                // is sent.
                if (deleteRequests == null) {
                  deleteRequests = new GraphRequestBatch();
                }
                // Row layout: sender id, action type, product, created time.
                String[] orderRequest = new String[4];
                orderRequest[0] = data.getJSONObject(i).getJSONObject("from").getString("id");
                String[] dataString = data.getJSONObject(i).optString("data", "").split("_", 2);
                // A missing payload gives "" and then a single empty element, so that request is
                // not reported but is still deleted below.
                if (!dataString[0].isEmpty()) {
                  orderRequest[1] = dataString[0]; //action type
                  orderRequest[2] = dataString[1]; //product
                  orderRequest[3] = data.getJSONObject(i).getString("created_time"); //date
                  result.add(orderRequest);
                }

                // every fetched request is deleted afterwards
                String requestId = data.getJSONObject(i).getString("id").split("_")[0];
                // Built from the request id up to its first underscore, so "123_456" gives "123".
                String requestDELPath = "/" + requestId + "?access_token=" + AccessToken.getCurrentAccessToken().getToken();
                GraphRequest deleteRequest = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), requestDELPath,
                        new GraphRequest.Callback() {
                          @Override
                          public void onCompleted(GraphResponse response) {
                            if (response.getError() != null) {
                              Log.d(TAG, response.getError().getErrorMessage());
                            }
                          }
                        });
                deleteRequest.setHttpMethod(HttpMethod.DELETE);
                deleteRequests.add(deleteRequest);
              }
              // On a JSONException the loop stops early. The rows and deletes gathered before that
              // point are still reported and sent.
              Log.d(TAG, "Orders count: " + result.size());
            } catch (JSONException e) {
              e.printStackTrace();
            }

            // Nothing is reported when there are no order rows, so callers must not wait for a
            // callback with an empty result.
            if (listener != null && result != null && result.size() > 0) {
              listener.onGetAllOrderRequests(result.toArray(new String[][]{}));
            }

            // Deletes run only after the listener has received the rows, and each failure is just
            // logged.
            if (deleteRequests != null && !deleteRequests.isEmpty()) {
              deleteRequests.executeAsync();
            }
          }
        }
      });

      Bundle parameters = new Bundle();
      parameters.putString("fields", "from,id,data,created_time");
      request.setParameters(parameters);
      request.executeAsync();

    }
  }

  /**
   * Checks whether the named package is installed. Any exception from the package lookup counts as
   * not installed.
   */
  public boolean HaveApp() {
    boolean app_installed;
    try {
      activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
      app_installed = true;
    } catch (Exception e) {
      app_installed = false;
    }

    return app_installed;
  }

  /**
   * Downloads one image in the background and turns it into raw, vertically flipped ARGB_8888
   * pixels. The task itself is handed to the listener, which reads the pixels and the final size
   * from it.
   */
  class LoadImage extends AsyncTask<String, Void, byte[]> {
    private Listener listener = null;
    private String id = null;
    private int width = 0, height = 0;
    /**
     * Set on the UI thread in onPostExecute, before the listener is called; it may be null when
     * the download failed.
     */
    private byte[] retBuffer = null;

    public LoadImage(Listener _listener, String _id, int _width, int _height) {
      listener = _listener;
      id = _id;
      width = _width;
      height = _height;
    }

    public String getId() {
      return id;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

    public byte[] getBuffer() {
      return retBuffer;
    }

    /**
     * Only the first URL is used. Failures become null, and onPostExecute turns that into
     * ok=false.
     */
    protected byte[] doInBackground(String... urls) {
      byte[] ret = null;
      try {
        ret = downloadBitmap(urls[0]);
      } catch (Exception e) {
        Log.d(TAG, "Friend texture connection failed! " + e.getMessage());
      }

      return ret;
    }

    protected void onPostExecute(byte[] result) {
      if (listener != null) {
        retBuffer = result;
        // ok is false if the task was cancelled, even when bytes did arrive.
        listener.onDownloadFinished(!isCancelled() && (result != null), this);
      }
    }

    /**
     * Returns null for any non-200 status or any exception. On success, width and height are
     * overwritten with the size of the decoded bitmap, from the background thread.
     */
    private byte[] downloadBitmap(String uri) {
      HttpURLConnection urlConnection = null;
      try {
        URL url = new URL(uri);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setInstanceFollowRedirects(true);
        int statusCode = urlConnection.getResponseCode();

        if (statusCode != HttpURLConnection.HTTP_OK) {
          return null;
        }

        InputStream inputStream = urlConnection.getInputStream();
        if (inputStream != null) {
          ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          int bytesRead;
          // Reads the whole body into memory in 1024-byte chunks before decoding it.
          while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
          }
          inputStream.close();
          byte[] bitmapByte = outputStream.toByteArray();

          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = false;
          options.outWidth = 64;
          options.outHeight = 64;
          options.inPreferredConfig = Bitmap.Config.ARGB_8888;
          // decodeByteArray returns null for data it cannot decode, and the flip below then
          // throws; the catch block turns that into a null result.
          Bitmap bmp = BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length, options);

          Bitmap flippedImage = flipYBitmap(bmp);
          width = flippedImage.getWidth();
          height = flippedImage.getHeight();

          // The buffer size is the bitmap's byte count. For a 100 by 100 ARGB_8888 image that is
          // 100 * 100 * 4 = 40000 bytes, with pixels in bitmap order after the flip.
          ByteBuffer buf = ByteBuffer.allocate(flippedImage.getByteCount());
          flippedImage.copyPixelsToBuffer(buf);

          return buf.array();
        }
      } catch (Exception e) {
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      } finally {
        if (urlConnection != null) {
          urlConnection.disconnect();
        }
      }
      return null;
    }
  }

  /**
   * Mirrors the bitmap top to bottom by scaling y by -1 while keeping the full width and height.
   * Filtering is on, and the result is a new bitmap.
   */
  public static Bitmap flipYBitmap(Bitmap bitmap) {
    Matrix matrix = new Matrix();
    matrix.postScale(1, -1);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }
}
