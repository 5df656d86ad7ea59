package com.sytedor.tbg.wjapp.player;

import android.graphics.SurfaceTexture;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A teardown step of the video output (kind 0, the only one built): detaches the frame listener
 * from the decoder SurfaceTexture before it is released, so no frame arrives during teardown.
 */
public final class SurfaceTextureReleaseStep implements Function0 {
    public final int kind;
    public final SurfaceTexture surfaceTexture;

    public SurfaceTextureReleaseStep(int kind, SurfaceTexture surfaceTexture) {
        this.kind = kind;
        this.surfaceTexture = surfaceTexture;
    }

    @Override
    public Object invoke() {
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
        }
        return Unit.INSTANCE;
    }
}
