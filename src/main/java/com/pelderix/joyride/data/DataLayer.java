/*
 * Connects the app's HTTP backend with two local stores: a Realm database for the user, shows,
 * tracks, show lists and playlists, and a SQLite database for downloads, listens and per-show
 * settings. Each fetch or write builds a request through the backend's RequestBuilder. The reply
 * is written to Realm, often on the shared background executor, and an EventBus event tells
 * screens to read the data again through the getters. Show lists are stored under string keys and
 * playlists under fixed ids, so a fetch and its getter must use the same key. Listens are queued
 * in SQLite and reported one at a time in a chain that create(Listen) starts, and request failures
 * become error events.
 */
package com.pelderix.joyride.data;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.pelderix.data.Backend;
import com.pelderix.data.DBHelper;
import com.pelderix.data.RequestBuilder;
import com.pelderix.joyride.App;
import com.pelderix.joyride.Constants;
import com.pelderix.joyride.data.models.Download;
import com.pelderix.joyride.data.models.Listen;
import com.pelderix.joyride.data.models.Playlist;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.data.models.ShowList;
import com.pelderix.joyride.data.models.ShowSetting;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.data.models.User;
import com.pelderix.joyride.events.DataErrorEvent;
import com.pelderix.joyride.events.NetworkUnavailableEvent;
import com.pelderix.joyride.events.PlaylistUpdatedEvent;
import com.pelderix.joyride.events.ShowListUpdatedEvent;
import com.pelderix.joyride.events.ShowUpdatedEvent;
import com.pelderix.joyride.sync.SyncService;
import com.pelderix.joyride.utils.Util;

import de.greenrobot.event.EventBus;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns the SQLite handle and the backend. Realm is opened again by getRealm() on each
 * call instead of being held in a field.
 */
public class DataLayer {
    /**
     * Supplies every RequestBuilder and runs it, so each network method here goes through this
     * object.
     */
    private final Backend backend;
    private static final String SQLITE_DB = "joyride.sqlite";
    private static final String REALM_DB = "joyride.realm";
    /**
     * Opened once in the constructor and shared by every SQLite read and write below.
     */
    private final SQLiteDatabase db;
    // True while a listen report is on its way, so create() starts no second chain beside it.
    private boolean syncingListens = false;

    // Receives the response on the network thread and handles it on the shared background executor.
    private abstract static class BackgroundListener implements Runnable, Response.Listener<JSONObject> {
        /**
         * Set just before this listener is submitted to the executor, so run() reads the reply
         * that triggered it.
         */
        protected JSONObject data;

        @Override
        public void onResponse(JSONObject response) {
            this.data = response;
            App.getScheduledExecutorService().submit(this);
        }
    }

    /**
     * Opens the SQLite file as soon as the object is built, so any of the download, listen or
     * setting methods can be called right away.
     */
    public DataLayer(Application app, Backend backend) {
        this.backend = backend;
        // downloads is keyed by track_id, so a track has at most one download row. listens has an
        // autoincrement id, so a track can have many rows. show_settings holds one row per show.
        SQLiteOpenHelper dbHelper = new DBHelper(app.getApplicationContext(), SQLITE_DB, 3) {
            public String[] getDBMigrations() {
                return new String[]{"CREATE TABLE downloads (track_id INTEGER PRIMARY KEY, download_id INTEGER, filename STRING, status INTEGER, type INTEGER, total_bytes INTEGER, progress INTEGER, start_at INTEGER, end_at INTEGER, dm_status INTEGER)", "CREATE TABLE listens (id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, show_id INTEGER, position INTEGER, progress REAL, volume INTEGER, status INTEGER, mode TEXT, action TEXT, updated_at INTEGER, reported_at INTEGER)", "CREATE TABLE show_settings (show_id INTEGER PRIMARY KEY, autodownload INTEGER DEFAULT 1, last_viewed_at INTEGER DEFAULT 0)"};
            }
        };
        // The writable handle is fetched once and kept, so the SQLite methods never open it
        // themselves.
        this.db = dbHelper.getWritableDatabase();
    }

    public SQLiteDatabase getSQLdb() {
        return this.db;
    }

