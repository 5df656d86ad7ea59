package com.sytedor.tbg.wjapp.player;

/**
 * kind 0 carries a deferred idle park for a PlayerCore, with the reason in payload. kind 1 carries
 * a dispatch for a u_2 target, with the payload and token passed on.
 */
public final class PlayerTask implements Runnable {
   public final int kind;
   public final Object target;
   public final Object payload;
   public final long token;

   public PlayerTask(androidx.media3.exoplayer.audio.u_2 target, Object payload, long token) {
      this.kind = 1;
      this.target = target;
      this.payload = payload;
      this.token = token;
   }

   public PlayerTask(PlayerCore target, long token, String payload, long unusedDelay) {
      this.kind = 0;
      this.target = target;
      this.token = token;
      this.payload = payload;
   }

   @Override
   public void run() {
      int kind = this.kind;
      long token = this.token;
      Object payload = this.payload;
      Object target = this.target;
      switch (kind) {
         case 0: {
            PlayerCore core = (PlayerCore) target;
            String reason = (String) payload;
            // The task only acts if parkGeneration still equals the token captured at creation.
            // Bumping parkGeneration, or releasing the core, turns an already queued task into a
            // no-op.
            if (!core.released && token == core.parkGeneration) {
               boolean idleParking = core.idleParkingEnabled;
               boolean hasOutput = core.outputSurface != null;
               boolean surfacelessAudio = core.surfacelessAudio;
               // Parking happens only with idle parking enabled, no output surface and no
               // surfaceless audio. Otherwise the task does nothing.
               if (idleParking && !hasOutput && !surfacelessAudio) {
                  core.diagnostics().record("parkedIdle:" + reason);
                  core.diagnostics().getClass();
                  core.diagnostics().getClass();
                  core.park(true);
               } else {
                  core.diagnostics().getClass();
                  core.diagnostics().getClass();
               }
            }
            break;
         }
         default: {
            T.z_2 holder = ((androidx.media3.exoplayer.audio.u_2) target).b;
            String tag = O.G_2.a;
            T.E_2 player = holder.a;
            U.g_2 collector = player.t;
            U.a_2 eventTime = collector.L();
            collector.M(eventTime, 26, new G1.r0_2(eventTime, payload, token));
            // The second dispatch happens only when U_3 is the very same object as payload; this
            // is a reference comparison, not equals.
            if (player.U_3 == payload) {
               player.n.f(26, new A.c_2(17));
            }
            break;
         }
      }
   }
}
