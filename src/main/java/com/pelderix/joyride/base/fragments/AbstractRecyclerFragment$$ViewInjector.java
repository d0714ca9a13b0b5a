/*
 * Looks up the five views of AbstractRecyclerFragment's layout by id in the given source and
 * assigns them to the fragment's fields, then clears those same fields on reset.
 */
package com.pelderix.joyride.base.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

// Generated code from Butter Knife. Do not modify!
public class AbstractRecyclerFragment$$ViewInjector<T extends com.pelderix.joyride.base.fragments.AbstractRecyclerFragment> implements ButterKnife.Injector<T> {
  /**
   * Each lookup is required, so a layout missing any of these ids makes injection fail, with the
   * quoted field name identifying which one; plain View fields are assigned directly.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.items_empty_view, "field 'emptyView'");
    target.emptyView = view;
    view = finder.findRequiredView(source, R.id.items_loading_view, "field 'loadingView'");
    target.loadingView = view;
    view = finder.findRequiredView(source, R.id.items_empty_text, "field 'emptyText'");
    // Typed fields go through castView so the found view is converted to the field's declared
    // type.
    target.emptyText = finder.castView(view, R.id.items_empty_text, "field 'emptyText'");
    view = finder.findRequiredView(source, R.id.recycler, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.refresher, "field 'refresher'");
    target.refresher = finder.castView(view, R.id.refresher, "field 'refresher'");
  }

  /**
   * Must null exactly the fields that inject sets, so the fragment keeps no views after reset.
   */
  @Override public void reset(T target) {
    target.emptyView = null;
    target.loadingView = null;
    target.emptyText = null;
    target.recyclerView = null;
    target.refresher = null;
  }
}
