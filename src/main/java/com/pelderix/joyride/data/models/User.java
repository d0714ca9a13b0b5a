/*
 * Stores a user as a Realm object keyed by id and fills it from a flat JSON object. createOrUpdate
 * finds the user by id in the given Realm and either edits it in place or builds a detached one,
 * fills it through update and copies it in. Both paths share update, so the JSON mapping lives
 * only there. The current flag is never read from JSON.
 */
package com.pelderix.joyride.data.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import org.json.JSONException;
import org.json.JSONObject;

@RealmClass
public class User extends RealmObject {

    @PrimaryKey
    private long id;

    /**
     * update does not set this flag, so refreshing a user from JSON keeps it. A user created by
     * createOrUpdate starts as false.
     */
    private boolean current = false;
    private String firstName;
    private String lastName;
    private String imageThumbUrl;
    private String imageLargeUrl;
    private int showCount;
    private int favoriteCount;
    private long createdAt;
    private long listenTime;

    /**
     * Needs an open Realm write transaction, since it either edits a managed object or copies a
     * new one in. A missing "id" throws JSONException before any change. The result is the managed
     * instance, not the detached temporary.
     */
    public static User createOrUpdate(Realm realm, JSONObject data) throws JSONException {
        int id = data.getInt("id");
        User user = realm.where(User.class).equalTo("id", id).findFirst();
        if (user != null) {
            update(user, data);
        } else {
            user = new User(id);
            update(user, data);
            user = realm.copyToRealmOrUpdate(user);
        }
        return user;
    }

    /**
     * Does nothing if either argument is null. Every field is optional: missing strings become ""
     * and missing numbers 0. created_at and listen_time are scaled by 1000, so a listen_time of 90
     * is stored as 90000.
     */
    private static void update(User user, JSONObject data) throws JSONException {
        if (user != null && data != null) {
            user.setFirstName(data.optString("first_name"));
            user.setLastName(data.optString("last_name"));
            user.setImageThumbUrl(data.optString("image_thumb"));
            user.setImageLargeUrl(data.optString("image_large"));
            user.setShowCount(data.optInt("show_count"));
            user.setFavoriteCount(data.optInt("favorite_count"));
            user.setCreatedAt(data.optLong("created_at") * 1000);
            user.setListenTime(data.optLong("listen_time") * 1000);
        }
    }

    public User() {
    }

    private User(long id) {
        setId(id);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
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

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getListenTime() {
        return listenTime;
    }

    public void setListenTime(long listenTime) {
        this.listenTime = listenTime;
    }
}
