/*
 * Binds the views of an inflated AddRoundButton layout to its fields by id, and nulls them again
 * in reset. Each lookup goes through findRequiredView, so a missing id stops injection with an
 * error that names the field, and only state is cast to a specific widget type.
 */
package com.pelderix.joyride.explore.widgets;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

public class AddRoundButton$$ViewInjector<T extends AddRoundButton> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.add_group, "field 'group'");
    target.group = view;
    view = finder.findRequiredView(source, R.id.add_button, "field 'button'");
    target.button = view;
    view = finder.findRequiredView(source, R.id.add_state, "field 'state'");
    target.state = finder.castView(view, R.id.add_state, "field 'state'");
  }

  @Override public void reset(T target) {
    target.group = null;
    target.button = null;
    target.state = null;
  }
}
