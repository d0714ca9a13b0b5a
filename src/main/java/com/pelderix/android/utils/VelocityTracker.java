package com.pelderix.android.utils;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.pelderix.android.BTApplication;
import com.pelderix.android.InnerHandler;
import com.pelderix.joyride.utils.Util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Samples GPS speed for a bounded window and reports the highest speed seen to the listener once
 * tracking stops. Each fresh run gets a new random velocityStamp, or an error stamp when GPS
 * cannot be used.
 */
public class VelocityTracker {
	/** GPS Lock duration in milliseconds. */
	private final static long GPS_LOCK_WINDOW = 1000 * 40;
	/** GPS Update duration in milliseconds. */
	private final static long GPS_UPDATE_WINDOW = 1000 * 20;

	/**
	 * Converts meters per second to miles per hour; for example 10 m/s * 2.2369363 = 22.37, which
	 * rounds to 22 mph.
	 */
	public final static float MPH_CONVERSION_FACTOR = 2.2369363f;

	/**
	 * Interface definition for a callback when the device velocity has been determined.
	 */
	public interface Listener {
		public void onVelocity(int velocityMPH, Location bestLocation, float lockTime, String velocityStamp);

		public void onNoVelocity(String velocityStamp);
	}

	/**
	 * Random stamps use only these characters, so they can never equal the error constants, which
	 * all start with '_'.
	 */
	private final static String ALPHANUM = "0123456789abcdefghijklmnopqrstuvwxyz";

	/**
	 * Velocity could not be calculated because the device did not have GPS.
	 */
	public final static String ERROR_NO_GPS = "_gps_none";

	/**
	 * Velocity could not be calculated because the device has GPS disabled.
	 */
	public final static String ERROR_GPS_DISABLED = "_gps_off";

	/**
	 * Velocity could not be calculated because the device GPS does not support velocity reporting.
	 */
	public final static String ERROR_GPS_NO_SPEED = "_gps_no_speed";

	/**
	 * A constant that indicates that no velocity was reported in the response.
	 */
	public final static float NO_VELOCITY = -1f;

	// private class fields

	private Location bestLocation;
	private LocationManager locationManager;
	private Listener listener;
	private final Context context;

	private Future<?> timerFuture;

	private String velocityStamp = null;
	private float velocity = NO_VELOCITY;
	private long velocityStampTime = 0;
	private float lockTime = -1;

	private final static int TWO_MINUTES = 1000 * 60 * 2;

	// LocationListener instance to be registered with the LocationManager in start().
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			// LocationTracker.isBetterLocation() should be called to determine whether the
			// incoming location is better than a previously determined "best" location.
			// If it is, then make that new location the "best" location, otherwise do nothing.

