/*
 * Stand-in for the video_player plugin's pigeon message codec (MessagesPigeonCodec), written for
 * this project: the app's code only builds the plugin's method codec from it. Nothing is encoded
 * here, so it is a plain StandardMessageCodec.
 */
package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.StandardMessageCodec;

public class MessagesPigeonCodec extends StandardMessageCodec {}
