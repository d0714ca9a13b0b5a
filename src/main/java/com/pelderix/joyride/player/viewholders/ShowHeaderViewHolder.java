/*
 * Shows a show's header, with its large image, title and credit, plus toggle buttons for
 * subscribing and auto-download and a sample button. The constructor decides which buttons are
 * visible from via, and bind fills the views and installs two Toggler objects. Each click handler
 * asks the same Toggler for the current state before flipping it through App's data layer. Both
 * the icon and the chosen action therefore come from the data layer's state, not from the button.
 */
package com.pelderix.joyride.player.viewholders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pelderix.android.SuperImageView;
import com.pelderix.android.SuperToggleButton;
import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.viewholders.BindableViewHolder;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.data.models.ShowSetting;
import com.pelderix.joyride.data.models.Track;

/**
 * A {@link com.pelderix.joyride.base.viewholders.BindableViewHolder} that
 * shows a heading for a set of tracks. The heading displays the photo title and credit,
 * and includes buttons for subscribing and downloading.
 */
public class ShowHeaderViewHolder extends BindableViewHolder<Show> {

    @InjectView(R.id.header_show_photo)
    protected SuperImageView photo;

    @InjectView(R.id.header_show_title)
    protected TextView title;

    @InjectView(R.id.header_show_credit)
    protected TextView credit;

    @InjectView(R.id.header_show_sample)
    protected Button sample;

    @InjectView(R.id.header_show_download)
    protected SuperToggleButton download;

    @InjectView(R.id.header_show_subscribe)
    protected SuperToggleButton subscribe;

    /**
     * Passed to addShow alongside the show id when subscribing; it stays "details" when the
     * constructor receives null.
     */
    private String via = "details";

    public ShowHeaderViewHolder(ViewGroup root, String via) {
        super(root, R.layout.header_show);

        // These calls rely on the super constructor having already inflated header_show and filled
        // the injected fields, or download and sample would be null here. A non-null via hides
        // both buttons, while null shows download; sample ends up GONE in either case.
        if (via != null) {
            // Opened from a given context - no download, no samples
            this.via = via;
            this.download.setVisibility(View.GONE);
            this.sample.setVisibility(View.GONE);

        } else {
            // No context - download is ok, samples are not
            this.download.setVisibility(View.VISIBLE);
            this.sample.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bind() {
        Show show = getItem();
        photo.setRemoteImageUrl(show.getImageLargeUrl());
        title.setText(show.getTitle());
        credit.setText(show.getCredit());

        // Set the toggle behavior of the buttons.
        download.setToggler(downloadToggler);
        subscribe.setToggler(subscribeToggler);
    }

    @OnClick(R.id.header_show_sample)
    public void onSample() {
        // When getBestTrack yields null, a toast with error_no_sample is shown instead of starting
        // playback.
        Track bestTrack = App.getInstance().getDataLayer().getBestTrack(getItem());
        if (bestTrack != null) {
            App.getInstance().getPlayer().play(bestTrack);
        } else {
            showToast(getContext().getString(R.string.error_no_sample));
        }
    }

    @OnClick(R.id.header_show_subscribe)
    public void toggleSubscribe(SuperToggleButton button) {
        // isChecked both reports whether the show is among the user's shows and updates the icon.
        // A show that is already subscribed is removed; otherwise it is added with its id and via.
        // Each branch fills the show title into the matching hint format for its toast.
        if (subscribeToggler.isChecked(button)) {
            App.getInstance().getDataLayer().removeShow(getItem());
            showToast(String.format(
                    getContext().getString(R.string.hint_removing), getItem().getTitle()));
        } else {
            App.getInstance().getDataLayer().addShow(getItem().getId(), via);
            showToast(String.format(
                    getContext().getString(R.string.hint_adding), getItem().getTitle()));
        }
    }

    @OnClick(R.id.header_show_download)
    public void toggleDownload(SuperToggleButton button) {
        // Autodownload counts as on when it is greater than zero. A click turns an on setting to 0
        // and an off one to 1, then hands the changed setting to update. For example, a stored 1
        // reads as checked, becomes 0 and shows hint_download_off.
        ShowSetting setting = App.getInstance().getDataLayer().getShowSetting(getItem());
        if (downloadToggler.isChecked(button)) {
            setting.setAutodownload(0);
            showToast(getContext().getString(R.string.hint_download_off));
        } else {
            setting.setAutodownload(1);
            showToast(getContext().getString(R.string.hint_download_on));
        }
        App.getInstance().getDataLayer().update(setting);
    }

    // true if the button should be checked
    private final SuperToggleButton.Toggler subscribeToggler = new SuperToggleButton.Toggler() {
        @Override
        public boolean isChecked(SuperToggleButton button) {
            boolean checked = App.getInstance().getDataLayer().isMyShow(getItem());

            int icon;
            if (checked)
                icon = R.drawable.ic_xs_checked;
            else
                icon = R.drawable.ic_xs_add;

            button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

            return checked;
        }
    };

    // true if the show should be downloaded
    private final SuperToggleButton.Toggler downloadToggler = new SuperToggleButton.Toggler() {
        @Override
        public boolean isChecked(SuperToggleButton button) {
            ShowSetting showSetting = App.getInstance().getDataLayer().getShowSetting(getItem());
            boolean checked = showSetting.getAutodownload() > 0;

            int icon;
            if (checked)
                icon = R.drawable.ic_xs_checked;
            else
                icon = R.drawable.ic_xs_auto;

            button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);

            return checked;
        }
    };
}
