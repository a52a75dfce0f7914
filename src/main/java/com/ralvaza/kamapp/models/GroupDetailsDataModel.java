/*
 * Response wrapper whose data object holds one GroupModel; both levels extend BaseModel.
 */
package com.ralvaza.kamapp.models;

public class GroupDetailsDataModel extends BaseModel {

    public GroupDataInsideModel data;

    @Override
    public String toString() {
        return "GroupDataInsideModel{" +
                "data=" + data +
                '}';
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing GroupDetailsDataModel.
     */
    public class GroupDataInsideModel extends BaseModel {
        public GroupModel group;

        @Override
        public String toString() {
            return "GroupDataInsideModel{" +
                    "list=" + group +
                    '}';
        }
    }
}
