/*
 * One row showing a show's thumbnail, title, credit, HTML description and add button; tapping
 * anywhere on the row opens ShowDetailsActivity. The via string given by the creating list
 * ("explore", "search" or "top_search") goes to both the add button and the details intent. The
 * fields are protected, so ShowRankedItemViewHolder can override bind and reuse them.
 */
package com.pelderix.joyride.explore.viewholders;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.pelderix.android.SuperImageView;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.viewholders.BindableViewHolder;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.explore.widgets.AddRoundButton;
import com.pelderix.joyride.player.ShowDetailsActivity;

public class ShowPreviewItemViewHolder extends BindableViewHolder<Show> implements View.OnClickListener {

    @InjectView(R.id.item_show_photo)
    protected SuperImageView photo;
    @InjectView(R.id.item_show_title)
    protected TextView title;
    @InjectView(R.id.item_show_credit)
    protected TextView credit;
    @InjectView(R.id.item_show_description)
    protected TextView description;
    @InjectView(R.id.item_show_add)
    protected AddRoundButton addButton;

    /**
     * Set once per holder and reused for every show bound to it.
     */
    protected final String via;

    public ShowPreviewItemViewHolder(ViewGroup parent, String via) {
        super(parent, R.layout.item_show_preview);

        this.via = via;

        // The whole row handles taps, not only the add button.
        itemView.setOnClickListener(this);
    }

    @Override
    protected void bind() {
        Show show = getItem();

        photo.setRemoteImageUrl(show.getImageThumbUrl());
        title.setText(show.getTitle());
        credit.setText(show.getCredit());
        // The description is parsed as HTML, so its markup shows as styled text instead of raw
        // tags.
        description.setText(Html.fromHtml(show.getDescription()));

        addButton.setData(show, via);
    }

    @Override
    public void onClick(View v) {
        Intent detailsIntent = new Intent(getContext(), ShowDetailsActivity.class);
        // getItem() is read at tap time, so the show currently bound to this recycled holder is
        // the one opened.
        detailsIntent.putExtra(ShowDetailsActivity.EXTRA_SHOW_ID, getItem().getId());
        detailsIntent.putExtra(ShowDetailsActivity.EXTRA_VIA, via);
        getContext().startActivity(detailsIntent);
    }
}
