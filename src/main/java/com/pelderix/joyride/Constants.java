/*
 * Holds constants shared across the app: the push sender id, auth method names, Facebook read
 * permissions, time spans in milliseconds, count thresholds, SharedPreferences keys, tooltip keys
 * and a host-name pattern. Callers store and look up values by these key strings, so renaming a
 * key orphans whatever was saved under the old one.
 */
package com.pelderix.joyride;

public class Constants {
  public static final String
      GOOGLE_PROJECT_NUMBER = "YOUR_GOOGLE_PROJECT_NUMBER",
      GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";

  public static final String
      AUTH_GOOGLE = "auth_google",
      AUTH_EMAIL = "auth_email";

  public static final String[] FACEBOOK_READ_PERMISSIONS = {"public_profile", "email", "user_friends"};


  /**
   * Evaluates to 900.
   */
  public static final int REVIEW_PROMPT_LISTEN_TIME = 15 * 60;

  /**
   * ONE_HOUR is 3,600,000 ms. ONE_DAY is multiplied in int arithmetic, giving 86,400,000, which
   * still fits in an int before widening to long. THREE_DAYS multiplies that long, giving
   * 259,200,000 ms.
   */
  public static final long ONE_HOUR = 3600 * 1000;
  public static final long ONE_DAY = 24 * 3600 * 1000;
  public static final long THREE_DAYS = 3 * ONE_DAY;

  public static final int MIN_TOOLTIP_CHANNEL_COUNT = 8;
  public static final int MAX_SHOW_LOGIN_COUNT = 3;
  public static final int MAX_REVIEW_PROMPT_COUNT = 3;
  public static final int INTRO_MIN_SHOW_COUNT = 1;
  public static final int INTRO_PICK_SHOW_COUNT = 3;
  public static final int MIN_RATING_THRESHOLD = 3;
  public static final int MIN_SHORTCUT_ON_STARTUP = 3;

  public static final String PREF_FIRST_TIME_USER = "pref_first_time_user";
  /**
   * PREF_LAST_LOGIN_AT holds the epoch milliseconds that App.onAuthSuccess writes and
   * App.remoteAuth reads. PREF_PUSH_NOTIFICATION gates push banners in GCMIntentService, which
   * treats it as true by default.
   */
  public static final String
      PREF_LAST_LOGIN_AT = "pref_last_login_at",
      PREF_LOGIN_PROMPT_AT = "pref_login_prompt_at",
      PREF_LOGIN_PROMPT_COUNT = "pref_login_prompt_count",
      PREF_EMAIL_OPT_IN = "pref_email_opt_in",
      PREF_SHOW_EXIT_SURVEY = "pref_show_exit_survey",
      PREF_UPGRADE_TEST_PROMPT_COUNT = "pref_upgrade_test_prompt_count",
      PREF_SHOW_UPGRADE_NOTICE = "pref_show_upgrade_notice",
      PREF_REVIEW_PROMPT_COUNT = "pref_review_prompt_count",
      PREF_LAST_SYNC_AT = "pref_last_sync_at",
      PREF_LAST_STARTUP_AT = "pref_last_startup_at",
      PREF_STARTUP_COUNT = "pref_startup_count",
      PREF_REVIEW_PROMPT_AT = "pref_review_prompt_at",
      PREF_FACEBOOK_UPDATE_AT = "pref_facebook_update_at",
      PREF_INTRO_IN_CAR = "pref_intro_in_car",
      PREF_INTRO_OUTSIDE_CAR = "pref_intro_outside_car",
      PREF_REVIEW_PROMPT = "pref_review_prompt",
      PREF_SHORTCUT_PROMPT_AT = "pref_shortcut_prompt_at",
      PREF_SHORTCUT_NOTIFICATION = "pref_permanent_notification",
      PREF_ALLOW_GPS_LOCATION = "pref_allow_gps_location",
      PREF_PUSH_NOTIFICATION = "pref_push_notification",
      PREF_OPEN_VIA_AUX = "pref_open_via_aux",
      PREF_OPEN_VIA_BLUETOOTH = "pref_open_via_bluetooth",
      PREF_OPEN_VIA_AUX_HINT = "pref_open_via_aux_hint",
      PREF_OPEN_VIA_BLUETOOTH_HINT = "prev_open_via_bluetooth_hint",
      PREF_AUTO_VOLUME = "pref_auto_volume",
      PREF_SMART_SYNC = "pref_smart_sync",
      PREF_SMART_SYNC_FREQUENCY = "pref_sync_frequency",
      PREF_SMART_SYNC_MAX_COUNT = "pref_sync_max_count",
      PREF_SEARCH_COUNT = "pref_search_count";

  public static final String
      TOOLTIP_A_PLAYER_SEARCH = "tooltip_player_search",
      TOOLTIP_A_PLAYER_SEARCH2 = "tooltip_player_search2",
      TOOLTIP_A_PLAYER_MINIMIZE = "tooltip_player_minimize",
      TOOLTIP_A_CHANNEL_ADD = "tooltip_channel_add",
      TOOLTIP_A_CHANNEL_FULL_SCREEN = "tooltip_channel_fullscreen",
      TOOLTIP_A_CHANNEL_SEARCH = "tooltip_channel_search";

  public static final String WEB_URL_REGEX = "^[a-zA-Z0-9\\-\\.]+\\.(com|org|net|mil|edu|COM|ORG|NET|MIL|EDU)$";
}
