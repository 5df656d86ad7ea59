/*
 * Stand-in for the sqflite plugin's com.tekartik.sqflite.SqlCommand, written for this project with
 * only what the app's code uses: a statement and its arguments, either of which may be null.
 */
package com.tekartik.sqflite;

import java.util.List;

public class SqlCommand {
    private final String sql;
    private final List<Object> rawArguments;

    public SqlCommand(String sql, List<Object> rawArguments) {
        this.sql = sql;
        this.rawArguments = rawArguments;
    }
}
