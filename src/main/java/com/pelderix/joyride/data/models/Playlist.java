/*
 * Realm entity that pairs a title and a total count with an ordered list of tracks, found by its
 * integer id.
 */
package com.pelderix.joyride.data.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * Realm list of tracks keyed by id: -1 is the feed, -2 the sync list.
 */
@RealmClass
public class Playlist extends RealmObject {

    @PrimaryKey
    private int id;
    private String title;
    private int total;
    /**
     * Both constructors leave this null, so getTracks on a new unmanaged Playlist returns null.
     */
    private RealmList<Track> tracks;

    /**
     * Realm needs this no-argument constructor to build objects.
     */
    public Playlist() {
    }

    public Playlist(int id) {
        setId(id);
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

    public void setTotal(int total) {
        this.total = total;
    }

    public RealmList<Track> getTracks() {
        return tracks;
    }
}
