/*
 * Binds the single download Button inside DownloadRevealButton from the view tree and clears the
 * reference on reset. Inject fails at once if the id is missing or the view is not a Button.
 */
package com.pelderix.joyride.player.widgets;

import android.view.View;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

public class DownloadRevealButton$$ViewInjector<T extends DownloadRevealButton>
        implements ButterKnife.Injector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.button_download, "field 'downloadButton'");
        target.downloadButton = finder.castView(view, R.id.button_download, "field 'downloadButton'");
    }

    @Override
    public void reset(T target) {
        target.downloadButton = null;
    }
}
