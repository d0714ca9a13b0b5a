/*
 * Tracks which activities are visible through lifecycle hooks called with the activity whose event
 * fired, and decides when the user has left the app so the exit listener can be told. It also owns
 * the CPU, Wi-Fi, screen and keyguard locks, each created lazily, acquired once and optionally
 * released by a timer on the shared scheduled executor. Car mode holds the screen and keyguard
 * lock with no timeout while engaged. Once dismissed, it keeps that lock for 5 s more and still
 * reports engaged for 2 s. Activities resuming in that window can re-engage it without a gap.
 */
package com.pelderix.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Manager for activity life-cycle callbacks and various handy services.
 */
public class LifeCycleManager {

	/**
	 * Key in the private preferences file named after this class's simple name, shared by
	 * changeCarModeSetting and getCarModeSetting.
	 */
	protected static final String PREF_ENABLE_CAR_MODE = "enableCarMode";

	public interface AppExitListener{
		public abstract void onAppExitHint();
	}
	
	/**
	 * IMPORTANT: the currentActivity can be null, so be attentive. 
	 * WARN: never use it for representation level objects' callbacks. 
	 */
	private BTActivity currentActivity;
	/**
	 * Holds resumed activities that are not TEMPORARY and have not yet finished or been destroyed;
	 * its emptiness is what isAppForeground reports.
	 */
	private final HashSet<BTActivity> foregroundActivities = new HashSet<BTActivity>();
	
	private PowerManager.WakeLock cpuWakeLock;
	private ScheduledFuture<?> cpuWakeLockFuture;
	private WifiManager.WifiLock wifiLock;
	private ScheduledFuture<?> wifiLockFuture;
	private PowerManager.WakeLock screenWakeLock;
	private ScheduledFuture<?> screenWakeLockFuture;
	private KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * Set by onUserLeaveHint, cleared by onStop, and read in onPause between the two to decide
	 * whether to send the exit hint.
	 */
	private boolean userLeaveHint = false;
	private AppExitListener exitListener;
	private File lifeCycleLog = null;
	private Context context;

	private boolean carModeEngaged;
	/**
	 * Time of the last real transition out of car mode. It starts at 0, so the 2 s window in
	 * isCarModeEngaged is closed until the first dismissal.
	 */
	private long lastCarModeEngagedAt;
	
	
	public LifeCycleManager(BTApplication app){
    	this.context = app.getApplicationContext();
    }
	
	void onCreate(BTActivity activity){
	}

	void onStart(BTActivity activity){
	}

	/**
	 * TEMPORARY activities become current but never count as foreground. One resuming within 2 s
	 * of an ALWAYS_ON activity pausing finds car mode still reported engaged and takes the screen
	 * lock again, because onPause has just dismissed it.
	 */
	void onResume(BTActivity activity) {
		this.currentActivity = activity;
		if (activity.getActivityType() != BTActivity.ActivityType.TEMPORARY) {
			this.foregroundActivities.add(activity);
		}
		if (activity.getActivityType() == BTActivity.ActivityType.ALWAYS_ON
				|| ((activity.getActivityType() == BTActivity.ActivityType.TEMPORARY) && isCarModeEngaged())) {
			this.engageCarMode();
		}
	}
	
	void onUserLeaveHint(BTActivity activity) {
		// A leave hint from a TEMPORARY activity clears the flag, so leaving from it never sends
		// the exit hint.
		if (activity.getActivityType() != BTActivity.ActivityType.TEMPORARY) {
			this.userLeaveHint = true;
		} else {
			this.userLeaveHint = false;
		}
	}
	
	void onPause(BTActivity activity){
		boolean finishing = activity.isFinishing();
		boolean starting = activity.isStartingChildActivity();
		if (finishing) {
			this.foregroundActivities.remove(activity);
		}
		if (userLeaveHint && this.exitListener != null) {
			// Removal above happens first, so a finishing activity that was the last foreground
			// one sees isAppForeground false. A non-finishing one must be the current activity and
			// not be starting a child.
			if ((finishing && !isAppForeground()) || !finishing && !starting && currentActivity == activity){				
				exitListener.onAppExitHint();
			}
		}
		// Cleared on every pause, so isCurrent is false for every activity until the next
		// onResume.
		this.currentActivity = null;
		// Leaving any activity while car mode is on, or within its 2 s window, starts the 5 s
		// screen-lock tail.
		if (this.isCarModeEngaged()) {
			this.dismissCarMode();
		}
	}
	
