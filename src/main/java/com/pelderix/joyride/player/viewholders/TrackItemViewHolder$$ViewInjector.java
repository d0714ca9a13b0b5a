/*
 * Binds the track row's views and click handlers onto a TrackItemViewHolder after the base
 * swipeable bindings, and clears those view references again. inject looks up each id in source,
 * casts it to the field's type and stores it. reset undoes the same field assignments. Every
 * lookup is required, so a layout missing any of these ids fails at inject time rather than
 * leaving a null field to fail later.
 */
package com.pelderix.joyride.player.viewholders;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelderix.joyride.R;
import com.pelderix.joyride.base.viewholders.SwipeableViewHolder$$ViewInjector;

public class TrackItemViewHolder$$ViewInjector<T extends TrackItemViewHolder>
        extends SwipeableViewHolder$$ViewInjector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        // The superclass binds its swipe-related views first, so the base fields are set before
        // this class's own.
        super.inject(finder, target, source);
        View view;
        // findRequiredView throws with the quoted description if the id is absent. castView throws
        // with the same text if the view is not of the field's type.
        view = finder.findRequiredView(source, R.id.item_top, "field 'top'");
        target.top = finder.castView(view, R.id.item_top, "field 'top'");
        view = finder.findRequiredView(source, R.id.item_track_title, "field 'titleLabel'");
        target.titleLabel = finder.castView(view, R.id.item_track_title, "field 'titleLabel'");
        view = finder.findRequiredView(source, R.id.item_track_indicator, "field 'indicator'");
        target.indicator = finder.castView(view, R.id.item_track_indicator, "field 'indicator'");
        view = finder.findRequiredView(source, R.id.item_track_date, "field 'dateLabel'");
        target.dateLabel = finder.castView(view, R.id.item_track_date, "field 'dateLabel'");
        view = finder.findRequiredView(source, R.id.item_track_duration, "field 'durationLabel'");
        target.durationLabel = finder.castView(view, R.id.item_track_duration, "field 'durationLabel'");
        view = finder.findRequiredView(source, R.id.item_track_popular, "field 'popularLabel'");
        // No cast is needed because popularLabel is declared as a plain View.
        target.popularLabel = view;
        view = finder.findRequiredView(source, R.id.item_track_download, "field 'downloadButton'");
        target.downloadButton = finder.castView(view, R.id.item_track_download, "field 'downloadButton'");
        view = finder.findRequiredView(source, R.id.item_track_delete, "field 'deleteButton'");
        target.deleteButton = finder.castView(view, R.id.item_track_delete, "field 'deleteButton'");
        view = finder.findRequiredView(source, R.id.item_track_published_group, "field 'publishedGroup'");
        target.publishedGroup = finder.castView(view, R.id.item_track_published_group, "field 'publishedGroup'");
        view = finder.findRequiredView(source, R.id.item_track_info, "method 'onInfo'");
        // The info and reverse-play views are bound only as click targets, not stored in fields.
        // DebouncingOnClickListener drops a click that arrives before the previous click's
        // re-enable has run on the main thread.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onInfo();
            }
        });
        view = finder.findRequiredView(source, R.id.item_track_play_reverse, "method 'onPlayReverse'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPlayReverse();
            }
        });
    }

    @Override
    public void reset(T target) {
        // Base fields are cleared first. The click listeners attached in inject stay on their
        // views, because only field references are nulled here.
        super.reset(target);
        target.top = null;
        target.titleLabel = null;
        target.indicator = null;
        target.dateLabel = null;
        target.durationLabel = null;
        target.popularLabel = null;
        target.downloadButton = null;
        target.deleteButton = null;
        target.publishedGroup = null;
    }
}
