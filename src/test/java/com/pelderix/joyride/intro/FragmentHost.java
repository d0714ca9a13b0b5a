/*
 * A test activity builds a bare FrameLayout container and adds to it the fragment whose class name
 * comes in the intent extra, and content returns whatever fragment sits in that container.
 */
package com.pelderix.joyride.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

/** Hosts the fragment its intent names, as a screen that keeps its fragments when recreated. */
public class FragmentHost extends FragmentActivity {
    public static final String EXTRA_FRAGMENT = "fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        // The fragment manager needs a container id to place the fragment and later find it, and
        // android.R.id.custom is used for both.
        content.setId(android.R.id.custom);
        setContentView(content);
        // On recreation the fragment manager restores the fragment by itself, so adding it only on
        // the first create avoids a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT));
            getSupportFragmentManager().beginTransaction().add(android.R.id.custom, fragment).commit();
        }
    }

    public Fragment content() {
        return getSupportFragmentManager().findFragmentById(android.R.id.custom);
    }
}
