/*
 * Builds a DialogFragment whose AlertDialog shows the bundled licenses.html asset in a WebView,
 * with one negative button that dismisses the fragment and no title bar.
 */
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
 * Shows a dialog with copyright information.
 */
public class CopyrightDialog extends DialogFragment {

    @InjectView(R.id.dialog_webview) protected WebView webView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Setup view
        View mainView = View.inflate(getActivity(), R.layout.dialog_copyright, null);
        // Must run before loadUrl, because webView stays null until the injector binds it from
        // mainView.
        ButterKnife.inject(this, mainView);
        webView.loadUrl("file:///android_asset/licenses.html");

        // Setup dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(mainView);
		builder.setNegativeButton(R.string.action_okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dismiss();
            }
        });

		// Create dialog
		AlertDialog d = builder.create();
        // Drops the window's title area so the WebView fills the dialog; it is requested on the
        // created dialog before the fragment shows it.
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        return d;
    }
}
