/*
 * Maps the MessageJsonDB model onto a SQLite table for DBFlow. Static column properties name the
 * columns for queries. The SQL strings define the table and its insert, update and delete
 * statements. The bind methods copy model fields into those statements or into ContentValues,
 * using the same column order as the SQL. loadFromCursor reads a row back into a model. The
 * autoincrement id is the key used for update, delete and existence checks, and it is written back
 * into the model after an insert.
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

public final class MessageJsonDB_Table extends ModelAdapter<MessageJsonDB> {
    /**
     * Specifies autoincrement property, which generates the identity of this model
     */
    public static final Property<Long> id = new Property<>(MessageJsonDB.class, "id");
    /**
     * Server-side message identifier kept as text, separate from the numeric row id; the creation
     * query makes it UNIQUE.
     */
    public static final Property<String> _id = new Property<>(MessageJsonDB.class, "_id");
    public static final Property<String> localId = new Property<>(MessageJsonDB.class, "localId");
    public static final Property<String> roomID = new Property<>(MessageJsonDB.class, "roomID");
    public static final Property<Long> created = new Property<>(MessageJsonDB.class, "created");
    public static final Property<Integer> type = new Property<>(MessageJsonDB.class, "type");
    public static final Property<String> jsonData = new Property<>(MessageJsonDB.class, "jsonData");
    public static final Property<String> primaryDBId = new Property<>(MessageJsonDB.class, "primaryDBId");
    public static final Property<String> localPath = new Property<>(MessageJsonDB.class, "localPath");
    public static final Property<String> localThumbPath = new Property<>(MessageJsonDB.class, "localThumbPath");
    public static final Property<Integer> status = new Property<>(MessageJsonDB.class, "status");
    public static final Property<Integer> locallyDeleted = new Property<>(MessageJsonDB.class, "locallyDeleted");
    public static final Property<String> messageText = new Property<>(MessageJsonDB.class, "messageText");
    public static final Property<Long> lastModified = new Property<>(MessageJsonDB.class, "lastModified");
    /**
     * Lists the columns in the same order as the CREATE TABLE and compiled insert statements,
     * starting with the autoincrement id.
     */
    public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, _id, localId, roomID, created, type, jsonData, primaryDBId, localPath, localThumbPath, status, locallyDeleted, messageText, lastModified};

    /**
     * The database definition is passed to the DBFlow base adapter, which uses it to reach this
     * table's database.
     */
    public MessageJsonDB_Table(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final Class<MessageJsonDB> getModelClass() {
        return MessageJsonDB.class;
    }

    /**
     * @param quoted The name to get the Property from
     * @return The property, if exists
     */
    @Override
    public final Property getProperty(String quoted) {
        // quoteIfNeeded wraps a bare name in backticks, so both "roomID" and "`roomID`" reach the
        // same case, while any other spelling or case falls to the default.
        switch (QueryBuilder.quoteIfNeeded(quoted)) {
            case "`id`":
                return id;
            case "`_id`":
                return _id;
            case "`localId`":
                return localId;
            case "`roomID`":
                return roomID;
            case "`created`":
                return created;
            case "`type`":
                return type;
            case "`jsonData`":
                return jsonData;
            case "`primaryDBId`":
                return primaryDBId;
            case "`localPath`":
                return localPath;
            case "`localThumbPath`":
                return localThumbPath;
            case "`status`":
                return status;
            case "`locallyDeleted`":
                return locallyDeleted;
            case "`messageText`":
                return messageText;
            case "`lastModified`":
                return lastModified;
            default:
                // An unknown column name is treated as a caller error, so the method never returns
                // null.
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final void updateAutoIncrement(MessageJsonDB model, Number id) {
        // Receives the row id the database generated on insert; longValue() narrows any Number
        // subtype to the model's long field.
        model.id = id.longValue();
    }

    @Override
    public final Number getAutoIncrementingId(MessageJsonDB model) {
        // Reports the model's current id; a value of 0 marks a model that has no row yet, which is
        // the case exists() checks for.
        return model.id;
    }

    @Override
    public final String getAutoIncrementingColumnName() {
        return "id";
    }

    /**
     * @return A new {@link ModelSaver} for this table.
     */
    @Override
    public final ModelSaver<MessageJsonDB> createSingleModelSaver() {
        // The autoincrement saver is what ties the id-less insert query to updateAutoIncrement, so
        // that a freshly inserted model learns its generated id.
        return new AutoIncrementModelSaver<>();
    }

    /**
     * @return The CREATE TABLE query.
     */
    @Override
    public final String getCreationQuery() {
        // Three text columns carry UNIQUE ON CONFLICT FAIL, so inserting a second row with the
        // same non-null _id, localId or primaryDBId fails that statement; SQLite still allows
        // several NULLs in such columns.
        return "CREATE TABLE IF NOT EXISTS `MessageJsonDB`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `_id` TEXT UNIQUE ON CONFLICT FAIL, `localId` TEXT UNIQUE ON CONFLICT FAIL, `roomID` TEXT, `created` INTEGER, `type` INTEGER, `jsonData` TEXT, `primaryDBId` TEXT UNIQUE ON CONFLICT FAIL, `localPath` TEXT, `localThumbPath` TEXT, `status` INTEGER, `locallyDeleted` INTEGER, `messageText` TEXT, `lastModified` INTEGER)";
    }

    /**
     * Binds every column except the autoincrement id to {@link android.content.ContentValues}.
     *
     * @param values The values to bind to. The key is the name of the column.
     * @param model  The model to convert from.
     */
    @Override
    public final void bindToInsertValues(ContentValues values, MessageJsonDB model) {
        // The keys are backtick-quoted column names, matching the form that getProperty accepts.
        values.put("`_id`", model._id);
        values.put("`localId`", model.localId);
        values.put("`roomID`", model.roomID);
        values.put("`created`", model.created);
        values.put("`type`", model.type);
        values.put("`jsonData`", model.jsonData);
        values.put("`primaryDBId`", model.primaryDBId);
        values.put("`localPath`", model.localPath);
        values.put("`localThumbPath`", model.localThumbPath);
        values.put("`status`", model.status);
        values.put("`locallyDeleted`", model.locallyDeleted);
        values.put("`messageText`", model.messageText);
        values.put("`lastModified`", model.lastModified);
    }

    @Override
    public final void bindToContentValues(ContentValues values, MessageJsonDB model) {
        // Adds the id on top of the insert values, so the full set can target an existing row.
        values.put("`id`", model.id);
        bindToInsertValues(values, model);
    }

    /**
     * Binds every column except the autoincrement id to a {@link DatabaseStatement}, starting after {@code start}.
     *
     * @param statement The statement to bind to.
     * @param model     The model to convert from.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, MessageJsonDB model, int start) {
        // Positions are offset by start: with start 0, _id binds to placeholder 1 of the 13-column
        // insert query, and lastModified binds to 13. bindStringOrNull writes SQL NULL for a null
        // string.
        statement.bindStringOrNull(start + 1, model._id);
        statement.bindStringOrNull(start + 2, model.localId);
        statement.bindStringOrNull(start + 3, model.roomID);
        // Integer fields such as type, status and locallyDeleted are also bound with bindLong,
        // which widens the int value.
        statement.bindLong(start + 4, model.created);
        statement.bindLong(start + 5, model.type);
        statement.bindStringOrNull(start + 6, model.jsonData);
        statement.bindStringOrNull(start + 7, model.primaryDBId);
        statement.bindStringOrNull(start + 8, model.localPath);
        statement.bindStringOrNull(start + 9, model.localThumbPath);
        statement.bindLong(start + 10, model.status);
        statement.bindLong(start + 11, model.locallyDeleted);
        statement.bindStringOrNull(start + 12, model.messageText);
        statement.bindLong(start + 13, model.lastModified);
    }

    @Override
    public final void bindToStatement(DatabaseStatement statement, MessageJsonDB model) {
        // The id takes placeholder 1, and passing start 1 shifts the other fields to 2 through 14.
        // This matches the 14 placeholders of the compiled insert query.
        statement.bindLong(1, model.id);
        bindToInsertStatement(statement, model, 1);
    }

    /**
     * Binds the model properties to the update statement
     *
     * @param statement The statement to bind to
     * @param model     The model to construct from.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, MessageJsonDB model) {
        // The update query has 15 placeholders: 14 SET values followed by the WHERE id. The id is
        // bound as both the first and the last value, so the row keeps its key.
        statement.bindLong(1, model.id);
        statement.bindStringOrNull(2, model._id);
        statement.bindStringOrNull(3, model.localId);
        statement.bindStringOrNull(4, model.roomID);
        statement.bindLong(5, model.created);
        statement.bindLong(6, model.type);
        statement.bindStringOrNull(7, model.jsonData);
        statement.bindStringOrNull(8, model.primaryDBId);
        statement.bindStringOrNull(9, model.localPath);
        statement.bindStringOrNull(10, model.localThumbPath);
        statement.bindLong(11, model.status);
        statement.bindLong(12, model.locallyDeleted);
        statement.bindStringOrNull(13, model.messageText);
        statement.bindLong(14, model.lastModified);
        // Fills the WHERE `id`=? placeholder; if the model's id matches no row, nothing is
        // updated.
        statement.bindLong(15, model.id);
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, MessageJsonDB model) {
        // The delete statement has a single placeholder, so only the id is needed to remove the
        // row.
        statement.bindLong(1, model.id);
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `MessageJsonDB` SET `id`=?,`_id`=?,`localId`=?,`roomID`=?,`created`=?,`type`=?,`jsonData`=?,`primaryDBId`=?,`localPath`=?,`localThumbPath`=?,`status`=?,`locallyDeleted`=?,`messageText`=?,`lastModified`=? WHERE `id`=?";
    }

    @Override
    public final String getInsertStatementQuery() {
        // Leaves the id column out so SQLite assigns it. Placeholder order must stay in step with
        // bindToInsertStatement.
        return "INSERT INTO `MessageJsonDB`(`_id`,`localId`,`roomID`,`created`,`type`,`jsonData`,`primaryDBId`,`localPath`,`localThumbPath`,`status`,`locallyDeleted`,`messageText`,`lastModified`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Includes the id column explicitly. It pairs with bindToStatement, where the id comes
        // first.
        return "INSERT INTO `MessageJsonDB`(`id`,`_id`,`localId`,`roomID`,`created`,`type`,`jsonData`,`primaryDBId`,`localPath`,`localThumbPath`,`status`,`locallyDeleted`,`messageText`,`lastModified`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getDeleteStatementQuery() {
        // Deletion is keyed only on the autoincrement id, not on the unique text columns.
        return "DELETE FROM `MessageJsonDB` WHERE `id`=?";
    }

    /**
     * @return A new, empty {@link MessageJsonDB}.
     */
    @Override
    public final MessageJsonDB newInstance() {
        // Gives an empty model, which loadFromCursor then fills in when rows are read from a
        // query.
        return new MessageJsonDB();
    }

    /**
     * Reads the corresponding {@link MessageJsonDB} from the {@link FlowCursor}.
     *
     * @param cursor The cursor to load from
     * @param model  The {@link MessageJsonDB} to load from the cursor.
     */
    @Override
    public final void loadFromCursor(FlowCursor cursor, MessageJsonDB model) {
        // The OrDefault getters look each column up by name, so a column that is absent from the
        // cursor, or NULL, gives the default value instead of an error: 0 for numbers and null for
        // strings.
        model.id = cursor.getLongOrDefault("id");
        model._id = cursor.getStringOrDefault("_id");
        model.localId = cursor.getStringOrDefault("localId");
        model.roomID = cursor.getStringOrDefault("roomID");
        model.created = cursor.getLongOrDefault("created");
        model.type = cursor.getIntOrDefault("type");
        model.jsonData = cursor.getStringOrDefault("jsonData");
        model.primaryDBId = cursor.getStringOrDefault("primaryDBId");
        model.localPath = cursor.getStringOrDefault("localPath");
        model.localThumbPath = cursor.getStringOrDefault("localThumbPath");
        model.status = cursor.getIntOrDefault("status");
        model.locallyDeleted = cursor.getIntOrDefault("locallyDeleted");
        model.messageText = cursor.getStringOrDefault("messageText");
        model.lastModified = cursor.getLongOrDefault("lastModified");
    }

    /**
     * @param model   The model to check for existence against
     * @param wrapper The database to query
     * @return True if the model has an id and currently exists in the DB, based on the query from {@link #getPrimaryConditionClause(MessageJsonDB)}.
     */
    @Override
    public final boolean exists(MessageJsonDB model, DatabaseWrapper wrapper) {
        // A model whose id is 0 or less has never been saved, so the method returns false without
        // querying. For example, with id 5 it counts rows WHERE id = 5 and returns true only when
        // such a row exists.
        return model.id > 0 && SQLite.selectCountOf()
                .from(MessageJsonDB.class).where(getPrimaryConditionClause(model))
                .hasData(wrapper);
    }

    /**
     * @return The primary key {@link OperatorGroup}
     */
    @Override
    public final OperatorGroup getPrimaryConditionClause(MessageJsonDB model) {
        // The primary condition uses only the id, so two rows with equal _id or localId values are
        // still told apart here by id alone.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(id.eq(model.id));
        return clause;
    }
}
