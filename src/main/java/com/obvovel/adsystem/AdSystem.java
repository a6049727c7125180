/*
 * Central object of the ad system, created from the host activity and reached afterwards through
 * GetInstance. The activity forwards its lifecycle and activity-result calls, which are fanned out
 * to weakly held IAdSystemNotification listeners; the advertising-ID notification is also replayed
 * to listeners that register late. Work posted through AddCallback either runs at once or waits in
 * a queue that the host drains with ExecuteCallbacks, depending on callbacksCount. Runtime
 * permission requests go through PermissionRequest: below Android M they succeed at once,
 * otherwise they are served one at a time, optionally after a rationale dialog from
 * PermissionDialogListener, by a retained headless fragment that receives the system results.
 */
package com.obvovel.adsystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import static junit.framework.Assert.assertNotNull;

@SuppressWarnings("unused")
public class AdSystem
{
    /**
     * Values for callbacksCount: ALL lets each ExecuteCallbacks call drain the whole queue, and
     * NONE disables the queue so AddCallback runs work immediately; a positive value caps how many
     * callbacks run per ExecuteCallbacks call.
     */
    public static final int EXECUTE_CALLBACK_ALL = -1;
    public static final int EXECUTE_CALLBACK_NONE = 0;

    @NonNull private final Activity activity;
    private final int callbacksCount;
    @Nullable private LinearLayout bannersLayout = null;
    @Nullable private RelativeLayout rootView = null;
    /**
     * Weak references let listeners be collected without a RemoveListener call; every access is
     * synchronized on the set itself.
     */
    @NonNull private final Set<WeakReference<IAdSystemNotification>> listeners = new HashSet<>();
    @Nullable private PermissionDialogListener permissionDialogListener = null;
    /**
     * Null exactly when callbacksCount is EXECUTE_CALLBACK_NONE; otherwise access is synchronized
     * on the queue.
     */
    @Nullable private final Queue<Runnable> callbacksQueue;
    /**
     * Set once the device layer reports the advertising ID, so AddListener can notify listeners
     * that arrive afterwards.
     */
    private boolean advertisingIDReceived = false;
    @Nullable private Object inAppBillingService = null;
    /**
     * The most recently constructed AdSystem; each construction overwrites it.
     */
    @Nullable static AdSystem instance = null;

    public enum EMarket
    {
        GOOGLE, AMAZON
    }

    public interface IAdSystemNotification
    {
        void OnCreate();
        void OnStart();
        void OnResume();
        void OnStop();
        void OnPause();
        void OnDestroy();
        void OnActivityResult(int requestCode, int resultCode, Intent data);
        void OnAdvertisingIdReceived();
    }

    private AdSystem(@NonNull Activity activity, @Nullable PermissionDialogListener permissionDialogListener, @NonNull EMarket market, int callbacksCount)
    {
        this.permissionDialogListener = permissionDialogListener;
        this.callbacksCount = callbacksCount;
        this.activity = activity;
        // Assigned before Provider.RegisterDefault and Device.Init, so any GetInstance call made
        // during them already finds this object.
        instance = this;
        callbacksQueue = (callbacksCount != EXECUTE_CALLBACK_NONE) ? new LinkedList<Runnable>() : null;
        Provider.RegisterDefault();
        // The runnable given to Device.Init routes the advertising-ID event through
        // OnAdvertisingIdReceived.
        Device.Init(this, activity, market, new Runnable()
        {
            @Override
            public void run()
            {
                OnAdvertisingIdReceived();
            }
        });
    }

    @NonNull
    public static AdSystem CreateAdSystemInstance(@NonNull Activity activity, @NonNull EMarket market, int callbacksCount)
    {
        // This form sets no rationale dialog listener; one can be added later with
        // SetPermissionDialogListener.
        return new AdSystem(activity, null, market, callbacksCount);
    }

    public static AdSystem CreateAdSystemInstance(@NonNull Activity activity, @Nullable PermissionDialogListener permissionDialogListener, EMarket market, int callbacksCount)
    {
        return new AdSystem(activity, permissionDialogListener, market, callbacksCount);
    }

