/*
 * Keeps a catalogue of downloadable files and fetches, checks and reports on them. The catalogue
 * comes from a server response (UpdateDLC, triggered by Refresh), from SharedPreferences, or from
 * a bundled "DLCs.json" asset. Each entry holds an expected MD5 and a size. UpdateDlcFile and
 * DlcFileUpToDate return an id at once and do their work in a task pushed to the Communicator.
 * Results reach the IDLC listener through callbacks queued with AddCallback. Downloads go into a
 * ".tmp" file beside the target, resume from its length, try each server in turn, and replace the
 * target only when the MD5 matches.
 */
package com.obvovel.adsystem;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
@Keep
public class DLC extends Module {
    // One catalogue entry, built from a JSON object whose keys are "h" (expected hash), "p"
    // (sub-folder), and "s" (size).
    private static class DlcObject {
        /**
         * Shared counter, so every constructed entry gets a new id. Reloading the list gives the
         * same file a different id from then on.
         */
        private static int nextId = 1;
        public int id;
        @NonNull
        public String crc;
        @NonNull
        public String subFolder;
        public int size;
        /**
         * Volatile because CancelDlcUpdate sets it from the caller's thread while the download
         * task reads it between buffers and between servers.
         */
        public volatile boolean cancel;
        /**
         * Last outcome of a download attempt. It is reported through OnDlcFileUpdateFailed when no
         * server delivered a matching file.
         */
        public EDlcError error;

        public DlcObject(@NonNull JSONObject data) {
            id = nextId++;
            crc = data.optString("h", "");
            // A "/" is always appended, so an entry without "p" still yields "/" between server
            // and file name in the download URL.
            subFolder = data.optString("p", "") + "/";
            size = Utils.OptIntFormJson(data, "s", 0);
            cancel = false;
        }
    }

    @NonNull
    private static final String TAG = "AdSystem: DLC";

    @Nullable
    String[] servers = null;
    @Nullable
    String vCode = null;

    @NonNull
    volatile ConcurrentHashMap<String, DlcObject> dlcs = new ConcurrentHashMap<>();

    @NonNull
    ConcurrentHashMap<Integer, DlcObject> dlcsDownloading = new ConcurrentHashMap<>();

    @Nullable
    final IDLC listener;
    @NonNull
    final Map<Integer, Object> parameters;

