/*
 * Extends the preview injector: inject first binds the five inherited fields through super, then
 * the rank and tag labels, and reset clears the inherited fields before these two. Both ids are
 * required, so the layout this holder inflates, item_show_preview, must contain them.
 */
package com.pelderix.joyride.explore.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

public class ShowRankedItemViewHolder$$ViewInjector<T extends ShowRankedItemViewHolder> extends ShowPreviewItemViewHolder$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.item_show_rank, "field 'rankLabel'");
    target.rankLabel = finder.castView(view, R.id.item_show_rank, "field 'rankLabel'");
    view = finder.findRequiredView(source, R.id.item_show_tag, "field 'tagLabel'");
    target.tagLabel = finder.castView(view, R.id.item_show_tag, "field 'tagLabel'");
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.rankLabel = null;
    target.tagLabel = null;
  }
}
