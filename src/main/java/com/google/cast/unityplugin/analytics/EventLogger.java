package com.google.cast.unityplugin.analytics;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.libraries.cast.unityplugin.remotedisplay.repackaged.com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.android.libraries.cast.unityplugin.remotedisplay.repackaged.com.google.protobuf.nano.MessageNano;
import com.google.android.libraries.cast.unityplugin.remotedisplay.repackaged.com.google.wireless.android.play.playlog.proto.nano.ClientAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Collects, stores and transmits log events to the server. Log events are stored in rolling log
 * files on the device, which are read in batches later to get sent to the server.
 */
public class EventLogger implements RollingFileStream.WriteCallbacks<ClientAnalytics.LogEvent> {
  /** Generic listener for upload status updates. */
  public interface UploadStatusListener {
    /**
     * A callback when the upload status changes.
     *
     * @param uploadStatus is the updated upload status.
     */
    void onUploadStatusChanged(int uploadStatus);
  }

  /** A structure containing configuration attributes for EventLogger. */
  public static class Configuration {
    public String logDirectoryName = "logs";
    public long maxStorageSize = 1024 * 1024;
    public long recommendedLogFileSize = 1024 * 10;
    public long delayBetweenUploadsMs = 30 * 1000;
    public long minDelayBetweenUploadsMs = 30 * 1000;
    public String mServerUrl = "https://play.googleapis.com/log";
    public int maxNumberOfRedirects = 5;
    public boolean ignoreServerResponseDelay = false;
  }

  private static final String TAG = "EventLogger";

  /** Suffix for all log files in the directory. */
  private static final String LOG_FILE_SUFFIX = ".log";

  /** File stream base name for event stream. */
  private static final String STORE_FILE_NAME_BASE = "eventlog.store";

  /** Directory name for the null account **/
  private static final String LOG_NULL_ACCOUNT_DIRECTORY = "null_account";

  /** Name of the thread that the upload processing happens on. */
  private static final String THREAD_NAME = "event logger";

  /** Message that starts the logging structures and timer. */
  private static final int MSG_START = 1;

  /** Message that adds an event. */
  private static final int MSG_ADD_EVENT = 2;

  /** Message that asks this service to upload events to the server. */
  private static final int MSG_UPLOAD_EVENTS = 3;

  /** Message that asks this service to immediately upload events to the server. */
  private static final int MSG_IMMEDIATELY_UPLOAD_EVENTS = 4;

  /** Upload status after a successful upload. */
  private static final int UPLOAD_STATUS_SUCCESS = 1;

  /** Upload status after a failed upload. */
  private static final int UPLOAD_STATUS_FAILURE = 0;

  private final Context mContext;
  private final HttpClient mHttpClient;
  private final String mUserAgent;
  private final String mAppVersion;
  private final String mMccmnc;
  private final AnalyticsClock mClock;

  private final String mServerUrl;
  private final long mDelayBetweenUploadsMs;
  private final long mMinDelayBetweenUploadsMs;
  private final int mMaxNumberOfRedirects;
  private final String mLogSourceName;
  private final long mMinImmediateUploadSize;
  private final long mMaxUploadSize;
  private final boolean mIgnoreServerResponseDelay;

  private final RollingFileStream<ClientAnalytics.LogEvent> mRollingFileStream;

  private HandlerThread mHandlerThread;
  private Handler mHandler;

  private UploadStatusListener mUploadStatusListener;
  private int mUploadStatus;

  /**
   * Written on the handler thread and read in queueUpload, which uploadEventsImmediately calls
   * from the caller's thread.
   */
  private volatile long mNextAllowedUploadTimeMs;

