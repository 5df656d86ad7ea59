/*
 * Stand-in for the sqflite plugin's com.tekartik.sqflite.SqflitePlugin, written for this project
 * with only the members that the app's code uses (its delete-database runnable is merged into an
 * app class): the open/close lock, the last database id and closeDatabase (private in the plugin).
 * Nothing is opened here, so closing only closes the stand-in Database.
 */
package com.tekartik.sqflite;

public class SqflitePlugin {
    public static final Object openCloseLocker = new Object();
    public static int databaseId = 0;

    public void closeDatabase(Database database) {
        database.close();
    }
}
