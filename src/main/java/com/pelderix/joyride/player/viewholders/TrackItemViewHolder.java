/*
 * Renders one Track as a swipeable list row and turns taps into playback or dialog actions. bind
 * runs each time the holder is reused: it sets texts, colours and the indicator from TrackUtil's
 * status and gives the track and its Download record to both download widgets. It then highlights
 * the row if the player's current track has the same id. Tapping the row plays the holder's item
 * list from its own index, and the reverse-play control plays a reversed copy at the mirrored
 * index. The info control opens a dialog for the item.
 */
package com.pelderix.joyride.player.viewholders;

import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.viewholders.SwipeableViewHolder;
import com.pelderix.joyride.data.models.Download;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.player.widgets.DownloadRevealButton;
import com.pelderix.joyride.player.widgets.DownloadRoundButton;
import com.pelderix.joyride.player.widgets.TrackInfoDialog;
import com.pelderix.joyride.utils.TrackUtil;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;

public class TrackItemViewHolder extends SwipeableViewHolder<Track>
        implements View.OnClickListener {

    @InjectView(R.id.item_top)
    protected ViewGroup top;

    @InjectView(R.id.item_track_title)
    protected TextView titleLabel;

    @InjectView(R.id.item_track_indicator)
    protected ImageView indicator;

    @InjectView(R.id.item_track_date)
    protected TextView dateLabel;

    @InjectView(R.id.item_track_duration)
    protected TextView durationLabel;

    @InjectView(R.id.item_track_popular)
    protected View popularLabel;

    @InjectView(R.id.item_track_download)
    protected DownloadRoundButton downloadButton;

    @InjectView(R.id.item_track_delete)
    protected DownloadRevealButton deleteButton;

    @InjectView(R.id.item_track_published_group)
    protected ViewGroup publishedGroup;

    /**
     * Passed unchanged to the player with every play request from this row.
     */
    private final String playlistTitle;

    public TrackItemViewHolder(String playlistTitle, ViewGroup parent, SwipeLayout.SwipeListener listener) {
        // Uses the standard row layout. Subclasses pass their own layout through the protected
        // constructor.
        this(playlistTitle, parent, R.layout.item_track, listener);
    }

    protected TrackItemViewHolder(String playlistTitle, ViewGroup parent, int layoutId, SwipeLayout.SwipeListener listener) {
        super(parent, layoutId, listener);
        this.playlistTitle = playlistTitle;

        // Relies on the superclass constructor having bound the annotated views, since top is used
        // right after it returns.
        top.setOnClickListener(this);
    }

    @Override
    protected void bind() {
        final Track track = getItem();
        // Swipe mode and edge are set on every bind because the holder and its swiper are reused
        // across items.
        swiper.setShowMode(SwipeLayout.ShowMode.LayDown);
        swiper.setDragEdge(SwipeLayout.DragEdge.Right);

        titleLabel.setText(track.getTitle());
        dateLabel.setText(TrackUtil.formatRelativePublishedAt(track));
        durationLabel.setText(TrackUtil.formatDuration(track));

        // A total score of 1 or more shows the popular badge, so a score of 0.5 hides it and 1
        // shows it. GONE also frees the badge's space in the row.
        if (track.getTotalScore() >= 1) {
            popularLabel.setVisibility(View.VISIBLE);
        } else {
            popularLabel.setVisibility(View.GONE);
        }

        final int primaryColor = getContext().getResources().getColor(R.color.gray_dark);
        final int disabledColor = getContext().getResources().getColor(R.color.gray_disabled);

        // Status values 0 and 1 get the normal colour, with the new-marker drawable only for 0.
        // Values 2 and 3 get the disabled colour. Any other value leaves colours and indicator as
        // the previous bind set them.
        int status = TrackUtil.getStatus(track);
        switch (status) {
            case 0:
            case 1:
                titleLabel.setTextColor(primaryColor);
                dateLabel.setTextColor(primaryColor);
                durationLabel.setTextColor(primaryColor);

                if (status == 0) {
                    indicator.setVisibility(View.VISIBLE);
                    indicator.setImageResource(R.drawable.ic_xs_new);
                } else {
                    indicator.setVisibility(View.INVISIBLE);
                }
                break;
            case 2:
            case 3:
                titleLabel.setTextColor(disabledColor);
                dateLabel.setTextColor(disabledColor);
                durationLabel.setTextColor(disabledColor);
                indicator.setVisibility(View.INVISIBLE);
                break;
        }

        // Both download widgets get the same track and record, so the download button and the
        // swipe-revealed button start in agreement. After that, each updates itself from events.
        Download download = App.getInstance().getDataLayer().getDownload(track);
        downloadButton.setData(track, download);
        deleteButton.setData(track, download);

        // Runs after the status switch so the playing row's blue title and hidden indicator
        // override whatever that switch set.
        Track currentTrack = App.getInstance().getPlayer().getTrack();
        if (currentTrack != null && currentTrack.getId() == track.getId()) {
            indicator.setVisibility(View.INVISIBLE);
            titleLabel.setTextColor(getContext().getResources().getColor(R.color.crayola_blue));
        }
    }

    @Override
    public void onClick(View view) {
        // Plays the full item list under this row's playlist title, starting at this row's
        // position.
        App.getInstance().getPlayer().play(playlistTitle, getItems(), getIndex());
    }

    @OnClick(R.id.item_track_info)
    public void onInfo() {
        FragmentManager fm = getContext().getFragmentManager();
        TrackInfoDialog infoDialog = new TrackInfoDialog();
        infoDialog.setTrack(getItem());
        // The dialog is added under the fragment tag "track_info".
        infoDialog.show(fm, "track_info");
    }

    @OnClick(R.id.item_track_play_reverse)
    public void onPlayReverse() {
        // Inserting each track at the front builds the list in reverse order, and the holder's own
        // list is left unchanged.
        ArrayList<Track> tracks = new ArrayList<>();
        for (Track t : getItems()) {
            tracks.add(0, t);
        }

        // Mirrors the row's index into the reversed list so the same track starts. With 5 items,
        // the track at index 1 lands at 5 - 1 - 1 = 3.
        int trackIndex = tracks.size() - 1 - getIndex();
        App.getInstance().getPlayer().play(playlistTitle, tracks, trackIndex);
    }

}
