/*
 * Plain holder for an organization's id, name, creation time and status, with a toString for
 * logging.
 */
package com.ralvaza.kamapp.models;

public class OrganizationModel extends BaseModel {
	public String _id;
	public String name;
	public long created;
	public int status;

	@Override
	public String toString()
	{
		return "OrganizationModel{" +
		       "_id='" + _id + '\'' +
		       ", name='" + name + '\'' +
		       ", created=" + created +
		       ", status=" + status +
		       '}';
	}
}
