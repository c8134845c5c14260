// Stand-in for the Cast framework's MediaMetadata: a media type, string values and images.
package com.google.android.gms.cast;

import android.net.Uri;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST";
    private final int mediaType;
    private final HashMap<String, String> strings = new HashMap<>();
    private final ArrayList<WebImage> images = new ArrayList<>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    MediaMetadata(JSONObject json) throws JSONException {
        this(json.getInt("metadataType"));
        JSONObject values = json.getJSONObject("strings");
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            strings.put(key, values.getString(key));
        }
        JSONArray list = json.getJSONArray("images");
        for (int i = 0; i < list.length(); i++) images.add(new WebImage(Uri.parse(list.getString(i)), 0, 0));
    }

    public void putString(String key, String value) {
        strings.put(key, value);
    }

    public String getString(String key) {
        return strings.get(key);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    public List<WebImage> getImages() {
        return images;
    }

    /**
     * Values go under a strings object by their full key, and images as bare URLs that read back
     * with width and height 0; the Cast protocol's JSON has values as top-level fields with short
     * names such as title, and images as objects with url, width and height.
     */
    JSONObject toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (WebImage image : images) list.put(image.getUrl().toString());
        return new JSONObject().put("metadataType", mediaType).put("strings", new JSONObject(strings)).put("images", list);
    }
}
