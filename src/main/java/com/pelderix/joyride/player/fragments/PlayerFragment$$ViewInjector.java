/*
 * Binds PlayerFragment's annotated view fields and click handlers to the views of an inflated
 * layout, and clears those fields again. inject looks up each required id through the ButterKnife
 * Finder, which throws if a view is absent. It casts each view into the matching target field,
 * then attaches debouncing click listeners that forward to the fragment's handler methods. Forward
 * and rewind are each wired to two views, a mini-player button and a full-player button. reset
 * nulls only the view fields and leaves the click listeners on their views.
 */
package com.pelderix.joyride.player.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelderix.joyride.R;

/**
 * Typed on T so subclasses of PlayerFragment can use the same binder. The fields it writes are
 * protected, so this class must stay in the fragment's package.
 */
public class PlayerFragment$$ViewInjector<T extends com.pelderix.joyride.player.fragments.PlayerFragment> implements ButterKnife.Injector<T> {
  @Override 
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // One scratch variable is reused for every lookup, and each lookup overwrites it before the
    // cast or listener call that uses it.
    View view;
    // The string passed with each id only names the field or method in the error the finder raises
    // when the view is missing or has the wrong type.
    view = finder.findRequiredView(source, R.id.player_layout, "field 'layout'");
    // castView's return type is inferred from the assigned field, so each field gets its declared
    // widget type, here ViewGroup.
    target.layout = finder.castView(view, R.id.player_layout, "field 'layout'");
    view = finder.findRequiredView(source, R.id.player_mini_photo, "field 'miniPhoto'");
    target.miniPhoto = finder.castView(view, R.id.player_mini_photo, "field 'miniPhoto'");
    view = finder.findRequiredView(source, R.id.player_mini_play, "field 'miniPlayButton'");
    target.miniPlayButton = finder.castView(view, R.id.player_mini_play, "field 'miniPlayButton'");
    view = finder.findRequiredView(source, R.id.player_mini_remaining, "field 'miniRemainingLabel'");
    target.miniRemainingLabel = finder.castView(view, R.id.player_mini_remaining, "field 'miniRemainingLabel'");
    view = finder.findRequiredView(source, R.id.player_mini_status, "field 'miniStatusLabel'");
    target.miniStatusLabel = finder.castView(view, R.id.player_mini_status, "field 'miniStatusLabel'");
    view = finder.findRequiredView(source, R.id.player_mini_progress, "field 'miniProgressBar'");
    target.miniProgressBar = finder.castView(view, R.id.player_mini_progress, "field 'miniProgressBar'");
    view = finder.findRequiredView(source, R.id.player_nav_title, "field 'showLabel'");
    target.showLabel = finder.castView(view, R.id.player_nav_title, "field 'showLabel'");
    view = finder.findRequiredView(source, R.id.player_screenshot, "field 'screenshot'");
    target.screenshot = finder.castView(view, R.id.player_screenshot, "field 'screenshot'");
    view = finder.findRequiredView(source, R.id.player_big_button, "field 'bigButton'");
    target.bigButton = finder.castView(view, R.id.player_big_button, "field 'bigButton'");
    view = finder.findRequiredView(source, R.id.player_scrubber, "field 'scrubber'");
    target.scrubber = finder.castView(view, R.id.player_scrubber, "field 'scrubber'");
    view = finder.findRequiredView(source, R.id.player_position, "field 'positionLabel'");
    target.positionLabel = finder.castView(view, R.id.player_position, "field 'positionLabel'");
    view = finder.findRequiredView(source, R.id.player_duration, "field 'durationLabel'");
    target.durationLabel = finder.castView(view, R.id.player_duration, "field 'durationLabel'");
    view = finder.findRequiredView(source, R.id.player_track_date, "field 'dateLabel'");
    target.dateLabel = finder.castView(view, R.id.player_track_date, "field 'dateLabel'");
    view = finder.findRequiredView(source, R.id.player_track_title, "field 'titleLabel'");
    target.titleLabel = finder.castView(view, R.id.player_track_title, "field 'titleLabel'");
    view = finder.findRequiredView(source, R.id.player_track_status, "field 'statusLabel'");
    target.statusLabel = finder.castView(view, R.id.player_track_status, "field 'statusLabel'");
    view = finder.findRequiredView(source, R.id.player_prev, "method 'onPrev'");
    // A DebouncingOnClickListener ignores further clicks until the main loop has run again, so a
    // fast double tap on prev or next acts once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onPrev();
        }
      });
    view = finder.findRequiredView(source, R.id.player_next, "method 'onNext'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onNext();
        }
      });
    // Forward is bound on both the mini and the full button, and both call the same onForward, so
    // the skip amount lives only in the fragment.
    view = finder.findRequiredView(source, R.id.player_mini_forward, "method 'onForward'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onForward();
        }
      });
    view = finder.findRequiredView(source, R.id.player_forward, "method 'onForward'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onForward();
        }
      });
    // Rewind follows the same pattern as forward: two buttons call one handler.
    view = finder.findRequiredView(source, R.id.player_mini_rewind, "method 'onRewind'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onRewind();
        }
      });
    view = finder.findRequiredView(source, R.id.player_rewind, "method 'onRewind'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onRewind();
        }
      });
    view = finder.findRequiredView(source, R.id.player_nav_close, "method 'onClose'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onClose();
        }
      });
    view = finder.findRequiredView(source, R.id.player_nav_info, "method 'onInfo'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view
        ) {
          target.onInfo();
        }
      });
  }

  /**
   * Clears the fifteen view fields so the fragment stops holding views once its layout is
   * discarded. The listeners set in inject are not touched here.
   */
  @Override public void reset(T target) {
    target.layout = null;
    target.miniPhoto = null;
    target.miniPlayButton = null;
    target.miniRemainingLabel = null;
    target.miniStatusLabel = null;
    target.miniProgressBar = null;
    target.showLabel = null;
    target.screenshot = null;
    target.bigButton = null;
    target.scrubber = null;
    target.positionLabel = null;
    target.durationLabel = null;
    target.dateLabel = null;
    target.titleLabel = null;
    target.statusLabel = null;
  }
}
