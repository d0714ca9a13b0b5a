package com.pelderix.joyride.base.widgets;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

public class WebDialog$$ViewInjector<T extends WebDialog> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The lookup fails if dialog_web has no dialog_webview.
    view = finder.findRequiredView(source, R.id.dialog_webview, "field 'webView'");
    target.webView = finder.castView(view, R.id.dialog_webview, "field 'webView'");
  }

  @Override public void reset(T target) {
    // Clearing the field releases the WebView reference after teardown.
    target.webView = null;
  }
}
