/*
 * Displays a followed show as a swipeable row with a thumbnail, a title and a new-tracks marker.
 * The constructor makes the top area open ShowDetailsActivity for the show's id. The info button
 * opens ShowInfoDialog, and the delete button asks for confirmation through DialogUtil. bind sets
 * the swipe mode each time, then fills the views from the current show.
 */
package com.pelderix.joyride.player.viewholders;

import android.app.FragmentManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pelderix.android.SuperImageView;
import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.viewholders.SwipeableViewHolder;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.player.ShowDetailsActivity;
import com.pelderix.joyride.player.widgets.ShowInfoDialog;
import com.pelderix.joyride.utils.DialogUtil;
import com.pelderix.joyride.utils.TrackUtil;
import com.daimajia.swipe.SwipeLayout;

/**
 * A {@link com.pelderix.joyride.base.viewholders.SwipeableViewHolder} for displaying Shows.
 */
public class ShowItemViewHolder extends SwipeableViewHolder<Show> implements View.OnClickListener {

    @InjectView(R.id.item_top)
    protected ViewGroup top;

    @InjectView(R.id.item_show_photo)
    protected SuperImageView photo;

    @InjectView(R.id.item_show_indicator)
    protected ImageView indicator;

    @InjectView(R.id.item_show_title)
    protected TextView title;

    public ShowItemViewHolder(ViewGroup root, SwipeLayout.SwipeListener listener) {
        super(root, R.layout.item_show, listener);

        // Clicks are registered on top rather than itemView, which leaves the delete and info
        // buttons to their own handlers.
        top.setOnClickListener(this);
    }

    @Override
    protected void bind() {
        Show show = getItem();

        swiper.setShowMode(SwipeLayout.ShowMode.LayDown);
        swiper.setDragEdge(SwipeLayout.DragEdge.Right);

        photo.setRemoteImageUrl(show.getImageThumbUrl());
        title.setText(show.getTitle());

        boolean newTracks = TrackUtil.hasNewTracks(show);
        if (newTracks) {
            indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the indicator's space in the layout, so the row does not shift
            // whether or not the show has new tracks.
            indicator.setVisibility(View.INVISIBLE);
        }

        // Same rule as the playlist row: a non-null title equal to the player's playlist title
        // turns crayola_blue, and anything else turns gray_dark.
        if (show.getTitle() != null && show.getTitle().equals(App.getInstance().getPlayer().getPlaylistTitle())) {
            title.setTextColor(getContext().getResources().getColor(R.color.crayola_blue));
        } else {
            title.setTextColor(getContext().getResources().getColor(R.color.gray_dark));
        }
    }

    @OnClick(R.id.item_show_info)
    public void onInfo() {
        FragmentManager fm = getContext().getFragmentManager();
        ShowInfoDialog infoDialog = new ShowInfoDialog();
        infoDialog.setShow(getItem());
        // "show_info" is the tag the dialog is added under in the fragment manager.
        infoDialog.show(fm, "show_info");
    }

    @OnClick(R.id.item_show_delete)
    public void onDelete() {
        // Nothing is removed directly here; the show is passed to the confirmation dialog helper.
        DialogUtil.showRemoveShowConfirmDialog(getContext(), getItem());
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this.getContext(), ShowDetailsActivity.class);
        intent.putExtra(ShowDetailsActivity.EXTRA_SHOW_ID, getItem().getId());
        getContext().startActivity(intent);
    }
}
