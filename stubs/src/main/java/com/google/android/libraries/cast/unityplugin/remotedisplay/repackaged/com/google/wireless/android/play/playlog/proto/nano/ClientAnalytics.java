/*
 * Stand-in for the bundled analytics log messages, which no registry serves. It holds only the
 * messages and fields that EventLogger and the log server stand-in use, in the protobuf wire
 * format of MessageNano. Field numbers:
 *
 *   LogEvent:          1 eventTimeMs, 2 tag, 3 eventCode, 4 sourceExtension, 5 exp,
 *                      6 eventUptimeMs
 *   LogRequest:        1 requestTimeMs, 2 clientInfo, 3 logEvent, 4 logSourceName;
 *                      serializedLogEvents are LogEvents already serialized, written as field 3
 *                      too, so they parse back into logEvent
 *   ClientInfo:        1 clientType, 2 androidClientInfo
 *   AndroidClientInfo: 1 sdkVersion, 2 model, 3 product, 4 osBuild, 5 applicationBuild,
 *                      6 hardware, 7 device, 8 mccMnc, 9 locale, 10 country, 11 brand, 12 board,
 *                      13 radioVersion
 *   LogResponse:       1 nextRequestWaitMillis
 *
 * Repeated fields start as empty arrays; unset strings and messages are left out of the encoding.
 * LogEvent.exp is written when set and skipped when parsed.
 */
package com.google.android.libraries.cast.unityplugin.remotedisplay.repackaged.com.google.wireless.android.play.playlog.proto.nano;

import com.google.android.libraries.cast.unityplugin.remotedisplay.repackaged.com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.android.libraries.cast.unityplugin.remotedisplay.repackaged.com.google.protobuf.nano.MessageNano;

import java.util.Arrays;

/** The analytics log messages. */
public final class ClientAnalytics {
  private ClientAnalytics() {}

  /** One logged event. */
  public static final class LogEvent extends MessageNano {
    public long eventTimeMs;
    public String tag = "";
    public int eventCode;
    public byte[] sourceExtension = new byte[0];
    public MessageNano exp;
    public long eventUptimeMs;

    @Override
    protected void writeTo(Output output) {
      output.writeVarint(1, eventTimeMs);
      output.writeString(2, tag);
      output.writeVarint(3, eventCode);
      if (sourceExtension.length > 0) {
        output.writeBytes(4, sourceExtension);
      }
      output.writeMessage(5, exp);
      output.writeVarint(6, eventUptimeMs);
    }

    @Override
    protected boolean readField(Input input, int fieldNumber)
        throws InvalidProtocolBufferNanoException {
      switch (fieldNumber) {
        case 1:
          eventTimeMs = input.readVarint();
          return true;
        case 2:
          tag = input.readString();
          return true;
        case 3:
          eventCode = (int) input.readVarint();
          return true;
        case 4:
          sourceExtension = input.readBytes();
          return true;
        case 6:
          eventUptimeMs = input.readVarint();
          return true;
        default:
          return false;
      }
    }
  }

  /** A batch of events sent to the log server. */
  public static final class LogRequest extends MessageNano {
    public long requestTimeMs;
    public ClientInfo clientInfo;
    public LogEvent[] logEvent = new LogEvent[0];
    public byte[][] serializedLogEvents = new byte[0][];
    public String logSourceName = "";

    public static LogRequest parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
      return mergeFrom(new LogRequest(), data);
    }

    @Override
    protected void writeTo(Output output) {
      output.writeVarint(1, requestTimeMs);
      output.writeMessage(2, clientInfo);
      for (LogEvent event : logEvent) {
        output.writeMessage(3, event);
      }
      for (byte[] event : serializedLogEvents) {
        output.writeBytes(3, event);
      }
      output.writeString(4, logSourceName);
    }

    @Override
    protected boolean readField(Input input, int fieldNumber)
        throws InvalidProtocolBufferNanoException {
      switch (fieldNumber) {
        case 1:
          requestTimeMs = input.readVarint();
          return true;
        case 2:
          clientInfo = input.readMessage(new ClientInfo());
          return true;
        case 3:
          logEvent = Arrays.copyOf(logEvent, logEvent.length + 1);
          logEvent[logEvent.length - 1] = input.readMessage(new LogEvent());
          return true;
        case 4:
          logSourceName = input.readString();
          return true;
        default:
          return false;
      }
    }
  }

  /** Describes the client that sends a request. */
  public static final class ClientInfo extends MessageNano {
    public int clientType;
    public AndroidClientInfo androidClientInfo;

    @Override
    protected void writeTo(Output output) {
      output.writeVarint(1, clientType);
      output.writeMessage(2, androidClientInfo);
    }

    @Override
    protected boolean readField(Input input, int fieldNumber)
        throws InvalidProtocolBufferNanoException {
      switch (fieldNumber) {
        case 1:
          clientType = (int) input.readVarint();
          return true;
        case 2:
          androidClientInfo = input.readMessage(new AndroidClientInfo());
          return true;
        default:
          return false;
      }
    }
  }

  /** Describes the Android device and application. */
  public static final class AndroidClientInfo extends MessageNano {
    public int sdkVersion;
    public String model = "";
    public String product = "";
    public String osBuild = "";
    public String applicationBuild = "";
    public String hardware = "";
    public String device = "";
    public String mccMnc = "";
    public String locale = "";
    public String country = "";
    public String brand = "";
    public String board = "";
    public String radioVersion = "";

    @Override
    protected void writeTo(Output output) {
      output.writeVarint(1, sdkVersion);
      output.writeString(2, model);
      output.writeString(3, product);
      output.writeString(4, osBuild);
      output.writeString(5, applicationBuild);
      output.writeString(6, hardware);
      output.writeString(7, device);
      output.writeString(8, mccMnc);
      output.writeString(9, locale);
      output.writeString(10, country);
      output.writeString(11, brand);
      output.writeString(12, board);
      output.writeString(13, radioVersion);
    }

    @Override
    protected boolean readField(Input input, int fieldNumber)
        throws InvalidProtocolBufferNanoException {
      if (fieldNumber == 1) {
        sdkVersion = (int) input.readVarint();
        return true;
      }
      if (fieldNumber < 2 || fieldNumber > 13) {
        return false;
      }
      String value = input.readString();
      switch (fieldNumber) {
        case 2:
          model = value;
          break;
        case 3:
          product = value;
          break;
        case 4:
          osBuild = value;
          break;
        case 5:
          applicationBuild = value;
          break;
        case 6:
          hardware = value;
          break;
        case 7:
          device = value;
          break;
        case 8:
          mccMnc = value;
          break;
        case 9:
          locale = value;
          break;
        case 10:
          country = value;
          break;
        case 11:
          brand = value;
          break;
        case 12:
          board = value;
          break;
        default:
          radioVersion = value;
          break;
      }
      return true;
    }
  }

  /** The log server's answer to a request. */
  public static final class LogResponse extends MessageNano {
    /** How long to wait before the next request; negative when the server did not say. */
    public long nextRequestWaitMillis = -1;

    public static LogResponse parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
      return mergeFrom(new LogResponse(), data);
    }

    @Override
    protected void writeTo(Output output) {
      if (nextRequestWaitMillis >= 0) {
        output.writeVarint(1, nextRequestWaitMillis);
      }
    }

    @Override
    protected boolean readField(Input input, int fieldNumber)
        throws InvalidProtocolBufferNanoException {
      if (fieldNumber == 1) {
        nextRequestWaitMillis = input.readVarint();
        return true;
      }
      return false;
    }
  }
}