	void onStop(BTActivity activity){
		userLeaveHint = false;
	}
	
	void onDestroy(BTActivity activity){
		// Also drops activities that were destroyed without reporting isFinishing at pause.
		this.foregroundActivities.remove(activity);
	}
	
	public void setAppExitListener(AppExitListener exitListener) {
		this.exitListener = exitListener;
	}
	
	/**
	 * @return true if the app is currently running in foreground.
	 */
	public boolean isAppForeground() {
		return !this.foregroundActivities.isEmpty();
	}
	
	/**
	 * @return true if the specified activity is the one being displayed at the moment.
	 */
	public boolean isCurrent(BTActivity activity){
		// Identity comparison, so a new instance of the same activity class does not match.
		return currentActivity == activity;
	}
	
	/**
	 * @return true if any foreground activity is an instance of the specified class.
	 */
	public boolean isFrontAndCenter(Class<? extends BTActivity> activityClass){
		boolean res = false;
		for (BTActivity ba : this.foregroundActivities) {
			// isInstance also matches subclasses of the given class.
			if (activityClass.isInstance(ba)) {
				res = true;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Method to acquire a wake lock for the CPU in order to do 
	 * some non-blocking work (like logging) while the device 
	 * goes to sleep.
	 */
	public synchronized void acquireCpuWakeLock(long timeout) {
		if (this.context == null) {
			Log.e(this.getClass().getSimpleName(), "acquireCpuWakeLock called before HFM initialized!");
			return;
		}
		// Release nulls the lock, so the next acquire after a release builds a fresh one tagged
		// with the package name.
		if(cpuWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName());
		}
		
		// Only acquires when not held, so repeated calls hold the lock once and one release frees
		// it.
		if (!cpuWakeLock.isHeld()) {
			cpuWakeLock.acquire();
			writeLog("cpuWakeLock acquired.");
		}

		// A new call restarts the timeout. Calling with 10000 and again 8 s later with 10000
		// releases at 18 s. cancel(false) does not interrupt a release already running.
		if (cpuWakeLockFuture != null) {
			cpuWakeLockFuture.cancel(false);
			cpuWakeLockFuture = null;
		}
		
		// release the wake lock once the timeout expires
		if (timeout > -1) {
			// Any timeout below 0 schedules nothing, so the lock is held until releaseCpuWakeLock.
			// A timeout of 0 schedules an immediate release.
			Runnable cpuWakeTimerTask = new Runnable() {
				@Override
				public void run() {
					releaseCpuWakeLock();
				}
			};
			cpuWakeLockFuture = BTApplication.getScheduledExecutorService().
					schedule(cpuWakeTimerTask, timeout, TimeUnit.MILLISECONDS);
		}
	}
	
	public synchronized void releaseCpuWakeLock() {
		// The Wi-Fi lock is dropped first, so it never outlives the CPU lock.
		releaseWifiLock();
		if (cpuWakeLock != null && cpuWakeLock.isHeld()){
			writeLog("cpuWakeLock released!");
			cpuWakeLock.release();
			cpuWakeLock = null;
		}
	}
	
	public synchronized void acquireWifiLock(long timeout) {
		// The CPU lock outlives the Wi-Fi lock by 5 s. With timeout 10000, Wi-Fi is released at 10
		// s and the CPU at 15 s. A negative timeout holds both until released.
		acquireCpuWakeLock(timeout < 0 ? timeout : timeout + 5000);
		if (this.context == null) {
			return;
		}
		if (wifiLock == null) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL , "bluetornado");
		    // Not reference counted, so one release drops it however many times it was acquired.
		    wifiLock.setReferenceCounted(false);
		}
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
			writeLog("wifiLock acquired.");
		}
		
