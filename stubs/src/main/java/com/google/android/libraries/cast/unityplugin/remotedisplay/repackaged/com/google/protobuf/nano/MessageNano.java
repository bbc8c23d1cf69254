/*
 * Stand-in for the bundled protocol buffer runtime, which no registry serves. It holds the base
 * class of the messages in ClientAnalytics and the protobuf wire code they share: varints,
 * length-delimited fields, and a reader that skips unknown fields and rejects a truncated or
 * malformed body.
 */
package com.google.android.libraries.cast.unityplugin.remotedisplay.repackaged.com.google.protobuf.nano;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Base class of the protocol buffer messages. */
public abstract class MessageNano {
  private static final int WIRETYPE_VARINT = 0;
  private static final int WIRETYPE_FIXED64 = 1;
  private static final int WIRETYPE_LENGTH_DELIMITED = 2;
  private static final int WIRETYPE_FIXED32 = 5;

  /** Writes the fields of this message that are set. */
  protected abstract void writeTo(Output output);

  /**
   * Reads the value of the given field, which the input is positioned at.
   *
   * @return false if the field is not known, so the caller skips it.
   */
  protected abstract boolean readField(Input input, int fieldNumber)
      throws InvalidProtocolBufferNanoException;

  /** Returns the number of bytes of the serialized message. */
  public int getSerializedSize() {
    return toByteArray(this).length;
  }

  /** Serializes the message to the protobuf wire format. */
  public static byte[] toByteArray(MessageNano message) {
    Output output = new Output();
    message.writeTo(output);
    return output.mBytes.toByteArray();
  }

  /** Reads all the fields of data into message and returns it. */
  protected static <T extends MessageNano> T mergeFrom(T message, byte[] data)
      throws InvalidProtocolBufferNanoException {
    Input input = new Input(data);
    while (input.hasMore()) {
      int fieldNumber = input.readTag();
      if (!message.readField(input, fieldNumber)) {
        input.skipField();
      }
    }
    return message;
  }

  /** Writes fields in the protobuf wire format. */
  protected static final class Output {
    private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

    /** Writes a varint field. */
    public void writeVarint(int fieldNumber, long value) {
      writeRawVarint(fieldNumber << 3 | WIRETYPE_VARINT);
      writeRawVarint(value);
    }

    /** Writes a length-delimited field. */
    public void writeBytes(int fieldNumber, byte[] value) {
      writeRawVarint(fieldNumber << 3 | WIRETYPE_LENGTH_DELIMITED);
      writeRawVarint(value.length);
      mBytes.write(value, 0, value.length);
    }

    /** Writes a string field, unless it is unset or empty. */
    public void writeString(int fieldNumber, String value) {
      if (value != null && !value.isEmpty()) {
        writeBytes(fieldNumber, value.getBytes(StandardCharsets.UTF_8));
      }
    }

    /** Writes a message field, unless it is unset. */
    public void writeMessage(int fieldNumber, MessageNano value) {
      if (value != null) {
        writeBytes(fieldNumber, MessageNano.toByteArray(value));
      }
    }

    private void writeRawVarint(long value) {
      while ((value & ~0x7FL) != 0) {
        mBytes.write((int) (value & 0x7F) | 0x80);
        value >>>= 7;
      }
      mBytes.write((int) value);
    }
  }

  /** Reads fields in the protobuf wire format. */
  protected static final class Input {
    private final byte[] mData;
    private int mPosition;
    private int mWireType;

    private Input(byte[] data) {
      mData = data;
    }

    private boolean hasMore() {
      return mPosition < mData.length;
    }

    private int readTag() throws InvalidProtocolBufferNanoException {
      long tag = readRawVarint();
      mWireType = (int) (tag & 7);
      int fieldNumber = (int) (tag >>> 3);
      if (fieldNumber == 0) {
        throw new InvalidProtocolBufferNanoException("Invalid tag " + tag);
      }
      return fieldNumber;
    }

    /** Reads the value of a varint field. */
    public long readVarint() throws InvalidProtocolBufferNanoException {
      expectWireType(WIRETYPE_VARINT);
      return readRawVarint();
    }

    /** Reads the value of a length-delimited field. */
    public byte[] readBytes() throws InvalidProtocolBufferNanoException {
      expectWireType(WIRETYPE_LENGTH_DELIMITED);
      long length = readRawVarint();
      if (length < 0 || length > mData.length - mPosition) {
        throw new InvalidProtocolBufferNanoException("Truncated message");
      }
      byte[] value = new byte[(int) length];
      System.arraycopy(mData, mPosition, value, 0, value.length);
      mPosition += value.length;
      return value;
    }

    /** Reads the value of a string field. */
    public String readString() throws InvalidProtocolBufferNanoException {
      return new String(readBytes(), StandardCharsets.UTF_8);
    }

    /** Reads the value of a message field into message and returns it. */
    public <T extends MessageNano> T readMessage(T message)
        throws InvalidProtocolBufferNanoException {
      return mergeFrom(message, readBytes());
    }

    private void skipField() throws InvalidProtocolBufferNanoException {
      switch (mWireType) {
        case WIRETYPE_VARINT:
          readRawVarint();
          break;
        case WIRETYPE_LENGTH_DELIMITED:
          readBytes();
          break;
        case WIRETYPE_FIXED64:
          skipRaw(8);
          break;
        case WIRETYPE_FIXED32:
          skipRaw(4);
          break;
        // A group field (wire type 3) throws here, while the nano runtime skips the whole group.
        default:
          throw new InvalidProtocolBufferNanoException("Invalid wire type " + mWireType);
      }
    }

    private void expectWireType(int wireType) throws InvalidProtocolBufferNanoException {
      if (mWireType != wireType) {
        throw new InvalidProtocolBufferNanoException("Unexpected wire type " + mWireType);
      }
    }

    private long readRawVarint() throws InvalidProtocolBufferNanoException {
      long value = 0;
      for (int shift = 0; shift < 64; shift += 7) {
        if (!hasMore()) {
          throw new InvalidProtocolBufferNanoException("Truncated message");
        }
        byte b = mData[mPosition++];
        value |= (long) (b & 0x7F) << shift;
        if ((b & 0x80) == 0) {
          return value;
        }
      }
      throw new InvalidProtocolBufferNanoException("Malformed varint");
    }

    private void skipRaw(int count) throws InvalidProtocolBufferNanoException {
      if (count > mData.length - mPosition) {
        throw new InvalidProtocolBufferNanoException("Truncated message");
      }
      mPosition += count;
    }
  }
}
