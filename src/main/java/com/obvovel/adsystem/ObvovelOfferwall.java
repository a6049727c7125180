/*
 * Loads a list of offerwall game ads on a worker thread and keeps a cache folder for each ad and
 * language, holding the ad's JSON, a hash marker file and its icon. It hands the finished list to
 * the listener through the ad system's callback path. RefreshAdsList, Start and OnLanguageChanged
 * wrap their work as tasks in a queue that runs one task at a time. Each task gets a rising token,
 * and queuing a newer task makes the running one see itself as canceled, so it ends early.
 * RefreshAdsListSync first asks the server; if that gives no parsable response, it rebuilds the
 * list from the last response stored in the activity's preferences. currentAds is the lock for the
 * ad list, language and started, while taskQueue is the lock for both tokens.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.CheckResult;
import android.support.annotation.IntDef;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess") @Keep
public class ObvovelOfferwall extends Module
{
  @NonNull private static final String TAG = "AdSystem: NO";

  /**
   * Receives load results on the callback path; when null, results only change currentAds.
   */
  @Nullable final IObvovelOfferwall listener;
  @NonNull private final Map<Integer, Object> parameters;
  @NonNull private final Session session;
  @NonNull private final Session.Listener sessionListener = new Session.Listener()
  {
  };
  /**
   * Replaced as a whole on the callback path by LoadAds; also serves as the lock for language and
   * started.
   */
  @NonNull private final ArrayList<GameAd> currentAds = new ArrayList<>();
  /**
   * Pending tasks paired with their tokens; synchronizing on this queue also guards targetToken
   * and currentToken.
   */
  @NonNull private final Queue<Pair<Task, Integer>> taskQueue = new ConcurrentLinkedQueue<>();

  /**
   * Until the Start task has run, a language change only stores the new language and does not
   * reload.
   */
  private boolean started = false;
  //GuardedBy("currentAds")
  @NonNull private String language = "en";
  /**
   * Token of the most recently queued task, incremented by each AddTask, so the first task gets 1.
   */
  private int targetToken = 0;
  /**
   * Token of the running task, or 0 when the queue is idle; a task counts as canceled once this
   * differs from targetToken.
   */
  private int currentToken = 0;

  /**
   * Filled by LoadAd from a validated cache folder; texturePath points at the icon file that
   * UpdateAd saved.
   */
  @Keep
  public static class GameAd
  {
    public static final int TEXTURE_TYPE_UNKNOWN = 0;
    public static final int TEXTURE_TYPE_JPEG = 1;
    public static final int TEXTURE_TYPE_PNG = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TEXTURE_TYPE_UNKNOWN, TEXTURE_TYPE_JPEG, TEXTURE_TYPE_PNG})
    public @interface TextureType {}

    @Nullable public String gameTitle = null;
    @Nullable public String gameDescription = null;
    @Nullable public URL link = null;
    @Nullable public String texturePath = null;

    @TextureType public int textureType = 0;
  }

  @Keep
  public interface IObvovelOfferwall
  {
    void OnObvovelOfferwallLoaded(int adCount);
    void OnObvovelOfferwallLoadFailed();
  }

  @Keep
  public ObvovelOfferwall(@NonNull Communicator communicator, @Nullable IObvovelOfferwall listener, @NonNull Map<Integer, Object> parameters)
  {
    super(communicator, "ObvovelOfferwall");
    this.listener = listener;
    this.parameters = parameters;
    this.session = OpenSession();
    session.SetListener(sessionListener);
    PostInit();
  }

  @CheckResult
  @Keep
  @Nullable
  public GameAd GetAdByIndex(int index)
  {
    synchronized (currentAds)
      {
        return (currentAds.size() <= index) ? null : currentAds.get(index);
      }
  }

  @CheckResult
  @Keep
  public int GetAdCount()
  {
    synchronized (currentAds)
      {
        return currentAds.size();
      }
  }

  @Keep
  public void RefreshAdsList()
  {
    AddTask(new Task() {@Override public void run(@NonNull Runnable onFinish)
    {
      Communicator().PushTask(new Runnable() {@Override @WorkerThread public void run()
      {
        RefreshAdsListSync(onFinish);
      }}, 0L);
    }});
  }

  @WorkerThread
  private void RefreshAdsListSync(@NonNull Runnable onFinish)
  {
    if (IsTaskCanceled()) {onFinish.run(); return;}
    if (RefreshAds(onFinish)) return;
    if (IsTaskCanceled()) {onFinish.run(); return;}
    final SharedPreferences sharedPref = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
    final JSONArray data;
    try
      {
        data = new JSONArray(sharedPref.getString("AdSystemObvovelOfferwallResponse", ""));
      }
    catch (JSONException ignored) {onFinish.run(); return;}
    LoadAds(data, false, onFinish);
  }

  @WorkerThread
  private boolean RefreshAds(@NonNull Runnable onFinish)
  {
    if (IsTaskCanceled()) {onFinish.run(); return true;}
    final JSONObject query = new JSONObject();
    Utils.JSONPut(query, "cm", "appsWall");
    Utils.JSONPut(query, "market", parameters.get(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID));
    final String data = Connection().SyncRequest(new Request.Data(query));
    if (IsTaskCanceled()) {onFinish.run(); return true;}
    if (data == null)
      {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) Log.d(TAG, "Damaged response received!");
        GetAdSystem().AddCallback(new Runnable() {@Override public void run()
        {
          if (listener != null) listener.OnObvovelOfferwallLoadFailed();
        }});
        return false;
      }
    final JSONArray json;
    try
      {
        json = new JSONArray(data);
      }
    catch (JSONException e)
      {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) Log.d(TAG, "Error parsing json data: " + e.getMessage());
        GetAdSystem().AddCallback(new Runnable() {@Override public void run()
        {
          if (listener != null) listener.OnObvovelOfferwallLoadFailed();
        }});
        return false;
      }
    LoadAds(json, true, onFinish);
    synchronized (currentAds)
      {
        final SharedPreferences sharedPref = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("AdSystemObvovelOfferwallResponse", data);
        editor.apply();
      }
    return true;
  }

  @WorkerThread
  private void LoadAds(@NonNull JSONArray ads, boolean update, @NonNull Runnable onFinish)
  {
    if (IsTaskCanceled()) {onFinish.run(); return;}
    final int size = ads.length();
    final ArrayList<GameAd> newAds = new ArrayList<>(size);
    for (int i = 0; i < size; ++i)
      {
        if (IsTaskCanceled()) {onFinish.run(); return;}
        final JSONObject adJson = ads.optJSONObject(i);
        if (adJson == null) {onFinish.run(); return;}
        final GameAd newAd = new GameAd();
        if (update && !UpdateAd(adJson)) continue;
        if (!LoadAd(adJson, newAd)) continue;
        newAds.add(newAd);
      }
    GetAdSystem().AddCallback(new Runnable() {@Override public void run()
    {
      // Checked again here because a newer task may have been queued while the list was built; in
      // that case the old list is kept.
      if (IsTaskCanceled()) {onFinish.run(); return;}
      int count;
      synchronized (currentAds)
        {
          currentAds.clear();
          for (GameAd ad : newAds) currentAds.add(ad);
          count = currentAds.size();
        }
      // Reports the published count, e.g. 5 server entries with one failing LoadAd gives 4.
      if (listener != null) listener.OnObvovelOfferwallLoaded(count);
      onFinish.run();
    }});
  }

  @WorkerThread
  boolean LoadAd(@NonNull JSONObject json, @NonNull GameAd container)
  {
    final int adId = Utils.OptIntFormJson(json, "AppID", 0);
    if (adId == 0) return false;
    String adPath;
    // language is read under the currentAds lock because OnLanguageChanged writes it from another
    // thread.
    synchronized (currentAds) {adPath = new File(getCacheDir(), adId + "/" + language) + "/";}
    JSONObject jsonData = ParseJSONData(adPath, "cache.json");
    if (jsonData == null) {DeleteRecursive(new File(adPath)); return false;}
    if (!(new File(adPath + jsonData.optString("h", "") + ".hash")).exists())
      {
        DeleteRecursive(new File(adPath));
        return false;
      }
    final String textureName = GetTextureName(jsonData.optString("Icon", ""));
    if (!(new File(adPath + textureName).exists()))
      {
        DeleteRecursive(new File(adPath));
        return false;
      }
    final int textureType = GetTextureType(textureName);
    if (textureType == GameAd.TEXTURE_TYPE_UNKNOWN)
      {
        DeleteRecursive(new File(adPath));
        return false;
      }
    container.textureType = textureType;
    container.texturePath = adPath + textureName;
    container.gameTitle = jsonData.optString("Name", "");
    container.gameDescription = jsonData.optString("Desc", "");
    try
      {
        container.link = new URL(jsonData.optString("Link", ""));
      }
    catch (MalformedURLException ignored)
      {
        container.link = null;
      }
    if (container.link == null)
      {
        DeleteRecursive(new File(adPath));
        return false;
      }
    return true;
  }

  @WorkerThread
  private boolean UpdateAd(@NonNull JSONObject json)
  {
    final int adId = Utils.OptIntFormJson(json, "AppID", 0);
    final String textureUrl = json.optString("Icon", "");
    final String textureName = GetTextureName(textureUrl);
    final int textureType = GetTextureType(textureName);
    if ((adId == 0) || (textureType == GameAd.TEXTURE_TYPE_UNKNOWN)) return false;
    String adPath;
    synchronized (currentAds)
      {
        adPath = new File(getCacheDir(), adId + "/" + language) + "/";
      }
    // Example with AppID 42, language en and h "abc": marker cacheDir/42/en/abc.hash, icon
    // cacheDir/42/en/icon.png, JSON cacheDir/42/en/cache.json.
    final String hashPath = adPath + json.optString("h", "") + ".hash";
    final String texturePath = adPath + textureName;
    final String jsonPath = adPath + "cache.json";
    if ((new File(hashPath)).exists() && (new File(texturePath)).exists() && (new File(jsonPath)).exists()) return true;
    DeleteRecursive(new File(adPath));
    // The folder was just deleted, so mkdirs returning false means it could not be created.
    boolean error = !(new File(adPath)).mkdirs();
    if (!error)
      {
        try {error = !((new File(hashPath)).createNewFile());} catch (IOException ignored) {error = true;}
      }
    if (!error)
      {
        try
          {
            try (FileOutputStream stream = new FileOutputStream(jsonPath))
              {
                stream.write(json.toString().getBytes(Charset.forName("UTF-8")));
              }
          }
        catch (IOException ignored) {error = true;}
      }
    if (!error)
      {
        try
          {
            final HttpURLConnection connection = (HttpURLConnection)(new URL(textureUrl)).openConnection();
            connection.setDoInput(true);
            connection.connect();
            final Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
            final ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            // The icon is re-encoded at quality 100: JPEG for a .jpg name, otherwise PNG, the only
            // other type that reaches this point.
            myBitmap.compress((textureType == GameAd.TEXTURE_TYPE_JPEG) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, outstream);
            final byte data[] = outstream.toByteArray();
            try (FileOutputStream stream = new FileOutputStream(texturePath))
              {
                stream.write(data);
              }
          }
        catch (Exception ignored) {error = true;}
      }
    if (error)
      {
        DeleteRecursive(new File(adPath));
        return false;
      }
    return true;
  }

  @GameAd.TextureType
  @CheckResult
  int GetTextureType(@NonNull String name)
  {
    // Compares the text after the last dot, ignoring case: "a.PNG" gives PNG, "a.jpg" gives JPEG
    // and "a.jpeg" gives unknown; a name with no dot is compared whole.
    final String ext = name.substring(name.lastIndexOf('.') + 1);
    return ext.compareToIgnoreCase("png") == 0 ? GameAd.TEXTURE_TYPE_PNG : ext.compareToIgnoreCase("jpg") == 0 ? GameAd.TEXTURE_TYPE_JPEG : GameAd.TEXTURE_TYPE_UNKNOWN;
  }

  @CheckResult @NonNull
  String GetTextureName(@NonNull String url)
  {
    // Last path segment of the URL, e.g. ".../img/icon.png" gives "icon.png"; with no slash the
    // whole string is returned.
    return url.substring(url.lastIndexOf('/') + 1);
  }

  private void DeleteRecursive(@NonNull File fileOrDirectory)
  {
    if (fileOrDirectory.isDirectory())
      {
        for (File child : fileOrDirectory.listFiles())
          {
            DeleteRecursive(child);
          }
      }
    //noinspection ResultOfMethodCallIgnored
    fileOrDirectory.delete();
  }

  @CheckResult @Nullable
  private static JSONObject ParseJSONData(@NonNull String path, @NonNull String name)
  {
    try
      {
        final FileInputStream inputStream = new FileInputStream(path + name);
        final int sizeOfJSONFile = inputStream.available();
        final byte[] bytes = new byte[sizeOfJSONFile];
        //noinspection ResultOfMethodCallIgnored
        inputStream.read(bytes);
        inputStream.close();
        return new JSONObject(new String(bytes, "UTF-8"));
      }
    catch (IOException | JSONException ignored) {}
    return null;
  }

  /**
   * A task must call onFinish when it ends, otherwise the queue never moves on to the next task.
   */
  private interface Task {void run(@NonNull Runnable onFinish);}
  private void AddTask(@NonNull Task task)
  {
    synchronized (taskQueue)
      {
        final int myToken = ++targetToken;
        final Pair<Task, Integer> data = new Pair<>(task, myToken);
        taskQueue.add(data);
      }
    NextTask(0);
  }

  private void NextTask(final int lastToken)
  {
    Communicator().PushTask(new Runnable() {@Override public void run()
    {
      Pair<Task, Integer> data;
      final int myToken;
      synchronized (taskQueue)
        {
          if (lastToken != currentToken) return;
          data = taskQueue.poll();
          if (data == null) {currentToken = 0; return;}
          myToken = data.second;
          currentToken = myToken;
        }
      final Task task = data.first;
      task.run(new Runnable() {@Override public void run()
      {
        NextTask(myToken);
      }});
    }}, 0L);
  }

  @CheckResult
  private boolean IsTaskCanceled()
  {
    synchronized (taskQueue)
      {
        return (currentToken != targetToken);
      }
  }

  @Override
  protected void Start()
  {
    AddTask(new Task() {@Override public void run(@NonNull final Runnable onFinish)
    {
      synchronized (currentAds)
        {
          started = true;
        }
      Communicator().PushTask(new Runnable() {@Override public void run()
      {
        RefreshAdsListSync(onFinish);
      }}, 0L);
    }});
  }

  @Override
  protected void OnLanguageChanged(final @NonNull String lang)
  {
    synchronized (currentAds)
      {
        if (!started)
          {
            language = lang;
            return;
          }
      }
    AddTask(new Task() {@Override public void run(@NonNull final Runnable onFinish)
    {
      Communicator().PushTask(new Runnable() {@Override public void run()
      {
        synchronized (currentAds)
          {
            language = lang;
          }
        if (IsTaskCanceled()) {onFinish.run(); return;}
        GetAdSystem().AddCallback(new Runnable() {@Override public void run()
        {
          if (IsTaskCanceled()) {onFinish.run(); return;}
          final boolean hasCallback;
          synchronized (currentAds)
            {
              hasCallback = (currentAds.size() != 0);
              currentAds.clear();
            }
          if (hasCallback && (listener != null)) listener.OnObvovelOfferwallLoaded(0);
          Communicator().PushTask(new Runnable() {@Override public void run()
          {
            RefreshAdsListSync(onFinish);
          }}, 0L);
        }});
      }}, 0L);
    }});
  }

  @Override
  @NonNull
  protected JSONObject BuildRefreshQuery(int refreshId, @NonNull JSONObject values, boolean testMode)
  {
    if (testMode)
      {
        final JSONObject param = values.optJSONObject("providers");
        final JSONObject providers = (param == null) ? new JSONObject() : param;
        final JSONObject oldValues = providers.optJSONObject("Obvovel");
        final JSONObject newValues = (oldValues == null) ? new JSONObject() : oldValues;
        Utils.JSONPut(newValues, "Market ID", parameters.get(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID));
        Utils.JSONPut(providers, "Obvovel", (newValues.length() > 0) ? newValues : null);
        Utils.JSONPut(values, "providers", providers);
      }
    return values;
  }

  File getCacheDir()
  {
    File cacheDir = GetAdSystem().GetActivity().getExternalCacheDir();
    if (cacheDir == null) cacheDir = GetAdSystem().GetActivity().getCacheDir();
    return new File(cacheDir, "ObvovelOfferwall");
  }
}
