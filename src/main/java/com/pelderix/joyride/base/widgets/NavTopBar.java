package com.pelderix.joyride.base.widgets;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pelderix.android.BTView;
import com.pelderix.android.utils.ABTestUtil;
import com.pelderix.joyride.App;
import com.pelderix.joyride.JoyrideService;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.SettingsActivity;
import com.pelderix.joyride.explore.HotShowsActivity;
import com.pelderix.joyride.explore.SearchActivity;
import com.pelderix.joyride.player.DownloadActivity;
import com.pelderix.joyride.utils.Util;

import org.json.JSONObject;

/**
 * The top navigation view.
 */
public class NavTopBar extends BTView {
	@InjectView(R.id.nav_main) protected ImageButton mainButton;
	@InjectView(R.id.nav_overflow) protected ImageButton overflowButton;
	@InjectView(R.id.nav_shutdown) protected ViewGroup shutdown;
	@InjectView(R.id.nav_shutdown_text) protected TextView shutdownText;
	@InjectView(R.id.nav_shutdown_info) protected Button shutdownInfo;
	/**
	 * Path appended to App's endpoint; it is set only when the shutdown_notice test is enabled and
	 * stays null otherwise.
	 */
	private String shutdownUrl;	// Where it goes

	public NavTopBar(Context context) {
		super(context);
	}

	public NavTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NavTopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initializeView(LayoutInflater inflater, AttributeSet attrs) {
		// Setup view
		inflater.inflate(R.layout.view_nav_top, this);
		// Must follow inflate, since the views it binds come from the layout just added to this
		// view.
		ButterKnife.inject(this);

		// Setup defaults
		mainButton.setEnabled(false);

		// AB Test
		if (ABTestUtil.isEnabled("shutdown_notice")) {
			shutdown.setVisibility(VISIBLE);
			// Keys read from the test data are url (default /announcement) and message (the layout
			// text stays when it is absent). The key info defaults to true, so the button stays
			// visible unless info is false.
			JSONObject data = ABTestUtil.getTestData("shutdown_notice");

			// By default go here
			this.shutdownUrl = data.optString("url", "/announcement");

			// Message
			if (data.has("message")) {
				shutdownText.setText(data.optString("message"));
			}

			// Info button
			if (!data.optBoolean("info", true)) {
				shutdownInfo.setVisibility(GONE);
			}
		}
	}

	/**
	 * Clicked on the shutdown info button
	 */
	@OnClick(R.id.nav_shutdown_info) public void onShutdownInfo() {
        // Casts the context to Activity, so the bar must sit in an Activity's layout for this
        // click to work.
        FragmentManager fm = ((Activity) getContext()).getFragmentManager();
        WebDialog dialog = new WebDialog();
        // The URL is the endpoint joined directly to shutdownUrl, for example the endpoint plus
        // /announcement when the test data has no url.
        dialog.setUrl(App.getInstance().getEndpoint() + shutdownUrl);
        dialog.show(fm, "show_shutdown");
	}

	/**
	 * Clicked on the search button.
	 */
	@OnClick(R.id.nav_search) public void onSearch() {
		startActivity(SearchActivity.class, "clicked_nav_search");
	}

	/**
	 * Clicked on the explore button.
	 */
	@OnClick(R.id.nav_explore) public void onExplore() {
		startActivity(HotShowsActivity.class, "clicked_nav_top");
	}

	/**
	 * Clicked on the downloads button.
	 */
	@OnClick(R.id.nav_downloads) public void onDownloads() {
		startActivity(DownloadActivity.class, "clicked_nav_downloads");
	}

	/**
	 * Clicked on the overflow menu.
	 */
	@OnClick(R.id.nav_overflow) public void onOverflow() {
		// Anchored to overflowButton so the menu appears beside it; a new menu is built on each
		// click.
		PopupMenu overflowMenu = new PopupMenu(getContext(), overflowButton);
		overflowMenu.inflate(R.menu.nav_overflow);
		overflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Stays false for item ids not handled below, so those events are reported as
				// unhandled.
				boolean ret = false;

				// Determine which item was clicked and act on it
				switch (menuItem.getItemId()) {
					case R.id.menu_nav_settings:
						startActivity(SettingsActivity.class, "clicked_nav_settings");
						ret = true;
						break;
					case R.id.menu_nav_rate:
						Util.log(Log.INFO, getClass(), "clicked_nav_rating");
						rateApp();
						ret = true;
						break;
					case R.id.menu_nav_feedback:
						Util.log(Log.INFO, getClass(), "clicked_nav_feedback");
						Intent email = new Intent(Intent.ACTION_VIEW);
						email.setData(Uri.parse("mailto:feedback@app.example"));
						email.putExtra(Intent.EXTRA_SUBJECT, "Feedback: Joyride Podcast Player");
						// When no app handles mailto, the exception is swallowed and the item
						// still reports itself as handled.
						try {
							getContext().startActivity(email);
						} catch (ActivityNotFoundException anfe) {
							// No mail app on the device: the menu item does nothing.
						}
						ret = true;
						break;
					case R.id.menu_nav_copyright:
						Util.log(Log.INFO, getClass(), "clicked_nav_copyright");
						showCopyright((Activity) getContext());
						ret = true;
						break;
				}

				return ret;
			}
		});
		Util.log(Log.INFO, getClass(), "clicked_nav_overflow");
		overflowMenu.show();
	}

	/**
	 * Starts a new activity without a transition animation
	 * @param newActivity The new activity
	 * @param logMessage The log message to log
	 */
	private void startActivity(Class<? extends Activity> newActivity, String logMessage) {
		Intent intent = new Intent(getContext(), newActivity);
		// setFlags replaces any existing flags with FLAG_ACTIVITY_NO_ANIMATION, so the new screen
		// opens without the default transition. The log entry is written after the launch call
		// returns.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		getContext().startActivity(intent);
		Util.log(Log.INFO, getClass(), logMessage);
	}

	private void showCopyright(Activity parent) {
        FragmentManager fm = parent.getFragmentManager();
        CopyrightDialog info = new CopyrightDialog();
        info.show(fm, "show_info");
	}

	/**
	 * Tries the market: scheme first and falls back to the web store page when no app handles it.
	 * Either way, the finally block turns off pref_review_prompt and starts JoyrideService with
	 * EXTRA_REVIEW_HELP set.
	 */
	private void rateApp() {
		try {
			getContext().startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.pelderix.joyride")));
		} catch (ActivityNotFoundException anfe) {
			getContext().startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=com.pelderix.joyride")));
		} finally {
			// Stop showing the review prompt
			SharedPreferences prefs = App.getInstance().getSharedPreferences();
			// apply() writes the preference asynchronously, so the menu click does not wait on
			// disk.
			prefs.edit().putBoolean("pref_review_prompt", false).apply();

			// Tell the service about the review attempt
			Intent help = new Intent(getContext(), JoyrideService.class);
			help.putExtra(JoyrideService.EXTRA_REVIEW_HELP, true);
			getContext().startService(help);
		}
	}

}
