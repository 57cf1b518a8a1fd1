// Stand-in for the xiaomi ad SDK, which cannot be had here: the template of a news-feed ad: the layout
// to inflate and the ids of the views its parts go into.
package com.xiaomi.ad.newsFeed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class CustomNewsFeedJson {

    static final String LAYOUT = "layoutId";
    static final String TITLE = "titleId";
    static final String SUMMARY = "summaryId";
    static final String POPULARIZE = "popularizeId";
    static final String INSTALL = "installId";
    static final String SMALL_IMAGES = "smallImageIds";

    private final Builder builder;

    private CustomNewsFeedJson(Builder builder) {
        this.builder = builder;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", builder.type);
        json.put(LAYOUT, builder.layoutId);
        json.put(TITLE, builder.titleId);
        json.put(SUMMARY, builder.summaryId);
        json.put(POPULARIZE, builder.popularizeId);
        json.put("isInstallApp", builder.installApp);
        if (builder.installApp) {
            json.put(INSTALL, builder.installId);
        }
        json.put(SMALL_IMAGES, new JSONArray(builder.smallImageIds));
        return json;
    }

    public static class Builder {

        private final int type;
        private int layoutId;
        private int titleId;
        private int summaryId;
        private int popularizeId;
        private int installId;
        private boolean installApp;
        private ArrayList<Integer> smallImageIds = new ArrayList<>();

        public Builder(int type) {
            this.type = type;
        }

        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setTitleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder setSumaryId(int summaryId) {
            this.summaryId = summaryId;
            return this;
        }

        public Builder setPopularizeId(int popularizeId) {
            this.popularizeId = popularizeId;
            return this;
        }

        public Builder setInstallId(int installId) {
            this.installId = installId;
            return this;
        }

        public Builder setIsInstallApp(boolean installApp) {
            this.installApp = installApp;
            return this;
        }

        public Builder setSmallImageIds(ArrayList<Integer> smallImageIds) {
            this.smallImageIds = smallImageIds;
            return this;
        }

        public CustomNewsFeedJson build() {
            return new CustomNewsFeedJson(this);
        }
    }
}
