/*
 * DataGenerator: the build-time tool that turns the readable game data in src/main/data
 * (strings.txt, images.txt, levels.txt) into the class-path resources the game reads:
 * "l" (strings), "r" (images and the offset table), "6".."11" (stunt pictures) and "89" (level
 * sets), in the formats that ResourceLoader and Cannonball.loadLevel read (described at each
 * writer below). The data files are the project's own and are taken as written. Only JDK classes;
 * run in source-file mode:
 *
 *   java src/build/java/DataGenerator.java <dataDir> <outDir>
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class DataGenerator {

  /**
   * String ids run from 0 to 132; an id of 133 or more in strings.txt throws
   * ArrayIndexOutOfBoundsException at text[id].
   */
  static final int STRING_COUNT = 133;
  // "r" has 91 offsets: entries 0..89 and the file length at 90
  static final int ENTRY_COUNT = 90;
  /**
   * The level sets fill slot 89, and separate() sends that slot out as its own resource "89"
   * rather than into "r".
   */
  static final int LEVEL_ENTRY = 89;
  /**
   * Keys of levels.txt lines mapped to the type byte that levelSet writes for each object.
   */
  static final Map<String, Integer> OBJECTS =
      Map.of("flock", 11, "thunder", 12, "balloon", 13, "cargo", 14, "spinner", 15, "copter", 16);
  /**
   * Landing keys mapped to type bytes; levelSet counts type 25 (box) as three landing slots.
   */
  static final Map<String, Integer> LANDINGS =
      Map.of("haystack", 21, "smallnet", 22, "bignet", 23, "fence", 24, "box", 25, "cart", 26);

  /**
   * args[0] is the data directory and args[1] the output directory; the output directory is
   * created if absent.
   */
  public static void main(String[] args) throws IOException {
    Path data = Paths.get(args[0]);
    Path out = Paths.get(args[1]);
    Files.createDirectories(out);
    Files.write(out.resolve("l"), strings(data.resolve("strings.txt")));
    // Slots that images.txt does not name stay null; writeData stores a null ordinary slot as
    // empty, but it reads the length of every separate slot, so 6..11 must be given.
    byte[][] entries = new byte[ENTRY_COUNT][];
    images(data.resolve("images.txt"), entries);
    // Levels go in after the images, so they replace any image that images.txt gave index 89.
    entries[LEVEL_ENTRY] = levels(data.resolve("levels.txt"));
    writeData(out, entries);
  }

  /** Entries 6..11 and 89 are separate resources named by their index. */
  static boolean separate(int index) {
    // && binds tighter than ||, so this is (6 to 11) or 89.
    return index >= 6 && index <= 11 || index == LEVEL_ENTRY;
  }

  /**
   * "r": 91 ints, then the entries in index order. A separate entry's slot holds minus its size;
   * any other slot holds its offset from the file start, so an empty slot gets the offset of the
   * next entry and slot 90 the file length (the size of an entry is the next non-negative offset
   * minus its own).
   */
  static void writeData(Path out, byte[][] entries) throws IOException {
    // 91 ints: one for each of entries 0..89, plus the file length at 90.
    int[] table = new int[ENTRY_COUNT + 1];
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The body starts after the table, at 91 * 4 = 364 bytes.
    int start = table.length * 4;
    for (int i = 0; i < ENTRY_COUNT; i++) {
      if (separate(i)) {
        // A separate resource of 500 bytes is stored here as -500 and written to the file named by
        // its index.
        table[i] = -entries[i].length;
        Files.write(out.resolve(String.valueOf(i)), entries[i]);
      } else {
        // With entry 0 of 120 bytes first in the body, table[0] = 364 and the next ordinary slot
        // gets 484; a null slot takes the current offset and adds nothing.
        table[i] = start + body.size();
        if (entries[i] != null)
          body.write(entries[i]);
      }
    }
    // The closing slot is the file length, so the size of the last ordinary entry can still be
    // taken as a difference.
    table[ENTRY_COUNT] = start + body.size();
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(file);
    for (int offset : table)
      d.writeInt(offset);
    // Table first, body after it, matching the offsets computed above.
    body.writeTo(d);
    Files.write(out.resolve("r"), file.toByteArray());
  }

  /**
   * "l": short language count (1), 7 bytes naming the language, 133 ints giving each string's
   * offset from the file start, an int 0 (an empty block), the language name and the strings, all
   * by writeUTF, one after the other in id order.
   */
  static byte[] strings(Path file) throws IOException {
    String[] text = new String[STRING_COUNT];
    // Each line is an id, optionally followed by one space and the text; blank lines and lines
    // starting with # are skipped.
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      if (line.isEmpty() || line.startsWith("#"))
        continue;
      int space = line.indexOf(' ');
      // A line with no space is a bare id and gives an empty string; a non-numeric id throws
      // NumberFormatException.
      int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
      // verbatim: a backslash followed by n stays two characters
      text[id] = space < 0 ? "" : line.substring(space + 1);
    }
    ByteArrayOutputStream tail = new ByteArrayOutputStream();
    DataOutputStream t = new DataOutputStream(tail);
    t.writeUTF("English");
    // Bytes before the tail: 2 (count) + 7 (name) + 133 * 4 (offsets) + 4 (empty block) = 545;
    // writeUTF("English") takes 9 more, so string 0 starts at 554.
    int base = 2 + 7 + STRING_COUNT * 4 + 4;
    int[] offsets = new int[STRING_COUNT];
    for (int i = 0; i < STRING_COUNT; i++) {
      offsets[i] = base + tail.size();
      // An id missing from the file becomes an empty string: 2 length bytes, so the offsets stay
      // dense.
      t.writeUTF(text[i] == null ? "" : text[i]);
    }
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(result);
    d.writeShort(1);
    // "en" padded with zeros to the fixed 7 bytes.
    d.write(new byte[] {'e', 'n', 0, 0, 0, 0, 0});
    for (int offset : offsets)
      d.writeInt(offset);
    d.writeInt(0);
    tail.writeTo(d);
    return result.toByteArray();
  }

  /** images.txt: INDEX WIDTH HEIGHT RRGGBB, each a flat-coloured PNG placeholder. */
  static void images(Path file, byte[][] entries) throws IOException {
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      // fields() drops # comments and splits on whitespace; a line that is blank after that is
      // skipped.
      String[] f = fields(line);
      if (f.length == 0)
        continue;
      int index = Integer.parseInt(f[0]);
      int width = Integer.parseInt(f[1]);
      int height = Integer.parseInt(f[2]);
      // Hex without a prefix, so FF0000 is 0xFF0000; TYPE_INT_RGB keeps only the low 24 bits.
      int color = Integer.parseInt(f[3], 16);
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
          image.setRGB(x, y, color);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      // A later line with the same index replaces the earlier image.
      entries[index] = png.toByteArray();
    }
  }

  /**
   * "89": one byte (the set count), a short per set 0..5 giving the distance from just after that
   * short to the set's data, then each set: sky colours low, mid, high (int), seed (short), cloud
   * count, spacing, bird chance, object count (bytes), objects (type, x/4 short, y/4 byte),
   * landing slot count (byte, a box takes three), landings (type, x/4 short).
   */
  static byte[] levels(Path file) throws IOException {
    // Exactly six sets; all six must appear in the file, since each one's size is read below, and
    // a set number outside 0..5 throws.
    ByteArrayOutputStream[] sets = new ByteArrayOutputStream[6];
    List<int[]> objects = null;
    List<int[]> landings = null;
    int[] header = null;
    // Stays -1 until the first set line; a sky, seed or clouds line before it hits the null
    // header, and a file with no set line fails at sets[-1].
    int set = -1;
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      String[] f = fields(line);
      if (f.length == 0)
        continue;
      String key = f[0];
      if (key.equals("set")) {
        // A set is written out when the next set line begins; the last one is written after the
        // loop.
        if (set >= 0)
          sets[set] = levelSet(header, objects, landings);
        set = Integer.parseInt(f[1]);
        // Slots 0..2 hold the sky colours, 3 the seed, and 4..6 the cloud count, spacing and bird
        // chance.
        header = new int[7];
        objects = new ArrayList<>();
        landings = new ArrayList<>();
      } else if (key.equals("sky")) {
        for (int i = 0; i < 3; i++)
          header[i] = Integer.parseInt(f[1 + i], 16);
      } else if (key.equals("seed")) {
        header[3] = Integer.parseInt(f[1]);
      } else if (key.equals("clouds")) {
        for (int i = 0; i < 3; i++)
          header[4 + i] = Integer.parseInt(f[1 + i]);
      } else if (OBJECTS.containsKey(key)) {
        objects.add(new int[] {OBJECTS.get(key), Integer.parseInt(f[1]), Integer.parseInt(f[2])});
      } else if (LANDINGS.containsKey(key)) {
        landings.add(new int[] {LANDINGS.get(key), Integer.parseInt(f[1])});
      }
    }
    sets[set] = levelSet(header, objects, landings);
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(result);
    // write keeps the low byte, so the count byte is 6.
    d.write(sets.length);
    // 1 count byte plus six 2-byte shorts = 13, where set 0's data begins.
    int dataStart = 1 + 2 * sets.length;
    for (int i = 0; i < sets.length; i++) {
      // Short i ends at byte 1 + 2i + 2, so set 0 gets 13 - 3 = 10 and set 1 gets 13 + size0 - 5.
      d.writeShort(dataStart - (1 + 2 * i + 2));
      dataStart += sets[i].size();
    }
    // Sets are written in index order, matching the running dataStart above.
    for (ByteArrayOutputStream s : sets)
      s.writeTo(d);
    return result.toByteArray();
  }

  static ByteArrayOutputStream levelSet(int[] header, List<int[]> objects, List<int[]> landings)
      throws IOException {
    // The slot count is not the number of landings: a box and a fence give 3 + 1 = 4.
    int slots = 0;
    for (int[] landing : landings)
      slots += landing[0] == 25 ? 3 : 1;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bytes);
    d.writeInt(header[0]);
    d.writeInt(header[1]);
    d.writeInt(header[2]);
    // writeShort keeps the low 16 bits, and write keeps the low 8 bits for the three cloud values.
    d.writeShort(header[3]);
    d.write(header[4]);
    d.write(header[5]);
    d.write(header[6]);
    d.write(objects.size());
    for (int[] object : objects) {
      d.write(object[0]);
      // Coordinates are stored divided by 4 with truncation, so x = 130 becomes 32; y/4 goes into
      // one byte, so y above 1023 wraps.
      d.writeShort(object[1] / 4);
      d.write(object[2] / 4);
    }
    // The slot count is followed by one entry per landing, so a box takes three slots but only one
    // entry.
    d.write(slots);
    for (int[] landing : landings) {
      d.write(landing[0]);
      d.writeShort(landing[1] / 4);
    }
    return bytes;
  }

  /** The whitespace-separated fields of a line, without its '#' comment. */
  static String[] fields(String line) {
    // A # anywhere starts the comment, not only at the start of the line.
    int hash = line.indexOf('#');
    String text = (hash < 0 ? line : line.substring(0, hash)).trim();
    // Trimming first means split never yields an empty leading field; a line of only spaces or a
    // comment gives a zero-length array.
    return text.isEmpty() ? new String[0] : text.split("\\s+");
  }
}
