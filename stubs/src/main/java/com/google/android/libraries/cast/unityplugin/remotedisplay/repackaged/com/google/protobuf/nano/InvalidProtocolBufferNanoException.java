/*
 * Stand-in for the bundled protocol buffer runtime's parse error, which no registry serves. It is
 * thrown when a message body is truncated or malformed.
 */
package com.google.android.libraries.cast.unityplugin.remotedisplay.repackaged.com.google.protobuf.nano;

import java.io.IOException;

/** Thrown when a protocol buffer message cannot be parsed. */
public class InvalidProtocolBufferNanoException extends IOException {
  public InvalidProtocolBufferNanoException(String description) {
    super(description);
  }
}