    /**
     * Opens the Realm file by name. If the stored schema needs a migration, the file is deleted
     * and opened again empty, which throws away the cached data; it is refilled by the next
     * fetches. The instance is not closed here. The plain getters return objects bound to it,
     * while the save methods close it themselves.
     */
    public Realm getRealm() {
        Realm realm = null;

        // A successful first open returns from inside the try. The finally block opens a second
        // time only when realm is still null, that is, after the file was deleted or after any
        // other exception from the first open.
        try {
            realm = Realm.getInstance(App.getInstance(), REALM_DB);
            if(realm != null) {
                return realm;
            }
        } catch (RealmMigrationNeededException e) {
            // schema changed: drop the local cache so it gets recreated
            Realm.deleteRealmFile(App.getInstance(), REALM_DB);
        } finally {
            if(realm == null) {
                realm = Realm.getInstance(App.getInstance(), REALM_DB);
            }
        }

        return realm;
    }

    /**
     * Builds the Volley error handler shared by most requests. The error type picks a user-facing
     * message, with defaultMessage as the fallback.
     */
    private Response.ErrorListener getErrorListener(final String defaultMessage) {
        return new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                String errorMessage = null;
                // Example: a TimeoutError while the device is online posts a DataErrorEvent with
                // the "overloaded" text. Any VolleyError subtype not listed here falls back to
                // defaultMessage.
                if(error instanceof NetworkError) {
                    errorMessage = "Network dropped. Please make sure you have wifi or cell signal.";
                } else if(error instanceof ParseError) {
                    errorMessage = "Sorry, server returned gibberish. Please try again later.";
                } else if(error instanceof TimeoutError) {
                    errorMessage = "Sorry, server is overloaded. Please try again later.";
                } else if(error instanceof AuthFailureError) {
                    errorMessage = "Sorry, you don't have permission for this action.";
                }

                if(errorMessage == null) {
                    errorMessage = defaultMessage;
                }

                // When the device is offline, the mapped message is dropped and
                // NetworkUnavailableEvent carries defaultMessage, so listeners can treat a lost
                // connection apart from server errors.
                if(App.getInstance().isNetworkAvailable()) {
                    EventBus.getDefault().post(new DataErrorEvent(errorMessage));
                } else {
                    EventBus.getDefault().post(new NetworkUnavailableEvent(defaultMessage));
                }

            }
        };
    }

    /**
     * Reads the single user flagged as current (see saveUser). Returns null before any user has
     * been saved.
     */
    public User getUser() {
        return this.getRealm().where(User.class).equalTo("current", true).findFirst();
    }

    /**
     * Does nothing when no user is stored. Otherwise each map entry becomes a request parameter,
     * next to the id used in the path.
     */
    public void updateUser(HashMap<String, String> data) {
        User user = this.getUser();
        if(user != null) {
            RequestBuilder builder = this.backend.getRequestBuilder().setPath("/api/users/:id", RequestBuilder.Method.PUT).setParam("id", this.getUser().getId()).setListener(new Response.Listener<JSONObject>() {
                public void onResponse(JSONObject response) {
                    DataLayer.this.saveUser(response);
                }
            });

            // Each key and value is sent as given. A key named "id" would call setParam a second
            // time for the path id.
            for(String key : data.keySet()) {
                builder.setParam(key, data.get(key));
            }

            this.backend.execute(builder);
        }

    }

    public User saveUser(JSONObject response) {
        User user = null;
        // Returns null when the response has no "user" object or it cannot be read. A stored user
        // is flagged as current, which is what getUser() queries for, and is the only one flagged.
        if(response.has("user")) {
            JSONObject userData = response.optJSONObject("user");
            Realm realm = this.getRealm();

            try {
                realm.beginTransaction();
                // Backwards, as each user unflagged leaves the results
                RealmResults<User> current = realm.where(User.class).equalTo("current", true).findAll();
                for(int i = current.size() - 1; i >= 0; --i) {
                    current.get(i).setCurrent(false);
                }
                // createOrUpdate runs after the unflagging and inside the same transaction. If it
                // throws JSONException, the whole transaction is rolled back, so the previous user
                // stays flagged as current.
                user = User.createOrUpdate(realm, userData);
                user.setCurrent(true);
                realm.commitTransaction();
            } catch (JSONException e) {
                realm.cancelTransaction();
            } finally {
                realm.close();
            }
        }

        return user;
    }

    /**
     * Tells the server how many tracks to sync per subscribed show. The reply is saved on the
     * background executor by updateSync. fireSyncIntent decides whether SyncService is started
     * after the save.
     */
    public void fetchSync(final boolean fireSyncIntent) {
        RequestBuilder builder = this.backend.getRequestBuilder().setPath("/api/users/sync", RequestBuilder.Method.PUT).setErrorListener(this.getErrorListener("Sorry, unable to fetch data. Please try again later.")).setListener(new BackgroundListener() {
            public void run() {
                DataLayer.this.updateSync(this.data, fireSyncIntent);
            }
        });
        // The preference is stored as a string and is sent as it is; the default is "1".
        String maxTracks = App.getInstance().getSharedPreferences().getString(Constants.PREF_SMART_SYNC_MAX_COUNT, "1");
        List<Show> myShows = this.getMyShows().getShows();
        HashMap<String, String> syncParams = new HashMap<>();

        // getShowSetting inserts a default row for any show that has none yet, so building this
        // map can write to SQLite.
        for(Show show : myShows) {
            ShowSetting setting = this.getShowSetting(show);
            String showKey = String.valueOf(setting.getShowId());
            // Example: with the preference set to "3", show 12 with autodownload 0 and show 15
            // with autodownload on give {"12":"0","15":"3"}.
            if(setting.getAutodownload() == 0) {
                syncParams.put(showKey, "0");
            } else {
                syncParams.put(showKey, maxTracks);
            }
        }

        // The whole map is sent as one "sync" parameter, keyed by show id.
        builder.setParam("sync", syncParams);
        this.backend.execute(builder);
    }

    /**
     * Runs on the background executor. Both saves finish before the service is started, so
     * SyncService reads the updated lists.
     */
    private void updateSync(JSONObject data, boolean fireSyncIntent) {
        // The show list replaces My Shows, and the "sync" object fills playlist -2. fetchMyFeed
        // uses -1 for the feed.
        this.saveShowList(ShowList.MY_SHOWS, data.optJSONObject("shows"));
        this.savePlaylist(-2, data.optJSONObject("sync"));
        // The intent carries only the START_SYNC action, with no extras.
        if(fireSyncIntent) {
            Intent intent = new Intent(App.getInstance(), SyncService.class);
            intent.setAction(App.Actions.START_SYNC);
            App.getInstance().startService(intent);
        }

    }

    /**
     * Saves each show of data's "list" array in its own transaction, then rewrites the list under
     * key. A missing "list" array leaves the stored list as it was, and no event is posted.
     */
    private void saveShowList(String key, JSONObject data) {
        ShowList list = this.getShowList(key);
        int batchSize = list.getShows().size();

        try {
            boolean empty = false;
            // Only a list with no shows yet publishes early, so a list that already shows on
            // screen is not cut short while the rest loads.
            if(batchSize == 0) {
                empty = true;
            }

            ArrayList<Show> shows = new ArrayList<>();
            JSONArray showsData = data.getJSONArray("list");
            int len = showsData.length();

            for(int i = 0; i < len; ++i) {
                // saveShow returns 0 when a show fails to save. getShow(0) then finds nothing, and
                // the show is left out of the list.
                int showId = this.saveShow(showsData.optJSONObject(i));
                Show show = this.getShow(showId);
                if(show != null) {
                    shows.add(show);
                }

                // when the list was empty, publish a first batch early
                if(empty && shows.size() == 7) {
                    this.saveShowList(key, list, shows);
                }
            }

            // The final write replaces the whole list, so shows that the server no longer returns
            // drop out of it.
            this.saveShowList(key, list, shows);
        } catch (JSONException e) {
        }

    }

    /**
     * Replaces the list's contents with shows, in the given order, and posts
     * ShowListUpdatedEvent(key) only after the commit. Any exception rolls the transaction back
     * without an event. The time taken is logged in both cases.
     */
    private void saveShowList(String key, ShowList list, List<Show> shows) {
        long startedAt = System.currentTimeMillis();
        Realm realm = this.getRealm();

        try {
            realm.beginTransaction();
            // The list passed in is replaced by the copy managed by this Realm instance, and only
            // that copy is changed.
            list = realm.copyToRealmOrUpdate(list);
            // The list is cleared first and refilled, so the order of shows matches the response
            // and no entry appears twice from an earlier save.
            list.getShows().clear();

            for(Show show : shows) {
                list.getShows().add(show);
            }

            realm.commitTransaction();
            EventBus.getDefault().post(new ShowListUpdatedEvent(key));
        } catch (Exception e) {
            realm.cancelTransaction();
        } finally {
            realm.close();
            long timeSpent = System.currentTimeMillis() - startedAt;
            Util.log(Log.VERBOSE, this.getClass(), "saveShowList", "key", key, "time", String.valueOf(timeSpent));
        }
    }

    /**
     * Never returns null. On first access for a key, an empty ShowList is created and committed,
     * so getters can be called before any fetch has finished.
     */
    private ShowList getShowList(String key) {
        Realm realm = this.getRealm();
        ShowList list = realm.where(ShowList.class).equalTo("key", key).findFirst();
        if(list == null) {
            realm.beginTransaction();
            list = realm.copyToRealmOrUpdate(new ShowList(key));
            realm.commitTransaction();
        }

        return list;
    }

    public ShowList getMyShows() {
        return this.getShowList(ShowList.MY_SHOWS);
    }

    /**
     * Compares ids instead of objects, so a Show read from another Realm query still matches. The
     * cost is one pass over My Shows.
     */
    public boolean isMyShow(Show show) {
        ShowList list = this.getMyShows();

        for(Show s : list.getShows()) {
            if(s.getId() == show.getId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The reply carries both the updated user and the updated show. The show is added to My Shows
     * locally, with no full refetch of the list.
     */
    public void addShow(final int showId, String via) {
        RequestBuilder builder = this.backend.getRequestBuilder().setPath("/api/shows/:id/subscription", RequestBuilder.Method.POST).setParam("id", showId).setParam("via", via).setErrorListener(this.getErrorListener("Sorry, unable to add shows. Please try again later.")).setListener(new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                // saveUser opens and commits its own transaction before the one below begins.
                DataLayer.this.saveUser(response);
                Realm realm = DataLayer.this.getRealm();

                try {
                    realm.beginTransaction();
                    Show updatedShow = Show.createOrUpdate(realm, response);
                    // The show is written and added to My Shows in one transaction. A
                    // JSONException rolls back both, and then no ADDED event is posted.
                    ShowList.add(updatedShow, DataLayer.this.getMyShows());
                    realm.commitTransaction();
                    EventBus.getDefault().post(new ShowUpdatedEvent(showId, ShowUpdatedEvent.Type.ADDED));
                } catch (JSONException e) {
                    realm.cancelTransaction();
                } finally {
                    realm.close();
                }
            }
        });
        this.backend.execute(builder);
    }

    /**
     * Works like addShow but with DELETE. The id is captured before the request, so the REMOVED
     * event names the show even if the reply does not contain it.
     */
    public void removeShow(Show show) {
        final int showId = show.getId();
        RequestBuilder builder = this.backend.getRequestBuilder().setPath("/api/shows/:id/subscription", RequestBuilder.Method.DELETE).setParam("id", show.getId()).setErrorListener(this.getErrorListener("Sorry, unable to remove show. Please try again later.")).setListener(new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                DataLayer.this.saveUser(response);
                Realm realm = DataLayer.this.getRealm();

                try {
                    realm.beginTransaction();
                    Show updatedShow = Show.createOrUpdate(realm, response);
                    ShowList.remove(updatedShow, DataLayer.this.getMyShows());
                    realm.commitTransaction();
                    EventBus.getDefault().post(new ShowUpdatedEvent(showId, ShowUpdatedEvent.Type.REMOVED));
                } catch (JSONException e) {
                    realm.cancelTransaction();
                } finally {
                    realm.close();
                }
            }
        });
        this.backend.execute(builder);
    }

    /**
     * Returns the key under which results will be stored. A caller keeps it and reads
     * getSearchResult(key) when a ShowListUpdatedEvent with that key arrives.
     */
    public String search(String query, String via) {
        try {
            // The encoded text becomes part of the key. For example, "my show" gives
            // "query:my+show", so the same search typed twice uses the same stored list.
            query = URLEncoder.encode(query, "utf-8");
            final String key = "query:" + query;
            RequestBuilder builder = this.backend.getRequestBuilder().setPath("/api/search/", RequestBuilder.Method.GET).setParam("query", query).setParam("via", via).setErrorListener(this.getErrorListener("Sorry, unable to search. Please try again later.")).setListener(new BackgroundListener() {
                public void run() {
                    DataLayer.this.saveShowList(key, this.data);
                }
            });
            this.backend.execute(builder);
            // The key is returned before the reply arrives, and getSearchResult(key) creates an
            // empty list if it is read in the meantime.
            return key;
        } catch (UnsupportedEncodingException e) {
            EventBus.getDefault().post(new DataErrorEvent("Sorry, bad request."));
            // A null key means no request was sent, and a DataErrorEvent has already been posted.
            return null;
        }
    }

    public ShowList getSearchResult(String key) {
        return this.getShowList(key);
    }

    /**
     * The key must be built the same way as in fetchTopShows. No genre gives "top", and genre
     * "news" gives "top:news".
     */
    public ShowList getTopShows(String genreId) {
        String key = genreId == null?"top":"top:" + genreId;
        return this.getShowList(key);
    }

    /**
     * Same key scheme as getTopShows. The reply is saved through saveShowList on the background
     * executor.
     */
    public void fetchTopShows(String genreId) {
        final String key = genreId == null?"top":"top:" + genreId;
        RequestBuilder builder = this.backend.getRequestBuilder().setPath("/api/shows").setErrorListener(this.getErrorListener("Sorry, unable to fetch Daily Hot List. Please try again later.")).setListener(new BackgroundListener() {
            public void run() {
                DataLayer.this.saveShowList(key, this.data);
            }
        });
        // If encoding fails, the tag parameter is left out and the request is still sent.
        if(genreId != null) {
            try {
                String encodedTag = URLEncoder.encode(genreId, "utf-8");
                builder.setParam("tag", encodedTag);
            } catch (UnsupportedEncodingException e) {
            }
        }

        this.backend.execute(builder);
    }

    public ShowList getTopSearches() {
        return this.getShowList("top:search");
    }

    /**
     * Sends a limit of count and stores the result under "top:search".
     */
    public void fetchTopSearches(int count) {
        final String key = "top:search";
        RequestBuilder builder = this.backend.getRequestBuilder().setPath("/api/shows").setParam("limit", count).setErrorListener(this.getErrorListener("Sorry, unable to fetch Daily Hot List. Please try again later.")).setListener(new BackgroundListener() {
            public void run() {
                DataLayer.this.saveShowList(key, this.data);
            }
        });
        this.backend.execute(builder);
    }

    /**
     * Returns null when the show has never been saved.
     */
    public Show getShow(int showId) {
        return this.getRealm().where(Show.class).equalTo("id", showId).findFirst();
    }

    /**
     * Fetches one show's details and any tracks in the reply, saves them, and fetches the full
     * track list when the local copy holds fewer tracks than the reply's "total".
     */
    public void fetchShow(final int showId) {
        RequestBuilder builder = this.backend.getRequestBuilder().setPath("/api/shows/:id", RequestBuilder.Method.GET).setParam("id", showId).setErrorListener(this.getErrorListener("Sorry, unable to fulfill request.")).setListener(new BackgroundListener() {
            public void run() {
                int savedId = DataLayer.this.saveShow(this.data);
                // Example: "total" is 120 and 20 tracks are stored, so fetchShowTracks asks for
                // all of them. If saveShow failed and returned 0, no follow-up is made.
                if(savedId > 0 && DataLayer.this.getShowTrackCount(savedId) < this.data.optInt("total", 0)) {
                    DataLayer.this.fetchShowTracks(savedId);
                }

                // Posted even when savedId is 0, so listeners waiting on this show are still
                // notified.
                EventBus.getDefault().post(new ShowUpdatedEvent(savedId));
            }
        });
        this.backend.execute(builder);
    }

    /**
     * Writes the show and every track in data's "tracks" array in one transaction, linking each
     * track to the show. Any exception rolls back the whole write. Returns 0 when the show itself
     * could not be created.
     */
    private int saveShow(JSONObject data) {
        long startedAt = System.currentTimeMillis();
        Realm realm = this.getRealm();
        Show show = null;
        int showId = 0;

        try {
            realm.beginTransaction();
            show = Show.createOrUpdate(realm, data);
            showId = show.getId();
            // With no "tracks" key, only the show's own fields are updated and its stored tracks
            // are kept.
            if(data.has("tracks")) {
                JSONArray tracks = data.optJSONArray("tracks");

                for(int i = 0; i < tracks.length(); ++i) {
                    Track track = Track.createOrUpdate(realm, tracks.getJSONObject(i));
                    track.setShow(show);
                }
            }

            realm.commitTransaction();
        } catch (Exception e) {
            realm.cancelTransaction();
        } finally {
            realm.close();
            if(show != null) {
                long timeSpent = System.currentTimeMillis() - startedAt;
                Util.log(Log.VERBOSE, this.getClass(), "saveShow", "id", String.valueOf(showId), "time", String.valueOf(timeSpent));
            }
        }

        // Callers use 0 as the failure value, so a stored show id is expected to be positive.
        return showId;
    }

    /**
     * Closes its own Realm because it returns only a number. The long count is narrowed to int.
     */
    public int getShowTrackCount(int showId) {
        Realm realm = this.getRealm();
        long count = realm.where(Track.class).equalTo("showId", showId).count();
        realm.close();
        return (int)count;
    }

    /**
     * Sorted by publishedAt descending, newest first. The results stay bound to the Realm opened
     * here.
     */
    public List<Track> getShowTracks(int showId) {
        RealmResults<Track> tracks = this.getRealm().where(Track.class).equalTo("showId", showId).findAll();
        tracks.sort("publishedAt", false);
        return tracks;
    }

    /**
     * Highest totalScore wins, and the newest track wins a tie. Returns null when the show has no
     * stored tracks.
     */
    public Track getBestTrack(Show show) {
        RealmResults<Track> tracks = this.getRealm().where(Track.class).equalTo("showId", show.getId()).findAllSorted("totalScore", false, "publishedAt", false);
        return tracks.isEmpty()?null:tracks.first();
    }

    /**
     * Returns the stored setting, or creates a default ShowSetting, inserts it and returns it. The
     * result of that insert is not checked.
     */
    public ShowSetting getShowSetting(Show show) {
        Cursor cursor = null;

        ShowSetting setting;
        try {
            cursor = this.getSQLdb().query("show_settings", null, "show_id = ?", new String[]{String.valueOf(show.getId())}, null, null, null);
            setting = ShowSetting.read(cursor);
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        // The insert happens only after the cursor is closed.
        if(setting == null) {
            setting = new ShowSetting(show.getId());
            this.getSQLdb().insert("show_settings", null, setting.toContentValues());
        }

        return setting;
    }

    /**
     * Returns true only when an existing row matched. Only then is a ShowUpdatedEvent posted.
     * Null, an id of 0 or less, or a missing row give false with no event.
     */
    public boolean update(ShowSetting setting) {
        boolean success = false;
        if(setting != null && setting.getShowId() > 0) {
            int rows = this.getSQLdb().update("show_settings", setting.toContentValues(), "show_id = ?", new String[]{String.valueOf(setting.getShowId())});
            if(rows > 0) {
                success = true;
            }
        }

        if(success) {
            EventBus.getDefault().post(new ShowUpdatedEvent(setting.getShowId()));
        }

        return success;
    }

    /**
     * Asks for the show with all=true and saves it through saveShow. The reply is handled in this
     * listener itself, not on the background executor.
     */
    public void fetchShowTracks(final int showId) {
        RequestBuilder builder = this.backend.getRequestBuilder().setPath("/api/shows/:id", RequestBuilder.Method.GET).setParam("id", showId).setParam("all", true).setErrorListener(this.getErrorListener("Sorry, unable to fulfill request.")).setListener(new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject data) {
                DataLayer.this.saveShow(data);
                EventBus.getDefault().post(new ShowUpdatedEvent(showId));
            }
        });
        this.backend.execute(builder);
    }

    /**
     * Ids -1 (feed) and -2 (sync) are the ids this class writes.
     */
    public Playlist getPlaylist(int id) {
        return this.getRealm().where(Playlist.class).equalTo("id", id).findFirst();
    }

    /**
     * Fetches the user's feed and stores it as playlist -1.
     */
    public void fetchMyFeed() {
        // 10000 ms timeout, one retry, backoff multiplier 1.0, so a failing request takes at most
        // about two timeouts.
        RequestBuilder builder = this.backend.getRequestBuilder().setPath("/api/users/feed", RequestBuilder.Method.GET).setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F)).setErrorListener(this.getErrorListener("Sorry, unable to fulfill request.")).setListener(new BackgroundListener() {
            public void run() {
                DataLayer.this.savePlaylist(-1, this.data);
            }
        });
        this.backend.execute(builder);
    }

    /**
     * Creates the playlist if needed and replaces its tracks with the reply's "list", in order. A
     * missing "list" rolls back the transaction, including the cleared tracks and the new total,
     * and no event is posted.
     */
    private void savePlaylist(int playlistId, JSONObject data) {
        Playlist playlist = new Playlist(playlistId);
        Realm realm = this.getRealm();

        try {
            realm.beginTransaction();
            playlist = realm.copyToRealmOrUpdate(playlist);
            // A missing "total" becomes 0.
            playlist.setTotal(data.optInt("total"));
            playlist.getTracks().clear();
            JSONArray list = data.getJSONArray("list");

            for(int i = 0; i < list.length(); ++i) {
                Track track = Track.createOrUpdate(realm, list.getJSONObject(i));
                playlist.getTracks().add(track);
            }

            realm.commitTransaction();
            EventBus.getDefault().post(new PlaylistUpdatedEvent(playlistId));
        } catch (JSONException e) {
            realm.cancelTransaction();
        } finally {
            realm.close();
        }
    }

    public Track getTrack(int trackId) {
        return this.getRealm().where(Track.class).equalTo("id", trackId).findFirst();
    }

    /**
     * Looks up the single download row for the track; track_id is the table's primary key.
     */
    public Download getDownload(Track track) {
        Cursor cursor = null;

        Download download;
        try {
            cursor = this.getSQLdb().query("downloads", null, "track_id = ?", new String[]{String.valueOf(track.getId())}, null, null, null, null);
            download = Download.read(cursor);
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return download;
    }

    /**
     * Same as getDownload, but matches the download_id column instead of the track id.
     */
    public Download getDownloadById(long dmId) {
        Cursor cursor = null;

        Download download;
        try {
            cursor = this.getSQLdb().query("downloads", null, "download_id = ?", new String[]{String.valueOf(dmId)}, null, null, null, null);
            download = Download.read(cursor);
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return download;
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, for example a second row for the same track_id.
     * This method then returns null instead of the download.
     */
    public Download create(Download download) {
        long rowId = this.getSQLdb().insert("downloads", null, download.toContentValues());
        return rowId <= -1L?null:download;
    }

    /**
     * Updates the row with the download's track id. Returns false for null, an id of 0 or less, or
     * when no row matched.
     */
    public boolean update(Download download) {
        boolean success = true;
        if(download != null && download.getTrackId() > 0) {
            int rows = this.getSQLdb().update("downloads", download.toContentValues(), "track_id = ?", new String[]{String.valueOf(download.getTrackId())});
            if(rows <= 0) {
                success = false;
            }
        } else {
            success = false;
        }

        return success;
    }

    /**
     * The file is removed before the row, so a failed row delete leaves a row that names a missing
     * file. deleteQuietly does not throw. A SQLException from the row delete is only logged.
     */
    public void delete(Download download) {
        if(download != null && download.getTrackId() > 0) {
            if(download.getFilename() != null) {
                File file = new File(download.getFilename());
                if(file.exists()) {
                    FileUtils.deleteQuietly(file);
                }
            }

            try {
                this.getSQLdb().delete("downloads", "track_id = ?", new String[]{String.valueOf(download.getTrackId())});
            } catch (SQLException e) {
                Util.log(Log.WARN, this.getClass(), "database_error", "details", e.getLocalizedMessage());
            }
        }

    }

    /**
     * Reads the downloads of one type, then looks up each track in Realm. Downloads whose track is
     * not stored are logged and left out.
     */
    public List<Track> getDownloadTracks(int type) {
        String where = "type = ?";
        String[] params = new String[]{String.valueOf(type)};
        List<Download> downloads = this.getDownloads(where, params);
        ArrayList<Track> tracks = new ArrayList<>();

        for(Download download : downloads) {
            Track track = this.getTrack(download.getTrackId());
            if(track != null) {
                tracks.add(track);
            } else {
                Util.log(Log.WARN, this.getClass(), "track_not_found", "track", String.valueOf(download.getTrackId()));
            }
        }

        // newest first
        Collections.sort(tracks, new Comparator<Track>() {
            // Compares the values instead of subtracting them, so the sign is right for any
            // publishedAt values. rhs comes first, so the order is newest first.
            public int compare(Track lhs, Track rhs) {
                return rhs.getPublishedAt() > lhs.getPublishedAt()?1:(rhs.getPublishedAt() < lhs.getPublishedAt()?-1:0);
            }
        });
        return tracks;
    }

    public List<Download> getDownloads() {
        return this.getDownloads(null, null);
    }

    /**
     * Matches rows whose status column is 1 or 2.
     */
    public List<Download> getCurrentDownloads() {
        String where = "status = ? OR status = ?";
        String[] params = new String[]{String.valueOf(1), String.valueOf(2)};
        return this.getDownloads(where, params);
    }

    /**
     * A null where and null params return every row.
     */
    private List<Download> getDownloads(String where, String[] params) {
        ArrayList<Download> downloads = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = this.getSQLdb().query("downloads", null, where, params, null, null, null, null);

            // The loop stops only when Download.read returns null, so read must step through the
            // cursor one row per call.
            while(true) {
                Download download = Download.read(cursor);
                if(download == null) {
                    break;
                }

                downloads.add(download);
            }
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return downloads;
    }

    /**
     * Returns the track's newest listen row: highest id, with the limit set to 1.
     */
    public Listen getListen(Track track) {
        Cursor cursor = null;

        Listen listen;
        try {
            cursor = this.getSQLdb().query("listens", null, "track_id = ?", new String[]{String.valueOf(track.getId())}, null, null, "id DESC", "1");
            listen = Listen.read(cursor);
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return listen;
    }

    /**
     * Sends the oldest unreported listen, the lowest id where updated_at > reported_at. On
     * success, delete() either removes the row or marks it reported, and the method calls itself
     * for the next one. A failure only clears the flag. The next create(Listen) starts the chain
     * again.
     */
    public void syncListens() {
        Cursor cursor = null;

        try {
            cursor = this.getSQLdb().query("listens", null, "updated_at > reported_at", null, null, null, "id");
            final Listen listen = Listen.read(cursor);
            // The query runs even while a report is under way. The flag only stops a second
            // request from being sent.
            if(listen != null && !this.syncingListens) {
                this.syncingListens = true;
                // Example: unreported rows 4, 5 and 6 for track 9. Row 4 is sent and deleted, then
                // row 5. Row 6 is sent and kept with reported_at set, because it is the track's
                // latest.
                RequestBuilder builder = this.backend.getRequestBuilder().setPath("/api/tracks/:id/listen", RequestBuilder.Method.PUT).setPriority(Request.Priority.LOW).setParam("id", listen.getTrackId()).setParam("show_id", listen.getShowId()).setParam("time", listen.getPosition()).setParam("progress", listen.getProgress(), 2).setParam("volume", listen.getVolume()).setParam("finished", listen.getStatus() == Listen.STATUS_FINISHED).setParam("player", listen.getAction()).setErrorListener(new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        Util.log(Log.VERBOSE, DataLayer.class, String.format("listen sync failed: %d", listen.getTrackId()));
                        DataLayer.this.syncingListens = false;
                    }
                }).setListener(new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        Util.log(Log.VERBOSE, DataLayer.class, String.format("listen sync success: %d @%ds", listen.getTrackId(), listen.getPosition()));
                        // report the next pending listen once this one is marked as reported
                        DataLayer.this.syncingListens = false;
                        // If the row can be neither deleted nor updated, the chain stops here and
                        // the row stays pending.
                        if(DataLayer.this.delete(listen)) {
                            DataLayer.this.syncListens();
                        }

                    }
                });
                this.backend.execute(builder);
            }
        } catch (SQLException e) {
            Util.log(Log.WARN, this.getClass(), "database_error", "details", e.getLocalizedMessage());
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

    }

    /**
     * Stamps the listen as updated now and not yet reported, so the query in syncListens picks it
     * up, then inserts it and starts a report.
     */
    public boolean create(Listen listen) {
        boolean success = false;
        if(listen != null && listen.getTrackId() > 0) {
            listen.setUpdatedAt(System.currentTimeMillis());
            listen.setReportedAt(0L);
            long rowId = this.getSQLdb().insert("listens", null, listen.toContentValues());
            // An autoincrement id starts at 1, and insert returns -1 on failure, so only a
            // positive row id counts as success.
            if(rowId > 0L) {
                success = true;
            } else {
                success = false;
            }

            if(success) {
                this.syncListens();
            }
        }

        return success;
    }

    // Deletes a reported listen, or keeps it marked as reported when it is the latest one for its track.
    private boolean delete(Listen listen) {
        boolean success = false;
        Cursor cursor = null;

        try {
            cursor = this.getSQLdb().query("listens", null, "track_id = ?", new String[]{String.valueOf(listen.getTrackId())}, null, null, "id DESC", "1");
            Listen last = Listen.read(cursor);
            int rows;
            // Only the track's newest row is kept, so getListen still finds the last position
            // after reporting. Older rows are deleted.
            if(last != null && last.getId() != listen.getId()) {
                rows = this.getSQLdb().delete("listens", "id = ?", new String[]{String.valueOf(listen.getId())});
            } else {
                listen.setReportedAt(System.currentTimeMillis());
                rows = this.getSQLdb().update("listens", listen.toContentValues(), "id = ?", new String[]{String.valueOf(listen.getId())});
            }

            if(rows > 0) {
                success = true;
            } else {
                success = false;
            }
        } catch (SQLException e) {
            Util.log(Log.WARN, this.getClass(), "database_error", "details", e.getLocalizedMessage());
            return success;
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return success;
    }

    /**
     * Returns one show id per group of listens with time above 180, with the show whose newest
     * listen is most recent first. On a SQLException, the ids read so far are returned.
     */
    private List<Integer> getRecentShowIds() {
        ArrayList<Integer> showIds = new ArrayList<>();
        Cursor cursor = null;

        try {
            String[] select = new String[]{"show_id", "count(*) count", "max(updated_at) last"};
            String where = "time > ?";
            String[] params = new String[]{"180"};
            // Rows are grouped by show_id, and the max(updated_at) alias "last" sets the order.
            // Only column 0, the show id, is read below.
            cursor = this.getSQLdb().query("listens", select, where, params, "show_id", null, "last DESC");

            while(cursor.moveToNext()) {
                int showId = cursor.getInt(0);
                showIds.add(showId);
            }
        } catch (SQLException e) {
            Util.log(Log.WARN, this.getClass(), "database_error", "details", e.getLocalizedMessage());
            return showIds;
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return showIds;
    }
}