  /**
   * Creates the instance.
   *
   * @param context is the Context.
   * @param logSourceName is the log source name.
   * @param userAgent is the user agent string.
   * @param appVersion is the application build version.
   * @param mccmnc is the mcc and mnc of the network operator.
   * @param config is a structure containing configuration preferences for the service.
   * @param clock used to set log event times; the default clock is used if null.
   */
  public EventLogger(
      Context context,
      String logSourceName,
      String userAgent,
      String appVersion,
      String mccmnc,
      Configuration config,
      @Nullable AnalyticsClock clock) {
    mContext = context;
    mUserAgent = userAgent;
    mHttpClient = new DefaultHttpClient();
    mAppVersion = appVersion;
    mMccmnc = mccmnc;

    mServerUrl = config.mServerUrl;
    mDelayBetweenUploadsMs = config.delayBetweenUploadsMs;
    mMinDelayBetweenUploadsMs = config.minDelayBetweenUploadsMs;
    mMaxNumberOfRedirects = config.maxNumberOfRedirects;
    mLogSourceName = logSourceName;
    // With the default recommendedLogFileSize of 10240, an immediate upload needs 5121 unread
    // bytes, and one batch holds up to 12800 bytes of serialized events.
    mMinImmediateUploadSize = config.recommendedLogFileSize * 50 / 100 + 1;
    mMaxUploadSize = config.recommendedLogFileSize * 125 / 100;
    mIgnoreServerResponseDelay = config.ignoreServerResponseDelay;

    // Logs live under the cache directory.
    File baseDir = new File(mContext.getCacheDir(), config.logDirectoryName);
    File fullPath = new File(baseDir, Uri.encode(LOG_NULL_ACCOUNT_DIRECTORY));
    mRollingFileStream =
        new RollingFileStream<ClientAnalytics.LogEvent>(
            fullPath,
            STORE_FILE_NAME_BASE,
            LOG_FILE_SUFFIX,
            config.recommendedLogFileSize,
            config.maxStorageSize,
            this);

    if (clock != null) {
      mClock = clock;
    } else {
      mClock = AnalyticsClock.getInstance();
    }
  }

  /** Starts the EventLogger. */
  public void start() {
    Log.d(TAG, "start");
    mHandlerThread = startHandlerThread();
    mHandler =
        new Handler(mHandlerThread.getLooper()) {
          @Override
          public void dispatchMessage(Message msg) {
            EventLogger.this.dispatchMessage(msg);
          }
        };
    mHandler.sendEmptyMessage(MSG_START);
  }

  /** Stops the EventLogger. */
  public void stop() {
    Log.d(TAG, "stop");
    if (mHandler != null) {
      // Drops every pending message, including events not yet written to a file and scheduled
      // uploads.
      mHandler.removeCallbacksAndMessages(null);
      mHandler = null;
    }
    if (mHandlerThread != null) {
      mHandlerThread.quitSafely();
      mHandlerThread = null;
    }
  }

  /**
   * Sets the upload status change listener. Listener's event callback is always called on {@link
   * EventLogger}'s thread.
   *
   * @param listener is the listener.
   */
  public void setUploadStatusListener(UploadStatusListener listener) {
    mUploadStatusListener = listener;
  }

  private void notifyUploadStatus(int status) {
    // Without a listener the status field is not updated either.
    if (mUploadStatusListener == null) {
      Log.d(TAG, "Upload listener was not set.");
      return;
    }
    // Avoid redundant callbacks.
    if (status == mUploadStatus) {
      return;
    }
    // mUploadStatus starts at 0, which equals UPLOAD_STATUS_FAILURE, so a first failed upload
    // produces no callback.
    mUploadStatus = status;
    Log.d(TAG, "Upload status changed: " + mUploadStatus);
    mUploadStatusListener.onUploadStatusChanged(mUploadStatus);
  }

  private static HandlerThread startHandlerThread() {
    final Semaphore semaphore = new Semaphore(0);
    HandlerThread handlerThread =
        new HandlerThread(THREAD_NAME) {
          @Override
          protected void onLooperPrepared() {
            semaphore.release();
          }
        };
    handlerThread.start();
    // Blocks until onLooperPrepared has run, so start() can build its Handler on the new looper at
    // once.
    semaphore.acquireUninterruptibly();
    return handlerThread;
  }

