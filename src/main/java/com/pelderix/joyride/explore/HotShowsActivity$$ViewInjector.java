/*
 * Binds HotShowsActivity's views and click handlers after the parent PlayerActivity bindings.
 * inject looks up each required view in the source and stores the filter panel and the four genre
 * toggle buttons on the target. It wires the back, shuffle, filter and genre buttons to the
 * activity's methods through debounced click listeners. reset clears only the two fields it set,
 * after the parent's reset, and the click listeners stay on their views.
 */
package com.pelderix.joyride.explore;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelderix.android.SuperToggleButton;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.PlayerActivity$$ViewInjector;

public class HotShowsActivity$$ViewInjector<T extends HotShowsActivity> extends PlayerActivity$$ViewInjector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // Parent bindings run first, so the inherited fields are set before this class binds its
        // own.
        super.inject(finder, target, source);

        View view;
        // findRequiredView fails with an error naming the field if the layout lacks the view, so a
        // missing hot_filter shows up here rather than as a later null.
        view = finder.findRequiredView(source, R.id.hot_filter, "field 'hotFilters'");
        target.hotFilters = finder.castView(view, R.id.hot_filter, "field 'hotFilters'");
        view = finder.findRequiredView(source, R.id.nav_back_button, "method 'onBack'");
        // DebouncingOnClickListener ignores further clicks until the first has been handled, which
        // keeps a quick double tap from calling onBack twice.
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                        View p0
                ) {
                    target.onBack();
                }
            });
        view = finder.findRequiredView(source, R.id.nav_shuffle_button, "method 'onShuffle'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                        View p0
                ) {
                    target.onShuffle();
                }
            });
        view = finder.findRequiredView(source, R.id.nav_filter_button, "method 'toggleFilter'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                        View p0
                ) {
                    target.toggleFilter();
                }
            });
        // The four genre buttons share changeFilter. castParam casts the clicked view to
        // SuperToggleButton, so the activity learns which button was pressed.
        view = finder.findRequiredView(source, R.id.hot_comedy, "method 'changeFilter'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                        View p0
                ) {
                    target.changeFilter(
                        (SuperToggleButton) finder.castParam(p0, "doClick", 0, "changeFilter", 0)
                    );
                }
            });
        view = finder.findRequiredView(source, R.id.hot_music, "method 'changeFilter'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                        View p0
                ) {
                    target.changeFilter(
                        (SuperToggleButton) finder.castParam(p0, "doClick", 0, "changeFilter", 0)
                    );
                }
            });
        view = finder.findRequiredView(source, R.id.hot_stories, "method 'changeFilter'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                        View p0
                ) {
                    target.changeFilter(
                        (SuperToggleButton) finder.castParam(p0, "doClick", 0, "changeFilter", 0)
                    );
                }
            });
        view = finder.findRequiredView(source, R.id.hot_talk, "method 'changeFilter'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                        View p0
                ) {
                    target.changeFilter(
                        (SuperToggleButton) finder.castParam(p0, "doClick", 0, "changeFilter", 0)
                    );
                }
            });
        // The same four buttons are also kept as a list, in the order comedy, music, stories,
        // talk. changeFilter walks this list to check or uncheck each one.
        target.toggleButtons = ButterKnife.Finder.listOf(new SuperToggleButton[]{
            (SuperToggleButton) finder.findRequiredView(source, R.id.hot_comedy, "field 'toggleButtons'"),
            (SuperToggleButton) finder.findRequiredView(source, R.id.hot_music, "field 'toggleButtons'"),
            (SuperToggleButton) finder.findRequiredView(source, R.id.hot_stories, "field 'toggleButtons'"),
            (SuperToggleButton) finder.findRequiredView(source, R.id.hot_talk, "field 'toggleButtons'")});
    }

    /**
     * Nulls the two fields set in inject so the activity no longer holds them.
     */
    @Override public void reset(T target) {
        super.reset(target);

        target.hotFilters = null;
        target.toggleButtons = null;
    }
}
