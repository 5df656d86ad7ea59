/*
 * Stand-in for the sqflite plugin's com.tekartik.sqflite.DatabaseWorker, written for this project
 * with only the members that the app's code uses (its work runnable is merged into an app class,
 * so the stand-in is public and shows the fields the plugin keeps private).
 */
package com.tekartik.sqflite;

public class DatabaseWorker {
    public Runnable onIdle;
    public DatabaseTask lastTask;
}
