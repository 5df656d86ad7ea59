package com.sytedor.tbg.wjapp.player;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * Bound to one session and generation. Only the decoder-name callback o changes any state; the
 * other callbacks leave the backend untouched.
 */
public final class DecoderTrackingListener implements U.b_2 {
   public final long generation;
   public final ExoPlayerBackend backend;
   public final T.E_2 session;

   public DecoderTrackingListener(ExoPlayerBackend backend, T.E_2 session, long generation) {
      this.backend = backend;
      this.session = session;
      this.generation = generation;
   }

   @Override
   public void c(U.a_2 eventTime) {
   }

   @Override
   public void d(U.a_2 eventTime, Exception exception) {
      exception.getMessage();
   }

   @Override
   public void h(U.a_2 eventTime) {
   }

   @Override
   public void i(U.a_2 eventTime) {
   }

   @Override
   public void j(U.a_2 eventTime, Exception exception) {
      exception.getMessage();
   }

   @Override
   public void k(U.a_2 eventTime, z3.n_2 counters) {
      int value = counters.a;
      kotlin.text.CharsKt.checkRadix(16);
      Intrinsics.checkNotNullExpressionValue(Integer.toString(value, 16), "toString(...)");
   }

   @Override
   public void o(U.a_2 eventTime, String decoderName) {
      Intrinsics.checkNotNullParameter(decoderName, "decoderName");
      ExoPlayerBackend backend = this.backend;
      O1.h_2 policy = backend.decoderPolicy;
      // Callbacks from a session or generation that is no longer active are dropped. A late event
      // from an earlier player therefore cannot overwrite the decoder type recorded for the
      // current one.
      if (backend.isActiveSession(this.session, this.generation)) {
         v3.d_2 audioSink = backend.audioSink;
         policy.getClass();
         // The type stays UNKNOWN when there is no audioSink or when the name is not in its map.
         DecoderType decoderType = DecoderType.UNKNOWN;
         if (audioSink != null) {
            DecoderType knownType = (DecoderType) ((ConcurrentHashMap) audioSink.e).get(decoderName);
            if (knownType != null) {
               decoderType = knownType;
            }
         }

         // This is overwritten on every accepted callback, so the most recently reported decoder
         // wins.
         policy.e = decoderType;
         DecoderType currentType = (DecoderType) policy.e;
         DecoderPreference preference = (DecoderPreference) policy.d;
         Objects.toString(currentType);
         Objects.toString(preference);
      }
   }

   @Override
   public void p(U.a_2 eventTime, z3.n_2 counters) {
      int value = counters.a;
      kotlin.text.CharsKt.checkRadix(16);
      Intrinsics.checkNotNullExpressionValue(Integer.toString(value, 16), "toString(...)");
   }
}
