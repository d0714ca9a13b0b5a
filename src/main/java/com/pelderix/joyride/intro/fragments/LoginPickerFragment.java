/*
 * Hosts the intro show picker as a child fragment and lets the user move on only after enough
 * shows are picked. The picker reports 0 or -1 through onFragmentCallback, which shows or hides
 * the continue group. Tapping next passes CALLBACK_PICKER up through this fragment's own callback,
 * then logs the picked count read from the picker's added set. Creating the view also raises the
 * music stream volume.
 */
package com.pelderix.joyride.intro.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pelderix.android.BTFragment;
import com.pelderix.joyride.R;
import com.pelderix.joyride.utils.Util;

public class LoginPickerFragment extends BTFragment{

    /**
     * Code this fragment passes to its own callback when the user taps next.
     */
    public static final int CALLBACK_PICKER = 1833;

    /**
     * Hidden or shown each time the picker reports its pick count.
     */
    @InjectView(R.id.login_picker_continue) protected ViewGroup nextGroup;

    /**
     * Set in onViewCreated, either found by tag or newly added, and read when next is tapped to
     * log the count.
     */
    private ShowPickerFragment fragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager ties the picker's lifecycle to this fragment. It is added
        // under the tag "picker", once: a recreated fragment gets its picker back from the manager.
        fragment = (ShowPickerFragment) getChildFragmentManager().findFragmentByTag("picker");
        if (fragment == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            fragment = new ShowPickerFragment();
            transaction.add(R.id.login_picker_shows, fragment, "picker");
            transaction.commit();
        }
        // Raise the media volume to at least half of its maximum
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer halving, for example a maximum of 15 gives 7: a current volume of 5 is raised to
        // 7, while 7 or more is left alone; flag 0 asks for no volume UI.
        if (currentVolume < maxVolume/2) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume/2, 0);
        }
    }

    @OnClick(R.id.login_picker_next)
    public void onLoginPickerFinished() {
        callback(CALLBACK_PICKER);
        // The count is the size of the picker's added set, so each show ID counts once.
        Util.log(Log.INFO, getClass(), "intro_picked", "count", String.valueOf(fragment.getAdded().size()));
    }

    @Override
    protected void onFragmentCallback(BTFragment fragment, int code, Bundle data) {
        if (fragment instanceof ShowPickerFragment) {
            // 0 is what ShowPickerFragment.updateCallback sends once enough shows are added; any
            // other code hides the continue group.
            if (code == 0) {
                nextGroup.setVisibility(View.VISIBLE);
            }
            else {
                nextGroup.setVisibility(View.GONE);
            }
        }
    }

}
