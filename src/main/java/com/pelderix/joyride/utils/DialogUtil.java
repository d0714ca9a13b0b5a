package com.pelderix.joyride.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.pelderix.android.utils.ABTestUtil;
import com.pelderix.joyride.App;
import com.pelderix.joyride.Constants;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.data.models.User;
import com.pelderix.joyride.intro.LoginActivity;
import com.pelderix.joyride.sync.SyncService;

import java.util.concurrent.TimeUnit;

/**
 * Class with useful methods related to various dialogs throughout the app.
 */
public final class DialogUtil {        
    
    /**
     * Request code passed to startActivityForResult for the login screen. Activities match on it
     * in onActivityResult to recognise the login result.
     */
    public static final int REQUEST_LOGIN = 1025;
    
    /**
     * Should we prompt the user to login via email, facebook or google.
     *
     * @return {boolean}
     */
    public static boolean shouldPromptForLogin() {
        DataLayer dataLayer = App.getInstance().getDataLayer();
        // Short-circuits: a missing user prompts without running the auth checks. Otherwise
        // hasFacebookAuth runs first and may start its once-a-day backend refresh as a side
        // effect.
        return dataLayer.getUser() == null || (!AuthUtil.hasFacebookAuth() && !AuthUtil.hasGoogleAuth() && !AuthUtil.hasEmailAuth());
    }
    
    /**
     * If the user is not logged in or has no shows yet, show them the intro screen.
     * 
     * @return {boolean}
     */
    public static boolean shouldPromptForIntro() {
        if (shouldPromptForLogin()) {
            return true;
        }
        
        // Non-null here, because shouldPromptForLogin already returned true for a missing user.
        User current = App.getInstance().getDataLayer().getUser();
        // One or more shows skips the intro. Zero shows falls through to true.
        if (current.getShowCount() >= Constants.INTRO_MIN_SHOW_COUNT) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Launch the login screen and count the prompt.
     *
     * @param context
     */
    public static void showLoginScreen(Context context) {
        // These values are kept through PreferenceManager's default preferences, not
        // App.getSharedPreferences. The count is read and rewritten in a separate commit, so it
        // ends one higher after each call.
        getSharedPreferences(context).edit()
            .putLong("pref_login_prompt_at", System.currentTimeMillis())
            .commit();

        int count = getSharedPreferences(context).getInt("pref_login_prompt_count", 0);
        getSharedPreferences(context).edit()
            .putInt("pref_login_prompt_count", count + 1)
            .commit();

        Intent login = new Intent(context, LoginActivity.class);
        // NO_USER_ACTION keeps the current activity's onUserLeaveHint from firing for this
        // automatic launch.
        login.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Records which screen triggered the login, as the caller's simple class name.
        login.putExtra(LoginActivity.EXTRA_VIA, context.getClass().getSimpleName());

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivityForResult(login, REQUEST_LOGIN);
            // Zero animations make the switch to the login screen instant.
            activity.overridePendingTransition(0, 0);
        } else {
            // A non-Activity context cannot receive a result, so REQUEST_LOGIN goes unused here.
            // NEW_TASK lets a non-Activity context, such as a service, start the screen; an
            // activity started with it for a result would get a cancel at once.
            login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(login);
        }
    }
    
