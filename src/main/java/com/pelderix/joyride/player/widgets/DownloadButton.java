/*
 * Base for views that show and change one track's download state. setData stores the track and
 * hands the current Download record to the subclass's updateDownload. While the view is attached,
 * it listens on the default EventBus for updated or deleted downloads of that same track and calls
 * updateDownload again. Four click listeners are provided for subclasses: two start SyncService
 * with the track id, and two open confirmation dialogs.
 */
package com.pelderix.joyride.player.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.pelderix.android.BTView;
import com.pelderix.joyride.App;
import com.pelderix.joyride.data.models.Download;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.events.DownloadDeletedEvent;
import com.pelderix.joyride.events.DownloadUpdatedEvent;
import com.pelderix.joyride.sync.SyncService;
import com.pelderix.joyride.utils.DialogUtil;

import de.greenrobot.event.EventBus;

abstract public class DownloadButton extends BTView {

    /**
     * Every listener reads this at click time, so setData must have run before any of them fires.
     */
    protected Track track;

    /**
     * Receives null after a deletion event, so implementations must accept null.
     */
    protected abstract void updateDownload(Download download);

    protected final View.OnClickListener downloadClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Starts the sync service with the manual-download action and the track id, with no
            // confirmation step.
            Intent intent = new Intent(getContext(), SyncService.class);
            intent.setAction(App.Actions.MANUAL_DOWNLOAD);
            intent.putExtra(SyncService.EXTRA_TRACK_ID, track.getId());
            getContext().startService(intent);
        }
    };


    protected final View.OnClickListener deleteClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogUtil.showDeleteDownloadConfirmDialog(getContext(), track);
        }
    };

    protected final View.OnClickListener cancelClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogUtil.showCancelDownloadConfirmDialog(getContext(), track);
        }
    };

    /**
     * Unlike deleteClicker, this sends the delete request to the sync service at once, without a
     * dialog.
     */
    protected final View.OnClickListener deleteImmediateClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), SyncService.class);
            intent.setAction(App.Actions.MANUAL_DELETE);
            intent.putExtra(SyncService.EXTRA_TRACK_ID, track.getId());
            getContext().startService(intent);
        }
    };



    public DownloadButton(Context context) {
        super(context);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(Track track, Download download) {
        this.track = track;
        updateDownload(download);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with unregistration on detach. A detached view gets no events and
        // relies on the next setData to catch up.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * The onEventMainThread name makes EventBus deliver on the main thread, where touching views
     * is allowed. The id check drops events for other tracks.
     */
    public void onEventMainThread(DownloadUpdatedEvent event) {
        if (track != null && track.getId() == event.download.getTrackId()) {
            updateDownload(event.download);
        }
    }

    public void onEventMainThread(DownloadDeletedEvent event) {
        if (track != null && track.getId() == event.download.getTrackId()) {
            updateDownload(null);
        }
    }

}