  /**
   * Logs an event with an extension.
   *
   * @param eventCode is the event code.
   * @param sourceExtension is the event extension, which will be added to the log as a byte array.
   */
  public void logEvent(int eventCode, MessageNano sourceExtension) {
    ClientAnalytics.LogEvent event =
        createLogEvent(eventCode, MessageNano.toByteArray(sourceExtension), mClock.currentTimeMillis());
    // This needs start() to have run and stop() not to have run since, because mHandler is null
    // otherwise. The timestamp is taken on the calling thread, so it records when the event was
    // logged, not when it was written.
    mHandler.obtainMessage(MSG_ADD_EVENT, event).sendToTarget();
  }

  /**
   * Log events internally. The list of events will be logged in the order they appear in the list.
   * This is called to re-add events that failed to upload.
   */
  private void logEvents(List<ClientAnalytics.LogEvent> logEvents) {
    for (ClientAnalytics.LogEvent logEvent : logEvents) {
      mHandler.obtainMessage(MSG_ADD_EVENT, logEvent).sendToTarget();
    }
  }

  private ClientAnalytics.LogEvent createLogEvent(
      int eventCode, byte[] sourceExtension, long timestampMillis) {
    ClientAnalytics.LogEvent logEvent = new ClientAnalytics.LogEvent();
    logEvent.eventTimeMs = timestampMillis;
    logEvent.eventUptimeMs = mClock.elapsedRealtime();
    logEvent.tag = "";
    logEvent.eventCode = eventCode;
    logEvent.exp = null;
    if (sourceExtension != null) {
      logEvent.sourceExtension = sourceExtension;
    }
    return logEvent;
  }

  /** Queues an immediate upload if enough unread events are stored. */
  public void uploadEventsImmediately() {
    Log.d(TAG, "uploadEventsImmediately");
    maybeQueueImmediateUpload();
  }

  /**
   * A positive delay is stretched so the upload is not due before mNextAllowedUploadTimeMs. For
   * example, with now = 1000, a delay of 30000 and a next allowed time of 50000, the delay becomes
   * 49000. A delay of zero bypasses that limit.
   */
  private void queueUpload(long delayMillis) {
    if (mHandler == null) {
      Log.d(TAG, "Got message, but not currently started.");
      return;
    }

    long nowMillis = mClock.currentTimeMillis();
    if (delayMillis > 0) {
      long uploadTimeMillis = nowMillis + delayMillis;
      if (uploadTimeMillis < mNextAllowedUploadTimeMs) {
        delayMillis = mNextAllowedUploadTimeMs - nowMillis;
      }
      mHandler.sendEmptyMessageDelayed(MSG_UPLOAD_EVENTS, delayMillis);
    } else {
      mHandler.sendEmptyMessage(MSG_UPLOAD_EVENTS);
    }
    Log.d(TAG, "Upload queued for " + delayMillis + " ms");
    // Every queued upload pushes the next allowed time to at least now + mMinDelayBetweenUploadsMs
    // and never pulls it earlier.
    mNextAllowedUploadTimeMs = Math.max(mNextAllowedUploadTimeMs,
        nowMillis + mMinDelayBetweenUploadsMs);
  }

  /** Queue an immediate upload if there's a file to upload that's big enough. */
  private void maybeQueueImmediateUpload() {
    if (mRollingFileStream.totalUnreadFileLength() >= mMinImmediateUploadSize) {
      queueUpload(0);
    }
  }

  private void dispatchMessage(Message msg) {
    switch (msg.what) {
      case MSG_START:
        // Startup actions.
        maybeQueueImmediateUpload();
        // The periodic upload timer starts here, on the handler thread.
        queueUpload(mDelayBetweenUploadsMs);
        break;
      case MSG_ADD_EVENT:
        addEventImpl(msg);
        break;
      case MSG_UPLOAD_EVENTS:
        // This may get called several times -- once for the timeout and once for the above
        // immediate insert. Make sure we don't double up (which guards against needlessly sending
        // an empty file to the server).
        mHandler.removeMessages(MSG_UPLOAD_EVENTS);
        final boolean uploadSuccess = uploadEventsImpl();
        // If we've reached the file threshold, queue an immediate upload.
        if (uploadSuccess) {
          // Only after a success, because a failure has just marked the files unread and would
          // trigger another upload at once.
          maybeQueueImmediateUpload();
        }
        // Re-queue the next round of transmissions.
        queueUpload(mDelayBetweenUploadsMs);
        break;
      case MSG_IMMEDIATELY_UPLOAD_EVENTS:
        List<ClientAnalytics.LogEvent> logEvents = (List<ClientAnalytics.LogEvent>) msg.obj;
        // If upload failed, re-add them back to the queue.
        if (!immediatelyUploadEventsImpl(logEvents)) {
          // Failed events are sent back through MSG_ADD_EVENT in list order, so they land in the
          // rolling files and go out with a later batch.
          logEvents(logEvents);
        }
        break;
      default:
        Log.w(TAG, "Unknown msg: " + msg.what);
        break;
    }
  }

