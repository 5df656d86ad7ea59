/*
 * Performs one step of releasing an ExoPlayerVideoOutput's GL resources as a Kotlin Function0,
 * with a shared BooleanRef carrying whether the pbuffer surface was made current. Kind 0 writes
 * that flag, kind 1 hands it to releaseSurfaces, and the remaining kind deletes the shader program
 * only when the flag is true, so the later kinds act on whatever kind 0 last stored.
 */
package com.sytedor.tbg.wjapp.player;

import android.opengl.EGL14;
import android.opengl.GLES20;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class NativePlayerReleaseAction implements Function0 {
    // Selects the release step: 0 makes the pbuffer current, 1 releases the surfaces, otherwise deletes the program.
    public final int kind;
    public final ExoPlayerVideoOutput player;
    /**
     * Written only by kind 0 and read by the other kinds.
     */
    public final BooleanRef holder;

    public NativePlayerReleaseAction(ExoPlayerVideoOutput player, BooleanRef holder, int kind) {
        this.kind = kind;
        this.player = player;
        this.holder = holder;
    }

    public NativePlayerReleaseAction(BooleanRef holder, ExoPlayerVideoOutput player) {
        this.kind = 0;
        this.holder = holder;
        this.player = player;
    }

    @Override
    public final Object invoke() {
        boolean madeCurrent;
        ExoPlayerVideoOutput player = this.player;
        BooleanRef holder = this.holder;
        switch (this.kind) {
            case 0:
                // Either EGL sentinel means there is nothing to make current, so false is recorded
                // and the program delete is skipped later.
                if (!Intrinsics.areEqual(player.pbufferSurface, EGL14.EGL_NO_SURFACE) && !Intrinsics.areEqual(player.eglContext, EGL14.EGL_NO_CONTEXT)) {
                    madeCurrent = player.makeCurrent(player.pbufferSurface);
                } else {
                    madeCurrent = false;
                }
                holder.element = madeCurrent;
                break;
            case 1:
                player.releaseSurfaces("routerRelease", (Boolean) holder.element);
                break;
            default:
                int i = player.shaderProgram;
                if (i != 0 && holder.element) {
                    GLES20.glDeleteProgram(i);
                    player.countEglCall();
                    player.shaderProgram = 0;
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
