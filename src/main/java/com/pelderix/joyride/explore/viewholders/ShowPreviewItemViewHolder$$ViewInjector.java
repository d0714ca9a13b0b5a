/*
 * Binds the five view fields of ShowPreviewItemViewHolder to views in its layout through
 * ButterKnife, and clears them again. inject finds each id with findRequiredView, which fails if
 * the view is missing, then casts the view to the field's type. The quoted field name is used in
 * that failure message. reset sets the same five fields to null, and ShowRankedItemViewHolder's
 * injector calls both methods before handling its own fields.
 */
package com.pelderix.joyride.explore.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelderix.android.SuperImageView;
import com.pelderix.joyride.R;
import com.pelderix.joyride.explore.widgets.AddRoundButton;

public class ShowPreviewItemViewHolder$$ViewInjector<T extends ShowPreviewItemViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {

    View view;
    // Each field takes two steps, find then cast, and the same view variable is reused for each
    // pair.
    view = finder.findRequiredView(source, R.id.item_show_photo, "field 'photo'");
    target.photo = finder.castView(view, R.id.item_show_photo, "field 'photo'");
    view = finder.findRequiredView(source, R.id.item_show_title, "field 'title'");
    target.title = finder.castView(view, R.id.item_show_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.item_show_credit, "field 'credit'");
    target.credit = finder.castView(view, R.id.item_show_credit, "field 'credit'");
    view = finder.findRequiredView(source, R.id.item_show_description, "field 'description'");
    target.description = finder.castView(view, R.id.item_show_description, "field 'description'");
    view = finder.findRequiredView(source, R.id.item_show_add, "field 'addButton'");
    target.addButton = finder.castView(view, R.id.item_show_add, "field 'addButton'");
  }

  @Override public void reset(T target) {
    target.photo = null;
    target.title = null;
    target.credit = null;
    target.description = null;
    target.addButton = null;
  }
}
