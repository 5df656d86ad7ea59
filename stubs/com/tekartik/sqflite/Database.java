/*
 * Stand-in for the sqflite plugin's com.tekartik.sqflite.Database, written for this project with
 * only the members that the app's code uses. No SQLite database is opened here.
 */
package com.tekartik.sqflite;

public class Database {
    private int transactionDepth;

    public synchronized boolean isInTransaction() {
        return transactionDepth > 0;
    }

    public void close() {
    }
}
