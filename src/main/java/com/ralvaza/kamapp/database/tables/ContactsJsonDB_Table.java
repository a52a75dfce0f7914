/*
 * Maps ContactsJsonDB objects to the ContactsJsonDB SQLite table for DBFlow. The static Property
 * fields name the columns for building queries such as those in ContactsJsonDB. The methods supply
 * the SQL text for create, insert, update and delete, bind model fields to that SQL's
 * placeholders, and fill a model back from a cursor. Every binding method must use the same column
 * order as its statement, with the auto-incremented id as the key for updates, deletes and
 * existence checks.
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
 * Each override answers one question DBFlow asks about the table. The binding indexes are only
 * correct together with the statement strings returned below.
 */
public final class ContactsJsonDB_Table extends ModelAdapter<ContactsJsonDB> {
  /**
   * Primary Key
   */
  public static final Property<Long> id = new Property<>(ContactsJsonDB.class, "id");

  public static final Property<Long> contactId = new Property<>(ContactsJsonDB.class, "contactId");

  public static final Property<String> lookupKey = new Property<>(ContactsJsonDB.class, "lookupKey");

  public static final Property<String> nameFromBook = new Property<>(ContactsJsonDB.class, "nameFromBook");

  public static final Property<String> nameFromServer = new Property<>(ContactsJsonDB.class, "nameFromServer");

  public static final Property<String> idFromServer = new Property<>(ContactsJsonDB.class, "idFromServer");

  public static final Property<String> favoritesNumbersInString = new Property<>(ContactsJsonDB.class, "favoritesNumbersInString");

  public static final Property<String> allJsonData = new Property<>(ContactsJsonDB.class, "allJsonData");

  public static final Property<Long> lastUpdatedTimestamp = new Property<>(ContactsJsonDB.class, "lastUpdatedTimestamp");

  public static final Property<Integer> statusUpdatesMuted = new Property<>(ContactsJsonDB.class, "statusUpdatesMuted");

