/*
 * Receives probe results, wraps them with the probe context and the core, player and backend ids
 * into one NativeNodeProbeBatch, and passes that batch to the consumer function.
 */
package com.sytedor.tbg.wjapp.player;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import app.fetch.ResultCallback;
import java.util.List;

/**
 * Attaches probe context and forwards native player probe events as a batch.
 */
public final class PlayerEventsForwarder implements ResultCallback {
  public final Function1 consumer;
  public final NativeNodeProbeContext info;
  public final long coreId;
  public final long playerInstanceId;
  public final long backendInstanceId;

  public PlayerEventsForwarder(
      Function1 consumer,
      NativeNodeProbeContext info,
      long coreId,
      long playerInstanceId,
      long backendInstanceId) {
    this.consumer = consumer;
    this.info = info;
    this.coreId = coreId;
    this.playerInstanceId = playerInstanceId;
    this.backendInstanceId = backendInstanceId;
  }

  @Override
  public void onResults(List events) {
    // A null events list fails here before any batch is built.
    Intrinsics.checkNotNullParameter(events, "events");

    // toList copies the events, so later changes to the caller's list do not reach the batch.
    List probeEvents = CollectionsKt.toList(events);
    NativeNodeProbeBatch probeBatch = new NativeNodeProbeBatch(
        info,
        coreId,
        playerInstanceId,
        backendInstanceId,
        probeEvents);

    consumer.invoke(probeBatch);
  }
}
