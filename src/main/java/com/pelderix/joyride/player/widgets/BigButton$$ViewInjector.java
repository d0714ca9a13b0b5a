/*
 * Binds BigButton's inner button container and duration label from the view tree and clears both
 * on reset. Inject fails at once if either id is missing or has the wrong view type.
 */
package com.pelderix.joyride.player.widgets;

import android.view.View;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

public class BigButton$$ViewInjector<T extends BigButton>
        implements ButterKnife.Injector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.big_button, "field 'button'");
        target.button = finder.castView(view, R.id.big_button, "field 'button'");
        view = finder.findRequiredView(source, R.id.big_duration, "field 'durationView'");
        target.durationView = finder.castView(view, R.id.big_duration, "field 'durationView'");
    }

    @Override
    public void reset(T target) {
        // Only the two field references are cleared, and the views themselves are left as they
        // are.
        target.button = null;
        target.durationView = null;
    }
}
