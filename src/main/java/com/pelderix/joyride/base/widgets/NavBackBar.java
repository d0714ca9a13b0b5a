package com.pelderix.joyride.base.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pelderix.android.BTView;
import com.pelderix.joyride.R;
import com.pelderix.joyride.utils.Util;

public class NavBackBar extends BTView {
	/**
	 * These are child indices inside nav_back_flipper, so they must match the children's order in
	 * view_nav_back.
	 */
	private final static int VIEW_IMAGE = 0;
	private final static int VIEW_TITLE = 1;

	@InjectView(R.id.nav_back_flipper) protected ViewFlipper flipper;
	@InjectView(R.id.nav_back_title) protected TextView titleLabel;
	@InjectView(R.id.nav_extra_button) protected ImageButton extraButton;
	private CharSequence title;

	public NavBackBar(Context context) {
		super(context);
	}

	public NavBackBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NavBackBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Setup the extra button with a custom image and onClickListener.
	 * @param imageResourceId The image resource id to use as the custom image
	 * @param listener The {@link View.OnClickListener} for the button
	 */
	public void setExtraButton(int imageResourceId, View.OnClickListener listener) {
		// The button is looked up again here instead of relying on the injected field. Both point
		// at nav_extra_button.
		extraButton = (ImageButton) findViewById(R.id.nav_extra_button);
		extraButton.setImageResource(imageResourceId);
		extraButton.setOnClickListener(listener);
		// The button starts disabled in initializeView, so it only responds to clicks after this
		// call.
		extraButton.setEnabled(true);
	}

	/**
	 * Removes the extra button, leaving it blank.
	 */
	public void unsetExtraButton() {
		// A transparent color resource stands in for an empty image. Disabling the button stops
		// the old listener from firing.
		extraButton.setImageResource(R.color.transparent_white);
		extraButton.setEnabled(false);
	}

	/**
	 * Sets the title label for the Activity.
	 * @param title The title for the activity to be display
	 */
	public void setTitle(CharSequence title) {
		this.titleLabel.setText(title);
		// A null title shows the image child. Any non-null title, even an empty one, shows the
		// title label.
		if (title != null) {
			flipper.setDisplayedChild(VIEW_TITLE);
		}
		else {
			flipper.setDisplayedChild(VIEW_IMAGE);
		}
	}

	@Override
	protected void initializeView(LayoutInflater inflater, AttributeSet attrs) {
		// Setup view
		inflater.inflate(R.layout.view_nav_back, this);
		// Must run before the defaults below, since extraButton and flipper are null until
		// injected.
		ButterKnife.inject(this);

		// Set defaults
		extraButton.setEnabled(false);
		// Null selects VIEW_IMAGE, so a new bar shows the image until a title is set.
		setTitle(null);
	}

	@OnClick(R.id.nav_back_button) protected void onBack() {
		Util.log(Log.INFO, getContext().getClass(), "clicked_backbar");
		// Outside an Activity context the tap is only logged and navigation does nothing.
		if (getContext() instanceof Activity) {
			Activity activity = (Activity) getContext();
			activity.onBackPressed();
		}
	}
}
