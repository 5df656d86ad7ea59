/*
 * Isolated player activity whose getThemeMode always returns the string "dark".
 */
package com.sytedor.tbg.wjapp;

import app.foreground.IsolatedPlayerActivity;

public final class X4 extends IsolatedPlayerActivity {
    @Override
    public final String getThemeMode() {
        return "dark";
    }
}
