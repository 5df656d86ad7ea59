/*
 * Stand-in for the sqflite plugin's com.tekartik.sqflite.DatabaseTask (with the DatabaseDelegate it
 * runs on), written for this project with only the members that the app's code uses: the plugin's
 * worker and worker-pool callbacks are merged into an app class, so the stand-in is public where
 * the plugin's class is package-private.
 */
package com.tekartik.sqflite;

interface DatabaseDelegate {
    int getDatabaseId();

    boolean isInTransaction();
}

public final class DatabaseTask {
    private final DatabaseDelegate database;
    public final Runnable runnable;

    DatabaseTask(DatabaseDelegate database, Runnable runnable) {
        this.database = database;
        this.runnable = runnable;
    }

    public boolean isInTransaction() {
        return database != null && database.isInTransaction();
    }

    public Integer getDatabaseId() {
        return database != null ? database.getDatabaseId() : null;
    }
}
