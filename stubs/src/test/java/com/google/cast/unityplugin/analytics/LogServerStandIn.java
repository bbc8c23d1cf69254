/*
 * Stand-in for the log server that EventLogger uploads to, which can't be had here. It serves HTTP
 * on 127.0.0.1 at a free port, gunzips and decodes each LogRequest that is posted to it and keeps
 * it, and answers 200 with a LogResponse, or what a test has asked it to answer next.
 */
package com.google.cast.unityplugin.analytics;

import com.google.android.libraries.cast.unityplugin.remotedisplay.repackaged.com.google.protobuf.nano.MessageNano;
import com.google.android.libraries.cast.unityplugin.remotedisplay.repackaged.com.google.wireless.android.play.playlog.proto.nano.ClientAnalytics;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** A log server on the loopback address. */
public class LogServerStandIn {
  /** An answer that a test has asked for. */
  private static class Answer {
    private final int mStatus;
    private final byte[] mBody;
    private final String[] mHeaders;

    private Answer(int status, byte[] body, String[] headers) {
      mStatus = status;
      mBody = body;
      mHeaders = headers;
    }
  }

  private final HttpServer mServer;
  private final List<ClientAnalytics.LogRequest> mRequests =
      new ArrayList<ClientAnalytics.LogRequest>();
  private final Deque<Answer> mAnswers = new ArrayDeque<Answer>();
  private long mNextRequestWaitMillis = -1;

  /** Starts the server. */
  public LogServerStandIn() throws IOException {
    mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    mServer.createContext("/", this::handle);
    mServer.start();
  }

  /** Returns the URL to set as the configuration's server URL. */
  public String getUrl() {
    return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/log";
  }

  /** Sets the wait that the LogResponse of a 200 answer gives; negative leaves it out. */
  public synchronized void setNextRequestWaitMillis(long waitMillis) {
    mNextRequestWaitMillis = waitMillis;
  }

  /**
   * Answers the next request that has no other answer queued with the given status and headers.
   *
   * @param status is the HTTP status.
   * @param body is the body, or null for a LogResponse.
   * @param headers are header names, each followed by its value.
   */
  public synchronized void answerNext(int status, byte[] body, String... headers) {
    mAnswers.add(new Answer(status, body, headers));
  }

  /** Returns the requests received so far, in order. */
  public synchronized List<ClientAnalytics.LogRequest> getRequests() {
    return new ArrayList<ClientAnalytics.LogRequest>(mRequests);
  }

  /** Waits up to ten seconds until count requests have been received, and returns them. */
  public synchronized List<ClientAnalytics.LogRequest> awaitRequests(int count)
      throws InterruptedException {
    long deadline = System.nanoTime() + 10_000_000_000L;
    while (mRequests.size() < count && System.nanoTime() < deadline) {
      wait(100);
    }
    return getRequests();
  }

  /** Stops the server. */
  public void stop() {
    mServer.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] body = new GZIPInputStream(exchange.getRequestBody()).readAllBytes();
    ClientAnalytics.LogRequest request = ClientAnalytics.LogRequest.parseFrom(body);
    Answer answer;
    synchronized (this) {
      mRequests.add(request);
      notifyAll();
      answer = mAnswers.isEmpty() ? new Answer(200, null, new String[0]) : mAnswers.poll();
      body = answer.mBody;
      if (body == null) {
        ClientAnalytics.LogResponse response = new ClientAnalytics.LogResponse();
        response.nextRequestWaitMillis = mNextRequestWaitMillis;
        body = MessageNano.toByteArray(response);
      }
    }
    for (int i = 0; i + 1 < answer.mHeaders.length; i += 2) {
      exchange.getResponseHeaders().add(answer.mHeaders[i], answer.mHeaders[i + 1]);
    }
    exchange.sendResponseHeaders(answer.mStatus, body.length == 0 ? -1 : body.length);
    OutputStream output = exchange.getResponseBody();
    output.write(body);
    output.close();
  }
}
