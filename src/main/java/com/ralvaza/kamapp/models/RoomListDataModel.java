/*
 * Wraps a list of RoomModel as data.list in a response body.
 */
package com.ralvaza.kamapp.models;

import java.util.List;

public class RoomListDataModel extends BaseModel {
	public RoomListDataInsideModel data;

	public class RoomListDataInsideModel extends BaseModel {
		public List<RoomModel> list;
	}
}
