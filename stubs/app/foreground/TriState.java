package app.foreground;

/**
 * The three-constant enum whose ordinal table EnumSwitchMap builds (and drops). It is library code
 * that the build merged in; which enum it was is not known, so only its constants' count is here.
 */
public enum TriState {
    FIRST, SECOND, THIRD
}
