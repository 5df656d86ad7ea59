/*
 * Stand-in for the Flutter embedding's io.flutter.plugin.common.MessageCodec, written for this
 * project. Nothing is encoded to bytes here, so a codec is only a marker that channels carry.
 */
package io.flutter.plugin.common;

public interface MessageCodec<T> {}
