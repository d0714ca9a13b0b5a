/*
 * Turns the app's shows and tracks into the media items and metadata that a car media browser
 * displays. Each item carries a media id: fixed ids for the root and the two menus, or
 * "show||<id>" and "track||<n>" for entries, which parseItemId reads back to a number. getRootMenu
 * builds the top level, convertShowList and convertTrackList build the levels below it, and
 * getTrackMetadata describes the playing track.
 */
package com.pelderix.joyride.car;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.net.Uri;
import android.os.Build;

import com.pelderix.joyride.App;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.data.models.ShowList;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.utils.TrackUtil;
import com.pelderix.joyride.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CarDataProvider {

    public static final String ID_ROOT = "__ROOT__";
    public static final String ID_FEED = "__FEED__";
    public static final String ID_BROWSE = "__BROWSE__";

    public static final String ID_SHOW = "show||";
    public static final String ID_TRACK = "track||";

    /**
     * Matches a prefix of word characters or hyphens, the "||" separator, and captures everything
     * after it, so "show||42" yields group "42".
     */
    protected static final Pattern PATTERN_ID = Pattern.compile("[\\w_-]+\\|\\|(.*)");

    protected final MediaDescription MENU_FEED = new MediaDescription.Builder()
            .setMediaId(ID_FEED)
            .setTitle("My Feed")
            .setIconUri(Uri.parse("android.resource://com.pelderix.joyride/drawable/icon_my_feed"))
            .build();

    protected final MediaDescription MENU_BROWSE = new MediaDescription.Builder()
            .setMediaId(ID_BROWSE)
            .setTitle("Hot Shows")
            .setIconUri(Uri.parse("android.resource://com.pelderix.joyride/drawable/icon_hot_shows"))
            .build();

    private Context context;

    public CarDataProvider(Context context) {
        this.context = context;
    }

    private final List<Track> currentQueue = new ArrayList<>();

    /**
     * Returns the number after "||", or -1 when the id lacks that form, as "__FEED__" does; a
     * captured part that is not an integer, such as the empty rest of "show||", makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static int parseItemId(String itemId) {
        Matcher m = PATTERN_ID.matcher(itemId);
        int result = -1;
        if (m.matches()) {
            result = Integer.parseInt(m.group(1));
        }
        return result;
    }


    public Track getQueueItem(long qid) {
        // Gives null for a qid below zero or at or past the queue size; the range check runs
        // first, so the cast only sees an index inside the list.
        return (qid >= 0 && qid < currentQueue.size() ? currentQueue.get((int) qid) : null);
    }

    public List<MediaBrowser.MediaItem> getRootMenu() {

        ShowList list = App.getInstance().getDataLayer().getMyShows();

        List<MediaBrowser.MediaItem> items = new ArrayList<>();
        if (list != null) {
            items = convertShowList(list.getShows());
        }

        // Both menus are inserted at index 0, Hot Shows first and then My Feed, so the final order
        // is My Feed, Hot Shows, then the user's shows, or just the two menus when no show list
        // exists.
        items.add(0, new MediaBrowser.MediaItem(MENU_BROWSE, MediaBrowser.MediaItem.FLAG_BROWSABLE));
        items.add(0, new MediaBrowser.MediaItem(MENU_FEED, MediaBrowser.MediaItem.FLAG_BROWSABLE));

        return items;
    }

    public List<MediaBrowser.MediaItem> convertShowList(List<Show> shows) {

        ArrayList<MediaBrowser.MediaItem> items = new ArrayList<>();

        for (Show show : shows) {
            // The id uses the show's own id, e.g. "show||42", and the service uses that same
            // string as the key when the show's tracks arrive.
            MediaDescription.Builder description = new MediaDescription.Builder()
                    .setMediaId(String.format("%s%d", ID_SHOW, show.getId()))
                    .setTitle(show.getTitle())
                    .setSubtitle(Util.formatRelativeDateShort(show.getLastPublishedAt()))
                    .setIconUri(Uri.parse(show.getImageThumbUrl()));

            items.add(new MediaBrowser.MediaItem(description.build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));
        }
        return items;
    }

    public List<MediaBrowser.MediaItem> convertTrackList(List<Track> list) {

        ArrayList<MediaBrowser.MediaItem> items = new ArrayList<>();

        // Lists at most the first 20 tracks: a 35-track list gives 20 items, a 5-track list gives
        // 5.
        final int maxSize = Math.min(list.size(), 20);
        for (int i=0;i<maxSize;i++) {
            Track t = list.get(i);

            // The media id holds the position in the list, not the track id, so "track||3" means
            // the fourth track of the list the player is later handed.
            MediaDescription.Builder description = new MediaDescription.Builder()
                    .setTitle(t.getTitle())
                    .setSubtitle(String.format("%s [%s]", TrackUtil.formatRelativePublishedAt(t), TrackUtil.formatDuration(t)))
                    .setMediaId(String.format("%s%d", ID_TRACK, i))
                    .setIconUri(Uri.parse(t.getImageThumbUrl()));

            items.add(new MediaBrowser.MediaItem(description.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE));
        }
        return items;
    }

        /**
         * Uses the track's own id as the media id and its show's title as artist; a track without
         * a show makes the getShow().getTitle() call throw.
         */
        public MediaMetadata getTrackMetadata(Track track) {
            MediaMetadata.Builder builder = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, String.valueOf(track.getId()))
                    .putString(MediaMetadata.METADATA_KEY_TITLE, track.getTitle())
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, track.getShow().getTitle())
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, track.getDuration())
                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, track.getImageLargeUrl());

            return builder.build();
    }


}
