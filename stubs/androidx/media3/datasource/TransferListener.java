/*
 * Stand-in for media3's androidx.media3.datasource.TransferListener, written for this project:
 * only the members the app's code calls (media3 is not served here).
 */
package androidx.media3.datasource;

public interface TransferListener {
  void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork);

  void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

  void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

  void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
