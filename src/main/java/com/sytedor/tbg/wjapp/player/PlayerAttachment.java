/*
 * Holds one Flutter engine together with its method channel and two event channels, plus an event
 * sink that starts as null and can be set later. Two instances are equal when all five references
 * compare equal, and hashCode combines the same five.
 */
package com.sytedor.tbg.wjapp.player;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

public final class PlayerAttachment {
    public final FlutterEngine engine;
    public final MethodChannel methodChannel;
    public final EventChannel eventChannel;
    public final EventChannel nodeProbeEventChannel;
    /**
     * This is the only mutable field. Because equals and hashCode include it, assigning a sink
     * changes the hash of an instance already stored in a hash-based collection.
     */
    public EventChannel.EventSink eventSink;

    public PlayerAttachment(FlutterEngine engine, MethodChannel methodChannel, EventChannel eventChannel, EventChannel nodeProbeEventChannel) {
        // Only the engine is null-checked, but hashCode dereferences all three channels, so it
        // requires them to be non-null.
        Intrinsics.checkNotNullParameter(engine, "engine");
        this.engine = engine;
        this.methodChannel = methodChannel;
        this.eventChannel = eventChannel;
        this.nodeProbeEventChannel = nodeProbeEventChannel;
        this.eventSink = null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlayerAttachment)) {
            return false;
        }
        PlayerAttachment playerAttachment = (PlayerAttachment) obj;
        return Intrinsics.areEqual(this.engine, playerAttachment.engine) && Intrinsics.areEqual(this.methodChannel, playerAttachment.methodChannel) && Intrinsics.areEqual(this.eventChannel, playerAttachment.eventChannel) && Intrinsics.areEqual(this.nodeProbeEventChannel, playerAttachment.nodeProbeEventChannel) && Intrinsics.areEqual(this.eventSink, playerAttachment.eventSink);
    }

    @Override
    public final int hashCode() {
        // Combines the fields with a multiplier of 31 in field order; the sink is the only field
        // that may be null here.
        int hashCode = this.engine.hashCode() * 31;
        int hashCode2 = (this.methodChannel.hashCode() + hashCode) * 31;
        int hashCode3 = (this.eventChannel.hashCode() + hashCode2) * 31;
        int hashCode4 = (this.nodeProbeEventChannel.hashCode() + hashCode3) * 31;
        EventChannel.EventSink sink = this.eventSink;
        return hashCode4 + (sink == null ? 0 : sink.hashCode());
    }

    @Override
    public final String toString() {
        EventChannel.EventSink sink = this.eventSink;
        // The text begins with "Attachment(" rather than the class name.
        StringBuilder sb = new StringBuilder("Attachment(engine=");
        sb.append(this.engine);
        sb.append(", methodChannel=");
        sb.append(this.methodChannel);
        sb.append(", eventChannel=");
        sb.append(this.eventChannel);
        sb.append(", nodeProbeEventChannel=");
        sb.append(this.nodeProbeEventChannel);
        sb.append(", eventSink=");
        sb.append(sink);
        sb.append(")");
        return sb.toString();
    }
}