  /**
   * Uploads a list of events directly. It returns false only when the upload failed, so the caller
   * can re-add the events.
   */
  private boolean immediatelyUploadEventsImpl(List<ClientAnalytics.LogEvent> logEvents) {
    boolean success;
    // If the log event list is empty, return any non-error value, i.e, true.
    if (logEvents.size() == 0) {
      return true;
    }

    Log.d(TAG, "immediatelyUploadEventsImpl: uploading Events");

    long nowMillis = mClock.currentTimeMillis();
    ClientAnalytics.LogRequest req = createLogRequest(nowMillis);

    try {
      req.logEvent = logEvents.toArray(new ClientAnalytics.LogEvent[logEvents.size()]);
      Log.d(
          TAG,
          "immediatelyUploadEventsImpl: logrequest created with: " + req.logEvent.length
              + " events");
      success = uploadLog(req, mServerUrl, mMaxNumberOfRedirects);
      notifyUploadStatus(success ? UPLOAD_STATUS_SUCCESS : UPLOAD_STATUS_FAILURE);
    } catch (IOException e) {
      notifyUploadStatus(UPLOAD_STATUS_FAILURE);
      Log.e(TAG, "Upload failed " + e.getClass() + "(" + e.getMessage() + ")");
      success = false;
    }
    return success;
  }

  private ClientAnalytics.LogRequest createLogRequest(long nowMillis) {
    // Build the client payload.
    ClientAnalytics.LogRequest logRequest = new ClientAnalytics.LogRequest();
    logRequest.requestTimeMs = nowMillis;
    ClientAnalytics.AndroidClientInfo androidClientInfo = new ClientAnalytics.AndroidClientInfo();
    androidClientInfo.sdkVersion = Build.VERSION.SDK_INT;
    androidClientInfo.model = Build.MODEL;
    androidClientInfo.product = Build.PRODUCT;
    androidClientInfo.hardware = Build.HARDWARE;
    androidClientInfo.device = Build.DEVICE;
    androidClientInfo.osBuild = Build.ID;
    androidClientInfo.brand = Build.BRAND;
    androidClientInfo.board = Build.BOARD;
    String radioVersion = getRadioVersion();
    if (radioVersion != null) {
      androidClientInfo.radioVersion = radioVersion;
    }
    if (mMccmnc != null) {
      androidClientInfo.mccMnc = mMccmnc;
    }
    Locale locale = Locale.getDefault();
    androidClientInfo.locale = locale.getLanguage();
    androidClientInfo.country = locale.getCountry();
    if (mAppVersion != null) {
      androidClientInfo.applicationBuild = mAppVersion;
    }
    ClientAnalytics.ClientInfo clientInfo = new ClientAnalytics.ClientInfo();
    clientInfo.clientType = 4;
    clientInfo.androidClientInfo = androidClientInfo;
    logRequest.clientInfo = clientInfo;
    logRequest.logSourceName = mLogSourceName;
    return logRequest;
  }

  /**
   * Runs on the handler thread; a failed write is only logged, and that event is lost.
   */
  private void addEventImpl(Message msg) {
    ClientAnalytics.LogEvent event = (ClientAnalytics.LogEvent) msg.obj;
    Log.d(TAG, "addEventImpl: " + event.tag + " size: " + event.getSerializedSize());
    try {
      // write returns true when the current file has reached its size and was ended.
      boolean fileEnded = mRollingFileStream.write(event);

      if (fileEnded) {
        // The file got full. Queue an immediate upload to clear up the file.
        maybeQueueImmediateUpload();
      }
    } catch (IOException e) {
      Log.e(TAG, "Could not write string (" + event + ") to file: " + e.getMessage(), e);
    }
  }

