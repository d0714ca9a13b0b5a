/*
 * Wires the show header's six views into the holder by id and attaches click handlers for sample,
 * download and subscribe. Every lookup is required, so a layout that lacks any of these ids fails
 * during inject rather than later. reset clears all six fields.
 */
package com.pelderix.joyride.player.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelderix.android.SuperImageView;
import com.pelderix.android.SuperToggleButton;
import com.pelderix.joyride.R;

public class ShowHeaderViewHolder$$ViewInjector<T extends ShowHeaderViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header_show_photo, "field 'photo'");
    target.photo = finder.castView(view, R.id.header_show_photo, "field 'photo'");
    view = finder.findRequiredView(source, R.id.header_show_title, "field 'title'");
    target.title = finder.castView(view, R.id.header_show_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.header_show_credit, "field 'credit'");
    target.credit = finder.castView(view, R.id.header_show_credit, "field 'credit'");
    // The same looked-up view is both stored as sample and given its click listener.
    // DebouncingOnClickListener drops a click that follows right after another, so a double tap
    // triggers onSample once.
    view = finder.findRequiredView(source, R.id.header_show_sample, "field 'sample' and method 'onSample'");
    target.sample = finder.castView(view, R.id.header_show_sample, "field 'sample'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onSample();
      }
    });
    view = finder.findRequiredView(source, R.id.header_show_download, "field 'download' and method 'toggleDownload'");
    target.download = finder.castView(view, R.id.header_show_download, "field 'download'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        // castParam turns the clicked view into the SuperToggleButton that toggleDownload takes,
        // and fails with a message naming both methods if the view is some other type.
        target.toggleDownload(
          finder.<SuperToggleButton>castParam(p0, "doClick", 0, "toggleDownload", 0)
        );
      }
    });
    view = finder.findRequiredView(source, R.id.header_show_subscribe, "field 'subscribe' and method 'toggleSubscribe'");
    target.subscribe = finder.castView(view, R.id.header_show_subscribe, "field 'subscribe'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        // Subscribe follows the same pattern as download and hands the tapped button to
        // toggleSubscribe.
        target.toggleSubscribe(
          finder.<SuperToggleButton>castParam(p0, "doClick", 0, "toggleSubscribe", 0)
        );
      }
    });
  }

  @Override public void reset(T target) {
    target.photo = null;
    target.title = null;
    target.credit = null;
    target.sample = null;
    target.download = null;
    target.subscribe = null;
  }
}