			if (LocationTracker.isBetterLocation(location, bestLocation, TWO_MINUTES)) {
				// Runs only for the first accepted fix of a run. It records the lock time in
				// seconds since start(), e.g. 12500 ms gives 12.5, and schedules the 20 s update
				// window.
				if (velocity == NO_VELOCITY) {
					lockTime = (System.currentTimeMillis() - velocityStampTime) / (float) 1000;
					startTimer(GPS_UPDATE_WINDOW, SIGNAL_GPS_UPDATE_ENDED);
				}

				// Keeps the maximum speed seen. Clamping at 0 means the first accepted fix always
				// moves velocity off NO_VELOCITY (-1), so the lock branch above cannot run twice.
				velocity = Math.max(0f, Math.max(velocity, location.getSpeed()));
				bestLocation = location;
			}
		}
	};

	private static final int SIGNAL_GPS_LOCK_ENDED = 0;
	private static final int SIGNAL_GPS_UPDATE_ENDED = 1;

	/**
	 * Both timer signals end a run the same way: stop() unregisters GPS and reports to the
	 * listener. A null outer tracker is ignored.
	 */
	private final InnerHandler<VelocityTracker> signalHandler = new InnerHandler<VelocityTracker>(this) {

		@Override
		public void handleMessage(Message msg) {
			VelocityTracker velocityTracker = getOuter();
			if (velocityTracker != null) {
				switch (msg.what) {

				case SIGNAL_GPS_LOCK_ENDED:
					Util.log(Log.DEBUG, velocityTracker.getClass(), "SIGNAL_GPS_LOCK_ENDED received");
					break;
				case SIGNAL_GPS_UPDATE_ENDED:
					Util.log(Log.DEBUG, velocityTracker.getClass(), "SIGNAL_GPS_UPDATE_ENDED received");
					break;
				}

				velocityTracker.stop();
			}
		}
	};

	public VelocityTracker(Application app) {

		context = app.getApplicationContext();
	}

	public void setListener(Listener l) {
		listener = l;
	}

	/**
	 * The timer fires on the shared executor. The signal goes through signalHandler's message
	 * queue, so stop() runs on the handler's thread.
	 */
	private synchronized void startTimer(long time, final int doneSignal) {

		if (timerFuture != null) {
			timerFuture.cancel(false);
		}
		timerFuture = BTApplication.getScheduledExecutorService().schedule(new Runnable() {

			@Override
			public void run() {

				// Clearing it lets start() run again, since start() does nothing while timerFuture
				// is set.
				if (timerFuture != null) {
					timerFuture = null;
				}

				Message.obtain(signalHandler, doneSignal).sendToTarget();
			}
		}, time, TimeUnit.MILLISECONDS);
	}

	public synchronized boolean start() {
		return start(0);
	}

	/**
	 * Returns true only when GPS updates were registered. Does nothing while a timer is pending.
	 * If cacheWindow <= 0, every call resamples; otherwise earlier results are kept while they are
	 * younger than cacheWindow ms, e.g. 60000 reuses them for one minute.
	 */
	public synchronized boolean start(long cacheWindow) {

		boolean run = false;

		if (timerFuture == null) {
			// if the ttl window expired, then try to get location and refresh the velocity window
			boolean expiredVelocity = cacheWindow <= 0 ||
					System.currentTimeMillis() - velocityStampTime > cacheWindow;

			if (expiredVelocity) {

				// reset instance variables back to defaults
				velocity = NO_VELOCITY;
				lockTime = NO_VELOCITY;
				// This 10-character stamp identifies the run in listener callbacks. It is replaced
				// by an error constant below if GPS cannot be used.
				velocityStamp = RandomStringUtils.random(10, ALPHANUM);
				velocityStampTime = System.currentTimeMillis();
				bestLocation = null;

				//
				// register the event listener
				//

				// acquire reference to the LocationManager
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

				LocationProvider gpsProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
				// A GPS provider that cannot report speed cannot yield a velocity, so no updates
				// are requested.
				if (gpsProvider != null && gpsProvider.supportsSpeed()) {
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

						Util.log(Log.DEBUG, getClass(), "register location updates");

						// register the listener with the LocationManager to receive location updates
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
								locationListener);

						// push a message indicating we should get GPS lock within 40 seconds of the current request
						startTimer(GPS_LOCK_WINDOW, SIGNAL_GPS_LOCK_ENDED);

						run = true;
					}
					else {
						// In the error cases, run stays false, no timer starts and the listener is
						// not called here.
						velocityStamp = ERROR_GPS_DISABLED;
					}
				}
				else if (gpsProvider != null) {
					velocityStamp = ERROR_GPS_NO_SPEED;
				}
				else {
					velocityStamp = ERROR_NO_GPS;
				}
			}
		}

		return run;
	}

	//
	// methods to communicate the final state of device velocity
	//

	public String getVelocityStamp() {
		return velocityStamp;
	}

	/**
	 * @return The highest reported location speed, or NO_VELOCITY if none is known.
	 */
	public float getVelocity() {
		return velocity;
	}

	/**
	 * @return The highest reported speed in MPH, or 0 if none is known.
	 */
	public int getVelocityMPH() {
		// 1 meter / sec = 2.2369363 miles / hour
		return (velocity != NO_VELOCITY) ? Math.round(velocity * MPH_CONVERSION_FACTOR) : 0;
	}

	public Location getBestLocation() {
		return bestLocation;
	}

	/**
	 * Gets a boolean value indicating whether the velocity stamp was produced
	 * because there was a GPS error.
	 */
	public boolean hasGPSError() {
		return velocityStamp != null && (ERROR_GPS_DISABLED.equals(velocityStamp) ||
				ERROR_GPS_NO_SPEED.equals(velocityStamp) || ERROR_NO_GPS.equals(velocityStamp));
	}

	/**
	 * Cancels the location updates.
	 */
	public synchronized void stop() {
		// Cancelling lets start() run again. A timer that already fired has cleared the field
		// itself.
		if (timerFuture != null && !timerFuture.isDone()) {
			timerFuture.cancel(true);
			timerFuture = null;
		}

		// unregister the listeners if necessary
		if (locationManager != null) {
			Util.log(Log.DEBUG, getClass(), "unregister location updates");

			locationManager.removeUpdates(locationListener);

			// The speed is reported in whole mph. Without any accepted fix, only the stamp is
			// reported.
			if (velocity != NO_VELOCITY) {
				int mph = Math.round(velocity * MPH_CONVERSION_FACTOR);

				if (listener != null) {
					listener.onVelocity(mph, bestLocation, lockTime, velocityStamp);
				}
			}
			else if (listener != null) {
				listener.onNoVelocity(velocityStamp);
			}
		}
	}
}
