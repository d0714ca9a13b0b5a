/*
 * A compound view that wraps a clickable container and a countdown label, and reports elapsed time
 * as an angle. setDuration and setRemaining store the total and the time left. The label shows the
 * remaining time only while the inner button is enabled. getProgress derives degrees from the two
 * stored values, and disabling the view puts the loading text back in the label.
 */
package com.pelderix.joyride.player.widgets;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pelderix.android.BTView;
import com.pelderix.joyride.R;

public class BigButton extends BTView {

    @InjectView(R.id.big_button)
    protected ViewGroup button;

    @InjectView(R.id.big_duration)
    protected TextView durationView;

    private long duration;

    private long remaining;

    public BigButton(Context context) {
        super(context);
    }

    public BigButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BigButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initializeView(LayoutInflater inflater, AttributeSet attrs) {
        inflater.inflate(R.layout.button_big, this);
        ButterKnife.inject(this);

        // Starts disabled, so the label reads the loading string until the button is enabled.
        setEnabled(false);
    }

    public void setButtonImageResource(int drawableRes) {
        button.setBackgroundResource(drawableRes);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Clicks go to the inner container rather than this outer view, so a listener set here
        // fires only for taps on that container.
        button.setOnClickListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner button's enabled state changes. Enabling does not restore the label,
        // which waits for the next setRemaining.
        button.setEnabled(enabled);
        if (!enabled) {
            durationView.setText(getResources().getString(R.string.label_loading));
        }
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setRemaining(long remaining) {
        this.remaining = remaining;

        if (button.isEnabled()) {
            // formatElapsedTime treats the value as seconds, so 75 shows as 01:15.
            String durationString = DateUtils.formatElapsedTime(remaining);

            durationView.setVisibility(VISIBLE);
            durationView.setText(durationString);
        }
    }

    // Elapsed part of the duration, in degrees (0..360)
    public int getProgress() {
        int progress = 0;
        if (duration > 0) {
            // A duration of 200 with 50 remaining gives 150 * 360 / 200 = 270, and a zero duration
            // returns 0 instead of dividing. The 0..360 range holds while remaining lies between 0
            // and duration.
            progress = Math.round((duration - remaining) * 360.0f / duration);
        }
        return progress;
    }

}
