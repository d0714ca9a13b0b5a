/*
 * Binds LoginAccountFragment's six view fields to views of the inflated layout by id: the intro
 * pager, its page indicator, the flipper between the buttons and the wait state, the Facebook and
 * Google sign-in buttons and the create-account link. inject looks up each view in source and
 * casts it to its field's type. reset sets all six fields back to null, so the fragment holds no
 * views after unbinding.
 */
package com.pelderix.joyride.intro.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

public class LoginAccountFragment$$ViewInjector<T extends LoginAccountFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.login_sell_pager, "field 'sellPager'");
    target.sellPager = finder.castView(view, R.id.login_sell_pager, "field 'sellPager'");
    view = finder.findRequiredView(source, R.id.login_button_flipper, "field 'buttonFlipper'");
    target.buttonFlipper = finder.castView(view, R.id.login_button_flipper, "field 'buttonFlipper'");
    view = finder.findRequiredView(source, R.id.login_page_indicator, "field 'indicator'");
    target.indicator = finder.castView(view, R.id.login_page_indicator, "field 'indicator'");
    view = finder.findRequiredView(source, R.id.login_facebook_button, "field 'fbLoginButton'");
    target.fbLoginButton = finder.castView(view, R.id.login_facebook_button, "field 'fbLoginButton'");
    view = finder.findRequiredView(source, R.id.login_google_button, "field 'googleButton'");
    target.googleButton = finder.castView(view, R.id.login_google_button, "field 'googleButton'");
    view = finder.findRequiredView(source, R.id.login_create_button, "field 'createLink'");
    target.createLink = finder.castView(view, R.id.login_create_button, "field 'createLink'");
  }

  @Override public void reset(T target) {
    target.sellPager = null;
    target.buttonFlipper = null;
    target.indicator = null;
    target.fbLoginButton = null;
    target.googleButton = null;
    target.createLink = null;
  }
}