    @Keep
    public DLC(@NonNull Communicator communicator, @Nullable IDLC listener, @NonNull Map<Integer, Object> parameters) {
        super(communicator, "DLC");

        this.listener = listener;
        this.parameters = parameters;

        // The first load fills dlcs, servers and vCode from the saved preferences when the saved
        // minimum version is acceptable.
        boolean loaded = LoadDlcListFromCache();

        // The asset list must be newer than the cached one. For example, cached vCode "7" gives
        // minVCode 8, so an asset with DLCV "8" is written to the cache and one with "7" is not.
        // With no cache, minVCode is 0.
        int minVCode = vCode == null ? 0 : Integer.parseInt(vCode) + 1;
        boolean usedCacheFromAssets = SaveDlcListFallbackToCache(minVCode);
        // The cache is reloaded only when the asset list was just written; short-circuiting skips
        // the second load otherwise. SharedPreferences apply() updates the in-memory values at
        // once, so the reload sees them. Entries go into the existing map, so asset entries
        // override same-named ones.
        loaded = (usedCacheFromAssets && LoadDlcListFromCache()) || loaded;
        PostInit();

        if (loaded) {
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.OnDlcListLoadedFromCache();
                    }
                }
            });
        }
    }

    @Keep
    public enum EDlcError {
        UNKNOWN(0), NO_INTERNET_CONNECTION(1), INSUFFICIENT_STORAGE_AVAILABLE(2);
        private final int value;

        EDlcError(int value) {
            this.value = value;
        }

        @SuppressWarnings("unused")
        public int asInt() {
            return this.value;
        }
    }

    @Keep
    public interface IDLC {
        void OnDlcFileUpdateComplete(int dlcId, @NonNull String fileName);

        void OnDlcFileUpdateUpToDate(int dlcId);

        void OnDlcFileUpdateStart(int dlcId, @IntRange(from = 0) long totalSizeInBytes);

        void OnDlcFileUpdateProgress(int dlcId, @IntRange(from = 0) long sizeInBytes, @IntRange(from = 0) long totalSizeInBytes);

        void OnDlcFileUpdateFailed(int dlcId, @NonNull EDlcError error);

        void OnDlcFileUpdateCanceled(int dlcId);

        void OnDlcIsFileUpToDate(int dlcId, boolean UpToDate);

        void OnDlcListUpdated();

        void OnDlcListLoadedFromCache();
    }

    @Keep
    public int UpdateDlcFile(@NonNull final String fileName, final boolean forceUpdate) {
        return UpdateDlcFile(fileName, fileName, forceUpdate);
    }

    // Returns the entry id at once, or -1 for an unknown name. The download itself runs in a
    // pushed task and reports only through listener callbacks. fileName is the catalogue key and
    // the last URL segment; filePath is relative to GetPathToDlcFolder.
    @Keep
    public int UpdateDlcFile(@NonNull final String fileName, @NonNull final String filePath, final boolean forceUpdate) {
        final DlcObject dlc = dlcs.get(fileName);
        if (dlc == null) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.w(TAG, "No dlc with name " + fileName);
            }
            return -1;
        }

        // The entry is registered and its cancel flag cleared before the task is queued. A
        // CancelDlcUpdate issued right after this call therefore still reaches the task.
        dlcsDownloading.put(dlc.id, dlc);
        dlc.cancel = false;

        Communicator().PushTask(new Runnable() {
            @WorkerThread
            @Override
            public void run() {
                final String target = GetPathToDlcFolder() + filePath;

                // Unless forceUpdate is set, an existing file whose MD5 equals the catalogue hash
                // ends the task with OnDlcFileUpdateUpToDate and no network access.
                if (!forceUpdate && DLC.FileExists(target) && DLC.GetFileHash(target).compareTo(dlc.crc) == 0) {
                    dlcsDownloading.remove(dlc.id);
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.OnDlcFileUpdateUpToDate(dlc.id);
                            }
                        }
                    });
                    return;
                }

                Assert.assertNotNull(servers);
                // One candidate URL per server, in server order. For example, server "S",
                // sub-folder "p/" and name "f" give "Sp/f".
                String[] links = new String[servers.length];
                for (int i = 0; i < servers.length; ++i) {
                    links[i] = servers[i] + dlc.subFolder + fileName;
                }

                boolean started = false;
                boolean downloaded = false;

                {
                    // A ".tmp" file left by an earlier attempt is a partial download. Its length
                    // is where the transfer resumes.
                    File continueFile = null;
                    boolean continueFileExists = false;
                    try {
                        continueFile = new File(target + ".tmp");
                        continueFileExists = continueFile.exists();
                    } catch (Exception ignored) {

                    }

                    long offset = continueFileExists ? continueFile.length() : 0;
                    // The catalogue size is multiplied by 1000 to get bytes. The space check needs
                    // only the part still missing. For example, size 500 gives 500000 bytes; with
                    // 200000 already in ".tmp", 300000 must be free.
                    final long dlcSizeInBytes = dlc.size * 1000;
                    long fileSize = dlcSizeInBytes - offset;

                    if (EnoughSpaceForFile(fileSize)) {
                        // Servers are tried in order. The loop stops at the first verified file,
                        // on cancel, or on a write failure. Connection errors and hash mismatches
                        // move on to the next server.
                        for (String aLink : links) {
                            // Reset for each server, so a run that ends on a hash mismatch reports
                            // UNKNOWN rather than an earlier server's error.
                            dlc.error = EDlcError.UNKNOWN;

                            if (dlc.cancel) {
                                break;
                            }

                            try {
                                // Each server starts from what the ".tmp" file holds now: an
                                // earlier server may have added to it, or its copy was deleted.
                                continueFileExists = continueFile.exists();
                                offset = continueFileExists ? continueFile.length() : 0;
                                URL url = new URL(aLink);
                                final URLConnection ucon = url.openConnection();
                                ucon.setUseCaches(false);
                                // The Range header asks the server to send only the bytes after
                                // the ones already saved. The same flag opens the output stream in
                                // append mode below.
                                if (continueFileExists) {
                                    ucon.setRequestProperty("Range", "bytes=" + offset + "-");
                                }
                                ucon.connect();

                                // OnDlcFileUpdateStart is sent once per update, after the first
                                // successful connect, whichever server that is.
                                if (!started) {
                                    GetAdSystem().AddCallback(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.OnDlcFileUpdateStart(dlc.id, dlcSizeInBytes);
                                            }
                                        }
                                    });
                                    started = true;
                                }

                                InputStream is = new BufferedInputStream(ucon.getInputStream());
                                OutputStream os = new FileOutputStream(target + ".tmp", continueFileExists);

                                byte[] buffer = new byte[1024];
                                // Progress counts from the resumed offset. The reported total
                                // includes bytes saved by earlier attempts and is measured against
                                // dlcSizeInBytes.
                                long total = offset;
                                int downloadsize;
                                // One progress callback is queued per read of up to 1024 bytes.
                                // Cancel is checked before each write, so a cancelled transfer
                                // stops within one buffer.
                                while ((downloadsize = is.read(buffer)) != -1) {
                                    if (dlc.cancel)
                                        break;

                                    total += downloadsize;
                                    final long finalTotal = total;
                                    GetAdSystem().AddCallback(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.OnDlcFileUpdateProgress(dlc.id, finalTotal, dlcSizeInBytes);
                                            }
                                        }
                                    });

                                    try {
                                        os.write(buffer, 0, downloadsize);
                                    }
                                    catch (IOException e) {
                                        // Any write failure is treated as lack of storage. Other
                                        // servers cannot help with that, so the server loop is
                                        // left.
                                        dlc.error = EDlcError.INSUFFICIENT_STORAGE_AVAILABLE;
                                        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                                            Log.e(TAG, "Device does not have enough space to download dlc with id: " + dlc.id);
                                        }
                                        break;
                                    }
                                }

                                if (dlc.error == EDlcError.INSUFFICIENT_STORAGE_AVAILABLE) {
                                    os.close();
                                    is.close();
                                    break;
                                }

                                os.flush();
                                os.close();
                                is.close();

                                // On cancel, the partial ".tmp" file is kept, so a later update
                                // resumes from it.
                                if (dlc.cancel)
                                    break;

                                // Only a file whose MD5 matches the catalogue hash replaces the
                                // target. The old target is deleted first and the ".tmp" file is
                                // renamed onto its path.
                                if (FileExists(target + ".tmp") && GetFileHash(target + ".tmp").compareTo(dlc.crc) == 0) {
                                    new File(target).delete();
                                    File newFile = new File(target + ".tmp");
                                    newFile.renameTo(new File(target));

                                    // Removed before the completion callback is queued, so a
                                    // cancel issued from that callback finds no entry.
                                    dlcsDownloading.remove(dlc.id);

                                    GetAdSystem().AddCallback(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.OnDlcFileUpdateComplete(dlc.id, target);
                                            }
                                        }
                                    });

                                    downloaded = true;
                                    break;
                                } else {
                                    (new File(target + ".tmp")).delete();
                                }
                            } catch (Exception e) {
                                // Any exception while connecting or reading counts as a connection
                                // failure. The partial ".tmp" file stays, and the next server
                                // resumes from its length.
                                dlc.error = EDlcError.NO_INTERNET_CONNECTION;
                                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.DETAILED)) {
                                    Log.e(TAG, "Download(" + fileName + ") failed form source: " + aLink);
                                }
                            }
                        }
                    } else {
                        dlc.error = EDlcError.INSUFFICIENT_STORAGE_AVAILABLE;
                    }
                }

                // Runs on every path out of the loop, including the one that already removed the
                // entry after success.
                dlcsDownloading.remove(dlc.id);

                // Cancel takes priority over failure. A successful download already sent
                // OnDlcFileUpdateComplete and gets no further callback here.
                if (dlc.cancel) {
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.OnDlcFileUpdateCanceled(dlc.id);
                            }
                        }
                    });
                } else if (!downloaded) {
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.OnDlcFileUpdateFailed(dlc.id, dlc.error);
                            }
                        }
                    });
                }
            }
        }, 0);

        return dlc.id;
    }

    @Keep
    public void CancelDlcUpdate(int dlcId) {
        // Only ids whose update is in progress are affected; unknown or finished ids are ignored.
        // The task notices the flag between buffers or between servers.
        DlcObject dlc = dlcsDownloading.get(dlcId);
        if (dlc != null) {
            dlc.cancel = true;
        }
    }

    @CheckResult
    @Keep
    public boolean DlcFileExists(@NonNull String fileName) {
        // Checks only the catalogue, not whether the file is on disk.
        return dlcs.containsKey(fileName);
    }

    @Keep
    public int DlcFileUpToDate(@NonNull String fileName) {
        return DlcFileUpToDate(fileName, fileName);
    }

    @Keep
    public int DlcFileUpToDate(@NonNull String fileName, @NonNull final String filePath) {
        final DlcObject dlc = dlcs.get(fileName);
        if (dlc == null) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.w(TAG, "No dlc with name " + fileName);
            }
            return -1;
        }

        Communicator().PushTask(new Runnable() {
            @Override
            public void run() {
                final String target = GetPathToDlcFolder() + filePath;
                final boolean upToDate = DLC.FileExists(target) && DLC.GetFileHash(target).compareTo(dlc.crc) == 0;
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.OnDlcIsFileUpToDate(dlc.id, upToDate);
                        }
                    }
                });
            }
        }, 0);

        return dlc.id;
    }

    @CheckResult
    @Keep
    public int DlcFileSize(@NonNull String fileName) {
        DlcObject dlc = dlcs.get(fileName);
        // The catalogue value before the multiplication by 1000 used in downloads, or -1 for an
        // unknown name.
        return dlc != null ? dlc.size : -1;
    }

    @CheckResult
    @Keep
    @NonNull
    public String GetPathToDlcFolder() {
        // getExternalFilesDir returns null when shared storage is unavailable. The folder then
        // falls back to "dlc" under internal app storage, created here.
        File dlcDir = GetAdSystem().GetActivity().getExternalFilesDir("dlc");
        if(dlcDir == null){
            dlcDir = new File(GetAdSystem().GetActivity().getFilesDir(), "dlc");
            //noinspection ResultOfMethodCallIgnored
            dlcDir.mkdirs();
        }
        Assert.assertNotNull(dlcDir);
        // The trailing "/" lets callers append relative paths directly.
        return dlcDir.getAbsolutePath() + "/";
    }

    void UpdateDLC() {
        JSONObject data = new JSONObject();
        Utils.JSONPut(data, "cm", "DLC");
        // The request carries the DLC_MAX_VERSION parameter as "vcode" and asks for response
        // format "2".
        Utils.JSONPut(data, "vcode", Integer.toString((Integer) parameters.get(Parameters.EKey.DLC_MAX_VERSION)));
        Utils.JSONPut(data, "format", "2");
        Connection().RequestStartWithListener(new Request.Data(data), new Request.Listener() {
            @Override
            protected void OnResponseValidated(@NonNull String responseData) {
                JSONObject json = Utils.JSONParse(responseData);
                if (json != null && Utils.OptIntFormJson(json, "dataResponce", 0) == 1) {
                    // The received version replaces vCode even when no "Files" object follows. A
                    // missing "DLCV" keeps the old value.
                    vCode = json.optString("DLCV", vCode);
                    JSONObject newdlcs = json.optJSONObject("Files");
                    if (newdlcs != null) {
                        // The new list is built in a separate map and swapped in by one
                        // assignment, so concurrent lookups never see a half-filled list.
                        ConcurrentHashMap<String, DlcObject> tempDlcs = new ConcurrentHashMap<>();

                        for (Iterator<?> iterator = newdlcs.keys(); iterator.hasNext(); ) {
                            String key = (String) iterator.next();
                            JSONObject value = newdlcs.optJSONObject(key);
                            DlcObject object = new DlcObject(value);
                            tempDlcs.put(key, object);
                        }

                        dlcs = tempDlcs;

                        // The list is stored under the current DLC_MIN_VERSION, so a later
                        // LoadDlcListFromCache with the same minimum accepts it. The current
                        // servers are stored alongside.
                        SaveDlcListToCache(newdlcs, vCode, Integer.toString((Integer) parameters.get(Parameters.EKey.DLC_MIN_VERSION)), servers);

                        GetAdSystem().AddCallback(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.OnDlcListUpdated();
                                }
                            }
                        });
                    }
                }

            }
        });
    }

    @CheckResult
    @Nullable
    private String GetDlcFromJson(@NonNull JSONObject data, @IntRange(from = 0) long index) {
        try {
            return new String(Base64.decode(data.getString("DLC" + index)));
        } catch (Base64DecoderException | JSONException ignored) {
        }

        return null;
    }

    // --- Cache ---

    private boolean SaveDlcListFallbackToCache(int minVCode) {
        // Opening a missing asset throws IOException and yields false.
        try {
            InputStream is = GetAdSystem().GetActivity().getAssets().open("DLCs.json");
            if (is != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder buf = new StringBuilder();
                String str;
                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }
                in.close();

                JSONObject obj = new JSONObject(buf.toString());
                String code = obj.optString("DLCV", null);
                if (code != null) {
                    if (minVCode <= Integer.parseInt(code)) {
                        String min = obj.optString("min", null);
                        JSONObject dlcs = obj.optJSONObject("Files");
                        JSONArray serversArr = obj.optJSONArray("DLC");
                        String[] servers = serversArr == null ? null : new String[serversArr.length()];
                        if (serversArr != null) {
                            for (int i = 0; i < serversArr.length(); ++i) {
                                servers[i] = serversArr.optString(i);
                            }
                        }

                        // All four parts (files, version, min, servers) must be present before
                        // anything is written, so the cache is never partly overwritten from the
                        // asset.
                        if (dlcs != null && servers != null && min != null) {
                            SaveDlcListToCache(dlcs, code, min, servers);
                            return true;
                        }
                    }
                }
            }
        } catch (IOException | JSONException ignore) {
        }
        return false;
    }

    // Servers are stored on their own whenever given; Refresh passes nulls to update only the
    // servers. The list, version and minimum are stored only together. Servers are joined with
    // commas and split on commas when loaded, so a server string must not contain a comma.
    void SaveDlcListToCache(@Nullable JSONObject data, @Nullable String dlcv, @Nullable String dlcMinV, @Nullable String[] servers) {
        StringBuilder sb = new StringBuilder();
        if (servers != null) {
            for (String s : servers)
                sb.append(s).append(",");
            sb.setLength(sb.length() - 1);
        }
        // Serialises edits made from the request listener, the task queue and the constructor.
        synchronized (this) {
            SharedPreferences sharedPref = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            if (servers != null)
                editor.putString("DLCServersCache", sb.toString());
            if (data != null && dlcv != null && dlcMinV != null) {
                editor.putString("DLCVMinCache", dlcMinV);
                editor.putString("DLCVCache", dlcv);
                editor.putString("DLCCache", data.toString());
            }
            editor.apply();
        }
    }

    boolean LoadDlcListFromCache() {
        try {
            SharedPreferences sharedPref = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);

            // For example, a cached min of "3" with DLC_MIN_VERSION 4 rejects the cached list, and
            // an absent min falls back to "-1".
            String min = sharedPref.getString("DLCVMinCache", "-1");
            // The cached list is used only when its "min" is at least the current value of
            // DLC_MIN_VERSION; the default "-1" rejects a missing cache.
            if (Integer.valueOf(min) >= (Integer) parameters.get(Parameters.EKey.DLC_MIN_VERSION)) {
                // vCode is taken from the cache once the min check passes, even if the list or
                // servers turn out to be missing.
                vCode = sharedPref.getString("DLCVCache", null);
                String data = sharedPref.getString("DLCCache", null);
                String servers = sharedPref.getString("DLCServersCache", null);
                if (vCode != null && data != null && servers != null) {
                    this.servers = servers.split(",");
                    JSONObject newdlcs = new JSONObject(data);

                    for (Iterator<?> iterator = newdlcs.keys(); iterator.hasNext(); ) {
                        String key = (String) iterator.next();
                        JSONObject value = newdlcs.optJSONObject(key);
                        DlcObject object = new DlcObject(value);
                        // Entries are added to the existing map rather than replacing it, which
                        // the constructor relies on when loading twice.
                        dlcs.put(key, object);
                    }
                    return true;
                }
            }
        } catch (JSONException ignored) {
        }
        return false;
    }

    @CheckResult
    private static boolean FileExists(@NonNull String path) {
        try {
            File f = new File(path);
            return f.exists();
        } catch (Exception ignored) {

        }
        return false;
    }

    @CheckResult
    @NonNull
    private static String GetFileHash(@NonNull String path) {
        // Returned unchanged when hashing throws, so an unreadable file never matches a catalogue
        // hash that is not itself empty.
        String str = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(path);
            try {
                is = new DigestInputStream(is, md);

                byte[] buffer = new byte[2048];
                //noinspection StatementWithEmptyBody
                while (is.read(buffer) != -1);
            } finally {
                is.close();
            }
            str = Utils.AsHex(md.digest());
        } catch (Exception ignored) {

        }
        return str;
    }

    @Override
    protected void Refresh(int server, @NonNull JSONObject data) {
        List<String> newServers = new LinkedList<>();
        long index = 1;
        String current;
        while ((current = GetDlcFromJson(data, index++)) != null) {
            newServers.add(current);
        }

        if (newServers.size() != 0) {
            servers = newServers.toArray(new String[newServers.size()]);
            SaveDlcListToCache(null, null, null, servers);
        }

        // The list is fetched again when no version is known or the response's "DLCV" (default
        // "0") differs as a string from vCode. The fetch is queued rather than run inline.
        if (vCode == null || data.optString("DLCV", "0").compareTo(vCode) != 0) {
            Communicator().PushTask(new Runnable() {
                @Override
                public void run() {
                    UpdateDLC();
                }
            }, 0);
        }
    }

    @SuppressWarnings("deprecation") // getBlockSize, getAvailableBlocks,  getBlockSizeLong, getAvailableBlocksLong
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean EnoughSpaceForFile(long neededSpace) {
        // Free space is measured on the volume holding the dlc folder, as available blocks times
        // block size. The long variants are used from API 18 on.
        StatFs stat = new StatFs(GetPathToDlcFolder());
        long bytesAvailable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? stat.getBlockSizeLong() * stat.getAvailableBlocksLong() : ((long) stat.getBlockSize()) * ((long) stat.getAvailableBlocks());

        // Strictly greater, so exactly enough space still fails. A negative need, from a ".tmp"
        // longer than the listed size, always passes.
        return bytesAvailable > neededSpace;
    }
}
