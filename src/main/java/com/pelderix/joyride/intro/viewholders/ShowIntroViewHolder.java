/*
 * A grid cell for one intro show that shows its thumbnail and title and lets the user add or
 * remove it. The selector's checked state is read from the data layer through toggler, and a tap
 * flips membership there.
 */
package com.pelderix.joyride.intro.viewholders;

import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pelderix.android.SuperImageView;
import com.pelderix.android.SuperToggleButton;
import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.viewholders.BindableViewHolder;
import com.pelderix.joyride.data.models.Show;

public class ShowIntroViewHolder extends BindableViewHolder<Show> {

    @InjectView(R.id.item_show_photo)
    protected SuperImageView photo;

    @InjectView(R.id.item_show_title)
    protected TextView title;

    @InjectView(R.id.item_show_selector)
    protected SuperToggleButton selector;

    /**
     * Checked state is not stored; each query asks the data layer whether the bound show is one of
     * the user's shows.
     */
    private final SuperToggleButton.Toggler toggler = new SuperToggleButton.Toggler() {
        @Override
        public boolean isChecked(SuperToggleButton superToggleButton) {
            return App.getInstance().getDataLayer().isMyShow(getItem());
        }
    };

    public ShowIntroViewHolder(ViewGroup parent) {
        super(parent, R.layout.item_show_intro);
    }

    @Override
    protected void bind() {
        Show show = getItem();
        // The thumbnail is loaded as an asset image, matching the asset-based show list.
        photo.setAssetImageUrl(show.getImageThumbUrl());
        title.setText(show.getTitle());
        selector.setToggler(toggler);
    }

    /**
     * Removes the show if it is already the user's, otherwise adds it by ID with the source label
     * "intro".
     */
    @OnClick(R.id.item_show_selector)
    public void onSelected() {
        Show show = getItem();
        if (App.getInstance().getDataLayer().isMyShow(show)) {
            App.getInstance().getDataLayer().removeShow(show);
        }
        else {
            App.getInstance().getDataLayer().addShow(show.getId(), "intro");
        }
    }

}
