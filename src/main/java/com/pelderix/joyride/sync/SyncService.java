/*
 * Keeps the tracks of a sync playlist downloaded in the background through Android's
 * DownloadManager, and handles one-off manual downloads and deletes. Each start intent first
 * reconciles stored Download records with DownloadManager and the file system, then acts on its
 * action. PREPARE_SYNC calls the data layer's fetchSync. START_SYNC queues at most one missing
 * track and re-arms an alarm that later delivers PREPARE_SYNC. DOWNLOAD_COMPLETE refreshes the
 * record and, for sync downloads, starts the next one. While downloads are current, a one-second
 * poll on the app's scheduled executor refreshes progress and posts DownloadUpdatedEvent, which
 * this service also receives to hold or drop a Wi-Fi lock; onStartCommand and checkProgress share
 * the service lock.
 */
package com.pelderix.joyride.sync;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import com.pelderix.android.BTService;
import com.pelderix.joyride.App;
import com.pelderix.joyride.Constants;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Download;
import com.pelderix.joyride.data.models.Playlist;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.events.DownloadDeletedEvent;
import com.pelderix.joyride.events.DownloadUpdatedEvent;
import com.pelderix.joyride.utils.TrackUtil;
import com.pelderix.joyride.utils.Util;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class SyncService extends BTService {
    /**
     * Intent extra with the track id for MANUAL_DOWNLOAD and MANUAL_DELETE; onStartCommand reads
     * it with a default of 0, which both branches treat as no track.
     */
    public static final String EXTRA_TRACK_ID = "extra_track_id";

    private static final int REQUEST_CODE_SYNC_ALARM = 10;
    /**
     * Minimum free space, in bytes, for a sync download to be queued: 500 × 1024 × 1024 =
     * 524,288,000, which still fits the int arithmetic before widening to long.
     */
    private static final long SOFT_LIMIT = 500 * 1024 * 1024;
    /**
     * Compared with the count of current downloads in sync(); with 1, a sync step only queues when
     * nothing is downloading.
     */
    private static final int MAX_SIMULTANEOUS_DOWNLOADS = 1;

    /**
     * Pending one-second progress check, or null; scheduleNextProgressCheck uses it to keep at
     * most one check queued.
     */
    private ScheduledFuture progressSchedule;
    /**
     * Assigned at the start of every onStartCommand; polling and the helpers rely on it having
     * been set before they run.
     */
    private DataLayer dataLayer;
    /**
     * Target of writeSyncLog; left as it was if the lookup in onStartCommand throws.
     */
    private File syncLog;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(DownloadUpdatedEvent event) {
        // every time a download updates, acquire or release wifi as needed.
        // release after 15 seconds, so we don't turn off while streaming
        // but don't keep it on forever
        switch (event.download.getStatus()) {
            // Failed (-1) and completed (3) downloads drop the lock; pending (1) or paused (2)
            // ones renew a 15,000 ms lock on each update.
            case -1:
            case 3:
                App.getInstance().getLifeCycleManager().releaseWifiLock();
                break;
            default:
                App.getInstance().getLifeCycleManager().acquireWifiLock(15000);
                break;
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Refreshed on every start, including sticky restarts, which deliver a null intent but
        // still run the reconciliation below.
        dataLayer = App.getInstance().getDataLayer();

        try {
            syncLog = Util.getExternalFile("log", "sync.log");
        } catch (IOException e) {
            // ignore, we won't be able to log
        }

        // update download statuses
        updateAllDownloads();

        // On a sticky restart the intent is null, so only the reconciliation above runs. Missing
        // extras read as 0, and trackId 0 skips both manual branches.
        if (intent != null) {
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            int trackId = intent.getIntExtra(EXTRA_TRACK_ID, 0);

            if (App.Actions.PREPARE_SYNC.equals(intent.getAction())) {
                // prepare_sync never downloads, just fetches the playlist
                if (getSharedPreferences().getBoolean(Constants.PREF_SMART_SYNC, true)) {
                    App.getInstance().getLifeCycleManager()
	                    .acquireWifiLock(30000);
	                writeSyncLog("PREPARE_SYNC");
                    dataLayer.fetchSync(true);
                }
            } else if (App.Actions.START_SYNC.equals(intent.getAction())) {
	            // start sync does download and then reschedules the alarm
	            if (getSharedPreferences().getBoolean(Constants.PREF_SMART_SYNC, true)) {
		            sync();
		            // Re-armed only after START_SYNC; the alarm itself delivers PREPARE_SYNC.
		            scheduleSyncAlarm();
	            }
			} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent
                    .getAction())) {
                // Finds our record by DownloadManager's id; if none matches, this branch only
                // releases the wake lock below.
                Download download = dataLayer.getDownloadById(downloadId);
                if (download != null) {
                    writeSyncLog("DOWNLOAD_COMPLETE");
                    Download updated = updateDownload(download);
                    // download() sets type 0 for sync downloads, so each finished sync download
                    // queues the next track; manual downloads (type 1) do not.
                    if (updated.getType() == 0) {
                        // if a sync finished, trigger another sync
                        sync();
                    }
                }
                // Reached whether or not a record matched, so the wake lock taken by SyncReceiver
                // is released.
                SyncReceiver.completeWakefulIntent(intent);
            } else if (App.Actions.MANUAL_DOWNLOAD.equals(intent
					.getAction())) {
				if (trackId != 0) {
					Track track = dataLayer.getTrack(trackId);
					download(track, false);
				}
			} else if (App.Actions.MANUAL_DELETE.equals(intent.getAction())) {
				if (trackId != 0) {
                    writeSyncLog("DELETE");
					Track track = dataLayer.getTrack(trackId);
					delete(track);
				}
			}
        }
        // Sticky: if the process is killed, the service is restarted with a null intent.
        return START_STICKY;
    }

    private void scheduleSyncAlarm() {
		AlarmManager alarmManager = (AlarmManager) App.getInstance()
				.getSystemService(ALARM_SERVICE);

		Intent intent = new Intent(App.getInstance(), SyncService.class);
		intent.setAction(App.Actions.PREPARE_SYNC);
		// Same request code and intent on every call, so cancel() removes the alarm set by an
		// earlier call and only the new one stays pending.
		PendingIntent pending = PendingIntent.getService(App.getInstance(),
				REQUEST_CODE_SYNC_ALARM, intent, 0);

		alarmManager.cancel(pending);

		// With the default frequency of 7200 seconds, the alarm fires 7,200,000 ms, two hours,
		// from now.
		long nextTimeMillis = System.currentTimeMillis()
				+ getUpdateFrequency();
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextTimeMillis, pending);

		Date next = new Date(nextTimeMillis);
		writeSyncLog("SCHEDULE_SYNC: " + DateFormatUtils.format(next, "yyyy-MM-dd HH:mm:ss Z"));
	}

    /**
     * Reconciles stored records. Finished ones (3) whose file is gone, and running or paused ones
     * (1, 2) that DownloadManager has no row for, are deleted; the rest are refreshed. Failed ones
     * (-1) are left for download() to replace.
     */
    private void updateAllDownloads() {
        List<Download> all = dataLayer.getDownloads();
        for (Download download : all) {
            if (download.getStatus() == 3) {
                File file = new File(download.getFilename());
                if (!file.exists()) {
                    // the file is gone, remove this download
                    dataLayer.delete(download);
                }
            } else if (download.getStatus() == 1
					|| download.getStatus() == 2) {
				// confirm the download exists
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(download.getDownloadId());

				Cursor cursor = getDownloadManager().query(query);
                try {
                    if (cursor == null || !cursor.moveToNext()) {
                        // try to clean this up, but don't crash
                        dataLayer.delete(download);
                    } else {
                        updateDownload(download);
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * One sync step: cleans up, then queues at most one download, for the first track in the sync
     * playlist that needs it. Later tracks are reached through the DOWNLOAD_COMPLETE chain in
     * onStartCommand. Nothing is queued while a download is current.
     */
    private void sync() {
	    if (!getSharedPreferences().getBoolean(Constants.PREF_SMART_SYNC, true)) {
		    // smart sync is off, let go of the wifi lock
		    App.getInstance().getLifeCycleManager().releaseWifiLock();
	    } else if (dataLayer.getCurrentDownloads().size()
                < MAX_SIMULTANEOUS_DOWNLOADS) {
        	writeSyncLog("START_SYNC");

	        // acquire a wifi lock so we don't drop off the network if the phone sleeps
		    App.getInstance().getLifeCycleManager()
				    .acquireWifiLock(30000);

            // The playlist with the fixed id -2 decides both which sync downloads are kept and
            // which tracks are fetched.
            Playlist syncList = dataLayer.getPlaylist(-2);
            cleanDownloads(syncList.getTracks());

            for (int i = 0; i < syncList.getTracks().size(); i++) {
                Track track = syncList.getTracks().get(i);
	            if (!needToSync(track)) {
                    continue;
                }

	            // Space is checked for the first candidate only; below SOFT_LIMIT it is logged,
	            // and the step ends without downloading.
	            long space = getUnusedDiskSpace();
	            if (space >= SOFT_LIMIT) {
                    download(track, true);
                } else {
		            Util.log(Log.WARN, getClass(), "sync_out_of_space", "remaining", String.valueOf(space));
                }
                // break after attempting the first sync item
                break;
            }

            // Recorded whenever the step passes the download-count check, even if no track needed
            // downloading or space was short; commit() writes synchronously.
            getSharedPreferences().edit()
                    .putLong(Constants.PREF_LAST_SYNC_AT,
                            System.currentTimeMillis()).commit();
        }
    }

    /**
     * Queues a DownloadManager request for the track and stores a Download record. Sync downloads
     * are hidden, Wi-Fi only and type 0; manual ones show a notification, may use mobile data and
     * are type 1.
     */
    private void download(Track track, boolean viaSync) {
        // check if this track is available
        Download download = dataLayer.getDownload(track);
        // Any record other than failed (-1) means running, paused or done, so no second request is
        // made; a failed record is deleted and retried.
        if (download != null && download.getStatus() != -1) {
            // already downloading or downloaded, just return
            return;
        } else if (download != null) {
	        dataLayer.delete(download);
        }

        try {
            Uri remoteUri = Uri.parse(track.getMediaRemoteUrl());
            Request request = new Request(remoteUri);
            request.setTitle(track.getTitle());
            // Example: track 42 with a URL ending in ep7.mp3 is saved as 42_ep7.mp3 in the app's
            // podcasts directory; the id prefix keeps same-named files of different tracks apart.
            Uri localUri = getDownloadDestinationUri(track, remoteUri);
            request.setDestinationUri(localUri);
	        App.getInstance().getLifeCycleManager().acquireWifiLock(30000);

            if (viaSync) {
                request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
                request.setAllowedNetworkTypes(Request.NETWORK_WIFI);
            } else {
                request.setNotificationVisibility(Request.VISIBILITY_VISIBLE);
                request.setAllowedNetworkTypes(Request.NETWORK_MOBILE
                        | Request.NETWORK_WIFI);
            }

            // Later broadcasts and queries match records on this DownloadManager id.
            long dmDownloadId = getDownloadManager().enqueue(request);
            download = new Download(track.getId());
            download.setDownloadId(dmDownloadId);
            download.setStatus(1);
            if (viaSync) {
                download.setType(0);
                writeSyncLog("DOWNLOAD_SYNC: {track_id:" + track.getId() + "}");
            } else {
                download.setType(1);
                writeSyncLog("DOWNLOAD_MANUAL: {track_id:" + track.getId() + "}");
            }
        } catch (Exception e) {
            // record a failed download
            download = new Download(track.getId());
            // Any exception, from parsing the URL to enqueueing, yields a failed record with id
            // -1; delete() skips DownloadManager for ids not above 0, and a later download()
            // replaces the record.
            download.setDownloadId(-1);
            download.setStatus(-1);
            writeSyncLog("DOWNLOAD_FAILED: {track_id:" + track.getId() + ", error:'" + e.getLocalizedMessage() + "'}");
        } finally {
            // Runs on both paths, so the outcome is stored, and then progress polling starts if it
            // is not already running.
            dataLayer.create(download);
			scheduleNextProgressCheck();
        }
    }

	/**
	 * Copies DownloadManager's state for the record's id into the record, saves it and posts
	 * DownloadUpdatedEvent. If DownloadManager has no row, the record is returned unchanged and
	 * nothing is posted.
	 */
	private Download updateDownload(Download download) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(download.getDownloadId());

		Cursor cursor = getDownloadManager().query(query);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				int status = cursor.getInt(cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				download.setDmStatus(status);

				// store the filename
				String localUri = cursor.getString(cursor
						.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				if (localUri != null) {
					Uri fileUri = Uri.parse(localUri);
					download.setFilename(fileUri.getPath());
				}

				long bytesSoFar = cursor
						.getLong(cursor
								.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				long totalBytes = cursor
						.getLong(cursor
								.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				download.setTotalBytes(totalBytes);
				// 100. makes the division floating point before the cast truncates: 25,000,000 of
				// 100,000,000 bytes gives 25, and 99.9% shows as 99.
				download.setProgress((int) (bytesSoFar * 100. / totalBytes));

				// map android status to ours and update status
				switch (status) {
					case DownloadManager.STATUS_PENDING:
					case DownloadManager.STATUS_RUNNING:
						download.setStatus(1);
						break;
					case DownloadManager.STATUS_PAUSED:
						download.setStatus(2);
						break;
					case DownloadManager.STATUS_SUCCESSFUL:
						// This early return keeps a finished download from being moved and saved
						// again by a later poll or broadcast.
						if (download.getStatus() == 3) {
							// already marked as complete, do nothing
							return download;
						}
						download.setEndAt(System.currentTimeMillis());
						download.setStatus(3);
						download.setProgress(100);
						// Status 3 is saved before the move; the save after the switch then stores
						// any filename moveToSDCard changed.
						dataLayer.update(download);
						download = moveToSDCard(download);
						break;
					case DownloadManager.STATUS_FAILED:
						// The reason is only logged; the record becomes failed (-1), which also
						// drops the Wi-Fi lock through onEvent.
						int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
						writeSyncLog("ERROR - download failed: " + reason);

						// TODO: handle ERROR_INSUFFICIENT_SPACE
						download.setStatus(-1);
						download.setEndAt(System.currentTimeMillis());
						break;
				}

				// save
				dataLayer.update(download);

				// post a download updated event. whoever needs to know who called updateDownload
				// will see the event posted.
				EventBus.getDefault().post(new DownloadUpdatedEvent(download));
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return download;
	}

	/**
	 * Polls every second while the data layer reports current downloads; the chain stops once none
	 * remain and is restarted from download().
	 */
	private void scheduleNextProgressCheck() {
		if (!dataLayer.getCurrentDownloads().isEmpty()
				&& (progressSchedule == null || progressSchedule.isDone())) {
			progressSchedule = App.getScheduledExecutorService().schedule(
			        new Runnable() {
				        @Override
				        public void run() {
					        checkProgress();
					        // Cleared before rescheduling because this future is not yet done
					        // while its own run() executes; otherwise the check above would
					        // refuse, and polling would stop after one tick.
					        progressSchedule = null;
					        scheduleNextProgressCheck();
				        }
			        },
					1, TimeUnit.SECONDS);
		}
	}

	// Holds the service's lock as onStartCommand does, so a finished download is moved and saved
	// once, by whichever comes first.
	private synchronized void checkProgress() {
		// Refreshes each current download; ones marked finished or failed here can drop out of the
		// list the next scheduling check sees.
		List<Download> downloads = dataLayer.getCurrentDownloads();
		for (Download download : downloads) {
			updateDownload(download);
		}
	}

	private void delete(Track track) {
		Download download = dataLayer.getDownload(track);
		if (download != null) {
			// Failed records carry id -1, so only real DownloadManager ids are removed.
			if (download.getDownloadId() > 0) {
				getDownloadManager().remove(download.getDownloadId());
			}
			dataLayer.delete(download);

			EventBus.getDefault().post(new DownloadDeletedEvent(download));
		}
	}

	private DownloadManager getDownloadManager() {
		return (DownloadManager) App.getInstance().getSystemService(
                Context.DOWNLOAD_SERVICE);
	}

    private Uri getDownloadDestinationUri(Track track, Uri remoteUri) {
        String filename = track.getId() + "_" + remoteUri.getLastPathSegment();
        // App-specific external directory for podcasts, from getExternalFilesDir.
        Uri root = Uri.fromFile(getExternalFilesDir(Environment.DIRECTORY_PODCASTS));
        return Uri.withAppendedPath(root, filename);
    }

	/**
	 * On Android 5.0 and later, copies a finished file into the first external media directory
	 * whose path contains "/sdcard", then points the record at the copy and deletes the original.
	 * If no such directory exists, the file is missing or the target already exists, the record
	 * keeps its old path.
	 */
	private Download moveToSDCard(Download download) {
		Uri orig = Uri.parse(download.getFilename());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Uri dest = null;

			File[] externals = getExternalMediaDirs();
			for (File mediaDir : externals) {
				if (mediaDir != null && mediaDir.getAbsolutePath().contains("/sdcard")) {
					dest = Uri.withAppendedPath(Uri.fromFile(mediaDir), orig.getLastPathSegment());
					break;
				}
			}

			File origFile = new File(orig.getPath());
			if (origFile.exists() && dest != null) {
				File destFile = new File(dest.getPath());

				// only do the move if the file isn't there
				FileInputStream in = null;
				FileOutputStream out = null;
				try {
					if (!destFile.exists()) {
						in = new FileInputStream(origFile);
						out = new FileOutputStream(destFile);
						byte[] buf = new byte[32768];

						int len;
						// read() returns -1 at end of file, ending the loop; up to 32 KiB is
						// copied per pass.
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}

						// The record is repointed only after the full copy; on an IOException it
						// keeps the original path, and the original file is not deleted.
						download.setFilename(dest.getPath());
						FileUtils.deleteQuietly(origFile);
					}
				} catch (IOException e) {
					writeSyncLog("ERROR - moving to SD card failed: " + e.getLocalizedMessage());
				} finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
			}
		}
		return download;
	}

	private boolean needToSync(Track track) {
        // check if this track is available
        Download download = dataLayer.getDownload(track);
        // TrackUtil decides: a result of 0 from verifyDownloadStatus means the track gets
        // downloaded.
        return TrackUtil.verifyDownloadStatus(download) == 0;
	}

	/**
	 * Removes records of finished sync downloads (type 0, status 3) whose track is not in keep,
	 * and returns how many; manual and unfinished downloads are left alone. Example: sync records
	 * for tracks 5 and 9 with keep holding only track 9 removes the record for 5 and returns 1.
	 */
	private int cleanDownloads(List<Track> keep) {
		int cleaned = 0;

		List<Download> downloads = dataLayer.getDownloads();
		for (Download download : downloads) {
			if (download.getType() == 0
					&& download.getStatus() == 3) {
				// don't delete things we downloaded via background sync, if
				// they're still in the playlist.
				boolean found = false;
				for (Track track : keep) {
					if (track.getId() == download.getTrackId()) {
						found = true;
						break;
					}
				}

				if (!found) {
					dataLayer.delete(download);
					cleaned++;
				}
			}
		}

		writeSyncLog("CLEAN_DOWNLOADS: " + cleaned + " tracks deleted");

		return cleaned;
	}

	public long getUpdateFrequency() {
        String val = getSharedPreferences().getString(
                Constants.PREF_SMART_SYNC_FREQUENCY, "7200");
        // The preference holds seconds as a string: "3600" gives 3,600,000 ms.
        return Long.valueOf(val) * 1000;
	}

	/**
	 * Free space available to the app on the filesystem that holds the cache directory.
	 */
	public long getUnusedDiskSpace() {
		StatFs statFs = new StatFs(App.getInstance().getCacheDir()
				.getAbsolutePath());
		long freeBlocks, blockSize;

		freeBlocks = statFs.getAvailableBlocks();
		blockSize = statFs.getBlockSize();

		// Both values are long, so the product is computed in long: 100,000 blocks × 4096 bytes =
		// 409,600,000, below SOFT_LIMIT, so sync() would skip the download.
		return freeBlocks * blockSize;
	}

    private void writeSyncLog(String message) {
        // append a timestamped line to the sync log file
        try {
            String time = DateFormatUtils.format(System.currentTimeMillis(),
                    "MM/dd/yy HH:mm:ss.SSS");
            // Each line is the timestamp, the thread id in brackets, then the message, e.g.
            // "<time>[1]: START_SYNC".
            String line = String.format(Locale.US, "%s[%d]: %s\n", time,
                    Thread.currentThread().getId(), message);
            FileUtils.write(syncLog, line, true);
        } catch (Exception e) {
            // the sync log itself can't be written, note it in the regular log
			Util.log(Log.DEBUG, getClass(), "unable to write sync log");
            // The finally block still runs after this return, so the message reaches the regular
            // log either way.
            return;
        } finally {
	        // always mirror the message to the regular log
            Util.log(Log.VERBOSE, this.getClass(), message);
        }
    }

    /**
     * Receives DownloadManager's DOWNLOAD_COMPLETE and hands it, action and extras kept, to
     * SyncService under a wake lock, which onStartCommand releases with completeWakefulIntent.
     */
    public static class SyncReceiver extends android.support.v4.content.WakefulBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent service = new Intent(intent);
            service.setClass(context, SyncService.class);
            startWakefulService(context, service);
        }
    }
}