  /**
   * Column order here matches the compiled insert statement and the binding methods.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,contactId,lookupKey,nameFromBook,nameFromServer,idFromServer,favoritesNumbersInString,allJsonData,lastUpdatedTimestamp,statusUpdatesMuted};

  public ContactsJsonDB_Table(DatabaseDefinition database) {
    super(database);
  }

  @Override
  public final Class<ContactsJsonDB> getModelClass() {
    return ContactsJsonDB.class;
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  /**
   * Omits id so that SQLite's AUTOINCREMENT assigns it. bindToContentValues adds id for writes
   * that carry an existing key.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, ContactsJsonDB model) {
    values.put("`contactId`", model.contactId);
    values.put("`lookupKey`", model.lookupKey);
    values.put("`nameFromBook`", model.nameFromBook);
    values.put("`nameFromServer`", model.nameFromServer);
    values.put("`idFromServer`", model.idFromServer);
    values.put("`favoritesNumbersInString`", model.favoritesNumbersInString);
    values.put("`allJsonData`", model.allJsonData);
    values.put("`lastUpdatedTimestamp`", model.lastUpdatedTimestamp);
    values.put("`statusUpdatesMuted`", model.statusUpdatesMuted);
  }

  @Override
  public final void bindToContentValues(ContentValues values, ContactsJsonDB model) {
    values.put("`id`", model.id);
    bindToInsertValues(values, model);
  }

  /**
   * start shifts every index. With 0 the nine values fill placeholders 1 to 9 of
   * getInsertStatementQuery, and with 1 they fill 2 to 10, after id.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, ContactsJsonDB model,
      int start) {
    statement.bindLong(1 + start, model.contactId);
    statement.bindStringOrNull(2 + start, model.lookupKey);
    statement.bindStringOrNull(3 + start, model.nameFromBook);
    statement.bindStringOrNull(4 + start, model.nameFromServer);
    statement.bindStringOrNull(5 + start, model.idFromServer);
    statement.bindStringOrNull(6 + start, model.favoritesNumbersInString);
    statement.bindStringOrNull(7 + start, model.allJsonData);
    statement.bindLong(8 + start, model.lastUpdatedTimestamp);
    statement.bindLong(9 + start, model.statusUpdatesMuted);
  }

  /**
   * Fills all ten placeholders of getCompiledStatementQuery: id at 1, then the other columns at 2
   * to 10 through the offset.
   */
  @Override
  public final void bindToStatement(DatabaseStatement statement, ContactsJsonDB model) {
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  /**
   * The statement has eleven placeholders, and id is bound twice: as the SET value at 1 and as the
   * WHERE key at 11. The row therefore keeps its id while the nine other columns at 2 to 10 are
   * overwritten.
   */
  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, ContactsJsonDB model) {
    statement.bindLong(1, model.id);
    statement.bindLong(2, model.contactId);
    statement.bindStringOrNull(3, model.lookupKey);
    statement.bindStringOrNull(4, model.nameFromBook);
    statement.bindStringOrNull(5, model.nameFromServer);
    statement.bindStringOrNull(6, model.idFromServer);
    statement.bindStringOrNull(7, model.favoritesNumbersInString);
    statement.bindStringOrNull(8, model.allJsonData);
    statement.bindLong(9, model.lastUpdatedTimestamp);
    statement.bindLong(10, model.statusUpdatesMuted);
    statement.bindLong(11, model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, ContactsJsonDB model) {
    statement.bindLong(1, model.id);
  }

  /**
   * An id of 0 or below marks a model never inserted, and the short-circuit skips the count query
   * for it.
   */
  @Override
  public final boolean exists(ContactsJsonDB model, DatabaseWrapper wrapper) {
    return model.id > 0 && SQLite.selectCountOf()
    .from(ContactsJsonDB.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(ContactsJsonDB model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  /**
   * Unlike getInsertStatementQuery, this includes id, for inserts that supply their own key;
   * bindToStatement fills it.
   */
  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `ContactsJsonDB`(`id`,`contactId`,`lookupKey`,`nameFromBook`,`nameFromServer`,`idFromServer`,`favoritesNumbersInString`,`allJsonData`,`lastUpdatedTimestamp`,`statusUpdatesMuted`) VALUES (?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // contactId is UNIQUE ON CONFLICT FAIL, so SQLite rejects an insert or update that gives a
    // second row an existing contactId. No other column besides id carries a constraint.
    return "CREATE TABLE IF NOT EXISTS `ContactsJsonDB`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `contactId` INTEGER UNIQUE ON CONFLICT FAIL, `lookupKey` TEXT, `nameFromBook` TEXT, `nameFromServer` TEXT, `idFromServer` TEXT, `favoritesNumbersInString` TEXT, `allJsonData` TEXT, `lastUpdatedTimestamp` INTEGER, `statusUpdatesMuted` INTEGER)";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `ContactsJsonDB`(`contactId`,`lookupKey`,`nameFromBook`,`nameFromServer`,`idFromServer`,`favoritesNumbersInString`,`allJsonData`,`lastUpdatedTimestamp`,`statusUpdatesMuted`) VALUES (?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `ContactsJsonDB` SET `id`=?,`contactId`=?,`lookupKey`=?,`nameFromBook`=?,`nameFromServer`=?,`idFromServer`=?,`favoritesNumbersInString`=?,`allJsonData`=?,`lastUpdatedTimestamp`=?,`statusUpdatesMuted`=? WHERE `id`=?";
  }

  /**
   * Deletes by key alone. bindToDeleteStatement binds model.id as the single placeholder.
   */
  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `ContactsJsonDB` WHERE `id`=?";
  }

  @Override
  public final ContactsJsonDB newInstance() {
    return new ContactsJsonDB();
  }

  @Override
  public final String getTableName() {
    return "`ContactsJsonDB`";
  }

  /**
   * Writes the id SQLite assigned back into the model. Later updates and deletes bind model.id, so
   * they then reach the inserted row.
   */
  @Override
  public final void updateAutoIncrement(ContactsJsonDB model, Number id) {
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(ContactsJsonDB model) {
    return model.id;
  }

  /**
   * The auto-increment saver reads and sets the key through getAutoIncrementingId and
   * updateAutoIncrement.
   */
  @Override
  public final ModelSaver<ContactsJsonDB> createSingleModelSaver() {
    return new AutoIncrementModelSaver<ContactsJsonDB>();
  }

  /**
   * Columns are read by name, so cursor column order does not matter here. The OrDefault readers
   * fall back to a default such as 0 or null when a value is null.
   */
  @Override
  public final void loadFromCursor(FlowCursor cursor, ContactsJsonDB model) {
    model.id = cursor.getLongOrDefault("id");
    model.contactId = cursor.getLongOrDefault("contactId");
    model.lookupKey = cursor.getStringOrDefault("lookupKey");
    model.nameFromBook = cursor.getStringOrDefault("nameFromBook");
    model.nameFromServer = cursor.getStringOrDefault("nameFromServer");
    model.idFromServer = cursor.getStringOrDefault("idFromServer");
    model.favoritesNumbersInString = cursor.getStringOrDefault("favoritesNumbersInString");
    model.allJsonData = cursor.getStringOrDefault("allJsonData");
    model.lastUpdatedTimestamp = cursor.getLongOrDefault("lastUpdatedTimestamp");
    model.statusUpdatesMuted = cursor.getIntOrDefault("statusUpdatesMuted");
  }

  /**
   * The name is quoted with backticks before the switch, so "id" and "`id`" both return the id
   * property. An unknown name throws IllegalArgumentException.
   */
  @Override
  public final Property getProperty(String name) {
    final String columnName = QueryBuilder.quoteIfNeeded(name);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`contactId`": {
        return contactId;
      }
      case "`lookupKey`": {
        return lookupKey;
      }
      case "`nameFromBook`": {
        return nameFromBook;
      }
      case "`nameFromServer`": {
        return nameFromServer;
      }
      case "`idFromServer`": {
        return idFromServer;
      }
      case "`favoritesNumbersInString`": {
        return favoritesNumbersInString;
      }
      case "`allJsonData`": {
        return allJsonData;
      }
      case "`lastUpdatedTimestamp`": {
        return lastUpdatedTimestamp;
      }
      case "`statusUpdatesMuted`": {
        return statusUpdatesMuted;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
