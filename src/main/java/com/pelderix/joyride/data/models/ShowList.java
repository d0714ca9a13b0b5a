/*
 * Realm object holding an ordered list of shows under a string primary key such as MY_SHOWS. add
 * and remove match shows by id, not by object identity.
 */
package com.pelderix.joyride.data.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class ShowList extends RealmObject {

    public static final String MY_SHOWS = "my_shows";

    @PrimaryKey
    private String key;
    private RealmList<Show> shows;

    /**
     * Scans the list for a show with the same id. If none is found, the show is inserted at the
     * front, so the newest addition comes first; a duplicate id leaves the list unchanged. On a
     * managed list this needs a write transaction.
     */
    public static void add(Show show, ShowList list) {
        boolean exists = false;

        for(Show selected : list.getShows()) {
            if(selected.getId() == show.getId()) {
                exists = true;
                break;
            }
        }

        if(!exists) {
            list.getShows().add(0, show);
        }
    }

    /**
     * Removes only the first show whose id matches. If none matches, removeIndex stays -1 and
     * nothing changes.
     */
    public static void remove(Show show, ShowList list) {
        int removeIndex = -1;

        for(int i = 0; i < list.getShows().size(); i++) {
            Show selected = list.getShows().get(i);
            if(selected.getId() == show.getId()) {
                removeIndex = i;
                break;
            }
        }

        if(removeIndex >= 0 && list.getShows().size() >= removeIndex) {
            list.getShows().remove(removeIndex);
        }
    }

    public ShowList() {
    }

    public ShowList(String key) {
        setKey(key);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public RealmList<Show> getShows() {
        return shows;
    }

    public void setShows(RealmList<Show> shows) {
        this.shows = shows;
    }
}
