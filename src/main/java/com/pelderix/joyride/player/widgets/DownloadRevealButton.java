/*
 * A swipe-revealed button whose colour, label and click action follow the download state of its
 * track. Each updateDownload call maps TrackUtil's status for the record to one of four looks and
 * swaps in the matching listener from DownloadButton. In this way one button serves download,
 * cancel and delete.
 */
package com.pelderix.joyride.player.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pelderix.joyride.R;
import com.pelderix.joyride.data.models.Download;
import com.pelderix.joyride.utils.TrackUtil;

public class DownloadRevealButton extends DownloadButton {

    @InjectView(R.id.button_download)
    protected Button downloadButton;

    public DownloadRevealButton(Context context) {
        super(context);
    }

    public DownloadRevealButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadRevealButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initializeView(LayoutInflater inflater, AttributeSet attrs) {
        // Inflates into this view itself, then binds downloadButton from that layout.
        inflater.inflate(R.layout.button_reveal_download, this);
        ButterKnife.inject(this);
    }

    @Override
    protected void updateDownload(Download download) {
        // Computed before the switch because three of the four branches show the size.
        String trackSize = TrackUtil.formatSize(track);
        switch (TrackUtil.verifyDownloadStatus(download)) {
            // Statuses 1 and 2 read download.getProgress, so the record must be non-null for these
            // statuses. A progress of 42 shows "Cancel Download" over "42 %".
            case 1:
            case 2:
                downloadButton.setBackgroundResource(R.drawable.button_reveal_red);
                downloadButton.setOnClickListener(cancelClicker);
                downloadButton.setText("Cancel Download\n" + download.getProgress() + " %");
                break;

            case -1:
                downloadButton.setBackgroundResource(R.drawable.button_reveal_red);
                // Status -1 shows cancel wording but sends the immediate delete request, with no
                // confirmation dialog.
                downloadButton.setOnClickListener(deleteImmediateClicker);
                downloadButton.setText("Cancel Download\n" + trackSize);
                break;

            case 3:
                downloadButton.setBackgroundResource(R.drawable.button_reveal_red);
                // Status 3 asks for confirmation before deleting, through deleteClicker.
                downloadButton.setOnClickListener(deleteClicker);
                downloadButton.setText("Delete\n" + trackSize);
                break;

            // Every other status value falls back to the plain background and the download action.
            default:
                downloadButton.setBackgroundResource(R.drawable.button_reveal);
                downloadButton.setOnClickListener(downloadClicker);
                downloadButton.setText("Download\n" + trackSize);
        }
    }

}
