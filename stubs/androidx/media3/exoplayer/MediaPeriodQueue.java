/*
 * Stand-in for media3's androidx.media3.exoplayer.MediaPeriodQueue, written for this project: only
 * the member the app's code reaches (media3 is not served here). Its analytics collector, private
 * in media3 and typed there as the AnalyticsCollector interface, is the DefaultAnalyticsCollector
 * here, in a public field. The stand-in player keeps no period queue.
 */
package androidx.media3.exoplayer;

import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class MediaPeriodQueue {
  public final DefaultAnalyticsCollector analyticsCollector;

  public MediaPeriodQueue(DefaultAnalyticsCollector analyticsCollector) {
    this.analyticsCollector = analyticsCollector;
  }
}
