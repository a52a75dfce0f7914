/*
 * Maps CallLogJsonDB onto the SQLite table of the same name for DBFlow. It holds the column
 * properties used in typed queries and the SQL text for create, insert, update and delete. It also
 * holds the code that binds a row's fields into statements or ContentValues and reads them back
 * from a cursor. Rows are identified by the auto-increment id, while _id is a separate unique text
 * column, and booleans are stored as INTEGER 0 or 1. Each bind method must follow exactly the
 * column order of its matching SQL string. Adding a column therefore means changing the
 * properties, the array, getProperty, every bind method, loadFromCursor and the statement strings
 * together.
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

public final class CallLogJsonDB_Table extends ModelAdapter<CallLogJsonDB> {
    /**
     * Primary key
     */
    public static final Property<Long> id = new Property<>(CallLogJsonDB.class, "id");

    /**
     * Column handles such as this one are what CallLogJsonDB uses in where, orderBy and set
     * clauses.
     */
    public static final Property<String> _id = new Property<>(CallLogJsonDB.class, "_id");

    public static final Property<Long> timeOfCall = new Property<>(CallLogJsonDB.class, "timeOfCall");

    public static final Property<Integer> callStatus = new Property<>(CallLogJsonDB.class, "callStatus");

    public static final Property<Integer> callType = new Property<>(CallLogJsonDB.class, "callType");

    public static final Property<Long> callDuration = new Property<>(CallLogJsonDB.class, "callDuration");

    public static final Property<Boolean> isMeInitiator = new Property<>(CallLogJsonDB.class, "isMeInitiator");

    public static final Property<String> jsonUserData = new Property<>(CallLogJsonDB.class, "jsonUserData");

    public static final Property<Boolean> isNewMissedCall = new Property<>(CallLogJsonDB.class, "isNewMissedCall");

    /**
     * Listed in the same order as the table's columns.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = {id, _id, timeOfCall, callStatus, callType, callDuration, isMeInitiator, jsonUserData, isNewMissedCall};

    public CallLogJsonDB_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<CallLogJsonDB> getModelClass() {
        return CallLogJsonDB.class;
    }

    @Override
    public final CallLogJsonDB newInstance() {
        return new CallLogJsonDB();
    }

    @Override
    public final Property getProperty(String str) {
        // quoteIfNeeded wraps a bare name in backticks, so both "id" and "`id`" match. Any unknown
        // name throws.
        String quoteIfNeeded = QueryBuilder.quoteIfNeeded(str);
        switch (quoteIfNeeded) {
            case "`id`":
                return id;
            case "`_id`":
                return _id;
            case "`timeOfCall`":
                return timeOfCall;
            case "`callStatus`":
                return callStatus;
            case "`callType`":
                return callType;
            case "`callDuration`":
                return callDuration;
            case "`isMeInitiator`":
                return isMeInitiator;
            case "`jsonUserData`":
                return jsonUserData;
            case "`isNewMissedCall`":
                return isNewMissedCall;
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    /**
     * Receives the row id produced by an insert, so the in-memory object holds its key. Later
     * update and delete statements bind this value.
     */
    @Override
    public final void updateAutoIncrement(CallLogJsonDB callLogJsonDB, Number number) {
        callLogJsonDB.id = number.longValue();
    }

    @Override
    public final Number getAutoIncrementingId(CallLogJsonDB callLogJsonDB) {
        return callLogJsonDB.id;
    }

    @Override
    public final String getAutoIncrementingColumnName() {
        return "id";
    }

    @Override
    public final ModelSaver<CallLogJsonDB> createSingleModelSaver() {
        // This saver inserts without the id column and stores the key SQLite assigns.
        return new AutoIncrementModelSaver<>();
    }

    @Override
    public final String getTableName() {
        return "`CallLogJsonDB`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    /**
     * Leaves out id so the database chooses the key on insert.
     */
    @Override
    public final void bindToInsertValues(ContentValues contentValues, CallLogJsonDB callLogJsonDB) {
        contentValues.put("`_id`", callLogJsonDB._id);
        contentValues.put("`timeOfCall`", callLogJsonDB.timeOfCall);
        contentValues.put("`callStatus`", callLogJsonDB.callStatus);
        contentValues.put("`callType`", callLogJsonDB.callType);
        contentValues.put("`callDuration`", callLogJsonDB.callDuration);
        // SQLite has no boolean type, so flags are stored as 1 or 0.
        contentValues.put("`isMeInitiator`", callLogJsonDB.isMeInitiator ? 1 : 0);
        contentValues.put("`jsonUserData`", callLogJsonDB.jsonUserData);
        contentValues.put("`isNewMissedCall`", callLogJsonDB.isNewMissedCall ? 1 : 0);
    }

    @Override
    public final void bindToContentValues(ContentValues contentValues, CallLogJsonDB callLogJsonDB) {
        contentValues.put("`id`", callLogJsonDB.id);
        bindToInsertValues(contentValues, callLogJsonDB);
    }

    /**
     * The offset i shifts every position. With i = 0 the eight values fill ?1 to ?8 of
     * getInsertStatementQuery. bindToStatement binds id at 1 and passes i = 1, so the values fill
     * ?2 to ?9 of getCompiledStatementQuery.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement databaseStatement, CallLogJsonDB callLogJsonDB, int i) {
        databaseStatement.bindStringOrNull(i + 1, callLogJsonDB._id);
        databaseStatement.bindLong(i + 2, callLogJsonDB.timeOfCall);
        databaseStatement.bindLong(i + 3, callLogJsonDB.callStatus);
        databaseStatement.bindLong(i + 4, callLogJsonDB.callType);
        databaseStatement.bindLong(i + 5, callLogJsonDB.callDuration);
        databaseStatement.bindLong(i + 6, callLogJsonDB.isMeInitiator ? 1L : 0L);
        databaseStatement.bindStringOrNull(i + 7, callLogJsonDB.jsonUserData);
        // Written as an inverted ternary, but it gives the same 1 or 0 as isNewMissedCall ? 1 : 0.
        databaseStatement.bindLong(i + 8, !callLogJsonDB.isNewMissedCall ? 0L : 1L);
    }

    @Override
    public final void bindToStatement(DatabaseStatement databaseStatement, CallLogJsonDB callLogJsonDB) {
        databaseStatement.bindLong(1, callLogJsonDB.id);
        bindToInsertStatement(databaseStatement, callLogJsonDB, 1);
    }

    /**
     * Ten parameters. Positions 1 to 9 set every column, including id, to its current value, and
     * position 10 is the WHERE id. The row is found by its key, and the key is rewritten
     * unchanged.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement databaseStatement, CallLogJsonDB callLogJsonDB) {
        databaseStatement.bindLong(1, callLogJsonDB.id);
        databaseStatement.bindStringOrNull(2, callLogJsonDB._id);
        databaseStatement.bindLong(3, callLogJsonDB.timeOfCall);
        databaseStatement.bindLong(4, callLogJsonDB.callStatus);
        databaseStatement.bindLong(5, callLogJsonDB.callType);
        databaseStatement.bindLong(6, callLogJsonDB.callDuration);
        databaseStatement.bindLong(7, callLogJsonDB.isMeInitiator ? 1L : 0L);
        databaseStatement.bindStringOrNull(8, callLogJsonDB.jsonUserData);
        databaseStatement.bindLong(9, !callLogJsonDB.isNewMissedCall ? 0L : 1L);
        databaseStatement.bindLong(10, callLogJsonDB.id);
    }

    /**
     * Deletes by the local id only; _id plays no part.
     */
    @Override
    public final void bindToDeleteStatement(DatabaseStatement databaseStatement, CallLogJsonDB callLogJsonDB) {
        databaseStatement.bindLong(1, callLogJsonDB.id);
    }

    @Override
    public final void loadFromCursor(FlowCursor flowCursor, CallLogJsonDB callLogJsonDB) {
        // The OrDefault getters give 0 or null when a column is absent or NULL, so a partial
        // projection leaves fields at defaults instead of failing.
        callLogJsonDB.id = flowCursor.getLongOrDefault("id");
        callLogJsonDB._id = flowCursor.getStringOrDefault("_id");
        callLogJsonDB.timeOfCall = flowCursor.getLongOrDefault("timeOfCall");
        callLogJsonDB.callStatus = flowCursor.getIntOrDefault("callStatus");
        callLogJsonDB.callType = flowCursor.getIntOrDefault("callType");
        callLogJsonDB.callDuration = flowCursor.getLongOrDefault("callDuration");
        // The same default handling for booleans, done by hand: a missing column (index -1) or a
        // NULL value both give false.
        int columnIndex = flowCursor.getColumnIndex("isMeInitiator");
        if (columnIndex != -1 && !flowCursor.isNull(columnIndex)) {
            callLogJsonDB.isMeInitiator = flowCursor.getBoolean(columnIndex);
        } else {
            callLogJsonDB.isMeInitiator = false;
        }
        callLogJsonDB.jsonUserData = flowCursor.getStringOrDefault("jsonUserData");
        int columnIndex2 = flowCursor.getColumnIndex("isNewMissedCall");
        if (columnIndex2 != -1 && !flowCursor.isNull(columnIndex2)) {
            callLogJsonDB.isNewMissedCall = flowCursor.getBoolean(columnIndex2);
        } else {
            callLogJsonDB.isNewMissedCall = false;
        }
    }

    @Override
    public final boolean exists(CallLogJsonDB callLogJsonDB, DatabaseWrapper databaseWrapper) {
        // An id of 0 or less means the row was never inserted, so the count query is skipped.
        // Otherwise it checks that a row with that id is present.
        return callLogJsonDB.id > 0 && SQLite.selectCountOf().from(CallLogJsonDB.class).where(getPrimaryConditionClause(callLogJsonDB)).hasData(databaseWrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(CallLogJsonDB callLogJsonDB) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(id.eq(Long.valueOf(callLogJsonDB.id)));
        return clause;
    }

    @Override
    public final String getCreationQuery() {
        // Because of UNIQUE ON CONFLICT FAIL, inserting a second row with an existing _id aborts
        // that statement with a constraint error. saveCallLog avoids this by loading and updating
        // the existing row instead.
        return "CREATE TABLE IF NOT EXISTS `CallLogJsonDB`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `_id` TEXT UNIQUE ON CONFLICT FAIL, `timeOfCall` INTEGER, `callStatus` INTEGER, `callType` INTEGER, `callDuration` INTEGER, `isMeInitiator` INTEGER, `jsonUserData` TEXT, `isNewMissedCall` INTEGER)";
    }

    @Override
    public final String getInsertStatementQuery() {
        // Leaves out id so AUTOINCREMENT assigns it.
        return "INSERT INTO `CallLogJsonDB`(`_id`,`timeOfCall`,`callStatus`,`callType`,`callDuration`,`isMeInitiator`,`jsonUserData`,`isNewMissedCall`) VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Includes id, for inserts that carry an explicit key.
        return "INSERT INTO `CallLogJsonDB`(`id`,`_id`,`timeOfCall`,`callStatus`,`callType`,`callDuration`,`isMeInitiator`,`jsonUserData`,`isNewMissedCall`) VALUES (?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // Its ten placeholders line up with the positions bound in bindToUpdateStatement.
        return "UPDATE `CallLogJsonDB` SET `id`=?,`_id`=?,`timeOfCall`=?,`callStatus`=?,`callType`=?,`callDuration`=?,`isMeInitiator`=?,`jsonUserData`=?,`isNewMissedCall`=? WHERE `id`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `CallLogJsonDB` WHERE `id`=?";
    }
}
