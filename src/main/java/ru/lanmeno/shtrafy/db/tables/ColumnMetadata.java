package ru.lanmeno.shtrafy.db.tables;

/**
 * Interface for table's column metadata: index in a table, name and type.
 */
public interface ColumnMetadata {

    /**
     * Zero-based position; every shown implementation returns the enum ordinal.
     */
    public int getIndex();

    public String getName();

    public String getType();
}
