package com.pelderix.joyride.player.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pelderix.joyride.R;
import com.pelderix.joyride.data.models.Download;
import com.pelderix.joyride.utils.TrackUtil;

/**
 * A round icon button whose icon and click action follow the download status of the track, as
 * DownloadRevealButton maps them. A running or paused download also shows its progress.
 */
public class DownloadRoundButton extends DownloadButton {

    @InjectView(R.id.round_download_button)
    protected ImageButton button;

    @InjectView(R.id.round_download_progress)
    protected TextView progressLabel;

    public DownloadRoundButton(Context context) {
        super(context);
    }

    public DownloadRoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadRoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initializeView(LayoutInflater inflater, AttributeSet attrs) {
        inflater.inflate(R.layout.button_round_download, this);
        ButterKnife.inject(this);
    }

    @Override
    protected void updateDownload(Download download) {
        progressLabel.setVisibility(View.GONE);
        switch (TrackUtil.verifyDownloadStatus(download)) {
            // Statuses 1 and 2 only come from a non-null download.
            case 1:
            case 2:
                button.setImageResource(R.drawable.round_download_cancel);
                button.setOnClickListener(cancelClicker);
                progressLabel.setText(download.getProgress() + "%");
                progressLabel.setVisibility(View.VISIBLE);
                break;

            // A failed download, or a done one whose file is gone, goes without confirmation.
            case -1:
                button.setImageResource(R.drawable.round_download_delete);
                button.setOnClickListener(deleteImmediateClicker);
                break;

            case 3:
                button.setImageResource(R.drawable.round_download_delete);
                button.setOnClickListener(deleteClicker);
                break;

            // Covers null and any other status by offering a download.
            default:
                button.setImageResource(R.drawable.round_download_get);
                button.setOnClickListener(downloadClicker);
        }
    }

}
