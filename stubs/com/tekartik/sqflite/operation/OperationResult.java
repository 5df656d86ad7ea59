/*
 * Stand-in for the sqflite plugin's com.tekartik.sqflite.operation.OperationResult, written for
 * this project with only the members the app's code uses: where an operation's result or error
 * goes. The app's build carries the error callback in its shrunk two-argument form.
 */
package com.tekartik.sqflite.operation;

public interface OperationResult {
    void success(Object result);

    void error(Object error, String details);
}
