/*
 * Stand-in for the webview_flutter_android plugin's pigeon-generated
 * io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonInstanceManagerApi, written for this
 * project with only the members that the app's code uses: the messenger it was made with and the
 * companion's codec.
 */
package io.flutter.plugins.webviewflutter;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;

public class AndroidWebkitLibraryPigeonInstanceManagerApi {
  public static final Companion Companion = new Companion();

  private final BinaryMessenger binaryMessenger;

  public AndroidWebkitLibraryPigeonInstanceManagerApi(BinaryMessenger binaryMessenger) {
    this.binaryMessenger = binaryMessenger;
  }

  public BinaryMessenger getBinaryMessenger() {
    return binaryMessenger;
  }

  public static final class Companion {
    private MessageCodec<Object> codec;

    private Companion() {}

    /** Made on first use and shared after that. */
    public synchronized MessageCodec<Object> getCodec() {
      if (codec == null) {
        codec = new AndroidWebkitLibraryPigeonCodec();
      }
      return codec;
    }
  }
}
