package com.google.cast.unityplugin.analytics;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Stores records in a series of files in one directory. Records are written to the newest file
 * until it reaches the recommended size, and read back oldest first. Each record is a varint32
 * length followed by that many bytes, as the write callbacks write it. Files left by an earlier run
 * are found at construction and read first. All methods are synchronized, so the stream may be
 * used from several threads.
 *
 * @param <T> is the type of the messages written.
 */
public class RollingFileStream<T> {
  /** Callbacks that write the messages. */
  public interface WriteCallbacks<T> {
    /** A callback when a new output file has been opened. */
    void onNewOutputFile();

    /**
     * Writes a message as one record.
     *
     * @param message is the message to write.
     * @param destFile is the stream of the current output file.
     */
    void onWrite(T message, OutputStream destFile) throws IOException;
  }

  /** A stored file and the position of its next unread record. */
  private static class StoredFile {
    private final File mFile;
    private long mReadPosition;

    private StoredFile(File file) {
      mFile = file;
    }

    private long unreadLength() {
      return mFile.length() - mReadPosition;
    }
  }

  private static final String TAG = "RollingFileStream";

  private final File mDirectory;
  private final String mFileNamePrefix;
  private final String mFileSuffix;
  private final long mRecommendedFileSize;
  private final long mMaxStorageSize;
  private final WriteCallbacks<T> mCallbacks;

  /** The stored files, oldest first. While mOutputStream is open, the last one is written. */
  private final List<StoredFile> mFiles = new ArrayList<StoredFile>();
  private long mNextFileNumber;
  private OutputStream mOutputStream;

  /**
   * Creates the stream and finds the files that an earlier run left in the directory.
   *
   * @param directory is the directory of the files; it is made when first needed.
   * @param fileNameBase is the start of each file name, which a running number follows.
   * @param fileSuffix is the end of each file name.
   * @param recommendedFileSize is the size at which a file is ended.
   * @param maxStorageSize is the size of all files, past which the oldest are deleted.
   * @param callbacks writes the messages.
   */
  public RollingFileStream(
      File directory,
      String fileNameBase,
      String fileSuffix,
      long recommendedFileSize,
      long maxStorageSize,
      WriteCallbacks<T> callbacks) {
    mDirectory = directory;
    // The dot ends the base, so with base "events" and suffix ".log" the name "events.12.log"
    // gives number 12.
    mFileNamePrefix = fileNameBase + ".";
    mFileSuffix = fileSuffix;
    mRecommendedFileSize = recommendedFileSize;
    mMaxStorageSize = maxStorageSize;
    mCallbacks = callbacks;

    // Sorted by number, not by name, so file 10 comes after file 9.
    TreeMap<Long, File> storedFiles = new TreeMap<Long, File>();
    String[] names = directory.list();
    // list() gives null when the directory does not exist yet, which leaves the stream with no
    // stored files.
    for (int i = 0; names != null && i < names.length; i++) {
      String name = names[i];
      if (name.startsWith(mFileNamePrefix)
          && name.endsWith(mFileSuffix)
          && name.length() > mFileNamePrefix.length() + mFileSuffix.length()) {
        try {
          long number = Long.parseLong(
              name.substring(mFileNamePrefix.length(), name.length() - mFileSuffix.length()));
          storedFiles.put(number, new File(directory, name));
          // One past the highest number found, so a new output file never reuses the name of a
          // stored one.
          mNextFileNumber = Math.max(mNextFileNumber, number + 1);
        } catch (NumberFormatException e) {
          Log.w(TAG, "Ignoring file " + name);
        }
      }
    }
    for (File file : storedFiles.values()) {
      mFiles.add(new StoredFile(file));
    }
  }

  /**
   * Writes a message to the current output file, which is opened when none is.
   *
   * @return true if the current file has reached its size and was ended.
   */
  public synchronized boolean write(T message) throws IOException {
    if (mOutputStream == null) {
      mDirectory.mkdirs();
      File file = new File(mDirectory, mFileNamePrefix + mNextFileNumber + mFileSuffix);
      mOutputStream = new FileOutputStream(file);
      // Only counted once the open succeeded; a failed open adds no file and keeps the number.
      mNextFileNumber++;
      mFiles.add(new StoredFile(file));
      mCallbacks.onNewOutputFile();
    }
    mCallbacks.onWrite(message, mOutputStream);
    // Checked after the write, so a file may end past the recommended size.
    boolean fileEnded = mFiles.get(mFiles.size() - 1).mFile.length() >= mRecommendedFileSize;
    if (fileEnded) {
      closeOutput();
    }

    // Past the storage limit, the oldest events are dropped; the newest file always stays.
    long totalLength = 0;
    for (StoredFile file : mFiles) {
      totalLength += file.mFile.length();
    }
    // The newest file stays even when it alone is over the limit. Example: limit 700 and three
    // files of 300 give 900, so the oldest goes and 600 remain.
    while (totalLength > mMaxStorageSize && mFiles.size() > 1) {
      StoredFile oldest = mFiles.remove(0);
      totalLength -= oldest.mFile.length();
      Log.w(TAG, "Storage full, deleting " + oldest.mFile.getName());
      oldest.mFile.delete();
    }
    return fileEnded;
  }

