/*
 * Drives the sign-up show picker in LoginActivity under Robolectric. openPicker logs a user in by
 * email, signs in and builds the activity that sign-in started. toggle taps one grid item's
 * selector and then waits until the user's show count on the data layer reaches the number given,
 * so each call passes the total expected after that tap. The first test checks that the continue
 * view appears at three picked shows and hides again below three, then that going on plays the
 * newest feed track. The other tests check that the six rows survive a stop/start cycle and that a
 * recreated host keeps a single fragment.
 */
package com.pelderix.joyride.intro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.intro.fragments.LoginPickerFragment;
import com.pelderix.joyride.utils.AuthUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ShowPickerFragmentTest extends AppTestCase {

    @Test
    public void pickingThreeShowsContinuesToMainWhichPlaysTheFeed() throws Exception {
        LoginActivity login = openPicker().get();
        RecyclerView grid = login.findViewById(R.id.recycler);
        View next = login.findViewById(R.id.login_picker_continue);
        // Six shows are offered, so positions 0 to 5 are valid for toggle.
        assertEquals(6, grid.getAdapter().getItemCount());

        // The third argument is the count after the tap, not an id: position 0 gives 1, position 1
        // gives 2, position 2 gives 3.
        toggle(grid, 0, 1);
        toggle(grid, 1, 2);
        assertEquals(View.GONE, next.getVisibility());
        toggle(grid, 2, 3);
        assertEquals(View.VISIBLE, next.getVisibility());
        // Tapping position 0 again unpicks it, so the count falls from 3 to 2 and the continue
        // view hides; picking position 3 brings the count back to 3.
        toggle(grid, 0, 2);
        assertEquals(View.GONE, next.getVisibility());
        toggle(grid, 3, 3);
        assertEquals(View.VISIBLE, next.getVisibility());

        login.findViewById(R.id.login_picker_next).performClick();
        // Starts the activity that the next click asked for, so the player is driven by the screen
        // that follows the picker.
        start(nextStartedActivity());
        waitFor(() -> app().getPlayer().getTrack() != null);
        // Playlist -1 is read as the feed; its first track is the one expected to be playing,
        // under the feed label.
        Track newest = app().getDataLayer().getPlaylist(-1).getTracks().get(0);
        assertEquals(newest.getId(), app().getPlayer().getTrack().getId());
        assertEquals(app().getString(R.string.label_feed), app().getPlayer().getPlaylistTitle());
    }

    @Test
    public void gridKeepsOneRowPerShowWhenTheScreenComesBack() throws Exception {
        ActivityController<LoginActivity> controller = openPicker();
        // The activity goes through a full pause-to-resume cycle without being recreated, and the
        // grid must not gain a second set of rows.
        controller.pause().stop().start().resume();
        // Runs the work posted to the main looper before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void rotatedPickerKeepsOneGrid() throws Exception {
        // FragmentHost shows the fragment whose class name is passed in the extra, here the picker
        // on its own.
        Intent intent = new Intent(app(), FragmentHost.class).putExtra(FragmentHost.EXTRA_FRAGMENT, LoginPickerFragment.class.getName());
        ActivityController<FragmentHost> host = Robolectric.buildActivity(FragmentHost.class, intent).setup();
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, the content fragment's child manager must hold exactly one fragment and
        // not a second copy of the grid.
        assertEquals(1, host.get().content().getChildFragmentManager().getFragments().size());
    }

    /** Taps the show's toggle and waits for the server's count of the user's shows. */
    private void toggle(RecyclerView grid, int position, int shows) throws Exception {
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_show_selector).performClick();
        // The wait is on the server-backed count, so passing the wrong total makes the wait time
        // out rather than fail an assertion.
        waitFor(() -> app().getDataLayer().getUser().getShowCount() == shows);
    }

    /** A signed-in user with no shows launches the app and gets the picker. */
    private ActivityController<LoginActivity> openPicker() throws Exception {
        AuthUtil.loginViaEmail("ann@example.com", "secret", "Ann Lee", null);
        waitFor(() -> AuthUtil.hasEmailAuth());
        signIn();
        // The intent the sign-in started is used to build and set up LoginActivity, then posted
        // work is idled so the grid is filled.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, nextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }
}
