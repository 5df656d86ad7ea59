package app.foreground;

/**
 * The two-constant enum whose ordinal table EnumSwitchMap keeps. It is library code that the build
 * merged in; which enum it was is not known, so only its constants' count is here.
 */
public enum DualState {
    FIRST, SECOND
}
