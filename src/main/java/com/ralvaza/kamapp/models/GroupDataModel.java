/*
 * Response wrapper whose data object holds a list of GroupModel entries; both levels extend
 * BaseModel.
 */
package com.ralvaza.kamapp.models;

import java.util.List;

public class GroupDataModel extends BaseModel {

    public GroupDataInsideModel data;

    @Override
    public String toString() {
        return "GroupDataInsideModel{" +
                "data=" + data +
                '}';
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing GroupDataModel.
     */
    public class GroupDataInsideModel extends BaseModel {
        public List<GroupModel> list;

        @Override
        public String toString() {
            return "GroupDataInsideModel{" +
                    "list=" + list +
                    '}';
        }
    }
}
