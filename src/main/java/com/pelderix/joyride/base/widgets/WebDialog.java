package com.pelderix.joyride.base.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pelderix.joyride.R;

/**
 * Loads a dialog with a webview that can be loaded with different URLS
 */
public class WebDialog extends DialogFragment {
	@InjectView(R.id.dialog_webview) protected WebView webView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Load views
        View mainView = View.inflate(getActivity(), R.layout.dialog_web, null);
        ButterKnife.inject(this, mainView);

        // Setup webview
        webView.getSettings().setUserAgentString("JoyrideHybrid v1.0");
        // Runs after inject, since webView is null until then.
        // The url is kept in the arguments, so a dialog recreated after a rotation loads it again.
        webView.loadUrl(getArguments().getString("url"));

        // Setup and show alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(mainView);
		builder.setNegativeButton(R.string.action_okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// dismiss() removes the DialogFragment, not just its window.
            	dismiss();
            }
        });

		// Show interface
		AlertDialog d = builder.create();
        // The title feature is requested before the dialog is shown, while its content is not yet
        // installed.
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        return d;
    }

	/**
	 * What URL to load. Must call before show().
	 * @param url The URL for the webview
	 */
	public void setUrl(String url) {
		Bundle args = new Bundle();
		args.putString("url", url);
		setArguments(args);
	}
}
