/*
 * A round add-or-remove control for one show. After setData, a tap either adds the show through
 * the data layer with the via tag or opens a confirm dialog to remove it, and the state icon shows
 * which case applies. While attached, the view listens on the EventBus and reruns setData when a
 * ShowUpdatedEvent names its show, so the icon and listeners follow changes made elsewhere.
 * initializeView inflates and injects the views before any of this, and setData has to run before
 * a tap because both listeners read show.
 */
package com.pelderix.joyride.explore.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pelderix.android.BTView;
import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.events.ShowUpdatedEvent;
import com.pelderix.joyride.utils.DialogUtil;

import de.greenrobot.event.EventBus;

public class AddRoundButton extends BTView {

  @InjectView(R.id.add_group)
  protected View group;

  @InjectView(R.id.add_button)
  protected View button;

  @InjectView(R.id.add_state)
  protected ImageView state;

  /**
   * Both fields stay null until setData; the click listeners and the event handler read them.
   */
  private Show show;
  private String via;

  /**
   * Installed when the show is already the user's: it asks for confirmation before removing
   * anything.
   */
  private OnClickListener removeClicker = new OnClickListener() {
    @Override
    public void onClick(View v) {
      DialogUtil.showRemoveShowConfirmDialog(getContext(), show);
    }
  };

  /**
   * Installed when the show is not the user's: it adds by id and passes the via tag stored by
   * setData.
   */
  private OnClickListener addClicker = new OnClickListener() {
    @Override
    public void onClick(View v) {
      App.getInstance().getDataLayer().addShow(show.getId(), AddRoundButton.this.via);
    }
  };

  public AddRoundButton(Context context) {
    super(context);
  }

  public AddRoundButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AddRoundButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void initializeView(LayoutInflater inflater, AttributeSet attrs) {
    inflater.inflate(R.layout.button_round_add, this);
    // Injection has to follow inflation, because the fields resolve only against views that now
    // exist under this view.
    ButterKnife.inject(this);

    group.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Mirror the group's pressed state onto the button.
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            button.setPressed(true);
            break;
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP:
            button.setPressed(false);
            break;
        }
        // Returning false leaves the event unconsumed, so the group still gets its own click
        // handling after the pressed state is mirrored.
        return false;
      }
    });
  }

  /**
   * Sets the listener on both the group and the inner button, so a tap on either acts the same
   * way.
   */
  public void setData(Show show, String via) {
    this.show = show;
    this.via = via;

    // For a show the user already has, the view shows the check icon with the remove action;
    // otherwise it shows the add icon with the add action.
    if (App.getInstance().getDataLayer().isMyShow(show)) {
      group.setOnClickListener(removeClicker);
      button.setOnClickListener(removeClicker);
      state.setImageResource(R.drawable.round_check_dark);
    }
    else {
      group.setOnClickListener(addClicker);
      button.setOnClickListener(addClicker);
      state.setImageResource(R.drawable.round_add);
    }
  }

  /*
  Event Handling
   */

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Registration here pairs with unregistration on detach, so only attached buttons receive
    // events.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    EventBus.getDefault().unregister(this);
    super.onDetachedFromWindow();
  }

  public void onEventMainThread(ShowUpdatedEvent e) {
    // Before setData the show is null, so events are ignored; after it, only an event carrying
    // this show's id triggers a refresh, which re-reads ownership and swaps the icon and listener.
    if (show != null && show.getId() == e.showId) {
      setData(show, via);
    }
  }
}