    /**
     * Call this method when you recreate activity, and when activity is
     * starting with no previous instance.
     */
    public void OnCreate()
    {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
        {
            @Override
            public void simplePerform(IAdSystemNotification simple)
            {
                simple.OnCreate();
            }
        });
    }

    /**
     * Call this method inside your activity' onStart() method.
     */
    public void OnStart()
    {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
        {
            @Override
            public void simplePerform(IAdSystemNotification simple)
            {
                simple.OnStart();
            }
        });
    }

    /**
     * Call this method inside your activity' onResume() method.
     */
    public void OnResume()
    {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
        {
            @Override
            public void simplePerform(IAdSystemNotification simple)
            {
                simple.OnResume();
            }
        });
    }

    /**
     * Call this method inside your activity' onStop() method.
     */
    public void OnStop()
    {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
        {
            @Override
            public void simplePerform(IAdSystemNotification simple)
            {
                simple.OnStop();
            }
        });
    }

    /**
     * Call this method inside your activity' onPause() method.
     */
    public void OnPause()
    {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
        {
            @Override
            public void simplePerform(IAdSystemNotification simple)
            {
                simple.OnPause();
            }
        });
    }

    /**
     * Call this method inside your activity' onDestroy() method.
     */
    public void OnDestroy()
    {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
        {
            @Override
            public void simplePerform(IAdSystemNotification simple)
            {
                simple.OnDestroy();
            }
        });
    }

    /**
     * Call this method inside your activity' onActivityResult() method.
     */
    public void OnActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
        {
            @Override
            public void simplePerform(IAdSystemNotification simple)
            {
                simple.OnActivityResult(requestCode, resultCode, data);
            }
        });
    }

    public void OnAdvertisingIdReceived()
    {
        // The flag is set before notifying and is never cleared, so every listener added later is
        // told at once in AddListener.
        advertisingIDReceived = true;
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
        {
            @Override
            public void simplePerform(IAdSystemNotification simple)
            {
                simple.OnAdvertisingIdReceived();
            }
        });
    }

    protected void AddListener(@NonNull IAdSystemNotification reference)
    {
        synchronized(listeners)
        {
            // Each call wraps the listener in a new WeakReference, which compares by identity, so
            // adding the same listener twice creates two entries and doubles its notifications.
            listeners.add(new WeakReference<>(reference));
        }
        if(advertisingIDReceived)
        {
            // A late listener gets the advertising-ID event immediately, outside the lock, on the
            // caller's thread.
            reference.OnAdvertisingIdReceived();
        }
    }

    protected void RemoveListener(@NonNull final IAdSystemNotification reference)
    {
        synchronized(listeners)
        {
            Utils.ForEach(listeners, new Utils.Action<IAdSystemNotification>()
            {
                @Override
                public boolean perform(IAdSystemNotification instance)
                {
                    return instance == reference;
                }
            });
        }
    }

    /**
     * Works on a copy taken under the lock, so listener methods run without holding it and may add
     * or remove listeners meanwhile; the entries Utils.ForEach returns are then removed from the
     * live set.
     */
    private void ForEachListener(Utils.Action<IAdSystemNotification> action)
    {
        Set<WeakReference<IAdSystemNotification>> notifications;
        synchronized(listeners)
        {
            notifications = new HashSet<>(listeners);
        }
        notifications = Utils.ForEach(notifications, action);
        synchronized(listeners)
        {
            listeners.removeAll(notifications);
        }
    }

    public void SetBannersLayout(LinearLayout layout)
    {
        bannersLayout = layout;
    }

    public void SetRootView(RelativeLayout view)
    {
        rootView = view;
    }

    public void SetInAppBillingService(Object service)
    {
        // Stored as a plain Object; the Tune provider reaches its getSkuDetails method by
        // reflection.
        inAppBillingService = service;
    }

    @CheckResult
    @Keep
    @NonNull public static AdSystem GetInstance()
    {
        // Throws junit's AssertionFailedError when no AdSystem has been constructed yet.
        assertNotNull("Must initialize AdSystem class in your activity' onCreate method.",instance);
        return instance;
    }

    /**
     * @return Number of actually executed callbacks.
     */
    @Keep
    public int ExecuteCallbacks()
    {
        if(callbacksCount != EXECUTE_CALLBACK_NONE)
        {
            assertNotNull(callbacksQueue);
            int counter;
            synchronized(callbacksQueue)
            {
                // The batch size is fixed once under the lock: with callbacksCount 5 and 3 queued,
                // min(3, 5) = 3 run; with EXECUTE_CALLBACK_ALL and 7 queued, all 7 run. Callbacks
                // queued while the batch runs wait for the next call.
                int maxCallbacksCount = callbacksQueue.size();
                if(callbacksCount != EXECUTE_CALLBACK_ALL)
                {
                    maxCallbacksCount = callbacksCount;
                }
                maxCallbacksCount = Math.min(callbacksQueue.size(), maxCallbacksCount);
                counter = maxCallbacksCount;
            }
            final int executedCount = counter;
            while(counter-- > 0)
            {
                Runnable callback;
                synchronized(callbacksQueue)
                {
                    // Each callback is taken under the lock but run outside it, so a callback can
                    // call AddCallback without blocking.
                    callback = callbacksQueue.poll();
                }
                // A throwing callback is logged and skipped, the rest of the batch still runs, and
                // it is still included in the returned count.
                try
                {
                    callback.run();
                }
                catch(Throwable ex)
                {
                    if(IsInDebugMode())
                    {
                        Log.e("AdSystem", "Exception while executing callback!");
                    }
                    ex.printStackTrace();
                }
            }
            return executedCount;
        }
        else
        {
            // Without a queue there is nothing to drain, because AddCallback has already run every
            // event immediately.
            Log.w("AdSystem", "AdSystem ExecuteCallbacks method used with callbacks count 0.");
            return 0;
        }
    }

    @CheckResult
    @NonNull public Activity GetActivity()
    {
        return activity;
    }

    @CheckResult
    @Nullable
    public LinearLayout GetBannersLayout()
    {
        return bannersLayout;
    }

    @CheckResult
    @Nullable
    public RelativeLayout GetRootView()
    {
        return rootView;
    }

    @CheckResult
    @Nullable
    public Object GetInAppBillingService()
    {
        return inAppBillingService;
    }

    @CheckResult
    protected boolean IsInDebugMode()
    {
        // True when the application's flags mark it as debuggable, as in a usual debug build.
        return 0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public interface PermissionDialogListener
    {
        void OnRequestPermissionDialog(String name, Runnable continueCallback, Runnable cancelCallback);
    }

    @Keep
    public void SetPermissionDialogListener(@Nullable PermissionDialogListener listener)
    {
        permissionDialogListener = listener;
    }

    protected void RequestPermission(@NonNull String permission, @Nullable Runnable success, @Nullable Runnable failure)
    {
        // Delegates to the single PermissionRequest chosen for the running SDK level.
        PermissionRequest.getPermissionRequest().RequestPermission(permission, success, failure);
    }

    protected boolean AddCallback(Runnable event)
    {
        // Queued mode returns the result of offer, which for a LinkedList is always true;
        // immediate mode runs the event on the calling thread, swallows its exceptions and returns
        // false.
        if(callbacksCount != EXECUTE_CALLBACK_NONE)
        {
            assertNotNull(callbacksQueue);
            synchronized(callbacksQueue)
            {
                return callbacksQueue.offer(event);
            }
        }
        else
        {
            try
            {
                event.run();
            }
            catch(Throwable ex)
            {
                if(IsInDebugMode())
                {
                    Log.e("AdSystem", "Exception while execting callback!");
                }
                ex.printStackTrace();
            }
            return false;
        }
    }

    private abstract static class PermissionRequest
    {
        @Nullable private static PermissionRequest reqInstance = null;

        @NonNull
        @CheckResult
        public static PermissionRequest getPermissionRequest()
        {
            // Created lazily on first use and kept for the rest of the process; below Android M no
            // runtime request exists, so the base version is chosen.
            if(reqInstance == null)
            {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    reqInstance = new PermissionRequestBase();
                }
                else
                {
                    reqInstance = new PermissionRequestMarshmallow();
                }
            }
            return reqInstance;
        }

        public abstract void RequestPermission(@NonNull String name, @Nullable Runnable success, @Nullable Runnable failure);

        private static class PermissionRequestBase extends PermissionRequest
        {
            @Override
            public void RequestPermission(@NonNull String name, @Nullable Runnable success, @Nullable Runnable failure)
            {
                // Below Android M permissions are granted at install time, so success runs at once
                // and failure is never called.
                if(success != null)
                {
                    success.run();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        private static class PermissionRequestMarshmallow extends PermissionRequest
        {
            /**
             * Requests waiting behind current, each stored as the permission name paired with its
             * success and failure callbacks.
             */
            @NonNull private Queue<Pair<String,Pair<Runnable, Runnable>>> queue = new LinkedList<>();
            /**
             * The request being served; while it is null, the next RequestPermission starts at
             * once instead of queueing.
             */
            @Nullable private Pair<String,Pair<Runnable, Runnable>> current = null;
            /**
             * True while the host's rationale dialog is shown, which stops the fragment from
             * launching the system prompt over it.
             */
            private boolean dialogVisible = false;

            PermissionRequestMarshmallow()
            {
                // Needs the AdSystem to exist already, since the fragment is added to its activity
                // and results come back to this handler.
                assertNotNull(instance);
                PermissionRequestFragment.setHandler(this);
                PermissionRequestFragment.createFragment(instance.GetActivity());
            }

            @Override
            public void RequestPermission(@NonNull final String name, @Nullable final Runnable success, @Nullable final Runnable failure)
            {
                assertNotNull(instance);
                final Pair<String,Pair<Runnable,Runnable>> request = Pair.create(name, Pair.create(success,failure));
                // Only one request is in flight; later ones wait in the queue and are started by
                // Next when the current one finishes.
                if(current == null)
                {
                    current = request;
                    Runnable cont = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Clears the dialog flag before the real request so that
                            // NextPermission stops hiding it from the fragment.
                            dialogVisible = false;
                            RequestPermission_(name);
                        }
                    };
                    // A rationale dialog is shown only when the system advises one and the host
                    // has installed a listener; its cancel action runs failure and moves on to the
                    // next queued request.
                    if(instance.activity.shouldShowRequestPermissionRationale(name) && instance.permissionDialogListener != null)
                    {
                        dialogVisible = true;
                        instance.permissionDialogListener.OnRequestPermissionDialog(name, cont, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dialogVisible = false;
                                if(failure != null)
                                {
                                    failure.run();
                                }
                                Next();
                            }
                        });
                    }
                    else
                    {
                        cont.run();
                    }
                }
                else
                {
                    queue.offer(request);
                }
            }

            private void RequestPermission_(@NonNull String name)
            {
                assertNotNull(instance);
                // An already granted permission reports success without any prompt; otherwise the
                // fragment is asked, and if it is not attached, not resumed or busy, the request
                // stays current until the fragment's onResume launches it.
                if(instance.activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED)
                {
                    OnResult(name, true);
                }
                else
                {
                    PermissionRequestFragment.RequestS(name);
                }
            }

            public void OnResult(String name, boolean success)
            {
                // Results for any name other than the current request are ignored; a matching one
                // runs success or failure and then moves on.
                if(current != null && name.equals(current.first))
                {
                    Pair<Runnable,Runnable> callbacks = current.second;
                    Runnable callback = success ? callbacks.first : callbacks.second;
                    if(callback != null)
                    {
                        callback.run();
                    }
                    Next();
                }
            }

            private void Next()
            {
                // Skip queued requests whose permission is already granted
                do
                {
                    try
                    {
                        current = queue.poll();
                    }
                    catch (NoSuchElementException ex)
                    {
                        current = null;
                    }
                    if(current == null)
                    {
                        return;
                    }
                    assertNotNull(instance);
                    // The first queued request still lacking its permission becomes current;
                    // already granted ones get their success callback and are dropped.
                    if(instance.activity.checkSelfPermission(current.first) != PackageManager.PERMISSION_GRANTED)
                    {
                        break;
                    }
                    if(current.second.first != null)
                    {
                        current.second.first.run();
                    }
                }
                while(true);
                // Makes the same rationale choice as RequestPermission, but these callbacks read
                // current when they run.
                if(instance.activity.shouldShowRequestPermissionRationale(current.first) && instance.permissionDialogListener != null)
                {
                    dialogVisible = true;
                    instance.permissionDialogListener.OnRequestPermissionDialog(current.first, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dialogVisible = false;
                            RequestPermission_(current.first);
                        }
                    }, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dialogVisible = false;
                            if(current.second.second != null)
                            {
                                current.second.second.run();
                            }
                            Next();
                        }
                    });
                }
                else
                {
                    RequestPermission_(current.first);
                }
            }

            @Nullable String NextPermission()
            {
                // Null while a rationale dialog is visible or nothing is pending, so the fragment
                // only launches a request that is ready for the system prompt.
                return current != null && !dialogVisible ? current.first : null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static class PermissionRequestFragment extends Fragment
    {
        /**
         * Marks this fragment's own requests so onRequestPermissionsResult can tell them apart.
         */
        private static int REQUEST_CODE = 15867;
        @Nullable private static PermissionRequest.PermissionRequestMarshmallow handler = null;

        public static void setHandler(@NonNull PermissionRequest.PermissionRequestMarshmallow handler)
        {
            PermissionRequestFragment.handler = handler;
        }

        /**
         * The single attached fragment that RequestS uses; null between creation and attach, and
         * after detach.
         */
        static @Nullable PermissionRequestFragment fragment = null;

        @Override
        public void onAttach(Context context)
        {
            super.onAttach(context);
            // A newly attached fragment replaces any earlier one, which is removed so that only
            // one fragment handles permission results.
            if(fragment != this)
            {
                if(fragment != null)
                {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
                fragment = this;
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // A current request that could not be launched earlier is launched once the fragment
            // is resumed and has no request outstanding.
            if(handler != null && permission == null)
            {
                String name = handler.NextPermission();
                if(name != null)
                {
                    Request(name);
                }
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            // Retained across configuration changes, so the fragment and its pending permission
            // survive activity recreation.
            setRetainInstance(true);
        }

        @Override
        public void onDetach()
        {
            super.onDetach();
            if(fragment == this)
            {
                fragment = null;
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if(handler != null && requestCode == REQUEST_CODE && permission != null)
            {
                // An empty array means the system request was interrupted, which is reported as a
                // denial.
                if(permissions.length == 0)
                {
                    // The field is cleared before OnResult so that Next can launch a new request
                    // from inside the callback, since Request needs permission to be null.
                    String permission = this.permission;
                    this.permission = null;
                    handler.OnResult(permission, false);
                }
                else if(permissions[0].equals(permission))
                {
                    String permission = this.permission;
                    this.permission = null;
                    handler.OnResult(permission, grantResults[0] == PackageManager.PERMISSION_GRANTED);
                }
            }
        }

        @SuppressWarnings("UnusedReturnValue")
        public static boolean RequestS(@NonNull String name)
        {
            // Returns false when no fragment is attached; the request then waits for a fragment's
            // onResume.
            return fragment != null && fragment.Request(name);
        }

        private @Nullable String permission = null;

        public boolean Request(@NonNull String name)
        {
            // Allows one system request at a time and only while resumed; the name is recorded so
            // that the matching result can be routed back.
            if(this.isResumed() && permission == null)
            {
                permission = name;
                requestPermissions(new String[]{name}, REQUEST_CODE);
                return true;
            }
            else
            {
                return false;
            }
        }

        public static void createFragment(@NonNull Activity activity)
        {
            // Adds a headless fragment by tag; commit is asynchronous, so the static fragment
            // stays null until onAttach runs.
            PermissionRequestFragment fragment = new PermissionRequestFragment();
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.add(fragment, "AdSystemPermissionRequestFragment");
            transaction.commit();
        }
    }
}
