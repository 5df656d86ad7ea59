package com.sytedor.tbg.wjapp.player;

/** Marker interface for player backends. */
public interface PlayerBackendMarker {}
