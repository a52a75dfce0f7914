/*
 * Database name and schema version; DatabaseManage compares VERSION with the stored DB_VERSION.
 */
package com.ralvaza.kamapp.database;

public class KamappDatabase {

	public static final String NAME = "KamappDatabase";

	public static final int VERSION = 14;

}
