/*
 * Tests ToolTipManager against the real MainActivity. Two JoyrideToolTips are added and anchored
 * to the search and downloads nav views, and each showNextToolTip call shows a tip not yet seen as
 * a PopupWindow after a delay. The checks cover the tip's text, its background level per arrow,
 * and its placement a 5dp gap from the anchor. Closing a tip lets the next call move on, hiding
 * its anchor dismisses it unseen, and anchoring a shown tip again replaces its popup. addTips must
 * run first, since it builds the activity and fills the app's manager.
 */
package com.pelderix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.widgets.JoyrideToolTip;
import com.pelderix.joyride.player.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ToolTipManagerTest extends AppTestCase {
    /**
     * Set by addTips, which every test calls first.
     */
    private MainActivity activity;
    private ToolTipManager tips;

    @Test
    public void closingATipMarksItSeenAndShowsTheNextAtItsAnchor() throws Exception {
        addTips();
        tips.showNextToolTip(activity);
        PopupWindow first = shownTip();
        assertEquals("Try me!", ((TextView) first.getContentView().findViewById(R.id.tooltip_text)).getText().toString());
        // The background level follows the arrow: 0 for this UP_LEFT tip, 3 for the DOWN_RIGHT one
        // below.
        assertEquals(0, first.getContentView().getBackground().getLevel());
        View anchor = activity.findViewById(R.id.nav_search);
        int[] at = new int[2];
        anchor.getLocationOnScreen(at);
        // The gap is 5dp rounded to pixels, e.g. 10 at a density of 2.0.
        int gap = Math.round(5 * activity.getResources().getDisplayMetrics().density);
        // The popup's window position is held in its root view's WindowManager.LayoutParams.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) first.getContentView().getRootView().getLayoutParams();
        // An UP_LEFT tip starts a gap right of the anchor's left edge and a gap below its bottom:
        // an anchor at (40, 100) that is 50 high, with gap 10, gives x 50 and y 160.
        assertEquals(at[0] + gap, lp.x);
        assertEquals(at[1] + anchor.getHeight() + gap, lp.y);

        // The tip is closed through its own close button, after which the next showNextToolTip
        // call moves on.
        first.getContentView().findViewById(R.id.tooltip_close).performClick();
        assertFalse(first.isShowing());

        tips.showNextToolTip(activity);
        PopupWindow second = shownTip();
        // A new popup shows, so the manager went on to tip_downloads instead of showing the first
        // again.
        assertNotSame(first, second);
        assertEquals(3, second.getContentView().getBackground().getLevel());
        // placed by its measured size, it ends where it is shown: its right edge and bottom a gap
        // inside and above the anchor's
        View content = second.getContentView(), downloads = activity.findViewById(R.id.nav_downloads);
        lp = (WindowManager.LayoutParams) content.getRootView().getLayoutParams();
        downloads.getLocationOnScreen(at);
        // Example: downloads at x 200 and 80 wide, with gap 10, has its right edge at 280, so the
        // tip's x plus its width must be 270.
        assertEquals(at[0] + downloads.getWidth() - gap, lp.x + content.getWidth());
        assertEquals(at[1] - gap, lp.y + content.getHeight());
    }

    @Test
    public void hiddenAnchorTakesItsTipAwayUnseenUntilItShowsAgain() throws Exception {
        addTips();
        tips.showNextToolTip(activity);
        PopupWindow tip = shownTip();
        View anchor = activity.findViewById(R.id.nav_search);

        anchor.setVisibility(View.GONE);
        // Only 100 ms of looper time pass, yet the tip is gone and its key tip_search was never
        // written to the shared preferences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(tip.isShowing());
        assertFalse(app().getSharedPreferences().contains("tip_search"));

        anchor.setVisibility(View.VISIBLE);
        // Making the anchor visible brings the unseen tip back in a new popup, with no further
        // showNextToolTip call.
        assertNotSame(tip, shownTip());
    }

    @Test
    public void anchoringTheShownTipAgainLeavesOnePopup() throws Exception {
        addTips();
        tips.showNextToolTip(activity);
        PopupWindow first = shownTip();

        // The tip that is already showing is anchored again to the same view.
        tips.anchorToolTip(activity.findViewById(R.id.nav_search), "tip_search", ToolTip.Arrow.UP_LEFT);
        // A fresh layout pass of the anchor runs before shownTip idles; afterwards the new popup
        // shows and the first does not.
        activity.findViewById(R.id.nav_search).requestLayout();
        PopupWindow again = shownTip();
        assertNotSame(first, again);
        assertFalse(first.isShowing());
    }

    private void addTips() {
        // setup runs the activity through create, start and resume, so the nav views exist to be
        // anchored.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The manager comes from the app, not the activity; the activity is passed to each
        // showNextToolTip call instead.
        tips = app().getToolTipManager();
        tips.addToolTip(new JoyrideToolTip(activity, "tip_search"));
        tips.addToolTip(new JoyrideToolTip(activity, "tip_downloads"));
        // Each tip is anchored by its key to a nav view, with the arrow that decides its
        // placement.
        tips.anchorToolTip(activity.findViewById(R.id.nav_search), "tip_search", ToolTip.Arrow.UP_LEFT);
        tips.anchorToolTip(activity.findViewById(R.id.nav_downloads), "tip_downloads", ToolTip.Arrow.DOWN_RIGHT);
    }

    /** The tip the app shows after its delay. */
    private PopupWindow shownTip() {
        // 800 ms of main-looper time covers the delay before a tip shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Robolectric's shadow of the application records the most recent popup window.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }
}
