/*
 * Binds SearchActivity's search box, voice button and clear button after the PlayerActivity
 * bindings. It wires the voice, clear and back buttons to addByVoice, onClearSearch and onBack
 * through debounced click listeners. reset nulls the three fields it set, after the parent's
 * reset.
 */
package com.pelderix.joyride.explore;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelderix.joyride.R;
import com.pelderix.joyride.base.PlayerActivity$$ViewInjector;

public class SearchActivity$$ViewInjector<T extends SearchActivity> extends PlayerActivity$$ViewInjector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        super.inject(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.search_input_box, "field 'searchBox'");
        target.searchBox = finder.castView(view, R.id.search_input_box, "field 'searchBox'");
        // One lookup serves both the voiceButton field and its click handler: the view is cast for
        // the field and then given the listener. The clear button below follows the same pattern.
        view = finder.findRequiredView(source, R.id.search_input_voice, "field 'voiceButton' and method 'addByVoice'");
        target.voiceButton = finder.castView(view, R.id.search_input_voice, "field 'voiceButton'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                        View p0
                ) {
                    target.addByVoice();
                }
            });
        view = finder.findRequiredView(source, R.id.search_input_clear, "field 'clearButton' and method 'onClearSearch'");
        target.clearButton = finder.castView(view, R.id.search_input_clear, "field 'clearButton'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                        View p0
                ) {
                    target.onClearSearch();
                }
            });
        // The back button is bound only for its click, with no field on the activity.
        view = finder.findRequiredView(source, R.id.search_back, "method 'onBack'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                        View p0
                ) {
                    target.onBack();
                }
            });
    }

    @Override public void reset(T target) {
        super.reset(target);

        target.searchBox = null;
        target.voiceButton = null;
        target.clearButton = null;
    }
}
