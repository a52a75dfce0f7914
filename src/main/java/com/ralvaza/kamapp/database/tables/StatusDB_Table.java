/*
 * Maps StatusDB objects to and from the SQLite table `StatusDB` for the DBFlow library, which
 * calls these overrides when a status row is inserted, updated, deleted, read or checked for
 * existence. Each column has a static Property used to build typed queries. The same seventeen
 * columns appear in the same order in the property array, the SQL strings and the bind and load
 * methods, so adding or renaming a column means changing all of them together. Rows are keyed by
 * the auto-incremented `id`: new objects are inserted without it and then receive the id the
 * database generated.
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

public final class StatusDB_Table extends ModelAdapter<StatusDB> {
    /**
     * Primary key column whose value SQLite assigns through AUTOINCREMENT; exists treats any id of
     * 0 or less as a row that has not been saved.
     */
    public static final Property<Long> id = new Property(StatusDB.class, "id");

    public static final Property<String> _id = new Property(StatusDB.class, "_id");

    public static final Property<String> localId = new Property(StatusDB.class, "localId");

    public static final Property<Integer> type = new Property(StatusDB.class, "type");

    public static final Property<Integer> status = new Property(StatusDB.class, "status");

    public static final Property<Long> created = new Property(StatusDB.class, "created");

    /**
     * The column is spelled `userID`, but the model field it is read from and written to is named
     * userId; the SQL strings and cursor lookups below use the column spelling and the Java code
     * uses the field spelling.
     */
    public static final Property<String> userID = new Property(StatusDB.class, "userID");

    public static final Property<String> fileId = new Property(StatusDB.class, "fileId");

    public static final Property<String> thumbnailId = new Property(StatusDB.class, "thumbnailId");

    public static final Property<String> localPath = new Property(StatusDB.class, "localPath");

    public static final Property<String> localThumbPath = new Property(StatusDB.class, "localThumbPath");

    public static final Property<String> text = new Property(StatusDB.class, "text");

    public static final Property<Integer> backgroundColor = new Property(StatusDB.class, "backgroundColor");

    public static final Property<Integer> font = new Property(StatusDB.class, "font");

    public static final Property<Integer> seen = new Property(StatusDB.class, "seen");

    public static final Property<Long> deleted = new Property(StatusDB.class, "deleted");

    public static final Property<String> jsonData = new Property(StatusDB.class, "jsonData");

    /**
     * Column order here matches the column list of getCompiledStatementQuery, with `id` first.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, _id, localId, type, status, created, userID, fileId, thumbnailId, localPath, localThumbPath, text, backgroundColor, font, seen, deleted, jsonData};

    public StatusDB_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<StatusDB> getModelClass() {
        return StatusDB.class;
    }

    @Override
    public final StatusDB newInstance() {
        return new StatusDB();
    }

    @Override
    public final Property getProperty(String str) {
        // Names are brought to backtick-quoted form before matching, so "seen" and "`seen`" both
        // resolve to the seen property; the switch is case-sensitive, so "userId" does not match
        // `userID` and falls through to the exception.
        String quoteIfNeeded = QueryBuilder.quoteIfNeeded(str);
        switch (quoteIfNeeded) {
            case "`id`":
                return id;
            case "`_id`":
                return _id;
            case "`localId`":
                return localId;
            case "`type`":
                return type;
            case "`status`":
                return status;
            case "`created`":
                return created;
            case "`userID`":
                return userID;
            case "`fileId`":
                return fileId;
            case "`thumbnailId`":
                return thumbnailId;
            case "`localPath`":
                return localPath;
            case "`localThumbPath`":
                return localThumbPath;
            case "`text`":
                return text;
            case "`backgroundColor`":
                return backgroundColor;
            case "`font`":
                return font;
            case "`seen`":
                return seen;
            case "`deleted`":
                return deleted;
            case "`jsonData`":
                return jsonData;
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final void updateAutoIncrement(StatusDB statusDB, Number number) {
        statusDB.id = number.longValue();
    }

    @Override
    public final Number getAutoIncrementingId(StatusDB messageDBTable) {
        return messageDBTable.id;
    }

    @Override
    public final String getAutoIncrementingColumnName() {
        return "id";
    }

    @Override
    public final String getTableName() {
        return "`StatusDB`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return this.ALL_COLUMN_PROPERTIES;
    }

    @Override
    public final void bindToInsertValues(ContentValues contentValues, StatusDB statusDB) {
        contentValues.put("`_id`", statusDB._id);
        contentValues.put("`localId`", statusDB.localId);
        contentValues.put("`type`", Integer.valueOf(statusDB.type));
        contentValues.put("`status`", Integer.valueOf(statusDB.status));
        contentValues.put("`created`", Long.valueOf(statusDB.created));
        contentValues.put("`userID`", statusDB.userId);
        contentValues.put("`fileId`", statusDB.fileId);
        contentValues.put("`thumbnailId`", statusDB.thumbnailId);
        contentValues.put("`localPath`", statusDB.localPath);
        contentValues.put("`localThumbPath`", statusDB.localThumbPath);
        contentValues.put("`text`", statusDB.text);
        contentValues.put("`backgroundColor`", Integer.valueOf(statusDB.backgroundColor));
        contentValues.put("`font`", Integer.valueOf(statusDB.font));
        contentValues.put("`seen`", Integer.valueOf(statusDB.seen));
        contentValues.put("`deleted`", Long.valueOf(statusDB.deleted));
        contentValues.put("`jsonData`", statusDB.jsonData);
    }

    @Override
    public final void bindToContentValues(ContentValues contentValues, StatusDB statusDB) {
        contentValues.put("`id`", Long.valueOf(statusDB.id));
        bindToInsertValues(contentValues, statusDB);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement databaseStatement, StatusDB statusDB, int i) {
        databaseStatement.bindStringOrNull(i + 1, statusDB._id);
        databaseStatement.bindStringOrNull(i + 2, statusDB.localId);
        databaseStatement.bindLong(i + 3, (long) statusDB.type);
        databaseStatement.bindLong(i + 4, (long) statusDB.status);
        databaseStatement.bindLong(i + 5, statusDB.created);
        databaseStatement.bindStringOrNull(i + 6, statusDB.userId);
        databaseStatement.bindStringOrNull(i + 7, statusDB.fileId);
        databaseStatement.bindStringOrNull(i + 8, statusDB.thumbnailId);
        databaseStatement.bindStringOrNull(i + 9, statusDB.localPath);
        databaseStatement.bindStringOrNull(i + 10, statusDB.localThumbPath);
        databaseStatement.bindStringOrNull(i + 11, statusDB.text);
        databaseStatement.bindLong(i + 12, (long) statusDB.backgroundColor);
        databaseStatement.bindLong(i + 13, (long) statusDB.font);
        databaseStatement.bindLong(i + 14, (long) statusDB.seen);
        databaseStatement.bindLong(i + 15, statusDB.deleted);
        databaseStatement.bindStringOrNull(i + 16, statusDB.jsonData);
    }

    @Override
    public final void bindToStatement(DatabaseStatement databaseStatement, StatusDB statusDB) {
        databaseStatement.bindLong(1, statusDB.id);
        bindToInsertStatement(databaseStatement, statusDB, 1);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement databaseStatement, StatusDB statusDB) {
        databaseStatement.bindLong(1, statusDB.id);
        databaseStatement.bindStringOrNull(2, statusDB._id);
        databaseStatement.bindStringOrNull(3, statusDB.localId);
        databaseStatement.bindLong(4, (long) statusDB.type);
        databaseStatement.bindLong(5, (long) statusDB.status);
        databaseStatement.bindLong(6, statusDB.created);
        databaseStatement.bindStringOrNull(7, statusDB.userId);
        databaseStatement.bindStringOrNull(8, statusDB.fileId);
        databaseStatement.bindStringOrNull(9, statusDB.thumbnailId);
        databaseStatement.bindStringOrNull(10, statusDB.localPath);
        databaseStatement.bindStringOrNull(11, statusDB.localThumbPath);
        databaseStatement.bindStringOrNull(12, statusDB.text);
        databaseStatement.bindLong(13, (long) statusDB.backgroundColor);
        databaseStatement.bindLong(14, (long) statusDB.font);
        databaseStatement.bindLong(15, (long) statusDB.seen);
        databaseStatement.bindLong(16, statusDB.deleted);
        databaseStatement.bindStringOrNull(17, statusDB.jsonData);
        // The key is bound a second time for `WHERE id=?`; without this bind the WHERE placeholder
        // would stay unbound.
        databaseStatement.bindLong(18, statusDB.id);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement databaseStatement, StatusDB statusDB) {
        databaseStatement.bindLong(1, statusDB.id);
    }

    @Override
    public final void loadFromCursor(FlowCursor flowCursor, StatusDB statusDB) {
        statusDB.id = flowCursor.getLongOrDefault("id");
        statusDB._id = flowCursor.getStringOrDefault("_id");
        statusDB.localId = flowCursor.getStringOrDefault("localId");
        statusDB.type = flowCursor.getIntOrDefault("type");
        statusDB.status = flowCursor.getIntOrDefault("status");
        statusDB.created = flowCursor.getLongOrDefault("created");
        statusDB.userId = flowCursor.getStringOrDefault("userID");
        statusDB.fileId = flowCursor.getStringOrDefault("fileId");
        statusDB.thumbnailId = flowCursor.getStringOrDefault("thumbnailId");
        statusDB.localPath = flowCursor.getStringOrDefault("localPath");
        statusDB.localThumbPath = flowCursor.getStringOrDefault("localThumbPath");
        statusDB.text = flowCursor.getStringOrDefault("text");
        statusDB.backgroundColor = flowCursor.getIntOrDefault("backgroundColor");
        statusDB.font = flowCursor.getIntOrDefault("font");
        statusDB.seen = flowCursor.getIntOrDefault("seen");
        statusDB.deleted = flowCursor.getLongOrDefault("deleted");
        statusDB.jsonData = flowCursor.getStringOrDefault("jsonData");
    }

    @Override
    public final boolean exists(StatusDB statusDB, DatabaseWrapper databaseWrapper) {
        // An id of 0 or less counts as never saved and returns false without running a query.
        // Otherwise a count query with the key condition decides: for example, id 42 counts rows
        // where `id` = 42 and returns true only if that row is present.
        return statusDB.id > 0 && SQLite.selectCountOf(new IProperty[0]).from(StatusDB.class).where(getPrimaryConditionClause(statusDB)).hasData(databaseWrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(StatusDB statusDB) {
        // The condition holds only the single key comparison `id` = statusDB.id, which exists uses
        // to find the row.
        OperatorGroup andAll = OperatorGroup.clause();
        andAll.and(id.eq(statusDB.id));
        return andAll;
    }

    @Override
    public final String getInsertStatementQuery() {
        // Leaves out `id` and has sixteen placeholders, so SQLite assigns the key;
        // bindToInsertStatement binds its values.
        return "INSERT INTO `StatusDB`(`_id`,`localId`,`type`,`status`,`created`,`userID`,`fileId`,`thumbnailId`,`localPath`,`localThumbPath`,`text`,`backgroundColor`,`font`,`seen`,`deleted`,`jsonData`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final ModelSaver<StatusDB> createSingleModelSaver() {
        // AutoIncrementModelSaver works with the id-less insert query and updateAutoIncrement, so
        // saved objects pick up their generated key.
        return new AutoIncrementModelSaver();
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Same as the insert query but with `id` as the first of seventeen columns, so an explicit
        // key is written; bindToStatement binds its values.
        return "INSERT INTO `StatusDB`(`id`,`_id`,`localId`,`type`,`status`,`created`,`userID`,`fileId`,`thumbnailId`,`localPath`,`localThumbPath`,`text`,`backgroundColor`,`font`,`seen`,`deleted`,`jsonData`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `StatusDB` SET `id`=?,`_id`=?,`localId`=?,`type`=?,`status`=?,`created`=?,`userID`=?,`fileId`=?,`thumbnailId`=?,`localPath`=?,`localThumbPath`=?,`text`=?,`backgroundColor`=?,`font`=?,`seen`=?,`deleted`=?,`jsonData`=? WHERE `id`=?";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `StatusDB` WHERE `id`=?";
    }

    @Override
    public final String getCreationQuery() {
        // `_id` and `localId` are UNIQUE ON CONFLICT FAIL, so writing a value that another row
        // already holds fails with a constraint error; SQLite still allows many rows with NULL in
        // a unique column. IF NOT EXISTS makes the statement harmless when the table already
        // exists.
        return "CREATE TABLE IF NOT EXISTS `StatusDB`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `_id` TEXT UNIQUE ON CONFLICT FAIL, `localId` TEXT UNIQUE ON CONFLICT FAIL, `type` INTEGER, `status` INTEGER, `created` INTEGER, `userID` TEXT, `fileId` TEXT, `thumbnailId` TEXT, `localPath` TEXT, `localThumbPath` TEXT, `text` TEXT, `backgroundColor` INTEGER, `font` INTEGER, `seen` INTEGER, `deleted` INTEGER, `jsonData` TEXT)";
    }
}
