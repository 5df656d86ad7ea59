/*
 * Stand-in for the url_launcher plugin's io.flutter.plugins.urllauncher.WebViewActivity, written
 * for this project: the app's code only finishes it (from the plugin's "close action" receiver),
 * so it is a plain Activity here.
 */
package io.flutter.plugins.urllauncher;

import android.app.Activity;

public class WebViewActivity extends Activity {}
