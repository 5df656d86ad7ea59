package androidx.media3.common.audio;

/**
 * Target of app.foreground.DispatchTask2 kind 3: the build's holder of the two values that media3's
 * AudioBecomingNoisyManager unregistration captures: the context and the receiver. It is a class the
 * build made, with no name in the library, and nothing builds that kind, so only what that code
 * touches is here.
 */
public final class NoisyReceiverRegistration {
    public Object context;
    public Object receiver;

    private NoisyReceiverRegistration() {}
}
