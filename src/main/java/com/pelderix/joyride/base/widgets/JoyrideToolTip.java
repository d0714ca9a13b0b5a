/*
 * Subclass of ToolTip that inflates its own content view from view_tooltip. The view holds the tip
 * text, an optional action text and a close button. When the base class passes the arrow direction
 * to setArrow, this class picks the matching level of a level-list background. Subclasses change
 * the wording by overriding getTipText and getActionText.
 */
package com.pelderix.joyride.base.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelderix.android.ToolTip;
import com.pelderix.joyride.R;

/**
 * Extends the bluetorndoSF {@link ToolTip} class with Joyride-specific behavior and views.
 */
public class JoyrideToolTip extends ToolTip {
	/**
	 * Assigned in onCreateView and read in setArrow, so setArrow relies on the view having been
	 * created first.
	 */
	private View contentView;

	public JoyrideToolTip(Context context, String uniqueKey) {
		super(context, uniqueKey);
	}

	@Override
	protected View onCreateView(LayoutInflater inflater) {
		contentView = inflater.inflate(R.layout.view_tooltip, null);

		// Tip text
    	TextView textView = (TextView) contentView.findViewById(R.id.tooltip_text);
    	textView.setText(getTipText());

    	// Action text
    	if (getActionText() != null) {
	    	TextView actionView = (TextView) contentView.findViewById(R.id.tooltip_action);
	    	actionView.setText(getActionText());
    	}

    	// Set up the close button
    	ImageButton imageButton = (ImageButton) contentView.findViewById(R.id.tooltip_close);
    	imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss(true);
			}
    	});

    	return contentView;
	}

	public String getTipText() {
		return "Try me!";
	}

	public String getActionText() {
		return null;
	}

    /**
     * Sets the tool tips background based on its location and orientation.
     */
	@Override
    @SuppressWarnings("deprecation")
	protected void setArrow(Arrow direction) {
		Drawable drawable = getContext().getResources().getDrawable(R.drawable.tooltip_background);

		// The level switch applies only when the resource is a LevelListDrawable; any other
		// drawable leaves the content view's background untouched.
		if (drawable instanceof LevelListDrawable) {
			LevelListDrawable background = (LevelListDrawable) drawable;
			// Levels 0 to 2 are the up arrows from left to right and 3 to 5 the down arrows from
			// right to left, so DOWN_CENTER selects 4. Any other direction falls back to level 1,
			// the UP_CENTER look.
			switch (direction) {
				case UP_LEFT:
					background.setLevel(0);
					break;
				case UP_CENTER:
					background.setLevel(1);
					break;
				case UP_RIGHT:
					background.setLevel(2);
					break;
				case DOWN_RIGHT:
					background.setLevel(3);
					break;
				case DOWN_CENTER:
					background.setLevel(4);
					break;
				case DOWN_LEFT:
					background.setLevel(5);
					break;
				default:
					background.setLevel(1);
					break;
			}

			contentView.setBackgroundDrawable(background);
		}
	}
}
