/*
 * Nested read-only classes that mirror the reply's JSON tree: data, then a list of activities,
 * each with a title, url and image. The fields are private and have only getters, so values can
 * come in only by reflection on these exact field names.
 */
package com.zalrilix.v23.bean;

import java.util.List;

/**
 * Reply of GET /v3/activity: {"data": {"activities": [{"title", "url", "image"}]}}.
 */
public class CenterBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * Static, so it can be created without an outer CenterBean instance.
     */
    public static class DataBean {

        private List<ActivitiesBean> activities;

        public List<ActivitiesBean> getActivities() {
            return activities;
        }

        /**
         * Also static, for the same reason, one level deeper.
         */
        public static class ActivitiesBean {

            private String title;
            private String url;
            private String image;

            public String getTitle() {
                return title;
            }

            public String getUrl() {
                return url;
            }

            public String getImage() {
                return image;
            }
        }
    }
}