  @Override
  public void onNewOutputFile() {
    // Nothing to do for a newly-created file.
  }

  @Override
  public void onWrite(ClientAnalytics.LogEvent message, OutputStream destFile) throws IOException {
    byte[] bytesForMessage = MessageNano.toByteArray(message);
    // Each record is written as a varint32 length followed by the serialized bytes, which is the
    // usual delimited protobuf layout.
    writeRawVarint32(bytesForMessage.length, destFile);
    destFile.write(bytesForMessage);
  }

  private void writeRawVarint32(int value, OutputStream destFile) throws IOException {
    while (true) {
      // The value fits in the remaining 7 bits, so this is the last byte. Otherwise the low 7 bits
      // are written with the continuation bit set. For example, 300 is written as 0xAC then 0x02.
      if ((value & ~0x7F) == 0) {
        destFile.write(value);
        return;
      } else {
        destFile.write((value & 0x7F) | 0x80);
        // The unsigned shift reaches zero even for a negative int, so the loop writes at most five
        // bytes.
        value >>>= 7;
      }
    }
  }

  /**
   * Reads a batch of unread events, uploads it, and either deletes the read files upon success or
   * marks all files as unread upon failure.
   *
   * @return true if the upload succeeded, and false otherwise.
   */
  private boolean uploadEventsImpl() {
    // Every exit path, including the early returns, goes through the finally block. A false result
    // marks all files unread, so whatever was read is offered again next round, and only a
    // successful upload deletes read files.
    boolean success = false;
    try {
      if (!mRollingFileStream.hasUnreadFiles()) {
        Log.d(TAG, "uploadEventsImpl: no file ready to send");
        return success;
      }

      Log.d(TAG, "uploadEventsImpl: uploading Events");

      long nowMillis = mClock.currentTimeMillis();
      ClientAnalytics.LogRequest req = createLogRequest(nowMillis);

      try {
        // Read the not-yet-uploaded buffer.
        req.serializedLogEvents = readSerializedLogEvents();

        if (req.serializedLogEvents == null) {
          Log.d(TAG, "uploadEventsImpl: Thought we had files ready to send, but didn't");
          return success;
        }

        Log.d(
            TAG,
            "uploadEventsImpl: logrequest created with: " + req.serializedLogEvents.length
                + " events");
        success = uploadLog(req, mServerUrl, mMaxNumberOfRedirects);
        notifyUploadStatus(success ? UPLOAD_STATUS_SUCCESS : UPLOAD_STATUS_FAILURE);
      } catch (IOException e) {
        notifyUploadStatus(UPLOAD_STATUS_FAILURE);
        Log.e(TAG, "Upload failed " + e.getClass() + "(" + e.getMessage() + ")");
      }
    } finally {
      // On success delete the uploaded files, otherwise keep them for a later retry.
      if (success) {
        mRollingFileStream.deleteAllReadFiles();
      } else {
        mRollingFileStream.markAllFilesAsUnread();
      }
    }
    return success;
  }