    /**
     * Should we prompt for a review. Needs 15 minutes of listening, at most 3 prompts, 3 days apart.
     *
     * @return {boolean}
     */
    public static boolean shouldPromptForReview() {
        SharedPreferences prefs = App.getInstance().getSharedPreferences();
        DataLayer dataLayer = App.getInstance().getDataLayer();
        // A missing user, or pref_review_prompt set to false, turns review prompts off regardless
        // of the counters. This method only reads the count and time; it never writes them.
        if (dataLayer.getUser() != null && prefs.getBoolean("pref_review_prompt", true)) {
            long prompted_at = prefs.getLong("pref_review_prompt_at", 0);
            // Listen time is truncated to whole seconds before the 900 s (15 × 60) check, so
            // 899999 ms gives 899 s and does not qualify. A prompted_at of 0 (never prompted)
            // always passes the three-day gap.
            if (TimeUnit.SECONDS.convert(dataLayer.getUser().getListenTime(), TimeUnit.MILLISECONDS) >= Constants.REVIEW_PROMPT_LISTEN_TIME &&
                prefs.getInt("pref_review_prompt_count", 0) < Constants.MAX_REVIEW_PROMPT_COUNT &&
                prompted_at < System.currentTimeMillis() - Constants.THREE_DAYS) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Should we launch the upgrade dialog.
     *
     * @return {boolean}
     */
    public static boolean shouldPromptForUpgrade() {
        SharedPreferences prefs = App.getInstance().getSharedPreferences();
        DataLayer dataLayer = App.getInstance().getDataLayer();
        // True only while the recorded count is below 1, a user exists and the upgrade_dialog test
        // is enabled.
        return (dataLayer.getUser() != null && prefs.getInt("pref_upgrade_test_prompt_count", 0) < 1 && ABTestUtil.isEnabled("upgrade_dialog"));
    }
    
    /**
     * Show dialog screen to confirm deleting of show.
     *
     * @param context
     * @param show
     */
    public static void showRemoveShowConfirmDialog(Context context, final Show show) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_remove_show);
        builder.setMessage(String.format(context.getString(R.string.question_remove_show), show.getTitle()));
        builder.setPositiveButton(R.string.action_remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The show is removed from the data layer before the dialog closes.
                App.getInstance().getDataLayer().removeShow(show);
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }
    
    /**
     * Show dialog screen to confirm deleting of download.
     *
     * @param context
     * @param track
     */
    public static void showDeleteDownloadConfirmDialog(final Context context, final Track track) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_delete_download);
        builder.setMessage(String.format(context.getString(R.string.question_delete_download), track.getTitle()));
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Deletion is handed to SyncService through the MANUAL_DELETE action keyed by
                // track id, so the work runs outside the dialog and the activity.
                Intent deleteIntent = new Intent(context, SyncService.class);
                deleteIntent.setAction(App.Actions.MANUAL_DELETE);
                deleteIntent.putExtra(SyncService.EXTRA_TRACK_ID, track.getId());
                context.startService(deleteIntent);
            }
        });
        builder.show();   
    }
    
    /**
     * Show dialog screen to confirm canceling of a download
     *
     * @param context
     * @param track
     */
    public static void showCancelDownloadConfirmDialog(final Context context, final Track track) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_cancel_download);
        builder.setMessage(String.format(context.getString(R.string.question_cancel_download), track.getTitle()));
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling sends the same MANUAL_DELETE action as deleting a finished download.
                // SyncService gets no separate cancel signal from here.
                Intent deleteIntent = new Intent(context, SyncService.class);
                deleteIntent.setAction(App.Actions.MANUAL_DELETE);
                deleteIntent.putExtra(SyncService.EXTRA_TRACK_ID, track.getId());
                context.startService(deleteIntent);
            }
        });
        builder.show();        
    }
    
    /**
     * Show dialog screen to notify user of incorrect password and allow them to reset.
     *
     * @param context
     * @param retryClickListener
     */
    public static void showWrongPasswordDialog(final Context context, DialogInterface.OnClickListener retryClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_wrong_password);
        builder.setMessage(R.string.error_wrong_password);
        // The caller supplies the retry behaviour; this method only handles the reset choice.
        builder.setPositiveButton(R.string.action_password_enter, retryClickListener);
        builder.setNegativeButton(R.string.action_password_reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Util.log(Log.INFO, context.getClass(), "clicked_password_reset");
                Toast.makeText(context, R.string.error_not_implemented, Toast.LENGTH_LONG).show();                        
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Logged on every display, so the count matches the times the dialog was actually
                // shown.
                Util.log(Log.INFO, context.getClass(), "wrong_password_prompt");
            }
        });
        dialog.show();                
    }
    
    /**
     * DISABLED. Show the exit survey.
     * 
     * @param context
     */
    public static void showExitSurvey(final Context context) {}
    
    /**
     * Should we prompt for exit survey. DISABLED.
     * 
     * @param context
     * @return {boolean} 
     */
    public static boolean shouldShowExitSurvey(final Context context) {
        return false;
    }
    
    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Should we suggest updating, i.e. the com.pelderix.boomerang app is not installed.
     *
     * @param context
     * @return {boolean}
     */
    public static boolean shouldUpdate(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            // Only existence matters. NameNotFoundException is the sole sign that the package is
            // missing, and the activity list requested by GET_ACTIVITIES is not read.
            pm.getPackageInfo("com.pelderix.boomerang", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        // True means the package is absent and an update should be suggested.
        return app_installed == false;
    }
}
