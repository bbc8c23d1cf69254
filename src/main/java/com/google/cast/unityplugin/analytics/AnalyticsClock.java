package com.google.cast.unityplugin.analytics;

import android.os.SystemClock;

/** The clock that EventLogger takes its times from. A caller may extend it to supply its own. */
public class AnalyticsClock {
  private static final AnalyticsClock sInstance = new AnalyticsClock();

  /** Returns the shared default clock. */
  public static AnalyticsClock getInstance() {
    return sInstance;
  }

  /** Returns the wall clock time in milliseconds since the epoch. */
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  /** Returns the milliseconds since boot, including time spent in sleep. */
  public long elapsedRealtime() {
    // Unlike currentTimeMillis, this keeps counting steadily when the user or the network changes
    // the wall clock.
    return SystemClock.elapsedRealtime();
  }
}
