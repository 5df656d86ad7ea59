/*
 * Serves a TextureView as a Flutter platform view and hands its Surface to the current native
 * player core, keyed by "flutter:" plus the view id. The Surface is made and attached when the
 * texture becomes available. Each resize reattaches it and posts two delayed ViewportTask runs.
 * Destruction and dispose detach it from the core before releasing it. generation grows on every
 * resize, destroy and dispose, and a resize passes its new value to both tasks.
 */
package com.sytedor.tbg.wjapp.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import app.foreground.ViewportTask;

/**
 * TextureView-based Flutter platform view with resize-safe surface handling.
 */
public final class PlatformTextureView implements io.flutter.plugin.platform.PlatformView, TextureView.SurfaceTextureListener {

  public final TextureView textureView;
  public final String viewKey;
  public int generation = 0;
  public Surface surface;

  public PlatformTextureView(Context context, int id) {
    this.textureView = new TextureView(context);
    this.viewKey = "flutter:" + id;
    textureView.setSurfaceTextureListener(this);
    textureView.setOpaque(true);
  }

  public void configureTexture(SurfaceTexture texture, int width, int height) {
    // A size below 1 is raised to 1, so a 0x0 texture gets a 1x1 buffer.
    int safeWidth = width < 1 ? 1 : width;
    int safeHeight = height < 1 ? 1 : height;
    texture.setDefaultBufferSize(safeWidth, safeHeight);
    // View geometry is read here, but the values are not used.
    textureView.getWidth();
    textureView.getHeight();
    textureView.getScaleX();
    textureView.getScaleY();
  }

  @Override
  @NonNull
  public View getView() {
    return textureView;
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface_texture, int width, int height) {
    configureTexture(surface_texture, width, height);
    surface = new Surface(surface_texture);
    var core = NativePlayerCoreHolder.INSTANCE.current();
    // With no core yet, the Surface is kept but not attached. A later resize attaches it if a core
    // exists by then.
    if (core == null) return;
    core.attachSurface(width, height, surface, viewKey);
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface_texture, int width, int height) {
    configureTexture(surface_texture, width, height);
    Surface current = surface;
    if (current == null) return;
    var core = NativePlayerCoreHolder.INSTANCE.current();
    if (core != null) {
      core.attachSurface(width, height, current, viewKey);
    }
    int g = ++generation;
    // Both tasks get the same generation g, the Surface and size of this resize, and their own
    // delay of 32 or 120 ms.
    textureView.postDelayed(new ViewportTask(this, g, current, width,
        height, surface_texture, 32L), 32L);
    textureView.postDelayed(new ViewportTask(this, g, current, width,
        height, surface_texture, 120L), 120L);
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface_texture) {
    generation++;
    {
      if (null != surface) {
        var surface = this.surface;
        var core = NativePlayerCoreHolder.INSTANCE.current();
        if (surface != null && core != null) {
          // The core is told first, while the Surface has not yet been released.
          core.releaseSurface(
              surface,
              viewKey,
              "surfaceDestroyed"
          );
        }
      }
      if (null != surface) {
        surface.release();
      }
    }
    surface = null;
    // Returning true lets the TextureView release the SurfaceTexture itself.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface_texture) {
  }

  @Override
  public void dispose() {
    generation++;
    if (surface != null) {
      var surface = this.surface;
      var core = NativePlayerCoreHolder.INSTANCE.current();
      if (core != null) {
        core.releaseSurface(
            surface,
            viewKey,
            "dispose"
        );
      }
    }

        // Removing the listener stops further texture callbacks from reaching this object after
        // dispose.
        textureView.setSurfaceTextureListener(null);
        if (surface != null) surface.release();
        surface = null;
  }
}
