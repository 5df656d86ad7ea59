/*
 * Declares the Java side of a native bridge: one shared instance whose native methods bind to the
 * libraries loaded when the class initialises. Every method except n0 and n22 takes a long handle
 * as its first argument. Callers keep such a handle (the player's nativeHandle, for example) and
 * pass it back on each call.
 */
package com.sytedor.tbg.wjapp.player;

import android.view.Surface;

final class NativeMpvBridgeNative {
    /**
     * Callers reach the native methods through this shared instance.
     */
    public static final NativeMpvBridgeNative INSTANCE = new NativeMpvBridgeNative();

    static {
        // The two libraries load in this order during class initialisation. If either cannot be
        // loaded, initialisation fails with an UnsatisfiedLinkError and the class cannot be used
        // afterwards.
        System.loadLibrary("mpv");
        System.loadLibrary("x0p0");
    }

    public final native long n0();

    public final native void n1(long handle);

    public final native void n2(long handle, String argument);

    public final native void n8(long handle, String[] arguments);

    public final native void n9(long handle, String name, String value);

    public final native void n10(long handle, String name, String value);

    public final native void n11(long handle, String name, double value);

    public final native void n12(long handle, String name, long value);

    public final native void n13(long handle, String name, boolean value);

    public final native double n14(long handle, String name);

    public final native long n15(long handle, String name);

    public final native boolean n16(long handle, String name);

    public final native void n17(long handle, Surface surface, int width, int height, String tag);

    public final native void n18(long handle, String value);

    public final native void n19(long handle, int width, int height, String tag);

    public final native void n20(long handle);

    public final native long n21(long handle);

    public final native long n22(Object target);

    public final native void n23(long handle);

    public final native int n24(long handle);

    public final native int n3(long handle, double timeout);

    public final native int n4(long handle);

    public final native int n5(long handle);

    public final native String n6(long handle);

    public final native void n7(long handle);

    public NativeMpvBridgeNative() {}
}
