/*
 * Wraps a single RoomModel as data.room in a response body, with toString methods that print the
 * nesting.
 */
package com.ralvaza.kamapp.models;

public class RoomDataModel extends BaseModel {
    public RoomDataInsideModel data;

    @Override
    public String toString() {
        return "RoomDataModel{" +
                "data=" + data +
                '}';
    }

    public class RoomDataInsideModel extends BaseModel {
        public RoomModel room;

        @Override
        public String toString() {
            return "RoomDataInsideModel{" +
                    "room=" + room +
                    '}';
        }
    }
}
