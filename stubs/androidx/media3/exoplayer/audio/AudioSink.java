/*
 * Stand-in for media3's androidx.media3.exoplayer.audio.AudioSink, written for this project
 * (media3 is not served here). The stand-in player drives no sink, so no member is called yet.
 */
package androidx.media3.exoplayer.audio;

public interface AudioSink {}
