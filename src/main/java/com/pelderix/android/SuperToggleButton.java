/*
 * A ToggleButton whose checked state comes from an attached Toggler; detaching it with null
 * unchecks the button.
 */
package com.pelderix.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * ToggleButton with Toggler
 */
public class SuperToggleButton extends ToggleButton {
	private Toggler toggler;

	public SuperToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SuperToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SuperToggleButton(Context context) {
		super(context);
	}

	public void setToggler(Toggler toggler) {
		if (toggler != null) {
			this.toggler = toggler;
			// The Toggler is asked only when attached, so later changes need another setToggler
			// call.
			setChecked(toggler.isChecked(this));
		} else {
			this.toggler = null;
			setChecked(false);
		}
	}

	public Toggler getToggler() {
		return toggler;
	}

	public interface Toggler {
		boolean isChecked(SuperToggleButton btn);
	}
}
