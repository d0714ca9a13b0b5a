/*
 * Sets up the application-wide singletons and handles the authentication events that BTApplication
 * reports. onCreate stores the instance and then builds the backend, data layer, player and
 * notification helper. On a successful login it saves the user, records the login time and posts
 * an AuthSuccessEvent on the default EventBus. remoteAuth reads that recorded time to decide
 * whether to authenticate again. Other components reach the shared player and data layer through
 * getInstance().
 */
package com.pelderix.joyride;

import android.content.Intent;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.pelderix.android.BTApplication;
import com.pelderix.android.utils.ABTestUtil;
import com.pelderix.data.Backend;
import com.pelderix.data.RequestBuilder;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.events.AuthSuccessEvent;
import com.pelderix.joyride.player.BestPlayer;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class App extends BTApplication {
  static {
    // Exceptions thrown by subscribers are not rethrown to the poster
    EventBus.builder().throwSubscriberException(false).installDefaultEventBus();
  }

  /**
   * Null until onCreate runs, so getInstance() callers such as the broadcast receiver depend on
   * the application already being created.
   */
  private static App instance;
  protected static final String FILE_SERVER_PROPERTIES = "server.properties";

  private DataLayer dataLayer;
  private BestPlayer player;
  private Tracker tracker;
  private NotificationHelper notificationHelper;

  public static App getInstance() {
    return instance;
  }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;

    updateAppIdentity();

    // Order matters: DataLayer takes the backend and BestPlayer takes the DataLayer, so neither
    // can be built earlier.
    backend = new Backend(this);
    dataLayer = new DataLayer(this, backend);
    player = new BestPlayer(this, dataLayer);
    notificationHelper = new NotificationHelper(this);
  }

  public DataLayer getDataLayer() {
    return dataLayer;
  }

  public void setDataLayer(DataLayer dataLayer) {
    this.dataLayer = dataLayer;
  }

  public BestPlayer getPlayer() {
    return player;
  }

  public void setPlayer(BestPlayer player) {
    this.player = player;
  }

  public NotificationHelper getNotificationHelper() {
    return notificationHelper;
  }

  public void setNotificationHelper(NotificationHelper notificationHelper) {
    this.notificationHelper = notificationHelper;
  }

  @Override public String getAppName() {
    return getResources().getString(R.string.app_name);
  }

  @Override public String getEndpoint() {
    return getProperties(FILE_SERVER_PROPERTIES).getProperty("url");
  }

  @Override public RequestBuilder getAuthRequestBuilder() {
    // Builds a fresh builder on each call, so remoteAuth can add its extras without affecting
    // other callers. The retry policy starts with a 10000 ms timeout and, with a backoff
    // multiplier of 1, doubles it on each of up to 3 retries: 10 s, 20 s, 40 s, 80 s.
    return new RequestBuilder(getEndpoint())
        .setPath("/auth/mobile", RequestBuilder.Method.POST)
        .setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1f))
        .addParams(getAuthParameters());
  }

  @Override public Tracker getTracker() {
    if (tracker == null) {
      tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.ga_tracker);
    }
    return tracker;
  }

  @Override public void onAuthSuccess(JSONObject response) {
    registerGCM(Constants.GOOGLE_PROJECT_NUMBER);

    getDataLayer().saveUser(response);
    ABTestUtil.updateCurrentABTests(response.optJSONObject("client_tests"));
    // Stores the login time that remoteAuth reads; commit() writes synchronously, so the value is
    // saved before the event below is posted.
    getSharedPreferences().edit().putLong(Constants.PREF_LAST_LOGIN_AT, System.currentTimeMillis()).commit();

    // Posted last so subscribers find the saved user and A/B tests already in place.
    EventBus.getDefault().post(new AuthSuccessEvent());
  }

  @Override public void onAuthFailed(VolleyError error) {
    Toast.makeText(this, R.string.error_login, Toast.LENGTH_LONG).show();
  }

  @Override public void onMaintenance() {
    Intent intent = new Intent(Actions.MAINTENANCE);
    // Required because the activity is started from the application context rather than from an
    // activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  @Override public void onUpdateAvailable(JSONObject data) {
    Intent intent = new Intent(Actions.UPDATE);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  @Override public void onExitHint() {}

  public void remoteAuth(HashMap<String, String> extras) {
    // A cached user lets subscribers go ahead at once; the request below may still run and post a
    // second AuthSuccessEvent if it succeeds.
    if (getDataLayer().getUser() != null) {
      EventBus.getDefault().post(new AuthSuccessEvent());
    }
    // Re-authenticate when required, without a user, or when the last login is older than 5 minutes
    long span = System.currentTimeMillis() - getSharedPreferences().getLong(Constants.PREF_LAST_LOGIN_AT, 0);
    // convert truncates: a span of 5 min 59 s gives 5, which fails the > 5 test, so
    // re-authentication needs six whole minutes. With no stored time, the default of 0 makes the
    // span the whole epoch time and forces a request.
    long minutes = TimeUnit.MINUTES.convert(span, TimeUnit.MILLISECONDS);
    if (getBackend().isAuthRequired() || getDataLayer().getUser() == null || minutes > 5) {
      RequestBuilder authBuilder = getAuthRequestBuilder().addParams(extras);
      getBackend().auth(authBuilder);
    }
  }

  /**
   * Intent action strings: the receiver maps the playback ones to player calls, and onMaintenance
   * and onUpdateAvailable start screens with the SHOW ones.
   */
  public static class Actions {
    public static final String CLOSE = "com.pelderix.joyride.CLOSE";
    public static final String PAUSE = "com.pelderix.joyride.PAUSE";
    public static final String PLAY = "com.pelderix.joyride.PLAY";
    public static final String PREV = "com.pelderix.joyride.PREV";
    public static final String REWIND = "com.pelderix.joyride.REWIND";
    public static final String NEXT = "com.pelderix.joyride.NEXT";
    public static final String FORWARD = "com.pelderix.joyride.FORWARD";
    public static final String UPDATE = "com.pelderix.joyride.SHOW_UPDATE";
    public static final String MAINTENANCE = "com.pelderix.joyride.SHOW_MAINTENANCE";
    public static final String PREPARE_SYNC = "com.pelderix.joyride.PREPARE_SYNC";
    public static final String START_SYNC = "com.pelderix.joyride.START_SYNC";
    public static final String MANUAL_DOWNLOAD = "com.pelderix.joyride.MANUAL_DOWNLOAD";
    public static final String MANUAL_DELETE = "com.pelderix.joyride.MANUAL_DELETE";
  }
}
