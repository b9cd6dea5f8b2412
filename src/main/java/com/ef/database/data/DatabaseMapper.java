package com.ef.database.data;

/**
 * Interface for defining methods to manage database operations such as creating, deleting,
 * and emptying database tables and their indexes.
 */
public interface DatabaseMapper {

    /**
     * Creates the necessary database tables.
     * This method should handle the creation of the required schema or structure in the database.
     * - This can involve executing SQL statements to create tables or modifying an existing schema.
     * - Implementations should ensure this operation is performed safely, minimizing potential
     *   database conflicts, such as duplicate table creation.
     */
    void createTable();

    /**
     * Creates indexes for the tables managed by this mapper, if any.
     * This method is useful for optimizing query performance by ensuring that appropriate
     * indexes are in place.
     * - Indexes should only be created if they do not already exist in the database.
     * - This operation can significantly impact database performance; implementations should ensure it is executed efficiently.
     */
    void createTableIndexes();

    /**
     * Empties the database table, removing all data but retaining the table structure.
     * This method is typically used when the table data needs to be reset without altering
     * the schema or structure of the table.
     * - The implementation should execute the appropriate SQL query to delete all rows in the table.
     * - Ensure that this operation is carried out in a transaction if multiple databases are involved.
     */
    void emptyTable();

    /**
     * Deletes the database table entirely.
     * This method removes the table and all of its data from the database.
     * The database schema no longer contains this table and all its metadata.
     * - The implementation should execute the appropriate SQL statement to delete the table.
     * - Ensure that this operation is carried out with caution, as it is irreversible.
     */
    void deleteTable();
}
