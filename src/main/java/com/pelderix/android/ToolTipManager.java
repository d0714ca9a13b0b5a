/*
 * Holds the registered tips, gives each the app's default preferences, and keeps at most one
 * current tip. prepareToolTip picks the current tip for a context, anchorToolTip attaches a view
 * by key and arms it only when it is current, and showNextToolTip picks a tip and shows it at
 * once.
 */
package com.pelderix.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;

public class ToolTipManager {
	private final ArrayList<ToolTip> tips = new ArrayList<ToolTip>();
	private ToolTip currentTip;
	private final SharedPreferences prefs;

	public ToolTipManager(Application app) {
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	public void addToolTip(ToolTip tip) {
		// Must happen before isDismissed is read on the tip.
		tip.setSharedPreferences(prefs);
		tips.add(tip);
	}

	public void prepareToolTip(Context context) {
		dismissToolTip();
		currentTip = null;
		for (ToolTip t : tips) {
			if (t.getContext() == context && !t.isDismissed()) {
				if (t.isTriggered()) {
					currentTip = t;
				}
				// Stops at the first tip not yet dismissed even when it is not triggered, so that
				// tip leaves the context with no current tip.
				break;
			}
		}
	}

	public boolean anchorToolTip(View anchor, String key, ToolTip.Arrow arrow) {
		boolean status = false;
		ToolTip tip = null;

		for (ToolTip t : tips) {
			if (key != null && key.equals(t.getUniqueKey())) {
				tip = t;
				break;
			}
		}

		if (tip != null) {
			// The anchor is stored even for a tip that is not current, so a later showNextToolTip
			// can use it.
			tip.setAnchor(anchor, arrow);
			if (tip.equals(currentTip)) {
				status = true;
				currentTip = tip;
				currentTip.prepare();
			}
		}
		return status;
	}

	public void showNextToolTip(Context context) {
		prepareToolTip(context);
		if (currentTip != null) {
			currentTip.prepare();
			currentTip.show();
		}
	}

	public void markAsSeen(String uniqueKey) {
		// Stores the same flag as dismiss(true) without needing a popup.
		prefs.edit().putBoolean(uniqueKey, false).commit();
	}

	public void dismissToolTip() {
		if (currentTip != null) {
			currentTip.dismiss(false);
			currentTip = null;
		}
	}
}
