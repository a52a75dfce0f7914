/*
 * Wrapper for a list of chat entries together with a total unread count and a loadNextPage flag.
 */
package com.ralvaza.kamapp.models;

import java.util.List;

public class ChatsDataModel extends BaseModel {
    public RecentDataInsideModel data;

    /**
     * A non-static inner class; it also extends BaseModel, so the nested data has its own code and
     * time beside the outer ones.
     */
    public class RecentDataInsideModel extends BaseModel {
        public List<ChatsModel> list;
        public long totalUnreadCount;
        public boolean loadNextPage;

        @Override
        public String toString() {
            return "RecentDataInsideModel{" +
                    "list=" + list +
                    ", totalUnreadCount=" + totalUnreadCount +
                    ", loadNextPage=" + loadNextPage +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "ChatsDataModel{" +
                "data=" + data +
                '}';
    }
}
