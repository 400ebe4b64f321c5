/*
 * Describes the fines table as an enum of column names and SQLite types, plus WHERE clause strings
 * and a createTable method that builds the table from that enum. Every clause and the schema use
 * Columns.getName(), so changing a column's name string changes both at once. createTable writes
 * the columns in enum order, which keeps getIndex() equal to each column's position in the table.
 */
package ru.lanmeno.shtrafy.db.tables;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * SQL operations for {@code fines} table.
 */
public final class FinesTable {

    public static final String TABLE_NAME = "fines";
    /**
     * Each "?" is a bind placeholder filled in order from the selection arguments; the IN variants
     * hold exactly one placeholder inside the parentheses.
     */
    public static final String WHERE_ID = Columns._ID.getName() + " = ?";
    public static final String WHERE_ID_IN = Columns._ID.getName() + " IN (?)";
    public static final String WHERE_FINE_ID = Columns.FINE_ID.getName() + " = ?";
    public static final String WHERE_FINE_ID_IN = Columns.FINE_ID.getName() + " IN (?)";
    public static final String WHERE_REQUISITE_ID = Columns.REQUISITE_ID.getName() + " = ?";
    public static final String WHERE_STATUS = Columns.STATUS.getName() + " = ?";
    public static final String WHERE_STATUS_IN = Columns.STATUS.getName() + " IN (?)";

    /**
     * Fine-related columns.
     */
    public enum Columns implements ColumnMetadata {
        /**
         * The first argument is the column name used in SQL and the second is the type text placed
         * after it in CREATE TABLE.
         */
        _ID(BaseColumns._ID, "integer PRIMARY KEY AUTOINCREMENT"),
        REQUISITE_ID("reqs_id", "text"),
        /**
         * With UNIQUE, SQLite rejects a second row with the same fine_id as a constraint conflict,
         * while NULL values do not clash with each other.
         */
        FINE_ID("fine_id", "integer UNIQUE"),
        DATE("date", "integer"),
        PAY_DATE("pay_date", "integer"),
        SUM("sum", "real"),
        STATUS("status", "integer"),
        PROTOCOL("protocol", "text"),
        ARTICLE_ID("article_id", "integer"),
        ARTICLE("article", "text"),
        HAS_RECEIPT("has_receipt", "integer"),
        OBTAINED_BY("obtained_by", "integer");

        private final String mName;
        private final String mType;

        Columns(String name, String type) {
            mName = name;
            mType = type;
        }

        @Override
        public int getIndex() {
            // The ordinal matches the column's position because createTable writes columns in
            // declaration order; for example, OBTAINED_BY has ordinal 11 and is the twelfth
            // column. Adding or reordering constants needs the same change in createTable.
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

    private FinesTable() {
    }

    public static void createTable(SQLiteDatabase db) {
        // There is no IF NOT EXISTS, so execSQL throws SQLException when the table already exists;
        // call this only on a fresh database.
        final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
                // Fine columns
                + Columns._ID.getName() + " " + Columns._ID.getType() + ", "
                + Columns.REQUISITE_ID.getName() + " " + Columns.REQUISITE_ID.getType() + ", "
                + Columns.FINE_ID.getName() + " " + Columns.FINE_ID.getType() + ", "
                + Columns.DATE.getName() + " " + Columns.DATE.getType() + ", "
                + Columns.PAY_DATE.getName() + " " + Columns.PAY_DATE.getType() + ", "
                + Columns.SUM.getName() + " " + Columns.SUM.getType() + ", "
                + Columns.STATUS.getName() + " " + Columns.STATUS.getType() + ", "
                + Columns.PROTOCOL.getName() + " " + Columns.PROTOCOL.getType() + ", "
                + Columns.ARTICLE_ID.getName() + " " + Columns.ARTICLE_ID.getType() + ", "
                + Columns.ARTICLE.getName() + " " + Columns.ARTICLE.getType() + ", "
                + Columns.HAS_RECEIPT.getName() + " " + Columns.HAS_RECEIPT.getType() + ", "
                + Columns.OBTAINED_BY.getName() + " " + Columns.OBTAINED_BY.getType() + ");";

        db.execSQL(SQL_CREATE_TABLE);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Empty stub
    }
}
