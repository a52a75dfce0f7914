/*
 * Wraps message search results as a list of Message under data.messages. Both levels extend
 * BaseModel and print their contents in toString.
 */
package com.ralvaza.kamapp.models;

import java.util.List;

public class SearchMessageDataModel extends BaseModel {
    public SearchMessageDataInsideModel data;

    @Override
    public String toString() {
        return "SearchMessageDataInsideModel{" +
                "data=" + data +
                '}';
    }

    public class SearchMessageDataInsideModel extends BaseModel {
        public List<Message> messages;

        @Override
        public String toString() {
            return "SearchMessageDataInsideModel{" +
                    "messages=" + messages +
                    '}';
        }
    }
}
