/*
 * Dialog fragment that shows one track's details. The caller passes the track through setTrack
 * before showing the dialog. onCreateDialog then inflates dialog_track_info, binds its five labels
 * and fills them from the track, partly through TrackUtil formatters. It returns an untitled
 * AlertDialog with one button that dismisses it.
 */
package com.pelderix.joyride.player.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pelderix.joyride.R;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.utils.TrackUtil;

/**
 * Shows a dialog with the title, credit, duration, date and formatted description of a track.
 */
public class TrackInfoDialog extends DialogFragment {

    @InjectView(R.id.track_info_title) protected TextView titleLabel;
    @InjectView(R.id.track_info_credit) protected TextView creditLabel;
    @InjectView(R.id.track_info_duration) protected TextView durationLabel;
    @InjectView(R.id.track_info_date) protected TextView dateLabel;
    @InjectView(R.id.track_info_description) protected TextView descriptionLabel;

    /**
     * Read only in onCreateDialog, so it must be set before show().
     */
    private Track track;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Setup view
        View mainView = View.inflate(getActivity(), R.layout.dialog_track_info, null);
        // This must come before the setText calls below, which read the labels it assigns.
        ButterKnife.inject(this, mainView);
        titleLabel.setText(track.getTitle());
        creditLabel.setText(track.getCreatorName());
        // TrackUtil turns stored fields into display text; Track holds the duration and the
        // published time in milliseconds.
        durationLabel.setText(TrackUtil.formatDuration(track));
        dateLabel.setText(TrackUtil.formatRelativePublishedAt(track));
        descriptionLabel.setText(TrackUtil.formatDescription(track));

        // Setup dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mainView);
        builder.setNegativeButton(R.string.action_okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // Create dialog
        AlertDialog d = builder.create();
        // The layout's own label shows the title, so the window's title bar is removed.
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        return d;
    }

    /**
     * Stores the track for onCreateDialog; a call made after the dialog is built leaves the labels
     * unchanged.
     */
    public void setTrack(Track track) {
        this.track = track;
    }
}
