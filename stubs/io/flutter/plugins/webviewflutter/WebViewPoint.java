/*
 * Stand-in for the webview_flutter_android plugin's io.flutter.plugins.webviewflutter.WebViewPoint
 * (a scroll position that PigeonApiView.getScrollPosition returns), written for this project: the
 * app's code only passes it on, so it has no members.
 */
package io.flutter.plugins.webviewflutter;

public class WebViewPoint {}
