/*
 * Wraps the read and delivery lists for a message as data.seenBy and data.deliveredTo in a
 * response body.
 */
package com.ralvaza.kamapp.models;

import java.util.List;

public class SeenByMessageDataModel extends BaseModel {
	public SeenByMessageDataModelInside data;

	public class SeenByMessageDataModelInside extends BaseModel {
		public List<SeenByModel> seenBy;
		public List<DeliveredToModel> deliveredTo;
	}
}
