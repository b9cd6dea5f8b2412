/*
 * Immutable pairing of a table with a map of mapper interfaces per system; DatabaseManager
 * registers the mapper of its detected system and fails when that lookup gives null.
 */
package com.ef.database;

import java.util.Map;

/**
 * A table of the database layer and the MyBatis mapper interface that serves it on each database
 * system.
 */
public class DatabaseTable {

    private final DatabaseModel model;

    private final Map<DatabaseSystem, Class<?>> mappers;

    /**
     * @param model   the table.
     * @param mappers the mapper interface for each database system.
     */
    public DatabaseTable(DatabaseModel model, Map<DatabaseSystem, Class<?>> mappers) {
        this.model = model;
        // The map is kept as given, not copied, so later changes by the caller show through.
        this.mappers = mappers;
    }

    /**
     * @return the table.
     */
    public DatabaseModel getModel() {
        return model;
    }

    /**
     * @param system the database system.
     * @return the mapper interface for the given system, or null if there is none.
     */
    public Class<?> getMapper(DatabaseSystem system) {
        // Null both when the system is absent from the map and when the map holds null for it.
        return mappers.get(system);
    }
}