  private byte[][] readSerializedLogEvents() throws IOException {
    ArrayList<byte[]> repeatedSerializedLogEvents = new ArrayList<byte[]>();
    long accumulatedLength = 0;
    byte[] serializedLogEvent;

    long nextReadLength;
    // Read log events until the next read would exceed the max upload size, to avoid the server
    // rejecting a huge log request.
    do {
      // At least one event is always read, even one larger than mMaxUploadSize. Empty records are
      // consumed but not sent. The loop stops before a read that would pass the cap: with a cap of
      // 12800, 12000 bytes gathered and a next record of 900, it stops.
      serializedLogEvent = mRollingFileStream.read();
      if (serializedLogEvent == null) {
        break;
      }

      if (serializedLogEvent.length > 0) {
        repeatedSerializedLogEvents.add(serializedLogEvent);
        accumulatedLength += serializedLogEvent.length;
      }

      nextReadLength = mRollingFileStream.peekNextReadLength();
      if (nextReadLength < 0) {
        // Nothing more to read.
        break;
      }
    } while (accumulatedLength + nextReadLength <= mMaxUploadSize);

    // Stays null when nothing non-empty was read; the caller treats null as nothing to send.
    byte[][] serializedLogEventsArray = null;
    if (!repeatedSerializedLogEvents.isEmpty()) {
      serializedLogEventsArray = new byte[repeatedSerializedLogEvents.size()][];
      repeatedSerializedLogEvents.toArray(serializedLogEventsArray);
    }
    return serializedLogEventsArray;
  }

  /**
   * Attempts to upload the file to the server.
   *
   * @param logRequest is the log request containing the serialized log events to upload.
   * @param requestUrl is the URL to make a request to.
   * @param numRedirectsRemaining is the number of redirects to follow (if applicable).
   * @return true if the input logs should be removed from the buffer, false otherwise.
   */
  private boolean uploadLog(
      ClientAnalytics.LogRequest logRequest, String requestUrl, int numRedirectsRemaining)
      throws IOException {
    // The result decides whether stored events are dropped. Events are dropped on 2xx, 400, a
    // redirect without Location, a 503 without a usable Retry-After, and any unlisted code. They
    // are kept on 401, 500 to 502, 504 and an exhausted redirect count. An IOException propagates
    // to the caller.
    boolean shouldDeleteLogFile = false;
    HttpPost request = new HttpPost(requestUrl);
    request.setHeader("User-Agent", mUserAgent);
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
    byte[] rawBytes = MessageNano.toByteArray(logRequest);
    gzipStream.write(rawBytes);
    // The gzip stream must be closed before toByteArray, or the trailer is missing from the body.
    gzipStream.close();
    byte[] compressedLogs = byteStream.toByteArray();
    ByteArrayEntity gzipEntity = new ByteArrayEntity(compressedLogs);
    gzipEntity.setContentEncoding("gzip");
    gzipEntity.setContentType("application/x-gzip");
    request.setEntity(gzipEntity);
    Log.d(TAG, "Compressed log request from [" + rawBytes.length + "] to [" +
        compressedLogs.length + "]");
    HttpResponse response = mHttpClient.execute(request);
    StatusLine statusLine = response.getStatusLine();
    int statusCode = statusLine.getStatusCode();
    // Only a 2xx body is read, in handleResponse. Any other body is consumed here, which frees the
    // client's single connection for the next request.
    if ((statusCode < 200 || statusCode >= 300) && response.getEntity() != null) {
      response.getEntity().consumeContent();
    }

    // Any 2xx response counts as success, and only then is the body parsed for a wait time.
    if (200 <= statusCode && statusCode < 300) {
      Log.d(TAG, "Successfully uploaded logs: " + compressedLogs.length);
      shouldDeleteLogFile = true;
      handleResponse(response);
    } else if (300 <= statusCode && statusCode < 400) {
      if (numRedirectsRemaining > 0) {
        Header location = response.getFirstHeader("Location");
        if (location == null) {
          Log.e(TAG, "Status " + statusCode + "... redirect: no location header");
          // A redirect without a target is treated as final and the events are dropped.
          shouldDeleteLogFile = true;
        } else {
          String uploadURL = location.getValue();
          // Each hop lowers the remaining count, so at most maxNumberOfRedirects further requests
          // follow the first one.
          shouldDeleteLogFile = uploadLog(logRequest, uploadURL, numRedirectsRemaining - 1);
        }
      } else {
        Log.e(TAG, "Server returned " + statusCode + "... redirect, but no more redirects allowed.");
        shouldDeleteLogFile = false;
      }
    } else if (statusCode == 400) {
      Log.e(TAG, "Server returned 400... deleting local malformed logs");
      shouldDeleteLogFile = true;
    } else if (statusCode == 401) {
      Log.w(TAG, "Server returned 401... retrying");
      shouldDeleteLogFile = false;
    } else if (statusCode == 500) {
      Log.e(TAG, "Server returned 500... server crashed");
      shouldDeleteLogFile = false;
    } else if (statusCode == 501) {
      Log.e(TAG, "Server returned 501... service doesn't seem to exist");
      shouldDeleteLogFile = false;
    } else if (statusCode == 502) {
      Log.e(TAG, "Server returned 502... servers are down");
      shouldDeleteLogFile = false;
    } else if (statusCode == 503) {
      Header header = response.getFirstHeader("Retry-After");
      if (header != null) {
        String value = header.getValue();
        boolean delayed = false;
        try {
          long delay = Long.parseLong(value);
          Log.e(TAG, "Server said to retry after " + delay + " seconds");
          // Retry-After is taken as whole seconds: 120 becomes 120000 ms, and it is still raised
          // to at least the minimum delay between uploads.
          setNextUploadTimeAfter(delay * 1000);
          delayed = true;
        } catch (NumberFormatException e) {
          Log.e(TAG, "Unknown retry value: " + value);
        }
        // Keep the logs only if the retry delay could be applied.
        shouldDeleteLogFile = !delayed;
      } else {
        Log.e(TAG, "Status 503 without retry-after header");
        shouldDeleteLogFile = true;
      }
    } else if (statusCode == 504) {
      Log.w(TAG, "Server returned 504... timeout");
      shouldDeleteLogFile = false;
    } else {
      Log.e(TAG, "Unexpected error received from server: " + statusCode + " " +
          statusLine.getReasonPhrase());
      shouldDeleteLogFile = true;
    }

    return shouldDeleteLogFile;
  }

