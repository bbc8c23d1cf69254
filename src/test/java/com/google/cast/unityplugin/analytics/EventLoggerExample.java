package com.google.cast.unityplugin.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.libraries.cast.unityplugin.remotedisplay.repackaged.com.google.wireless.android.play.playlog.proto.nano.ClientAnalytics;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs EventLogger as its caller does, against the log server stand-in, and prints what the server
 * received: {@code mvn -B test -Dtest=EventLoggerExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLoggerExample {
  @Test
  public void run() throws Exception {
    LogServerStandIn server = new LogServerStandIn();
    EventLogger.Configuration config = new EventLogger.Configuration();
    config.mServerUrl = server.getUrl();
    EventLogger logger = new EventLogger(RuntimeEnvironment.getApplication(), "EXAMPLE_SOURCE",
        "ExampleAgent/1.0", "1.0", "310260", config, null);
    // An array so the lambda can set it; -1 stays if no status arrives.
    int[] uploadStatus = {-1};
    logger.setUploadStatusListener(status -> uploadStatus[0] = status);
    logger.start();

    for (int code = 101; code <= 103; code++) {
      // Any message serves as the extension; this one carries the event's number.
      ClientAnalytics.LogResponse extension = new ClientAnalytics.LogResponse();
      extension.nextRequestWaitMillis = code;
      logger.logEvent(code, extension);
    }
    // Lets the logger's thread handle the logged events before the clock moves on.
    idleLoopers();
    // The device's clock runs on until the periodic upload is due.
    ShadowSystemClock.advanceBy(Duration.ofMillis(config.delayBetweenUploadsMs));
    // Runs what came due, which includes the upload.
    idleLoopers();

    for (ClientAnalytics.LogRequest request : server.awaitRequests(1)) {
      System.out.println("source: " + request.logSourceName
          + ", model: " + request.clientInfo.androidClientInfo.model);
      for (ClientAnalytics.LogEvent event : request.logEvent) {
        System.out.println("  event " + event.eventCode
            + ", extension of " + event.sourceExtension.length + " bytes");
      }
    }
    System.out.println("upload status: " + uploadStatus[0]);
    logger.stop();
    server.stop();
  }

  private static void idleLoopers() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      shadowOf(looper).idle();
    }
  }
}
