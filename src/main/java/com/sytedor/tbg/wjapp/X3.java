/*
 * Isolated player activity whose getThemeMode always returns the string "light".
 */
package com.sytedor.tbg.wjapp;

import app.foreground.IsolatedPlayerActivity;

public final class X3 extends IsolatedPlayerActivity {
    @Override
    public final String getThemeMode() {
        return "light";
    }
}
