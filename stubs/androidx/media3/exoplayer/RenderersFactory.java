/*
 * Stand-in for media3's androidx.media3.exoplayer.RenderersFactory, written for this project
 * (media3 is not served here). The stand-in player renders nothing, so it calls no member.
 */
package androidx.media3.exoplayer;

public interface RenderersFactory {}
