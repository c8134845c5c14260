// Stand-in for the Cast framework's MediaInfo (+Builder, Writer): the content URL, stream type,
// content type and metadata of a media item.
package com.google.android.gms.cast;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo {
    public static final int STREAM_TYPE_LIVE = 2;
    private final String contentId;
    private int streamType;
    private String contentType;
    private MediaMetadata metadata;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    MediaInfo(JSONObject json) throws JSONException {
        this(json.getString("contentId"));
        streamType = json.getInt("streamType");
        contentType = json.optString("contentType", null);
        if (json.has("metadata")) metadata = new MediaMetadata(json.getJSONObject("metadata"));
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public Writer getWriter() {
        return new Writer();
    }

    JSONObject toJson() throws JSONException {
        // streamType is written as a number here, whereas the Cast media protocol's JSON gives it
        // as a string such as LIVE or BUFFERED.
        JSONObject json = new JSONObject().put("contentId", contentId).put("streamType", streamType).put("contentType", contentType);
        return metadata == null ? json : json.put("metadata", metadata.toJson());
    }

    public class Writer {
        public void setMetadata(MediaMetadata value) {
            metadata = value;
        }
    }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
