/*
 * Assigns DownloadRoundButton's button and progressLabel fields from the views with these ids when
 * ButterKnife.inject runs on it, and clears them on reset.
 */
package com.pelderix.joyride.player.widgets;

import android.view.View;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

/**
 * Binds the icon button and the progress label.
 */
public class DownloadRoundButton$$ViewInjector<T extends DownloadRoundButton>
        implements ButterKnife.Injector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        // findRequiredView fails with an error naming the field if the layout lacks this id, so
        // initializeView must inflate button_round_download first.
        view = finder.findRequiredView(source, R.id.round_download_button, "field 'button'");
        target.button = finder.castView(view, R.id.round_download_button, "field 'button'");
        view = finder.findRequiredView(source, R.id.round_download_progress, "field 'progressLabel'");
        target.progressLabel = finder.castView(view, R.id.round_download_progress, "field 'progressLabel'");
    }

    @Override
    public void reset(T target) {
        target.button = null;
        target.progressLabel = null;
    }
}
