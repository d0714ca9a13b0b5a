/*
 * Stores a show as a Realm object keyed by id and fills it from a JSON response. The show's own
 * fields sit in a nested "show" object, while sort_key, new_track_at, movement and tag sit beside
 * it. createOrUpdate looks the id up in the given Realm and then either edits the managed object
 * in place or builds a detached one and copies it in. createNonManaged builds a detached copy that
 * is never stored. Both paths go through update, so changes to the JSON mapping belong there.
 */
package com.pelderix.joyride.data.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import org.json.JSONException;
import org.json.JSONObject;

@RealmClass
public class Show extends RealmObject {

    @PrimaryKey
    private int id;
    private String title;
    private String description;
    private String credit;
    private String imageThumbUrl;
    private String imageLargeUrl;
    private long lastPublishedAt;
    private double totalScore;
    private double listenScore;
    private double reviewScore;
    private int trackCount;
    private int userCount;
    private int listenCount;
    private int reviewCount;
    private int sortKey;
    private long newTrackAt;
    private int movement;
    private String tag;

    /**
     * Editing a managed object and calling copyToRealmOrUpdate both need an open write transaction
     * on realm, so callers must wrap this call in one. A missing "show" object or "show.id" throws
     * JSONException before anything is written. The returned object is the managed instance, not
     * the temporary built in the else branch.
     */
    public static Show createOrUpdate(Realm realm, JSONObject data) throws JSONException {
        int id = data.getJSONObject("show").getInt("id");
        Show show = realm.where(Show.class).equalTo("id", id).findFirst();
        if (show != null) {
            update(show, data);
        } else {
            show = new Show(id);
            update(show, data);
            // copyToRealmOrUpdate returns the managed copy and the detached show passed in stays
            // unmanaged, which is why the result is reassigned.
            show = realm.copyToRealmOrUpdate(show);
        }
        return show;
    }

    /**
     * Does nothing if either argument is null. "title" is required and throws JSONException when
     * absent. Every other field falls back to the org.json opt defaults: "" for strings, 0 for
     * ints and longs, NaN for doubles.
     */
    protected static void update(Show show, JSONObject data) throws JSONException {
        if (show != null && data != null) {
            JSONObject showData = data.getJSONObject("show");
            show.setTitle(showData.getString("title"));
            show.setDescription(showData.optString("description"));
            show.setCredit(showData.optString("creator_name"));
            show.setImageThumbUrl(showData.optString("image_thumb"));
            show.setImageLargeUrl(showData.optString("image_large"));
            // Scaled by 1000, so a last_published_at of 42 is stored as 42000; a missing value
            // stays 0.
            show.setLastPublishedAt(showData.optLong("last_published_at") * 1000);
            show.setTotalScore(showData.optDouble("total_score"));
            show.setListenScore(showData.optDouble("listen_score"));
            show.setReviewScore(showData.optDouble("review_score"));
            show.setTrackCount(showData.optInt("track_count"));
            show.setUserCount(showData.optInt("subscriber_count"));
            show.setReviewCount(showData.optInt("review_count"));
            show.setListenCount(showData.optInt("listen_count"));

            // These four keys are read from the outer object, not from "show", and only when
            // present. An update from a response without them keeps the values already stored.
            if (data.has("sort_key")) {
                show.setSortKey(data.optInt("sort_key"));
            }
            if (data.has("new_track_at")) {
                show.setNewTrackAt(data.optLong("new_track_at") * 1000);
            }
            if (data.has("movement")) {
                show.setMovement(data.optInt("movement"));
            }
            if (data.has("tag")) {
                show.setTag(data.optString("tag"));
            }
        }
    }

    /**
     * Returns null when data is null, because update then leaves the title unset. A missing title
     * or missing "show" object throws instead. The id is set only after update has succeeded.
     */
    public static Show createNonManaged(JSONObject data) throws JSONException {
        Show show = new Show();
        update(show, data);
        if (show.getTitle() != null) {
            show.setId(data.getJSONObject("show").getInt("id"));
        } else {
            show = null;
        }
        return show;
    }

    public Show() {
    }

    private Show(int id) {
        setId(id);
    }

    /**
     * This older mapping never throws because every field uses an opt read. The user count comes
     * from "user_count" rather than "subscriber_count". A missing "show" object leaves all fields
     * at their defaults, including id 0.
     */
    @Deprecated
    public Show(JSONObject data) {
        JSONObject showData = data.optJSONObject("show");
        if (showData != null) {
            setId(showData.optInt("id"));
            setTitle(showData.optString("title"));
            setImageThumbUrl(showData.optString("image_thumb"));
            setImageLargeUrl(showData.optString("image_large"));
            setTrackCount(showData.optInt("track_count"));
            setUserCount(showData.optInt("user_count"));
            setReviewCount(showData.optInt("review_count"));
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public String getImageThumbUrl() {
        return imageThumbUrl;
    }

    public void setImageThumbUrl(String imageThumbUrl) {
        this.imageThumbUrl = imageThumbUrl;
    }

    public String getImageLargeUrl() {
        return imageLargeUrl;
    }

    public void setImageLargeUrl(String imageLargeUrl) {
        this.imageLargeUrl = imageLargeUrl;
    }

    public long getLastPublishedAt() {
        return lastPublishedAt;
    }

    public void setLastPublishedAt(long lastPublishedAt) {
        this.lastPublishedAt = lastPublishedAt;
    }

    public double getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(double totalScore) {
        this.totalScore = totalScore;
    }

    public double getListenScore() {
        return listenScore;
    }

    public void setListenScore(double listenScore) {
        this.listenScore = listenScore;
    }

    public double getReviewScore() {
        return reviewScore;
    }

    public void setReviewScore(double reviewScore) {
        this.reviewScore = reviewScore;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public int getListenCount() {
        return listenCount;
    }

    public void setListenCount(int listenCount) {
        this.listenCount = listenCount;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public int getSortKey() {
        return sortKey;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    public long getNewTrackAt() {
        return newTrackAt;
    }

    public void setNewTrackAt(long newTrackAt) {
        this.newTrackAt = newTrackAt;
    }

    public int getMovement() {
        return movement;
    }

    public void setMovement(int movement) {
        this.movement = movement;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
