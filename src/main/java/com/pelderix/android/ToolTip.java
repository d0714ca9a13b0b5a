/*
 * Shows a popup hint next to an anchor view once that view is visible, and remembers in shared
 * preferences when the user has seen it. setAnchor stores the view weakly along with an arrow
 * direction. prepare registers a pre-draw listener; on a draw with the anchor shown, it swaps
 * itself for a watch listener and posts the popup after a delay. drawPopup measures the subclass's
 * view and places it beside the anchor by arrow direction. dismiss removes both listeners and the
 * popup, and a seen dismissal stores false under the tip's key; isDismissed needs
 * setSharedPreferences called first.
 */
package com.pelderix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class ToolTip {
	private final String uniqueKey;
	private final Context context;
	/**
	 * Held weakly, so getAnchor returns null once the view is collected, and each path checks for
	 * that.
	 */
	private WeakReference<View> anchorRef;
	private PopupWindow popup;
	private SharedPreferences prefs;
	/**
	 * Milliseconds between the anchor becoming visible and the popup appearing.
	 */
	private long defaultDelay = 750;
	/**
	 * Picks both the horizontal and vertical placement in drawPopup, and is passed to setArrow
	 * before each showing.
	 */
	private ToolTip.Arrow arrowDir;

	/**
	 * UP places the popup below the anchor and DOWN above it; LEFT, RIGHT and CENTER pick the
	 * horizontal alignment.
	 */
	public static enum Arrow {
		UP_LEFT, UP_CENTER, UP_RIGHT, DOWN_LEFT, DOWN_CENTER, DOWN_RIGHT;
	}

	public ToolTip(Context context, String uniqueKey) {
		this.context = context;
		this.uniqueKey = uniqueKey;
	}

	public Context getContext() {
		return context;
	}

	public void setAnchor(View anchor, ToolTip.Arrow arrowDir) {
		this.anchorRef = new WeakReference<View>(anchor);
		this.arrowDir = arrowDir;
	}

	void setSharedPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	/**
	 * Always true here; ToolTipManager only makes a tip current when this returns true.
	 */
	public boolean isTriggered() {
		return true;
	}

	public boolean isDismissed() {
		// A missing key reads as true, so a tip counts as dismissed only after dismiss(true) or
		// ToolTipManager.markAsSeen stores false for it.
		return !prefs.getBoolean(getUniqueKey(), true);
	}

	/**
	 * Called again on every showing, and the view it returns goes into a fresh PopupWindow.
	 */
	protected abstract View onCreateView(LayoutInflater inflater);

	protected void onDismiss() {
	}

	protected void onShow(View anchor) {
	}

	protected View getAnchor() {
		return anchorRef != null ? anchorRef.get() : null;
	}

	/**
	 * Returns false when no anchor is set or it has been collected. Removing before adding keeps a
	 * single registration across repeated calls.
	 */
	boolean prepare() {
		boolean prepared = false;
		View anchor = getAnchor();
		if (anchor != null) {
			prepared = true;
			anchor.getViewTreeObserver().removeOnPreDrawListener(autoShowListener);
			anchor.getViewTreeObserver().addOnPreDrawListener(autoShowListener);
		}
		return prepared;
	}

	public void show() {
		// Runs the visibility check now instead of waiting for the next draw; nothing happens
		// unless the anchor is shown.
		if (autoShowListener != null)
			autoShowListener.onPreDraw();
	}

	/**
	 * A tip already shown is dismissed unseen first, so a repeated show leaves one popup. The
	 * auto-remove listener is registered before the delay, so a hidden anchor dismisses the tip
	 * even before it is drawn.
	 */
	private void show(View anchor, long delay) {
		dismiss(false);
		anchor.getViewTreeObserver().addOnPreDrawListener(autoRemoveListener);
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = onCreateView(inflater);
		// Both dimensions wrap content, so drawPopup measures the content to learn its real size.
		this.popup = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// The anchor may be hidden or collected before the delay ends, so drawPopup checks it
		// again.
		anchor.postDelayed(new Runnable() {
			@Override
			public void run() {
				drawPopup();
			}
		}, delay);

	}



	/**
	 * Does nothing if the anchor is gone or hidden, or if dismiss cleared the popup during the
	 * delay.
	 */
	private void drawPopup() {
		View anchor = getAnchor();
		if (anchor != null && anchor.isShown() && popup != null) {
			// The arrow is set before measuring, so an arrow drawn by the subclass counts toward
			// the measured size.
			setArrow(arrowDir);
			// position
			final int[] location = new int[2];
			anchor.getLocationOnScreen(location);
			final Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
			popup.getContentView().measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			final int popupWidth = popup.getContentView().getMeasuredWidth();
			final int popupHeight = popup.getContentView().getMeasuredHeight();
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			int screenWidth = wm.getDefaultDisplay().getWidth();
			int xPos;
			int yPos;

			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// A 5 dp gap: density 2.0 gives 10 px, and density 1.5 gives Math.round(7.5) = 8 px.
			final int offset = Math.round(5 * dm.density);

			switch (arrowDir) {
			case UP_LEFT:
			case DOWN_LEFT:
				xPos = anchorRect.left + offset;
				break;
			case UP_RIGHT:
			case DOWN_RIGHT:
				// Right edges align, inset by the offset: anchor left 100, width 200, popup 150,
				// offset 10 gives 100 - 150 + 200 - 10 = 140, so the popup spans 140 to 290
				// against an anchor edge at 300.
				xPos = anchorRect.left - popupWidth + anchor.getWidth() - offset;
				break;
			case UP_CENTER:
			case DOWN_CENTER:
			default:
				// Centred on the screen, not on the anchor: screen 1080 and popup 400 give 340.
				xPos = (screenWidth - popupWidth) / 2;
				break;
			}

			switch (arrowDir) {
			case UP_LEFT:
			case UP_RIGHT:
			case UP_CENTER:
				yPos = anchorRect.bottom + offset;
				break;
			case DOWN_CENTER:
			case DOWN_LEFT:
			case DOWN_RIGHT:
			default:
				// The popup's bottom edge sits one offset above the anchor's top.
				yPos = anchorRect.top - popupHeight - offset;
				break;
			}

			// With NO_GRAVITY, x and y are the popup's top-left corner on screen.
			popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
			onShow(anchor);
		}
	}

	/**
	 * Only a popup that is showing triggers the preference write and onDismiss; a popup still
	 * waiting out its delay is just dropped, and its pending drawPopup then finds popup null.
	 */
	public void dismiss(boolean seen) {
		final View anchor = getAnchor();
		// A ViewTreeObserver that is no longer alive throws when listeners are removed, so the
		// removals are skipped then.
		if (anchor != null && anchor.getViewTreeObserver().isAlive()) {
			anchor.getViewTreeObserver().removeOnPreDrawListener(autoShowListener);
			anchor.getViewTreeObserver().removeOnPreDrawListener(autoRemoveListener);
		}
		if (popup != null) {
			if (popup.isShowing()) {
				popup.dismiss();
				if (prefs != null && seen) {
					prefs.edit().putBoolean(getUniqueKey(), false).commit();
				}
				onDismiss();
			}
			popup = null;
		}
	}

	/**
	 * Equal when the classes match and the unique keys match, so ToolTipManager can compare tips
	 * by key.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null) {
			if (obj == this) {
				result = true;
			} else if (obj.getClass() == getClass()) {
				ToolTip rhs = (ToolTip) obj;
				result = new EqualsBuilder().append(this.getUniqueKey(), rhs.getUniqueKey()).isEquals();
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Uses only the key, which matches equals.
		return new HashCodeBuilder(103, 79).append(getUniqueKey()).toHashCode();
	}

	protected abstract void setArrow(ToolTip.Arrow arrow);

	/**
	 * Removes itself before showing, so a visible anchor schedules one popup; it returns true so
	 * the draw goes ahead.
	 */
	private final ViewTreeObserver.OnPreDrawListener autoShowListener = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			View anchor = getAnchor();
			if (anchor != null && anchor.isShown()) {
				anchor.getViewTreeObserver().removeOnPreDrawListener(autoShowListener);
				show(anchor, defaultDelay);
			}
			return true;
		}
	};
	/**
	 * If the anchor is hidden, the tip is dismissed unseen and autoShowListener is armed again, so
	 * the tip comes back when the anchor reappears.
	 */
	private final ViewTreeObserver.OnPreDrawListener autoRemoveListener = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			View anchor = getAnchor();
			if (anchor == null || !anchor.isShown()) {
				dismiss(false);
				if (anchor != null) {
					anchor.getViewTreeObserver().removeOnPreDrawListener(autoRemoveListener);
					anchor.getViewTreeObserver().addOnPreDrawListener(autoShowListener);
				}
			}
			return true;
		}
	};
}
