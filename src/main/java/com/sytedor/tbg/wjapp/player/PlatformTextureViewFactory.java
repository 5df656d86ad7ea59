package com.sytedor.tbg.wjapp.player;

import android.content.Context;

import androidx.annotation.NonNull;
import io.flutter.plugin.common.MessageCodec;

/**
 * Flutter factory that makes a new PlatformTextureView for each platform view id. Creation
 * arguments are ignored, and the given codec is passed to the superclass.
 */
public final class PlatformTextureViewFactory extends io.flutter.plugin.platform.PlatformViewFactory {

  public PlatformTextureViewFactory(MessageCodec<Object> messenger) {
    super(messenger);
  }

  @NonNull
  @Override
  public io.flutter.plugin.platform.PlatformView create(@NonNull Context context, int id, Object args) {
    return new PlatformTextureView(context, id);
  }
}
