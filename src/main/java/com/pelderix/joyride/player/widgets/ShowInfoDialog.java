/*
 * Dialog fragment that shows one show's title, credit and description. The caller hands it the
 * show through setShow. onCreateDialog then inflates the layout, binds the three labels, fills
 * them and wraps the view in an AlertDialog whose single button dismisses it.
 */
package com.pelderix.joyride.player.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pelderix.joyride.R;
import com.pelderix.joyride.data.models.Show;

/**
 * Shows a dialog with the title, credit and description of a show.
 */
public class ShowInfoDialog extends DialogFragment {

    @InjectView(R.id.show_info_title) protected TextView titleLabel;
    @InjectView(R.id.show_info_credit) protected TextView creditLabel;
    @InjectView(R.id.show_info_description) protected TextView descriptionLabel;

    /**
     * Read only in onCreateDialog, so it must be set before show().
     */
    private Show show;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Setup view
        View mainView = View.inflate(getActivity(), R.layout.dialog_show_info, null);
        // Binding has to come before the setText calls, which would otherwise hit null labels.
        ButterKnife.inject(this, mainView);
        // show must be non-null here, since only setShow sets it.
        titleLabel.setText(show.getTitle());
        creditLabel.setText(show.getCredit());
        descriptionLabel.setText(show.getDescription());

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
        // Drops the window's title bar, because the layout's own label shows the title.
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        return d;
    }

    public void setShow(Show show) {
        this.show = show;
    }
}
