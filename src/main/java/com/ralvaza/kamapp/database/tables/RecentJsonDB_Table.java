/*
 * Maps RecentJsonDB objects to and from rows of the RecentJsonDB SQLite table as a DBFlow
 * ModelAdapter. The static Property fields name each column for query building, and getProperty
 * resolves a column name back to one of them. Saving goes through an AutoIncrementModelSaver:
 * inserts bind every column except id, and updateAutoIncrement writes the key SQLite generates
 * back into the model. Updates, deletes and existence checks all match rows on id alone. The SQL
 * strings and the bind methods must list columns in the same order, because values are bound by
 * position.
 */
package com.ralvaza.kamapp.database.tables;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * Each override returns fixed per-table values or copies fields one by one, so adding a column
 * means touching every query string, bind method and loadFromCursor.
 */
public final class RecentJsonDB_Table extends ModelAdapter<RecentJsonDB> {
  /**
   * Primary Key
   */
  public static final Property<Long> id = new Property<>(RecentJsonDB.class, "id");

  /**
   * Declared UNIQUE ON CONFLICT FAIL in the creation query, so a second row with the same _id
   * makes the insert fail rather than replacing the first.
   */
  public static final Property<String> _id = new Property<>(RecentJsonDB.class, "_id");

  public static final Property<String> chatId = new Property<>(RecentJsonDB.class, "chatId");

  public static final Property<Long> lastUpdate = new Property<>(RecentJsonDB.class, "lastUpdate");

  public static final Property<String> jsonData = new Property<>(RecentJsonDB.class, "jsonData");

  public static final Property<String> roomId = new Property<>(RecentJsonDB.class, "roomId");

  public static final Property<String> lastMessageId = new Property<>(RecentJsonDB.class, "lastMessageId");

  public static final Property<Long> lastMessageCreated = new Property<>(RecentJsonDB.class, "lastMessageCreated");

  public static final Property<Integer> chatType = new Property<>(RecentJsonDB.class, "chatType");

  public static final Property<Long> archivedTimestamp = new Property<>(RecentJsonDB.class, "archivedTimestamp");

  public static final Property<Integer> pinned = new Property<>(RecentJsonDB.class, "pinned");

  public static final Property<String> name = new Property<>(RecentJsonDB.class, "name");

