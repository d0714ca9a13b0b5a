package com.pelderix.joyride.base.widgets;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

public class CopyrightDialog$$ViewInjector<T extends CopyrightDialog> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the layout has no dialog_webview, so the field is never left
    // unbound after inject.
    view = finder.findRequiredView(source, R.id.dialog_webview, "field 'webView'");
    target.webView = finder.castView(view, R.id.dialog_webview, "field 'webView'");
  }

  @Override public void reset(T target) {
    // Clearing the field drops the reference to the WebView once the view is torn down.
    target.webView = null;
  }
}