  /** Returns true if any stored file holds records not yet read. */
  public synchronized boolean hasUnreadFiles() {
    return firstUnreadFile() != null;
  }

  /**
   * Reads the next unread record, oldest first. The current output file is ended first, so that
   * later writes go into a new one.
   *
   * @return the record, or null when none is left.
   */
  public synchronized byte[] read() throws IOException {
    closeOutput();
    StoredFile file = firstUnreadFile();
    if (file == null) {
      return null;
    }
    RandomAccessFile input = openAtReadPosition(file);
    try {
      byte[] record = new byte[readRecordLength(input)];
      input.readFully(record);
      // The position moves only once the whole record is read; a short file throws EOFException
      // and leaves it where it was.
      file.mReadPosition = input.getFilePointer();
      return record;
    } finally {
      input.close();
    }
  }

  /** Returns the length of the record that read() returns next, or -1 when none is left. */
  public synchronized long peekNextReadLength() throws IOException {
    StoredFile file = firstUnreadFile();
    if (file == null) {
      return -1;
    }
    RandomAccessFile input = openAtReadPosition(file);
    try {
      return readRecordLength(input);
    } finally {
      input.close();
    }
  }

  /**
   * Deletes each file whose records have all been read. A file read in part keeps only its unread
   * records.
   */
  public synchronized void deleteAllReadFiles() {
    Iterator<StoredFile> iterator = mFiles.iterator();
    while (iterator.hasNext()) {
      StoredFile file = iterator.next();
      // A file never read, such as the one being written, is left alone.
      if (file.mReadPosition == 0) {
        continue;
      }
      if (file.unreadLength() <= 0) {
        file.mFile.delete();
        iterator.remove();
        continue;
      }
      try {
        byte[] unread = new byte[(int) file.unreadLength()];
        RandomAccessFile input = openAtReadPosition(file);
        try {
          input.readFully(unread);
        } finally {
          input.close();
        }
        // The rest goes to a separate file first and replaces the stored one only once it is
        // written whole.
        File rest = new File(mDirectory, file.mFile.getName() + ".tmp");
        OutputStream output = new FileOutputStream(rest);
        try {
          output.write(unread);
        } finally {
          output.close();
        }
        if (!rest.renameTo(file.mFile)) {
          throw new IOException("Could not rename " + rest);
        }
        file.mReadPosition = 0;
      } catch (IOException e) {
        // On any failure the file keeps its read position, so its read records stay hidden and the
        // next call tries again.
        Log.e(TAG, "Could not drop the read records of " + file.mFile.getName(), e);
      }
    }
  }

  /** Makes all records read since the last deleteAllReadFiles unread again. */
  public synchronized void markAllFilesAsUnread() {
    for (StoredFile file : mFiles) {
      file.mReadPosition = 0;
    }
  }

  /** Returns the number of bytes not yet read, the current output file included. */
  public synchronized long totalUnreadFileLength() {
    long length = 0;
    for (StoredFile file : mFiles) {
      length += file.unreadLength();
    }
    return length;
  }

  private StoredFile firstUnreadFile() {
    for (StoredFile file : mFiles) {
      if (file.unreadLength() > 0) {
        return file;
      }
    }
    return null;
  }

  private void closeOutput() throws IOException {
    if (mOutputStream != null) {
      // Cleared before close, so a close that throws still makes the next write open a new file.
      OutputStream output = mOutputStream;
      mOutputStream = null;
      output.close();
    }
  }

  private static RandomAccessFile openAtReadPosition(StoredFile file) throws IOException {
    RandomAccessFile input = new RandomAccessFile(file.mFile, "r");
    input.seek(file.mReadPosition);
    return input;
  }

  /**
   * Decodes a varint32, low seven bits first. Example: bytes 0xAC 0x02 give 0x2C + (0x02 << 7) =
   * 300. End of file throws EOFException.
   */
  private static int readRecordLength(RandomAccessFile input) throws IOException {
    int length = 0;
    int shift = 0;
    int b;
    do {
      b = input.readUnsignedByte();
      length |= (b & 0x7F) << shift;
      shift += 7;
    } while ((b & 0x80) != 0);
    return length;
  }
}
