/*
 * Tests EventLogger on Robolectric's paused loopers by logging events with log(), moving time with
 * advance() and checking what LogServerStandIn received or what is left in the log directory.
 * setUp points a fresh Configuration at the server, a test may change it, then start() builds and
 * starts the logger; tearDown stops both. Every step ends with idle(), so the logger's queued work
 * has run before an assertion.
 */
package com.google.cast.unityplugin.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.libraries.cast.unityplugin.remotedisplay.repackaged.com.google.wireless.android.play.playlog.proto.nano.ClientAnalytics;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {
  /**
   * The tests expect the first periodic upload exactly this long after start: nothing at one
   * millisecond less, a request at this time.
   */
  private static final long DELAY_MS = 30 * 1000;

  /** Runs on the same clock as the logger's handler, so upload times and delays agree. */
  private final AnalyticsClock mClock = new AnalyticsClock() {
    @Override
    public long currentTimeMillis() {
      return SystemClock.uptimeMillis();
    }
  };

  /**
   * Each upload status the listener reports, in order; the tests expect 1 after a success and 0
   * after a failure.
   */
  private final List<Integer> mStatuses = new ArrayList<Integer>();
  private LogServerStandIn mServer;
  private EventLogger.Configuration mConfig;
  /**
   * Set to null by a test that stops the logger itself, so tearDown does not stop it a second
   * time.
   */
  private EventLogger mLogger;

  @Before
  public void setUp() throws Exception {
    mServer = new LogServerStandIn();
    mConfig = new EventLogger.Configuration();
    mConfig.mServerUrl = mServer.getUrl();
  }

  @After
  public void tearDown() {
    if (mLogger != null) {
      mLogger.stop();
    }
    mServer.stop();
  }

  @Test
  public void storesEventsAndUploadsThemPeriodically() {
    start();
    log(1, 2, 3);
    // Three small events all fit in one file.
    assertEquals(1, logDirectory().list().length);

    advance(DELAY_MS - 1);
    assertEquals(0, mServer.getRequests().size());
    advance(1);
    ClientAnalytics.LogRequest request = mServer.getRequests().get(0);
    assertEquals("TEST_SOURCE", request.logSourceName);
    assertEquals(4, request.clientInfo.clientType);
    assertEquals(Build.MODEL, request.clientInfo.androidClientInfo.model);
    assertEquals("1.0", request.clientInfo.androidClientInfo.applicationBuild);
    assertEquals(List.of(List.of(1, 2, 3)), uploadedCodes());
    // After a successful upload no stored file is left.
    assertEquals(0, logDirectory().list().length);
  }

  @Test
  public void uploadEventsImmediatelyNeedsHalfAFileOfUnreadEvents() {
    mConfig.recommendedLogFileSize = 1000;
    start();
    // Each round logs one more event and asks for an immediate upload; the loop ends with the
    // first request the server gets.
    for (int code = 1; mServer.getRequests().isEmpty(); code++) {
      log(code);
      boolean halfFile = logDirectory().listFiles()[0].length() > 500;
      mLogger.uploadEventsImmediately();
      idle();
      // The immediate upload goes out only once the first file is past half the configured 1000
      // bytes.
      assertEquals(halfFile, !mServer.getRequests().isEmpty());
    }
  }

  @Test
  public void uploadStatusListenerHearsSuccessThenFailure() {
    start();
    log(1);
    advance(DELAY_MS);
    // This answer applies to the second upload, after the first has succeeded.
    mServer.answerNext(500, null);
    log(2);
    advance(DELAY_MS);
    assertEquals(List.of(1, 0), mStatuses);
  }

  @Test
  public void stopDropsThePendingUpload() {
    start();
    log(1);
    mLogger.stop();
    mLogger = null;
    advance(DELAY_MS);
    assertEquals(0, mServer.getRequests().size());
  }

  @Test
  public void badRequestAndRedirectWithoutLocationDropTheBatch() {
    start();
    mServer.answerNext(400, null);
    log(1);
    advance(DELAY_MS);
    mServer.answerNext(302, null);
    log(2);
    advance(DELAY_MS);
    // This third round sends nothing, so neither dropped batch was kept.
    advance(DELAY_MS);
    assertEquals(List.of(List.of(1), List.of(2)), uploadedCodes());
  }

  @Test
  public void serverErrorsAndExhaustedRedirectsKeepTheBatchForALaterRound() {
    mConfig.maxNumberOfRedirects = 1;
    start();
    for (int status : new int[] {401, 500, 501, 502, 504}) {
      mServer.answerNext(status, null);
    }
    // Both redirects point back at the same server, so a followed hop shows up in its requests
    // too.
    mServer.answerNext(302, null, "Location", mServer.getUrl());
    mServer.answerNext(302, null, "Location", mServer.getUrl());
    log(1);
    for (int round = 0; round < 8; round++) {
      advance(DELAY_MS);
    }
    // Five errors, then a redirect and its one allowed hop, then the 200.
    assertEquals(8, uploadedCodes().size());
    for (List<Integer> codes : uploadedCodes()) {
      assertEquals(List.of(1), codes);
    }
  }

  @Test
  public void redirectWithLocationIsFollowed() throws Exception {
    LogServerStandIn movedServer = new LogServerStandIn();
    try {
      start();
      mServer.answerNext(307, null, "Location", movedServer.getUrl());
      log(1);
      advance(DELAY_MS);
      // The second round sends nothing, so a batch delivered after a redirect counts as uploaded.
      advance(DELAY_MS);
      assertEquals(1, mServer.getRequests().size());
      assertEquals(1, movedServer.getRequests().size());
    } finally {
      movedServer.stop();
    }
  }

  @Test
  public void serviceUnavailableWithRetryAfterKeepsTheBatchAndHoldsTheNextUpload() {
    start();
    mServer.answerNext(503, null, "Retry-After", "120");
    log(1);
    advance(DELAY_MS);
    // The regular 30 second rounds within the Retry-After time send nothing; the kept batch goes
    // out 120 seconds after the failed upload.
    advance(120 * 1000 - 1);
    assertEquals(1, mServer.getRequests().size());
    advance(1);
    assertEquals(List.of(List.of(1), List.of(1)), uploadedCodes());
  }

  @Test
  public void serverWaitHoldsTheNextUpload() {
    mServer.setNextRequestWaitMillis(90 * 1000);
    start();
    log(1);
    advance(DELAY_MS);
    log(2);
    // The server's wait replaces the 30 second delay, so event 2 waits the full 90 seconds.
    advance(90 * 1000 - 1);
    assertEquals(1, mServer.getRequests().size());
    advance(1);
    assertEquals(2, mServer.getRequests().size());
  }

  @Test
  public void serverWaitIsIgnoredWhenConfigured() {
    mConfig.ignoreServerResponseDelay = true;
    mServer.setNextRequestWaitMillis(90 * 1000);
    start();
    log(1);
    advance(DELAY_MS);
    log(2);
    advance(DELAY_MS);
    assertEquals(2, mServer.getRequests().size());
  }

  @Test
  public void successBodyThatDoesNotParseStillCountsAsSuccess() {
    start();
    // A lone 0xFF byte sets the varint continuation bit with no byte after it, so parsing the
    // response fails as a truncated message.
    mServer.answerNext(200, new byte[] {(byte) 0xFF});
    log(1);
    advance(DELAY_MS);
    assertEquals(List.of(1), mStatuses);
    assertEquals(0, logDirectory().list().length);
  }

  @Test
  public void fullFileIsUploadedAtOnce() {
    mConfig.recommendedLogFileSize = 300;
    start();
    log(1, 2);
    assertEquals(0, mServer.getRequests().size());
    // Two events stay under 300 bytes; the third reaches the file size and is uploaded without any
    // time passing.
    log(3);
    assertEquals(List.of(List.of(1, 2, 3)), uploadedCodes());
  }

  @Test
  public void backlogFromAnEarlierRunGoesOutInBatchesAfterStart() throws Exception {
    leaveEventsOfAnEarlierRun(20);
    mConfig.recommendedLogFileSize = 400;
    start();
    advance(DELAY_MS);

    List<Integer> codes = new ArrayList<Integer>();
    for (ClientAnalytics.LogRequest request : mServer.getRequests()) {
      int batchSize = 0;
      for (ClientAnalytics.LogEvent event : request.logEvent) {
        codes.add(event.eventCode);
        batchSize += event.getSerializedSize();
      }
      // No request carries more than 500 bytes of events, so the 20 stored events are split over
      // several batches.
      assertTrue(batchSize <= 500);
    }
    assertTrue(mServer.getRequests().size() > 2);
    assertEquals(codes(1, 20), codes);
  }

  @Test
  public void oldestEventsAreDroppedPastTheStorageLimit() throws Exception {
    mConfig.recommendedLogFileSize = 300;
    mConfig.maxStorageSize = 700;
    leaveEventsOfAnEarlierRun(20);
    start();
    advance(DELAY_MS);

    List<Integer> codes = new ArrayList<Integer>();
    for (List<Integer> batch : uploadedCodes()) {
      codes.addAll(batch);
    }
    // Whole oldest files were deleted past 700 bytes, so the uploads start after event 1 and run
    // without gaps to event 20.
    assertTrue(codes.get(0) > 1);
    assertEquals(codes(codes.get(0), 20), codes);
  }

  /** Logs events with a logger whose server is down, then stops it, leaving the events stored. */
  private void leaveEventsOfAnEarlierRun(int count) throws Exception {
    LogServerStandIn stoppedServer = new LogServerStandIn();
    String serverUrl = mConfig.mServerUrl;
    // The server is stopped before use, so every upload fails and all events stay on disk.
    mConfig.mServerUrl = stoppedServer.getUrl();
    stoppedServer.stop();
    start();
    for (int code = 1; code <= count; code++) {
      log(code);
    }
    mLogger.stop();
    mConfig.mServerUrl = serverUrl;
  }

  private void start() {
    // The new logger uses the same cache directory, so it finds the files a stopped logger left.
    mLogger = new EventLogger(RuntimeEnvironment.getApplication(), "TEST_SOURCE", "TestAgent",
        "1.0", null, mConfig, mClock);
    mLogger.setUploadStatusListener(status -> mStatuses.add(status));
    mLogger.start();
    idle();
  }

  /** Logs an event for each code, with an extension of 90 bytes. */
  private void log(int... codes) {
    for (int code : codes) {
      ClientAnalytics.LogEvent extension = new ClientAnalytics.LogEvent();
      // Serialized, this extension is 98 bytes: two each for fields 1, 3 and 6 written as zero,
      // and 92 for field 4's tag, length and data.
      extension.sourceExtension = new byte[90];
      mLogger.logEvent(code, extension);
    }
    idle();
  }

  private void advance(long millis) {
    // Moving the shadow clock also moves uptimeMillis, which mClock returns and the handler
    // schedules by.
    ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    idle();
  }

  /** Waits until the logger's thread has handled all that is due. */
  private static void idle() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      shadowOf(looper).idle();
    }
  }

  private File logDirectory() {
    // The directory the tests expect the logger to write to when it is given no account.
    return new File(RuntimeEnvironment.getApplication().getCacheDir(), "logs/null_account");
  }

  /** Returns the event codes of each request that the server received. */
  private List<List<Integer>> uploadedCodes() {
    List<List<Integer>> requests = new ArrayList<List<Integer>>();
    for (ClientAnalytics.LogRequest request : mServer.getRequests()) {
      List<Integer> codes = new ArrayList<Integer>();
      for (ClientAnalytics.LogEvent event : request.logEvent) {
        codes.add(event.eventCode);
      }
      requests.add(codes);
    }
    return requests;
  }

  /**
   * Both ends are included, so codes(1, 20) holds 20 codes.
   */
  private static List<Integer> codes(int first, int last) {
    List<Integer> codes = new ArrayList<Integer>();
    for (int code = first; code <= last; code++) {
      codes.add(code);
    }
    return codes;
  }
}
