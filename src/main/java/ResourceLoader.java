/*
 * Reads two bundled resources through static state: a packed data file "r" whose head is a table
 * of 91 int offsets, and a string file "l" holding a count, stringCount tables of 133 string
 * offsets, and UTF strings. Each keeps one stream open along with the index it has reached, so
 * reads in ascending index order only skip forward, while a lower index reopens the file. An index
 * with the high bit set names a separate resource whose size is stored negated in the offset
 * table. open must run before any read, and close drops both cached streams so the next read
 * reopens.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

  private static ResourceLoader instance = null;

  /**
   * Negative entries are not boundaries: they hold the negated size of a separate resource and are
   * skipped when finding where an entry ends.
   */
  private static int[] offsets = null;

  private static int[] stringOffsets = null;

  /**
   * Index the open data stream is positioned at; -2 means there is no usable stream.
   */
  private static int cachedIndex = -2;

  private static DataInputStream dataStream;

  private static String dataName;

  /**
   * Next string index the open string stream sits at; -2 forces a reopen.
   */
  private static int stringIndex = -2;

  private static DataInputStream stringStream;

  private static Image[] imageCache = null;

  public static short stringCount;

  private ResourceLoader() {}

  /**
   * Reads the 91-entry offset table, leaving dataStream at its end with cachedIndex 0. Then it
   * reads the string count and the offset table selected by setting 32. Failures are swallowed.
   */
  public static void open() {
    if (instance == null)
      instance = new ResourceLoader();
    try {
      dataName = "r";
      InputStream inputstream = instance.getClass().getResourceAsStream(dataName);
      dataStream = new DataInputStream(inputstream);
      offsets = new int[91];
      for (int i = 0; i < offsets.length; i++)
        offsets[i] = dataStream.readInt();
      cachedIndex = 0;
      InputStream stringInput = instance.getClass().getResourceAsStream("l");
      stringStream = new DataInputStream(stringInput);
      stringCount = stringStream.readShort();
      stringStream.close();
      stringStream = null;
      stringIndex = -2;
      stringOffsets = new int[133];
      loadStringOffsets(GameSettings.get(32));
      return;
    } catch(Exception exception) {
    }
  }

  // an index with the high bit set names a separate resource instead of an entry in the data file
  public static byte[] readBytes(int i, String s) {
    byte[] bytes = null;
    if (i != -1 && bytes == null) {
      try {
        DataInputStream datainputstream;
        {
          int start;
          // The fast path assumes the stream sits at the first non-negative offset from
          // cachedIndex, which holds after open or after a previous in-file read.
          if (cachedIndex != -2 && i >= cachedIndex && dataName.equals(s) && (i & 0x80000000) == 0) {
            for (start = cachedIndex; offsets[start] < 0; start++)
              ;
            dataStream.skipBytes(offsets[i] - offsets[start]);
            datainputstream = dataStream;
          } else {
            datainputstream = openStream(i,s);
            // Reading an in-file entry through a fresh stream replaces the cached one.
            if ((i & 0x80000000) == 0 && dataStream != null) {
              dataStream.close();
              dataStream = null;
            }
          }
        }
        bytes = new byte[getDataSize(i,s)];
        datainputstream.readFully(bytes);
        // After an in-file read the stream ends at the next entry, so it is kept with cachedIndex
        // one past i; separate resources are closed instead.
        if ((i & 0x80000000) == 0) {
          cachedIndex = i + 1;
          dataStream = datainputstream;
        } else {
          datainputstream.close();
          datainputstream = null;
        }
      } catch(Exception exception) {
      }
    }
    return bytes;
  }

  /**
   * For a high-bit index, the resource name is the decimal form of the low 31 bits, so 0x80000007
   * opens "7". Otherwise the named file is opened and skipped to the entry.
   */
  public static DataInputStream openStream(int i, String s) {
    DataInputStream datainputstream = null;
    if (i != -1) {
      try {
        if (datainputstream == null) {
          String objectName;
          if ((i & 0x80000000) != 0) {
            objectName = String.valueOf(i & 0x7fffffff);
          } else {
            objectName = s;
          }
          InputStream inputstream = instance.getClass().getResourceAsStream(objectName);
          datainputstream = new DataInputStream(inputstream);
          if ((i & 0x80000000) == 0)
            datainputstream.skipBytes(offsets[i]);
        }
      } catch(Exception exception) {
      }
    }
    return datainputstream;
  }

  public static Image loadImage(int i, String s) {
    Image image = null;
    if (i != -1 && image == null) {
      byte[] bytes = readBytes(i,s);
      try {
        // If no bytes were read or decoding fails, the exception is caught and null is returned.
        image = Image.createImage(bytes,0,bytes.length);
      } catch(Exception exception) {
      }
    }
    return image;
  }

  /**
   * An entry's size runs to the next non-negative offset. With offsets 100, -50, 180 at 3, 4, 5,
   * entry 3 has 80 bytes and index 0x80000004 has 50.
   */
  public static int getDataSize(int i, String s) {
    int size = 0;
    if (i != -1) {
      if ((i & 0x80000000) == 0) {
        int next;
        for (next = i + 1; offsets[next] < 0; next++)
          ;
        size = offsets[next] - offsets[i];
      } else {
        size = -offsets[i & 0x7fffffff];
      }
    }
    return size;
  }

  public static void close() {
    try {
      if (dataStream != null) {
        cachedIndex = -2;
        dataStream.close();
        dataStream = null;
      }
      if (stringStream != null) {
        stringIndex = -2;
        stringStream.close();
        stringStream = null;
      }
    } catch(Exception exception) {
    }
  }

  public static String[] loadStringNames() {
    String[] strings = new String[stringCount];
    try {
      if (stringStream != null)
        stringStream.close();
      InputStream inputstream = instance.getClass().getResourceAsStream("l");
      stringStream = new DataInputStream(inputstream);
      // Skips the count, stringCount*7 bytes and all stringCount offset tables, then a block whose
      // int length comes first, to reach the names. On an I/O error the array is returned with
      // unread names left null.
      stringStream.skipBytes(stringCount * 133 * 4 + stringCount * 7 + 2);
      stringStream.skipBytes(stringStream.readInt());
      for (int index = 0; index < stringCount; index++)
        strings[index] = stringStream.readUTF();
      stringStream.close();
      stringStream = null;
      stringIndex = -2;
      return strings;
    } catch(IOException ioexception) {
      return strings;
    }
  }

  /**
   * Table i lies after the two-byte count and stringCount*7 bytes, so i = 1 additionally skips the
   * 532 bytes of the first table.
   */
  public static void loadStringOffsets(int i) {
    try {
      if (stringStream != null)
        stringStream.close();
      InputStream inputstream = instance.getClass().getResourceAsStream("l");
      stringStream = new DataInputStream(inputstream);
      stringStream.skipBytes(4 * i * 133 + stringCount * 7 + 2);
      for (int index = 0; index < stringOffsets.length; index++)
        stringOffsets[index] = stringStream.readInt();
      stringStream.close();
      stringStream = null;
      stringIndex = -2;
      return;
    } catch(Exception exception) {
    }
  }

  /**
   * Replaces only the first occurrence; a missing token returns s unchanged.
   */
  private static String replaceToken(String s, String token, String replacement) {
    int i = s.indexOf(token);
    if (i >= 0) {
      StringBuffer stringbuffer = new StringBuffer();
      stringbuffer.append(s.substring(0,i));
      stringbuffer.append(replacement);
      stringbuffer.append(s.substring(i + token.length()));
      return stringbuffer.toString();
    }
    return s;
  }

  public static synchronized String getString(int i) {
    return getFormattedString(i,null);
  }

  /**
   * One argument replaces "%U"; several replace "%0U", "%1U" and so on, first occurrence each, so
   * {"A","B"} turns "%0U-%1U" into "A-B". An I/O error returns null.
   */
  public static synchronized String getFormattedString(int i, String[] strings) {
    String string = null;
    if (i != -1) {
      try {
        if (string == null) {
          // Reading forward from the next cached index only skips; an earlier index reopens the
          // file.
          if (stringIndex != -2 && i >= stringIndex)
            stringStream.skipBytes(stringOffsets[i] - stringOffsets[stringIndex]);
          else {
            if (stringStream != null) {
              stringStream.close();
              stringStream = null;
            }
            InputStream inputstream = instance.getClass().getResourceAsStream("l");
            stringStream = new DataInputStream(inputstream);
            stringStream.skipBytes(stringOffsets[i]);
          }
          string = stringStream.readUTF();
          // After the last string there is no next position to cache.
          if (i < stringOffsets.length - 1)
            stringIndex = i + 1;
          else
            stringIndex = -2;
        }
        if (strings != null) {
          if (strings.length != 1) {
            for (int index = 0; index < strings.length; index++)
              string = replaceToken(string,"%" + index + "U",strings[index]);
            return string;
          }
          string = replaceToken(string,"%U",strings[0]);
        }
      } catch(IOException ioexception) {
      }
    }
    return string;
  }
}
