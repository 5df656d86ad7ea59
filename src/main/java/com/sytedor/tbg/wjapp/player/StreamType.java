/*
 * Lists four stream kinds as plain enum constants with no fields or methods.
 */
package com.sytedor.tbg.wjapp.player;

public enum StreamType {
    UNKNOWN,
    SMOOTH,
    DYNAMIC_ADAPTIVE,
    HTTP_LIVE
}