		// Restarts the Wi-Fi timer the same way as the CPU timer.
		if (wifiLockFuture != null) {
			wifiLockFuture.cancel(false);
			wifiLockFuture = null;
		}

		if (timeout > -1) {
			Runnable wifiTimerTask = new Runnable() {
				@Override
				public void run() {
					releaseWifiLock();
				}
			};
			wifiLockFuture = BTApplication.getScheduledExecutorService().
					schedule(wifiTimerTask, timeout, TimeUnit.MILLISECONDS);
		}
	}
	
	public synchronized void releaseWifiLock() {
		if(wifiLock != null && wifiLock.isHeld()) {
			writeLog("wifiLock released!");
			wifiLock.release();
			wifiLock = null;
		}
	}
	
	public synchronized void acquireScreenAndKeyguardLock(long timeout) {
		if (this.context == null) {
			return;
		}
		if (screenWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// Dims rather than brightens, wakes the device on acquire, and lets the screen stay on
			// for a while after release.
			screenWakeLock = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE,
					"Skyvi screen wake");
		}
		
		if (!screenWakeLock.isHeld()) {
			screenWakeLock.acquire();
			writeLog("screenWakeLock acquired.");
		}
		
		// The keyguard lock is disabled again on every call, including repeats while the screen
		// lock is already held.
		if (keyguardLock == null) {
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = km.newKeyguardLock(context.getPackageName());
		}
		
		if (keyguardLock != null) {
			keyguardLock.disableKeyguard();
		}
		
		// Replacing the timer lets engageCarMode's -1 cancel a pending 5 s release from
		// dismissCarMode.
		if (screenWakeLockFuture != null) {
			screenWakeLockFuture.cancel(false);
			screenWakeLockFuture = null;
		}
		
		if (timeout > -1) {
			Runnable screenLockTimerTask = new Runnable() {
				@Override
				public void run() {
					releaseScreenAndKeyguardLock();
				}
			};
			screenWakeLockFuture = BTApplication.getScheduledExecutorService().
					schedule(screenLockTimerTask, timeout, TimeUnit.MILLISECONDS);
		}
	}	
	
	public synchronized void releaseScreenAndKeyguardLock(){
		// Re-enables the keyguard even when the screen lock is no longer held, and nulls it so the
		// next acquire creates a new one.
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
		
		if (screenWakeLock != null && screenWakeLock.isHeld()){
			writeLog("screenWakeLock released!");
			screenWakeLock.release();
			screenWakeLock = null;
		}
	}
	
	public void changeCarModeSetting(boolean enable) {
		// commit writes synchronously before engaging or dismissing. Engage and dismiss do not
		// read this setting themselves.
		this.context.getSharedPreferences(
				this.getClass().getSimpleName(), Context.MODE_PRIVATE)
				.edit().putBoolean(PREF_ENABLE_CAR_MODE, enable).commit();
		if (enable) {
			this.engageCarMode();
		} else {
			this.dismissCarMode();
		}
	}
	
	public boolean getCarModeSetting() {
		return this.context.getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE)
				.getBoolean(PREF_ENABLE_CAR_MODE, false); 
	}
	
	public boolean isCarModeEngaged() {
		// Example: dismissed at time t, the result is true at t+1500 and false at t+2500.
		return this.carModeEngaged || 
				((System.currentTimeMillis() - this.lastCarModeEngagedAt) < 2000);
	}

	public synchronized void engageCarMode() {	
		this.carModeEngaged = true;
		// Passing -1 holds the screen and keyguard lock indefinitely and cancels any pending
		// release timer.
		this.acquireScreenAndKeyguardLock(-1);
	}
	
	public synchronized void dismissCarMode() {
		// Re-acquires with a 5000 ms timer instead of releasing, so the screen stays awake 5 s
		// longer. The timestamp moves only on a real transition, so repeated dismissals do not
		// extend the 2 s window.
		this.acquireScreenAndKeyguardLock(5000);
		if (this.carModeEngaged) {
			this.carModeEngaged = false;
			this.lastCarModeEngagedAt = System.currentTimeMillis();
		}
	}

	private void writeLog(String msg) {
	}
	
}
