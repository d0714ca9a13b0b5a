/*
 * Supplies the six intro pages of a ViewPager, each a SellFragment showing one image, and advances
 * through them on its own every four seconds. setPager with a pager attaches this adapter and
 * starts scrolling from page 0, and setPager with null stops it. The auto-scroll is a chain of
 * steps on the app's scheduled executor: each step posts a page change to the pager and schedules
 * the next, and the steps share sellPager and autoScrollFuture under the adapter's lock. Touching
 * the image on any page calls stopScroll, which ends the chain.
 */
package com.pelderix.joyride.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.InjectView;

import com.pelderix.android.BTFragment;
import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.viewpagerindicator.PageIndicator;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SellPagerAdapter extends FragmentPagerAdapter {

  /**
   * Null while no pager is attached, and each scroll step and each posted page change checks it
   * before acting.
   */
  private ViewPager sellPager;
  /**
   * Holds only the most recently scheduled step, which is the one stopScroll has to cancel.
   */
  private Future<?> autoScrollFuture;

  public SellPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  /**
   * Positions 1 to 5 map to img_sell_1 to img_sell_5, and position 0 or any other value gets
   * img_sell_0. Each page gets this adapter so that a touch on it can stop the auto-scroll.
   */
  @Override public Fragment getItem(int position) {
    SellFragment frag = new SellFragment();
    frag.setSellPagerAdapter(this);
    switch (position) {
      case 1:
        frag.setSellImage(R.drawable.img_sell_1);
        break;
      case 2:
        frag.setSellImage(R.drawable.img_sell_2);
        break;
      case 3:
        frag.setSellImage(R.drawable.img_sell_3);
        break;
      case 4:
        frag.setSellImage(R.drawable.img_sell_4);
        break;
      case 5:
        frag.setSellImage(R.drawable.img_sell_5);
        break;
      default:
        frag.setSellImage(R.drawable.img_sell_0);
        break;
    }
    return frag;
  }

  @Override public int getCount() {
    return 6;
  }

  /**
   * A page the fragment manager restored, e.g. after a rotation, skips getItem, so it gets its
   * reference back to this adapter here.
   */
  @Override public Object instantiateItem(ViewGroup container, int position) {
    SellFragment frag = (SellFragment) super.instantiateItem(container, position);
    frag.setSellPagerAdapter(this);
    return frag;
  }

  public synchronized void setPager(ViewPager pager, PageIndicator indicator) {
    if (pager != null) {
      sellPager = pager;
      sellPager.setAdapter(this);
      // A single page needs no indicator, and the indicator is left unset when none is passed in.
      if (getCount() > 1 && indicator != null) {
        indicator.setViewPager(sellPager);
      }
      startScroll(0);
    } else if (sellPager != null) {
      stopScroll();
      sellPager = null;
    }
  }

  /**
   * Needs at least two pages. The page change is posted to the pager because this method also runs
   * on the executor thread. Each step schedules the next one, so only the latest future is kept:
   * index 5 schedules 0, index 2 schedules 3. A step that stopScroll interrupted schedules nothing.
   */
  private synchronized void startScroll(final int index) {
    if (sellPager == null || getCount() < 2 || Thread.currentThread().isInterrupted()) {
      return;
    }
    sellPager.post(new Runnable() {
      @Override public void run() {
        // setPager(null) may run between posting this change and running it.
        if (sellPager != null) {
          sellPager.setCurrentItem(index, true);
        }
      }
    });
    autoScrollFuture = App.getScheduledExecutorService().schedule(
            new Runnable() {
              @Override public void run() {
                // With six pages, step 5 finds 6 >= 6 and wraps back to 0.
                if (index+1 >= getCount()) {
                  startScroll(0);
                } else {
                  startScroll(index+1);
                }
              }
            }, 4, TimeUnit.SECONDS);
  }

  private synchronized void stopScroll() {
    if (autoScrollFuture != null) {
      // Passing true interrupts a step that is already running on the executor, and startScroll
      // then sees the interrupt and schedules nothing further.
      autoScrollFuture.cancel(true);
      autoScrollFuture = null;
    }
  }

  public static class SellFragment extends BTFragment {

    @InjectView(R.id.intro_sell_image) protected ImageView sellImage;

    private SellPagerAdapter adapter;

    public SellFragment() {}

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState) {
      return inflater.inflate(R.layout.fragment_intro_sell, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      sellImage.setImageResource(getArguments().getInt("sell_image"));
      sellImage.setOnTouchListener(new View.OnTouchListener() {
        @Override public boolean onTouch(View imageView, MotionEvent motionEvent) {
          if (adapter != null) adapter.stopScroll();
          // Returning false leaves the touch unconsumed, so its normal handling goes on.
          return false;
        }
      });
    }

    private void setSellImage(int imageId) {
      // Kept in the arguments, which the fragment manager restores with the page.
      Bundle args = new Bundle();
      args.putInt("sell_image", imageId);
      setArguments(args);
    }

    private void setSellPagerAdapter(SellPagerAdapter pagerAdapter) {
      adapter = pagerAdapter;
    }
  }
}