  /**
   * Kept in table column order, matching the creation and compiled insert queries.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,_id,chatId,lastUpdate,jsonData,roomId,lastMessageId,lastMessageCreated,chatType,archivedTimestamp,pinned,name};

  public RecentJsonDB_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<RecentJsonDB> getModelClass() {
    return RecentJsonDB.class;
  }

  @Override
  public final RecentJsonDB newInstance() {
    return new RecentJsonDB();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Wraps the name in backticks unless it already has them, so "chatId" and "`chatId`" both
    // reach the same case below.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`":
        return id;
      case "`_id`":
        return _id;
      case "`chatId`":
        return chatId;
      case "`lastUpdate`":
        return lastUpdate;
      case "`jsonData`":
        return jsonData;
      case "`roomId`":
        return roomId;
      case "`lastMessageId`":
        return lastMessageId;
      case "`lastMessageCreated`":
        return lastMessageCreated;
      case "`chatType`":
        return chatType;
      case "`archivedTimestamp`":
        return archivedTimestamp;
      case "`pinned`":
        return pinned;
      case "`name`":
        return name;
      default:
        // Unknown names throw instead of returning null, so callers never receive a missing
        // property.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(RecentJsonDB model, Number id) {
    // Narrows whatever Number the saver supplies to the long primary key.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(RecentJsonDB model) {
    // Zero here means the model has not been inserted yet, which exists relies on.
    return model.id;
  }

  @Override
  public final ModelSaver<RecentJsonDB> createSingleModelSaver() {
    return new AutoIncrementModelSaver<>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final String getCreationQuery() {
    // AUTOINCREMENT on id means SQLite assigns the key whenever the insert leaves id out.
    return "CREATE TABLE IF NOT EXISTS `RecentJsonDB`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `_id` TEXT UNIQUE ON CONFLICT FAIL, `chatId` TEXT, `lastUpdate` INTEGER, `jsonData` TEXT, `roomId` TEXT, `lastMessageId` TEXT, `lastMessageCreated` INTEGER, `chatType` INTEGER, `archivedTimestamp` INTEGER, `pinned` INTEGER, `name` TEXT)";
  }

  @Override
  public final String getInsertStatementQuery() {
    // Omits id so SQLite generates it; its 11 placeholders are filled by bindToInsertStatement
    // with start 0.
    return "INSERT INTO `RecentJsonDB`(`_id`,`chatId`,`lastUpdate`,`jsonData`,`roomId`,`lastMessageId`,`lastMessageCreated`,`chatType`,`archivedTimestamp`,`pinned`,`name`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Same insert with id included first, giving 12 placeholders that bindToStatement fills.
    return "INSERT INTO `RecentJsonDB`(`id`,`_id`,`chatId`,`lastUpdate`,`jsonData`,`roomId`,`lastMessageId`,`lastMessageCreated`,`chatType`,`archivedTimestamp`,`pinned`,`name`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `RecentJsonDB` SET `id`=?,`_id`=?,`chatId`=?,`lastUpdate`=?,`jsonData`=?,`roomId`=?,`lastMessageId`=?,`lastMessageCreated`=?,`chatType`=?,`archivedTimestamp`=?,`pinned`=?,`name`=? WHERE `id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `RecentJsonDB` WHERE `id`=?";
  }

  @Override
  public final String getTableName() {
    return "`RecentJsonDB`";
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement,
      RecentJsonDB model, int start) {
    // Positions are offset by start. With start 0, _id binds to 1 and name to 11; with start 1,
    // they shift to 2 and 12, after id at 1.
    statement.bindStringOrNull(start + 1 , model._id);
    statement.bindStringOrNull(start + 2 , model.chatId);
    // Numeric fields are always bound as integers, while string fields use bindStringOrNull so a
    // null field becomes SQL NULL.
    statement.bindLong(start + 3 , model.lastUpdate);
    statement.bindStringOrNull(start + 4 , model.jsonData);
    statement.bindStringOrNull(start + 5 , model.roomId);
    statement.bindStringOrNull(start + 6 , model.lastMessageId);
    statement.bindLong(start + 7 , model.lastMessageCreated);
    statement.bindLong(start + 8 , model.chatType);
    statement.bindLong(start + 9 , model.archivedTimestamp);
    statement.bindLong(start + 10 , model.pinned);
    statement.bindStringOrNull(start + 11 , model.name);
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues,
      RecentJsonDB model) {
    // Keys are backtick-quoted column names, the same quoted form getProperty matches.
    contentValues.put("`id`", model.id);
    // Adds id first and then reuses the insert values, so bindToInsertValues alone never carries
    // id.
    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToInsertValues(ContentValues values, RecentJsonDB model) {
    values.put("`_id`", model._id);
    values.put("`chatId`", model.chatId);
    values.put("`lastUpdate`", model.lastUpdate);
    values.put("`jsonData`", model.jsonData);
    values.put("`roomId`", model.roomId);
    values.put("`lastMessageId`", model.lastMessageId);
    values.put("`lastMessageCreated`", model.lastMessageCreated);
    values.put("`chatType`", model.chatType);
    values.put("`archivedTimestamp`", model.archivedTimestamp);
    values.put("`pinned`", model.pinned);
    values.put("`name`", model.name);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, RecentJsonDB model) {
    // id takes placeholder 1 of the compiled query; passing start 1 below shifts the other eleven
    // columns to 2 through 12.
    statement.bindLong(1 , model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement,
      RecentJsonDB model) {
    // The first 12 placeholders are the SET values in table order, including id, so the row's id
    // is rewritten with its current value.
    statement.bindLong(1 , model.id);
    statement.bindStringOrNull(2 , model._id);
    statement.bindStringOrNull(3 , model.chatId);
    statement.bindLong(4 , model.lastUpdate);
    statement.bindStringOrNull(5 , model.jsonData);
    statement.bindStringOrNull(6 , model.roomId);
    statement.bindStringOrNull(7 , model.lastMessageId);
    statement.bindLong(8 , model.lastMessageCreated);
    statement.bindLong(9 , model.chatType);
    statement.bindLong(10 , model.archivedTimestamp);
    statement.bindLong(11 , model.pinned);
    statement.bindStringOrNull(12 , model.name);
    // Placeholder 13 is the WHERE id, selecting the row to update.
    statement.bindLong(13 , model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement,
      RecentJsonDB model) {
    // Deletion matches on the primary key only, so other columns of the model are ignored.
    statement.bindLong(1 , model.id);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, RecentJsonDB model) {
    // The OrDefault getters return zero for numbers and null for strings when the column is absent
    // from the cursor or holds NULL.
    model.id = cursor.getLongOrDefault("id");
    model._id = cursor.getStringOrDefault("_id");
    model.chatId = cursor.getStringOrDefault("chatId");
    model.lastUpdate = cursor.getLongOrDefault("lastUpdate");
    model.jsonData = cursor.getStringOrDefault("jsonData");
    model.roomId = cursor.getStringOrDefault("roomId");
    model.lastMessageId = cursor.getStringOrDefault("lastMessageId");
    model.lastMessageCreated = cursor.getLongOrDefault("lastMessageCreated");
    model.chatType = cursor.getIntOrDefault("chatType");
    model.archivedTimestamp = cursor.getLongOrDefault("archivedTimestamp");
    model.pinned = cursor.getIntOrDefault("pinned");
    model.name = cursor.getStringOrDefault("name");
  }

  @Override
  public final boolean exists(RecentJsonDB model, DatabaseWrapper wrapper) {
    // A model with id 0 or less counts as absent without a query. Otherwise the method runs SELECT
    // COUNT for rows with that id, and hasData is true when the count is above zero.
    return model.id > 0 && SQLite.selectCountOf()
    .from(RecentJsonDB.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(RecentJsonDB model) {
    OperatorGroup clause = OperatorGroup.clause();
    // The primary condition is just id equal to the model's id. exists uses it to find the row.
    clause.and(id.eq(model.id));
    return clause;
  }
}
