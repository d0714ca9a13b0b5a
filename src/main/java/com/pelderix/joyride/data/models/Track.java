package com.pelderix.joyride.data.models;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Realm model keyed by id. Payloads carry the track fields at the top level: id, show_id, title,
 * description, creator_name, image_thumb, image_large, media_url, media_cached_url, published_at
 * and duration (both in seconds), size (bytes), total_score, played, max_progress (0 to 1), and
 * optionally show, a show payload ({"show":{...}}) as Show.createOrUpdate reads it.
 */
@RealmClass
public class Track extends RealmObject {

    @PrimaryKey
    private int id;
    private int showId;
    private Show show;
    private String title;
    private String description;
    private String creatorName;
    private String imageThumbUrl;
    private String imageLargeUrl;
    private String mediaRemoteUrl;
    private String mediaCachedUrl;
    private long publishedAt;
    private long duration;
    private long size;
    private double totalScore;
    private boolean played;
    private double maxProgress;

    /**
     * Mutates an existing managed Track in place, or fills an unmanaged one and copies it in, then
     * links the show when the payload carries one. The caller must be inside a Realm write
     * transaction. A missing "id" or "title" throws JSONException.
     */
    public static Track createOrUpdate(Realm realm, JSONObject data) throws JSONException {
        int id = data.getInt("id");
        Track track = realm.where(Track.class).equalTo("id", id).findFirst();
        if (track != null) {
            update(track, data);
        } else {
            track = new Track();
            track.setId(id);
            update(track, data);
            track = realm.copyToRealmOrUpdate(track);
        }
        JSONObject showData = data.optJSONObject("show");
        if (showData != null) {
            track.setShow(Show.createOrUpdate(realm, showData));
        }
        return track;
    }

    protected static void update(Track track, JSONObject data) throws JSONException {
        track.setShowId(data.optInt("show_id"));
        track.setTitle(data.getString("title"));
        track.setDescription(data.optString("description"));
        track.setCreatorName(data.optString("creator_name"));
        track.setImageThumbUrl(data.optString("image_thumb"));
        track.setImageLargeUrl(data.optString("image_large"));
        track.setMediaRemoteUrl(data.optString("media_url"));
        track.setMediaCachedUrl(data.optString("media_cached_url"));
        // Seconds to milliseconds.
        track.setPublishedAt(data.optLong("published_at") * 1000);
        track.setDuration(data.optLong("duration") * 1000);
        track.setSize(data.optLong("size"));
        // Missing scores read as 0 rather than NaN, which toString() could not write back.
        track.setTotalScore(data.optDouble("total_score", 0));
        track.setPlayed(data.optBoolean("played"));
        track.setMaxProgress(data.optDouble("max_progress", 0));
    }

    public Track() {
    }

    /**
     * Builds a Track outside Realm, with its show (also outside Realm) when the payload carries
     * one. toString() gives the JSON this reads.
     */
    public Track(JSONObject data) throws JSONException {
        setId(data.getInt("id"));
        update(this, data);
        JSONObject showData = data.optJSONObject("show");
        if (showData != null) {
            setShow(Show.createNonManaged(showData));
        }
    }

    /**
     * The track's payload in the keys Track(JSONObject) reads; its show, if any, keeps only id,
     * title, creator_name and the images.
     */
    @Override
    public String toString() {
        try {
            JSONObject data = new JSONObject();
            data.put("id", getId());
            data.put("show_id", getShowId());
            data.put("title", getTitle());
            data.put("description", getDescription());
            data.put("creator_name", getCreatorName());
            data.put("image_thumb", getImageThumbUrl());
            data.put("image_large", getImageLargeUrl());
            data.put("media_url", getMediaRemoteUrl());
            data.put("media_cached_url", getMediaCachedUrl());
            data.put("published_at", getPublishedAt() / 1000);
            data.put("duration", getDuration() / 1000);
            data.put("size", getSize());
            data.put("total_score", getTotalScore());
            data.put("played", isPlayed());
            data.put("max_progress", getMaxProgress());
            if (getShow() != null) {
                JSONObject showData = new JSONObject();
                showData.put("id", getShow().getId());
                showData.put("title", getShow().getTitle());
                showData.put("creator_name", getShow().getCredit());
                showData.put("image_thumb", getShow().getImageThumbUrl());
                showData.put("image_large", getShow().getImageLargeUrl());
                data.put("show", new JSONObject().put("show", showData));
            }
            return data.toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getShowId() {
        return showId;
    }

    public void setShowId(int showId) {
        this.showId = showId;
    }

    public Show getShow() {
        return show;
    }

    public void setShow(Show show) {
        this.show = show;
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

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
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

    public String getMediaRemoteUrl() {
        return mediaRemoteUrl;
    }

    public void setMediaRemoteUrl(String mediaRemoteUrl) {
        this.mediaRemoteUrl = mediaRemoteUrl;
    }

    public String getMediaCachedUrl() {
        return mediaCachedUrl;
    }

    public void setMediaCachedUrl(String mediaCachedUrl) {
        this.mediaCachedUrl = mediaCachedUrl;
    }

    public long getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(long publishedAt) {
        this.publishedAt = publishedAt;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public double getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(double totalScore) {
        this.totalScore = totalScore;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public double getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(double maxProgress) {
        this.maxProgress = maxProgress;
    }
}
