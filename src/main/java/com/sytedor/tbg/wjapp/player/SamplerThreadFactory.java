package com.sytedor.tbg.wjapp.player;

import java.util.concurrent.ThreadFactory;

/** Creates daemon threads for the mpv sampler, named after the owning backend. */
public final class SamplerThreadFactory implements ThreadFactory {
  public final MpvPlayerBackend mpvOwner;

  public SamplerThreadFactory(MpvPlayerBackend mpvBackend) {
    mpvOwner = mpvBackend;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    Thread thread = new Thread(
        runnable,
        "xht-mpv-sampler-" + mpvOwner.backendInstanceId);
    // As a daemon, a sampler thread that is still running does not keep the JVM from exiting.
    thread.setDaemon(true);
    return thread;
  }
}
