/*
 * Describes the subscriptions table as an enum of column names and SQLite types, WHERE clause
 * strings made from those names, and a createTable method that emits one CREATE TABLE statement
 * from them. Every clause and the schema call getName(), so both change together when a column
 * name string changes. Columns are created in enum order, so getIndex() gives a column's position
 * in the table.
 */
package ru.lanmeno.shtrafy.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * SQL operations for {@code subscriptions} table.
 */
public final class SubscriptionsTable {

    public static final String TABLE_NAME = "subscriptions";
    public static final String WHERE_ID = Columns._ID.getName() + " = ?";
    public static final String WHERE_ID_IN = Columns._ID.getName() + " IN (?)";
    public static final String WHERE_REQUISITE_ID = Columns.REQUISITE_ID.getName() + " = ?";
    public static final String WHERE_REQUISITE_ID_IN = Columns.REQUISITE_ID
            .getName() + " IN (?)";
    /**
     * The two placeholders are bound in order: the first selection argument goes to reqs_id and
     * the second to via.
     */
    public static final String WHERE_REQUISITE_ID_AND_VIA = Columns.REQUISITE_ID.getName()
            + " = ? AND " + Columns.VIA.getName() + " = ?";

    public static final String WHERE_SUBSCRIPTION_ID = Columns.SUBSCRIPTION_ID.getName() + " = ?";
    public static final String WHERE_SUBSCRIPTION_ID_IN = Columns
            .SUBSCRIPTION_ID.getName() + " IN (?)";

    public static final String WHERE_SUBSCRIPTION_STATUS_IN = Columns
            .STATUS.getName() + " IN (?)";

    /**
     * Subscription-related columns.
     */
    public enum Columns implements ColumnMetadata {
        _ID(BaseColumns._ID, "integer PRIMARY KEY AUTOINCREMENT"),
        /**
         * UNIQUE rejects a second row with the same subscription_id, while NULL subscription_id
         * values may repeat.
         */
        SUBSCRIPTION_ID("subscription_id", "integer UNIQUE"),
        UID("uid", "integer"),
        REQUISITE_ID("reqs_id", "text"),
        VIA("via", "integer"),
        STATUS("status", "integer"),
        PURPOSE("purpose", "integer"),
        DEVICE_TOKEN("device_token", "text"),
        VALID_FROM("valid_from", "integer"),
        /**
         * This is the last of ten constants, so its ordinal and getIndex() are 9, making it the
         * tenth column.
         */
        VALID_TO("valid_to", "integer");

        private final String mName;
        private final String mType;

        Columns(String name, String type) {
            mName = name;
            mType = type;
        }

        @Override
        public int getIndex() {
            // Returns the declaration position, for example 0 for _ID and 1 for SUBSCRIPTION_ID;
            // this tracks the column position only while createTable keeps enum order.
            return this.ordinal();
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public String getType() {
            return mType;
        }
    }

    private SubscriptionsTable() {
    }

    public static void createTable(SQLiteDatabase db) {
        // CREATE TABLE has no IF NOT EXISTS, so execSQL throws SQLException when the table is
        // already there; this fits a fresh database only.
        final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                // Subscription columns
                + Columns._ID.getName() + " " + Columns._ID.getType() + ", "
                + Columns.SUBSCRIPTION_ID.getName() + " " + Columns.SUBSCRIPTION_ID
                .getType() + ", "
                + Columns.UID.getName() + " " + Columns.UID.getType() + ", "
                + Columns.REQUISITE_ID.getName() + " " + Columns.REQUISITE_ID.getType() + ", "
                + Columns.VIA.getName() + " " + Columns.VIA.getType() + ", "
                + Columns.STATUS.getName() + " " + Columns.STATUS.getType() + ", "
                + Columns.PURPOSE.getName() + " " + Columns.PURPOSE.getType() + ", "
                + Columns.DEVICE_TOKEN.getName() + " " + Columns.DEVICE_TOKEN.getType() + ", "
                + Columns.VALID_FROM.getName() + " " + Columns.VALID_FROM.getType() + ", "
                + Columns.VALID_TO.getName() + " " + Columns.VALID_TO.getType() + ");";

        db.execSQL(SQL_CREATE_TABLE);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Empty stub.
    }
}
