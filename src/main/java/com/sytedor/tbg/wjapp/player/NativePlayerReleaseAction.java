package com.sytedor.tbg.wjapp.player;

import android.opengl.EGL14;
import android.opengl.GLES20;
import x2.m_2;

public final class NativePlayerReleaseAction implements w2.Function0 {
    // Selects the release step: 0 makes the pbuffer current, 1 releases the surfaces, otherwise deletes the program.
    public final int kind;
    public final ExoPlayerVideoOutput player;
    public final m_2 holder;

    public NativePlayerReleaseAction(ExoPlayerVideoOutput player, m_2 holder, int kind) {
        this.kind = kind;
        this.player = player;
        this.holder = holder;
    }

    /**
     * Builds the make-current step, kind 0.
     */
    public NativePlayerReleaseAction(m_2 holder, ExoPlayerVideoOutput player) {
        this.kind = 0;
        this.holder = holder;
        this.player = player;
    }

    @Override
    public final Object invoke() {
        boolean madeCurrent;
        ExoPlayerVideoOutput player = this.player;
        m_2 holder = this.holder;
        switch (this.kind) {
            case 0:
                // The pbuffer is made current only when both it and the EGL context exist.
                // Otherwise false is recorded, so the later program delete is skipped.
                if (!x2.Intrinsics.areEqual(player.pbufferSurface, EGL14.EGL_NO_SURFACE) && !x2.Intrinsics.areEqual(player.eglContext, EGL14.EGL_NO_CONTEXT)) {
                    madeCurrent = player.makeCurrent(player.pbufferSurface);
                } else {
                    madeCurrent = false;
                }
                holder.a = madeCurrent;
                break;
            case 1:
                player.releaseSurfaces("routerRelease", (Boolean) holder.a);
                break;
            default:
                int i = player.shaderProgram;
                // glDeleteProgram needs a current context. Without a program or a current context
                // this is skipped, and zeroing shaderProgram makes a repeat run do nothing.
                if (i != 0 && holder.a) {
                    GLES20.glDeleteProgram(i);
                    player.countEglCall();
                    player.shaderProgram = 0;
                }
                break;
        }
        return k2.Unit.INSTANCE;
    }
}
