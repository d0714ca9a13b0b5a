package com.pelderix.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.VolleyError;
import com.pelderix.android.utils.VelocityTracker;
import com.pelderix.data.Backend;
import com.pelderix.data.RequestBuilder;
import com.pelderix.joyride.utils.Util;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract application class that should be extended in all applications to handle
 * common application-related tasks.
 */
public abstract class BTApplication extends Application {
    protected Backend backend;
    private LifeCycleManager lifeCycleManager;
    private ToolTipManager toolTipManager;
    private VelocityTracker velocityTracker;
    /**
     * Created once per process and shared by every caller through getScheduledExecutorService().
     */
    private static final ScheduledThreadPoolExecutor executor;
    static {
        // Core pool of 3 threads. Idle threads above the core size end after 30 seconds.
        executor = new SafeScheduledExecutor(3);
        executor.setMaximumPoolSize(5);
        executor.setKeepAliveTime(30, TimeUnit.SECONDS);
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    public interface OnLoginListener<T> {
        void onUserLogin(T user);
    }
    
    protected static final String PREF_UNIQUE_ID = "uniqueId";
    protected static final String FILE_UNIQUE_ID = "uniqueId";
    
    public static ScheduledExecutorService getScheduledExecutorService() {
        return executor;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // These are null until Application.onCreate runs. The setters allow them to be replaced
        // afterwards.
        lifeCycleManager = new LifeCycleManager(this);
        toolTipManager = new ToolTipManager(this);
        velocityTracker = new VelocityTracker(this);
    }
    
    public Backend getBackend() {
        return backend;
    }
    
    public void setBackend(Backend backend) {
        this.backend = backend;
    }

    public LifeCycleManager getLifeCycleManager() {
        return lifeCycleManager;
    }
    
    public void setLifeCycleManager(LifeCycleManager manager) {
        lifeCycleManager = manager;
    }
    
    public ToolTipManager getToolTipManager() {
        return toolTipManager;
    }
    
    public void setToolTipManager(ToolTipManager manager) {
        toolTipManager = manager;
    }
    
    public VelocityTracker getVelocityTracker() {
        return velocityTracker;
    }
    
    public void setVelocityTracker(VelocityTracker velocityTracker) {
        this.velocityTracker = velocityTracker;
    }
    
    public abstract Tracker getTracker();
    
    public abstract String getAppName();
    
    public abstract void onMaintenance();
    public abstract void onUpdateAvailable(JSONObject data);
    
    public abstract String getEndpoint();
    
    public abstract RequestBuilder getAuthRequestBuilder();
    public abstract void onAuthSuccess(JSONObject data);
    public abstract void onAuthFailed(VolleyError volleyError);
    public abstract void onExitHint();
    
    /**
     * Get the common authorization parameters that need to be used for all HTTP requests.
     * @return authorization parameters for all API calls
     */
    protected Map<String, String> getAuthParameters() {
        HashMap<String, String> params = new HashMap<String, String>();
        
        // client_version is put last, so a NameNotFoundException still leaves every other entry in
        // the map. email may be a null value.
        try {
            params.put("key", getUniqueId());
            params.put("email", getUserEmail());
            params.put("system_name", "Android");
            params.put("system_version", Build.VERSION.RELEASE);
            params.put("device_make", Build.MANUFACTURER);
            params.put("device_model", Build.MODEL);
            params.put("client_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException exception) {
            // do nothing
        }

        return params;
    }

    /**
     * Get the unique ID to be used for all on-going applications.
     * First, try to get it from internal storage (SharedPreferences), followed by
     * android secure ID, followed by external storage, and finally if nothing is
     * found, just generate randomly based on UUID.
     * @return unique ID for all applications
     */
    public String getUniqueId() {
        // Lookup order is preferences, then ANDROID_ID, then the external file, then a random
        // UUID. Only a newly generated UUID is written back, so ANDROID_ID or a value from the
        // file is looked up again on each call.
        String uniqueId = getSharedPreferences().getString(PREF_UNIQUE_ID, null);
        if (uniqueId == null) {
            try {
                uniqueId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (uniqueId == null) {
                    File f = Util.getExternalFile(FILE_UNIQUE_ID);
                    if (f.exists()) {
                        // An IOException here leaves uniqueId null, so the finally block generates
                        // a new one.
                        uniqueId = FileUtils.readFileToString(f);
                    }
                }
            } catch (IOException exception) {
                // do nothing
            } finally {
                // This sits in finally so the IOException path also ends with a non-null ID.
                if (uniqueId == null) {
                    uniqueId = UUID.randomUUID().toString();
                    try {
                        File f = Util.getExternalFile(FILE_UNIQUE_ID);
                        FileUtils.write(f, uniqueId);
                    } catch (IOException exception) {
                        // do nothing
                    } finally {
                        // The preference is saved even when writing the external file fails.
                        // commit() writes synchronously.
                        getSharedPreferences().edit().putString(PREF_UNIQUE_ID, uniqueId).commit();
                    }
                }
            }
        }

        return uniqueId;
    }
    
    public String getUserEmail() {
        Account account = null;
        AccountManager manager = AccountManager.get(getApplicationContext());
        // Returns the first Google account's name, or null when there is none.
        Account[] accounts = manager.getAccountsByType("com.google");
        if (accounts != null && accounts.length > 0) {
            account = accounts[0];
        }
        return account != null ? account.name : null;
    }
    
    /**
     * Check whether network connection is active.
     * @return true if able to connect to the internet, false otherwise.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    /**
     * Register the device with Google Cloud Messaging to allow the server to send push
     * messages to the device.
     * @param senderId Google provided sender ID number
     */
    public void registerGCM(String senderId) {
        String regId = GCMRegistrar.getRegistrationId(this);
        // GCM reports "not registered" as an empty string, so both null and "" trigger
        // registration.
        if (regId == null || regId.equals("")) {
            Util.log(Log.DEBUG, getClass(), "registering for google cloud messaging");
            GCMRegistrar.register(this, senderId);
        }
    }
    
    protected void updateAppIdentity() {
        try {
            // One identity file is shared by apps and keyed by app name. Entries from other apps
            // are kept, and this app's entry is overwritten.
            File f = Util.getPermanentExternalFile("Data", "BlueTornado", "identity.json");
            JSONObject data;
            if (f.exists()) {
                String json = FileUtils.readFileToString(f);
                // Malformed JSON throws JSONException before the write, so the file is left
                // untouched.
                data = new JSONObject(json);
            } else {
                data = new JSONObject();
            }
            data.put(getAppName(), getUniqueId());
            FileUtils.write(f, data.toString());
        } catch (JSONException exception) {
            // do nothing
        } catch (IOException exception) {
            // do nothing
        }
    }
    
    protected Properties getProperties(String filename) {
        Properties props = new Properties();
        InputStream is = null;
        try {
            is = getAssets().open(filename);
            // A missing or unreadable asset yields an empty Properties rather than null.
            props.load(is);
        } catch (IOException e) {
            Log.w(getClass().getSimpleName(), "cannot open local properties file");
        } finally {
            IOUtils.closeQuietly(is);
        }
        return props;
    }
    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * Logs the exception of a task that throws. Without this it would stay in the task's future,
     * which callers of submit() and schedule() often never read.
     */
    private static class SafeScheduledExecutor extends ScheduledThreadPoolExecutor {

        public SafeScheduledExecutor(int corePoolSize) {
            super(corePoolSize);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            // Tasks run wrapped in futures, so t is null and the failure is read from the future.
            // A periodic task is only done once it has thrown or been cancelled, so get() never
            // blocks here.
            if (t == null && r instanceof Future
                    && ((Future<?>) r).isDone()) {
                try {
                    ((Future<?>) r).get();
                } catch (ExecutionException e) {
                    t = e.getCause();
                } catch (CancellationException e) {
                    // cancelled, not failed
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (t != null) {
                Log.e(getClass().getSimpleName(), "scheduled task failed", t);
            }
        }
    }
}
