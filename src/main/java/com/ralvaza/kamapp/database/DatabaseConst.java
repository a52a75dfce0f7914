/*
 * Table and column name strings for the local SQLite tables, grouped by table. The migration
 * classes use them to check for and add columns, so changing a value here points those checks at a
 * different column. Each group carries TABLE_NAME, a JSON data column and the two id names
 * COLUMN_ID and COLUMN_EXTERNAL_ID.
 */
package com.ralvaza.kamapp.database;

public class DatabaseConst {

	public static class Contacts {

		public static final String TABLE_NAME = "ContactsJsonDB";

		/**
		 * The JSON column is allJsonData here, jsonUserData in CallLog and jsonData in the other
		 * groups, so these constants are not interchangeable.
		 */
		public static final String JSON_DATA = "allJsonData";

		/**
		 * Migration13 adds this column as INTEGER with default 0.
		 */
		public static final String STATUS_UPDATES_MUTED = "statusUpdatesMuted";

		// from contacts book
		public static final String NAME_FROM_BOOK = "nameFromBook";

		public static final String LOOKUP_KEY = "lookupKey";

		public static final String FAVORITES_NUMBERS_IN_STRING = "favoritesNumbersInString";

		public static final String LAST_UPDATED_TIMESTAMP = "lastUpdatedTimestamp";

		// from server
		public static final String NAME_FROM_SERVER = "nameFromServer";

		public static final String ID_FROM_SERVER = "idFromServer";

		/**
		 * Unlike the other groups, the external id column here is contactId rather than _id;
		 * Migration9 adds it as TEXT.
		 */
		public static final String COLUMN_EXTERNAL_ID = "contactId";

		public static final String COLUMN_ID = "id";

	}

	public static class Messages {

		public static final String TABLE_NAME = "MessageJsonDB";

		public static final String JSON_DATA = "jsonData";

		/**
		 * Spelled roomID here, while Recent uses roomId.
		 */
		public static final String ROOM_ID = "roomID";

		public static final String PRIMARY_DB_ID = "primaryDBId";

		public static final String LOCAL_ID = "localId";

		public static final String LOCAL_PATH = "localPath";

		public static final String LOCAL_THUMB_PATH = "localThumbPath";

		public static final String STATUS = "status";

		/**
		 * Migration8 adds this column with default 0, so rows that existed before hold 0.
		 */
		public static final String LOCALLY_DELETED = "locallyDeleted";

		public static final String CREATED = "created";

		public static final String TYPE = "type";

		/**
		 * Added by Migration7, and by Migration8 if it is still absent.
		 */
		public static final String MESSAGE_TEXT = "messageText";

		/**
		 * The constant name says timestamp, but the column is lastModified; Migration13 adds it as
		 * INTEGER with default 0.
		 */
		public static final String LAST_MODIFIED_TIMESTAMP = "lastModified";

		public static final String COLUMN_EXTERNAL_ID = "_id";

		public static final String COLUMN_ID = "id";

	}

	public static class Recent {

		public static final String TABLE_NAME = "RecentJsonDB";

		public static final String CHAT_ID = "chatId";

		public static final String ARCHIVED_TIMESTAMP = "archivedTimestamp";

		public static final String PINNED = "pinned";

		public static final String MUTED = "muted";

		public static final String JSON_DATA = "jsonData";

		public static final String LAST_MESSAGE_CREATED = "lastMessageCreated";

		public static final String LAST_UPDATE = "lastUpdate";

		public static final String LAST_MESSAGE_ID = "lastMessageId";

		public static final String ROOM_ID = "roomId";

		/**
		 * Both Migration7 and Migration8 can add this column; Migration8 checks for it first.
		 */
		public static final String NAME = "name";

		public static final String CHAT_TYPE = "chatType";

		public static final String COLUMN_EXTERNAL_ID = "_id";

		public static final String COLUMN_ID = "id";

	}

	public static class CallLog {

		public static final String TABLE_NAME = "CallLogJsonDB";

		public static final String JSON_DATA = "jsonUserData";

		public static final String CALL_TYPE = "callType";

		public static final String CALL_STATUS = "callStatus";

		public static final String CALL_DURATION = "callDuration";

		public static final String TIME_OF_CALL = "timeOfCall";

		public static final String IS_ME_INITIATOR = "isMeInitiator";

		public static final String IS_NEW_MISSED_CALL = "isNewMissedCall";

		public static final String COLUMN_EXTERNAL_ID = "_id";

		public static final String COLUMN_ID = "id";

	}

	public static class Status {

		public static final String TABLE_NAME = "StatusDB";

		public static final String JSON_DATA = "jsonData";

		public static final String STATUS = "status";

		public static final String CREATED = "created";

		public static final String TYPE = "type";

		public static final String USER_ID = "userID";

		/**
		 * Added by Migration13 as INTEGER with default 0.
		 */
		public static final String SEEN = "seen";

		public static final String TEXT = "text";

		public static final String FILE_ID = "fileId";

		public static final String THUMBNAIL_ID = "thumbnailId";

		public static final String FONT = "font";

		public static final String BACKGROUND_COLOR = "backgroundColor";

		public static final String LOCAL_ID = "localId";

		/**
		 * Same string as Messages.LOCAL_PATH. Migration14 imports this constant for StatusDB and
		 * adds it, together with LOCAL_THUMB_PATH, as TEXT with no default.
		 */
		public static final String LOCAL_PATH = "localPath";

		public static final String LOCAL_THUMB_PATH = "localThumbPath";

		/**
		 * Added by Migration14 as INTEGER with default 0.
		 */
		public static final String DELETED = "deleted";

		public static final String COLUMN_EXTERNAL_ID = "_id";

		public static final String COLUMN_ID = "id";

	}

}
