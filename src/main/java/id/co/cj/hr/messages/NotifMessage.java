/*
 * Maps the notification server's JSON reply onto objects with Gson. parseJsonToObject returns a
 * new NotifMessage built from the text and leaves the one it is called on unchanged; callers then
 * read the error flag and the Data entries.
 */
package id.co.cj.hr.messages;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification server's reply:
 * {"error":false,"data":[{"notification_detail_id":"12","title":"…","description":"…","url":"…","img_url":"…"}]}
 */
public class NotifMessage {

    private boolean error;
    /**
     * Gson builds the object through the no-argument constructor, so a reply without "data" keeps
     * this empty list.
     */
    private List<Data> data = new ArrayList<>();

    public NotifMessage parseJsonToObject(String json) {
        return new Gson().fromJson(json, NotifMessage.class);
    }

    public boolean isError() {
        return error;
    }

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        private String notification_detail_id;
        private String title;
        private String description;
        private String url;
        private String img_url;

        public String getNotification_detail_id() {
            return notification_detail_id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return url;
        }

        public String getImg_url() {
            return img_url;
        }
    }
}
