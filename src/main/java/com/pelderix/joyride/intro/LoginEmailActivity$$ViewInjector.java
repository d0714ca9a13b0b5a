/*
 * Binds LoginEmailActivity's six form views to its fields by id and nulls them all in reset. Each
 * lookup goes through findRequiredView, so a missing id stops injection with an error that names
 * the field from the description string. Every view is then cast to the declared widget type of
 * its field.
 */
package com.pelderix.joyride.intro;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

public class LoginEmailActivity$$ViewInjector<T extends LoginEmailActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.login_name_field, "field 'nameField'");
    // castView converts to the field's type, so a layout view of the wrong class fails here,
    // during injection, and not at a later use.
    target.nameField = finder.castView(view, R.id.login_name_field, "field 'nameField'");
    view = finder.findRequiredView(source, R.id.login_email_flipper, "field 'emailFlipper'");
    target.emailFlipper = finder.castView(view, R.id.login_email_flipper, "field 'emailFlipper'");
    view = finder.findRequiredView(source, R.id.login_email_spinner, "field 'emailSpinner'");
    target.emailSpinner = finder.castView(view, R.id.login_email_spinner, "field 'emailSpinner'");
    view = finder.findRequiredView(source, R.id.login_email_field, "field 'emailField'");
    target.emailField = finder.castView(view, R.id.login_email_field, "field 'emailField'");
    view = finder.findRequiredView(source, R.id.login_password_field, "field 'passwordField'");
    target.passwordField = finder.castView(view, R.id.login_password_field, "field 'passwordField'");
    view = finder.findRequiredView(source, R.id.login_create_button, "field 'loginButton'");
    target.loginButton = finder.castView(view, R.id.login_create_button, "field 'loginButton'");
  }

  /**
   * Clears the same six references that inject set, so the activity keeps no views after a reset.
   */
  @Override public void reset(T target) {
    target.nameField = null;
    target.emailFlipper = null;
    target.emailSpinner = null;
    target.emailField = null;
    target.passwordField = null;
    target.loginButton = null;
  }
}
