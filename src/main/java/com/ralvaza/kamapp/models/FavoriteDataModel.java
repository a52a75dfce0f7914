package com.ralvaza.kamapp.models;

import java.util.List;

/**
 * Response wrapper. The favorites list sits under data.
 */
public class FavoriteDataModel extends BaseModel {

    public FavoriteDataInsideModel data;

    @Override
    public String toString() {
        return "FavoriteDataModel{" +
                "data=" + data +
                '}';
    }

    /**
     * This is a non-static inner class, so each instance holds a reference to its enclosing
     * FavoriteDataModel.
     */
    public class FavoriteDataInsideModel extends BaseModel {
        public List<FavoriteModel> favorites;

        @Override
        public String toString() {
            return "FavoriteDataInsideModel{" +
                    "favorites=" + favorites +
                    '}';
        }
    }
}
