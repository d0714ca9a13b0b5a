/*
 * Collects GPS and network fixes into a list with one entry per fix more than 30 s after the last
 * entry, and replaces the latest entry with better fixes in the meantime. start registers for
 * updates and schedules a 20 s timer. Each new entry reschedules the timer as a 12 s refinement
 * window. Whichever timer fires, the handler unregisters updates and notifies listeners:
 * onNoNewLocation if no entry began, or onNewLocation with the latest entry after updating the
 * smoothed speed. Only one timer is pending at a time.
 */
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

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LocationTracker {
	public static interface Listener {
		public void onNewLocation(Location location);

		public void onNoNewLocation();
	}

	/**
	 * Milliseconds after a new entry during which better fixes may replace it before listeners
	 * hear of it.
	 */
	private static final long BEST_LOCATION_WAIT_TIME = 12000;
	/**
	 * If no new entry begins within this many milliseconds of start, listeners get
	 * onNoNewLocation.
	 */
	private static final long MASTER_TIMEOUT = 20000;
	private static final int SIGNAL_NO_LOCATION = 0;
	private static final int SIGNAL_NEW_LOCATION = 1;
	/**
	 * A smoothed speed below this is replaced outright instead of averaged.
	 */
	private static final float RECENT_SPEED_THRESHOLD = 1f;
	private float recentSpeed;
	/**
	 * Highest speed seen among the fixes of the current entry.
	 */
	private float latestSpeed;
	private final Context context;
	private ScheduledFuture<?> timerFuture;
	private final ArrayList<Listener> listeners = new ArrayList<Listener>();
	private final InnerHandler<LocationTracker> signalHandler = new InnerHandler<LocationTracker>(this) {
		@Override
		public void handleMessage(Message msg) {
			LocationTracker locationTracker = getOuter();
			if (locationTracker != null) {
				switch (msg.what) {
				case SIGNAL_NO_LOCATION:
					locationTracker.stop();
					for (Listener l : locationTracker.listeners) {
						l.onNoNewLocation();
					}
					break;
				case SIGNAL_NEW_LOCATION:
					locationTracker.stop();
					// The entry's highest speed is folded into recentSpeed once, when its window
					// closes.
					locationTracker.updateRecentSpeed(locationTracker.latestSpeed);
					for (Listener l : locationTracker.listeners) {
						l.onNewLocation(locationTracker.getCurrentLocation());
					}
					break;
				}
			}
		}
	};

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
			StringBuilder locBuilder = new StringBuilder();
			locBuilder.append("[").append(location.getLatitude()).append(", ");
			locBuilder.append(location.getLongitude()).append("] ").append("~");
			locBuilder.append(location.getAccuracy()).append(" ");
			locBuilder.append(location.getProvider()).append(" ").append("^").append(location.getSpeed());
			if (isNewLocation(location, getCurrentLocation())) {
				// Opens a 12 s window for refining this entry. Speed tracking restarts at this fix's
				// speed.
				startTimer(BEST_LOCATION_WAIT_TIME, SIGNAL_NEW_LOCATION);
				latestSpeed = location.getSpeed();
				Util.log(Log.VERBOSE, LocationTracker.class, "new: " + locBuilder.toString());
				locations.add(location);
			} else {
				// Within 30 s of the entry, a fix replaces it only if isBetterLocation accepts it.
				// The replacing fix takes the highest speed seen so far, so the entry keeps the
				// peak speed.
				if (isBetterLocation(location, getCurrentLocation(), 30000)) {
					latestSpeed = Math.max(latestSpeed, location.getSpeed());
					location.setSpeed(latestSpeed);
					Util.log(Log.VERBOSE, LocationTracker.class, "update: " + locBuilder.toString());
					// The list is not empty here, because an empty list makes isNewLocation true.
					locations.set(locations.size() - 1, location);
				}
			}
		}
	};

	private ArrayList<Location> locations = new ArrayList<Location>();

	public LocationTracker(Application app) {
		context = app.getApplicationContext();
	}

	/**
	 * Synchronized with the check in start. Any pending timer is cancelled first, so only the
	 * latest schedule sends its signal.
	 */
	private synchronized void startTimer(long time, final int doneSignal) {
		Runnable timer = new Runnable() {
			@Override
			public void run() {
				Message.obtain(signalHandler, doneSignal).sendToTarget();
			}
		};

		if (timerFuture != null) {
			timerFuture.cancel(false);
		}
		timerFuture = BTApplication.getScheduledExecutorService().schedule(timer, time, TimeUnit.MILLISECONDS);
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public Location getCurrentLocation() {
		return (locations.isEmpty()) ? null : locations.get(locations.size() - 1);
	}

	public Location getPreviousLocation() {
		return (locations.size() < 2) ? null : locations.get(locations.size() - 2);
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public ArrayList<Location> getLocations() {
		return locations;
	}

	public float getRecentSpeed() {
		return recentSpeed;
	}

	/**
	 * From 0, a speed of 5 replaces it outright to give 5; a next speed of 10 gives 0.2 × 5 + 0.8
	 * × 10 = 9.
	 */
	private void updateRecentSpeed(float speed) {
		if (recentSpeed < RECENT_SPEED_THRESHOLD) {
			recentSpeed = speed;
		} else {
			recentSpeed = (0.2f * recentSpeed) + (0.8f * speed);
		}
	}

	public void stop() {
		Util.log(Log.DEBUG, getClass(), "unregister location updates");
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only unregisters updates; a pending timer still fires and notifies listeners.
		locationManager.removeUpdates(locationListener);
	}

	public void start() {
		synchronized (this) {
			// While a timer is pending, a second start does nothing.
			if (timerFuture != null && !timerFuture.isDone()) {
				return;
			}
		}
		Util.log(Log.DEBUG, getClass(), "register location updates");
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		LocationProvider gpsProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
		if (gpsProvider != null) {
			// A minimum time of 0 and a minimum distance of 0 request every update.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		}
		LocationProvider networkProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
		if (networkProvider != null) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}
		// Replaced by the 12 s timer when the first new entry arrives.
		startTimer(MASTER_TIMEOUT, SIGNAL_NO_LOCATION);
	}

	private boolean isNewLocation(Location newLocation, Location oldLocation) {
		// A fix 30 001 ms after the current entry starts a new entry; one at exactly 30 000 ms
		// does not.
		return oldLocation == null || newLocation.getTime() - oldLocation.getTime() > 30000;
	}

	static boolean isBetterLocation(Location location, Location currentBestLocation, long tooYoung) {
		boolean result = false;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			result = true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > tooYoung;
			boolean isSignificantlyOlder = timeDelta < -tooYoung;
			boolean isNewer = timeDelta > 0;

			// If it's been more than some delta, use the new location, but if
			// it's much older,
			// probably not worth wasting too much extra battery, so disregard
			if (isSignificantlyNewer) {
				result = true;
			} else if (isSignificantlyOlder) {
				result = false;
			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// More than 500 m worse, since Location accuracy is in metres.
				boolean isSignificantlyLessAccurate = accuracyDelta > 500;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				// Within the time window, a more accurate fix wins even if it is older.
				if (isMoreAccurate) {
					result = true;
				} else if (isNewer && !isLessAccurate) {
					result = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					result = true;
				}
			}
		}
		return result;
	}

	private static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		return (provider1 == null) ? provider2 == null : provider1.equals(provider2);
	}
}
