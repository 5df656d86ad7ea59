/*
 * Stand-in for the webview_flutter_android plugin's pigeon enum
 * io.flutter.plugins.webviewflutter.WindowInsetsType, written for this project: the app's code only
 * passes it on, so it names no constants.
 */
package io.flutter.plugins.webviewflutter;

public enum WindowInsetsType {}