  private void handleResponse(HttpResponse response) {
    try {
      InputStream inputStream = response.getEntity().getContent();
      // Read the response body with a 128-byte buffer.
      byte[] content = createByteArrayFromStream(inputStream, 128);
      ClientAnalytics.LogResponse logResponse = ClientAnalytics.LogResponse.parseFrom(content);
      // A negative wait from the server is ignored, as is any wait when mIgnoreServerResponseDelay
      // is set.
      if (!mIgnoreServerResponseDelay && logResponse.nextRequestWaitMillis >= 0) {
        long waitTimeInMillis = logResponse.nextRequestWaitMillis;
        Log.d(TAG, "LogResponse: wait time in millis = " + waitTimeInMillis);
        setNextUploadTimeAfter(waitTimeInMillis);
      }
    } catch (InvalidProtocolBufferNanoException e) {
      Log.e(TAG, "Error parsing content: " + e.getMessage());
    } catch (IllegalStateException e) {
      Log.e(TAG, "Error getting the content of the response body: " + e.getMessage());
    } catch (IOException e) {
      Log.e(TAG, "Error reading the content of the response body: " + e.getMessage());
    }
  }

  private byte[] createByteArrayFromStream(InputStream inputStream, int byteBufferSize)
      throws IOException {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    byte[] byteBuffer = new byte[byteBufferSize];
    int length = 0;
    // The loop reads until the stream reports -1; a zero-length read does not end it.
    do {
      length = inputStream.read(byteBuffer);
      if (length > 0) {
        byteStream.write(byteBuffer, 0, length);
      }
    } while (length >= 0);
    return byteStream.toByteArray();
  }

  /**
   * Sets a cap on the next upload time based on the given wait time in milliseconds.
   *
   * @param waitTimeInMillis is the provided wait time in milliseconds.
   */
  private void setNextUploadTimeAfter(long waitTimeInMillis) {
    // Set the true delay time between uploads to be either the provided delay, or the minimum delay
    // between uploads, whichever is larger.
    long waitTime = Math.max(mMinDelayBetweenUploadsMs, waitTimeInMillis);
    mNextAllowedUploadTimeMs = mClock.currentTimeMillis() + waitTime;
  }

  private static String getRadioVersion() {
    // Build.getRadioVersion exists from API 14; older releases only offer Build.RADIO.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return Build.getRadioVersion();
    } else {
      return Build.RADIO;
    }
  }
}
