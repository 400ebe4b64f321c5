/*
 * Defines the requisutes table as an enum of its column names and SQLite types, WHERE clause
 * strings built from those names, and createTable, which turns the enum into one CREATE TABLE
 * statement. Clauses and schema read the same getName() values, so renaming a column in the enum
 * changes both. Columns are written in enum order, so getIndex() matches each column's position in
 * the table.
 */
package ru.lanmeno.shtrafy.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * SQL operations for {@code requisutes} table.
 */
public final class RequisitesTable {

    public static final String TABLE_NAME = "requisutes";
    public static final String WHERE_ID = Columns._ID.getName() + " = ?";
    public static final String WHERE_ID_IN = Columns._ID.getName() + " IN (?)";
    public static final String WHERE_USER_ID = Columns.USER_ID.getName() + " = ?";
    public static final String WHERE_USER_ID_IN = Columns.USER_ID.getName() + " IN (?)";
    /**
     * Rows whose user_id is NULL match neither this clause nor WHERE_USER_ID, because any
     * comparison with NULL yields NULL in SQL.
     */
    public static final String WHERE_USER_ID_NOT_EQUALS = Columns.USER_ID.getName() + " <> ?";
    public static final String WHERE_REQUISITE_ID = Columns.REQUISITE_ID.getName() + " = ?";
    public static final String WHERE_REQUISITE_ID_IN = Columns.REQUISITE_ID.getName() + " IN (?)";
    /**
     * The reqs_id list replaces the first "?", as in the other IN queries; user_id is bound. Rows
     * with a NULL reqs_id never satisfy NOT IN, because the comparison yields NULL.
     */
    public static final String WHERE_REQUISITE_ID_NOT_IN_AND_USER_ID =
            Columns.REQUISITE_ID.getName() + " NOT IN (?) AND "
                    + Columns.USER_ID.getName() + " = ?";

    /**
     * Requisite-related columns.
     */
    public enum Columns implements ColumnMetadata {
        _ID(BaseColumns._ID, "integer PRIMARY KEY AUTOINCREMENT"),
        /**
         * UNIQUE makes SQLite reject a second row with an equal reqs_id, but several rows may
         * still hold NULL there.
         */
        REQUISITE_ID("reqs_id", "integer UNIQUE"),
        REGION_ID("region_id", "text"),
        /**
         * Queries must use getName(), whose value is "auto_numer", not the constant's name.
         */
        AUTO_NUMBER("auto_numer", "text"),
        DRIVER_LICENSE("driver_license", "text"),
        REGISTRATION_LICENSE("registration_license", "text"),
        REGISTRATION_FULL_LICENSE("registration_full_license", "text"),
        OKATO("okato", "text"),
        FIO("fio", "text"),
        USER_ID("user_id", "integer"),
        /**
         * The flag is stored in the "checked" column; as the last constant it has ordinal 10 and
         * is the eleventh of eleven columns.
         */
        WAS_CHECKED("checked", "integer");

        private final String mName;
        private final String mType;

        Columns(String name, String type) {
            mName = name;
            mType = type;
        }

        @Override
        public int getIndex() {
            // This works as a column index only while the constant order matches the column order
            // in createTable; inserting a constant in the middle shifts every later index by one.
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

    private RequisitesTable() {
    }

    public static void createTable(SQLiteDatabase db) {
        // Without IF NOT EXISTS, execSQL throws SQLException if the table already exists. The
        // getName() and getType() calls split across lines join into the same "name type, " pieces
        // as the others.
        final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                // Requisite columns
                + Columns._ID.getName() + " " + Columns._ID.getType() + ", "
                + Columns.REQUISITE_ID.getName() + " " + Columns.REQUISITE_ID.getType() + ", "
                + Columns.REGION_ID.getName() + " " + Columns.REGION_ID.getType() + ", "
                + Columns.AUTO_NUMBER.getName() + " " + Columns.AUTO_NUMBER.getType() + ", "
                + Columns.DRIVER_LICENSE.getName() + " " + Columns.DRIVER_LICENSE.getType() + ", "
                + Columns.REGISTRATION_LICENSE.getName() + " " + Columns.REGISTRATION_LICENSE
                .getType() + ", "
                + Columns.REGISTRATION_FULL_LICENSE.getName() + " " + Columns
                .REGISTRATION_FULL_LICENSE.getType() + ", "
                + Columns.OKATO.getName() + " " + Columns.OKATO.getType() + ", "
                + Columns.FIO.getName() + " " + Columns.FIO.getType() + ", "
                + Columns.USER_ID.getName() + " " + Columns.USER_ID.getType() + ", "
                + Columns.WAS_CHECKED.getName() + " " + Columns.WAS_CHECKED.getType() + ");";

        db.execSQL(SQL_CREATE_TABLE);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Empty stub
    }
}
