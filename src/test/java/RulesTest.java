/*
 * Checks rules that a normal-looking screen would hide: resource lookup, high-score order, career
 * reading and writing, grading of a missed goal, replay, spinner bonus and text wrapping. Tests
 * start GameDriver on in-memory stores, often preloaded through saveCareer or put. They compare
 * the game's output or saved bytes against values computed here, either from the src/main/data
 * files or from the record taken before the action. flyLevel and scoreOf share the path from a
 * level start to the numbers on the score screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The rules the jobs rest on, each where a fault would stay hidden behind a screen that looks fine.
 */
public class RulesTest {

  @Test
  public void resourcesReadTheSameInAnyOrder() throws Exception {
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    Map<Integer, String> strings = source("strings.txt");
    // forward skips, backward reopens, repeats, and the last id (which drops the open stream)
    for (int id : new int[] {51, 52, 87, 100, 132, 131, 51, 51, 0, 127, 110, 88, 4}) {
      // An id with no line in strings.txt must load as the empty string.
      String text = strings.containsKey(id) ? strings.get(id) : "";
      assertEquals("string " + id, text, ResourceLoader.getString(id));
    }
    // One argument replaces %U, and several replace %0U, %1U and so on by position; for string 110
    // with {"3", "950"}, 3 goes to %0U and 950 to %1U.
    assertEquals(strings.get(88).replace("%U", "2500"),
        ResourceLoader.getFormattedString(88, new String[] {"2500"}));
    assertEquals(strings.get(87).replace("%0U", "1").replace("%1U", "22").replace("%2U", "333")
        .replace("%3U", "4444"), ResourceLoader.getFormattedString(87, new String[] {"1", "22", "333", "4444"}));
    assertEquals(strings.get(110).replace("%0U", "3").replace("%1U", "950"),
        ResourceLoader.getFormattedString(110, new String[] {"3", "950"}));
    Map<Integer, String> images = source("images.txt");
    // An index with the top bit set is looked up in images.txt with that bit cleared (0x80000006
    // gives 6), but it is passed to loadImage unchanged.
    for (int index : new int[] {45, 12, 0x80000006, 13, 77, 2, 0x8000000b, 62}) {
      String[] size = images.get(index & 0x7fffffff).trim().split("\\s+");
      Image image = ResourceLoader.loadImage(index, "r");
      assertNotNull("image " + index, image);
      assertEquals("width of " + index, Integer.parseInt(size[0]), image.getWidth());
      assertEquals("height of " + index, Integer.parseInt(size[1]), image.getHeight());
    }
  }

  @Test
  public void highScoresRankTiesBelowAndKeepFive() throws Exception {
    MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The record begins with one UTF string before the five name and score pairs, and readUTF
    // skips it again below.
    out.writeUTF(" ");
    String[] names = {"Ann", "Bob", "Cid", "Dan", "Eve"};
    for (int i = 0; i < 5; i++) {
      out.writeUTF(names[i]);
      out.writeInt(500 - 100 * i);
    }
    GameDriver.put(stores, "HoF", bytes.toByteArray());
    GameDriver d = GameDriver.start(stores);
    d.toMainMenu();
    Scene scene = d.game.scene;
    // Ties rank below. From Ann 500, Bob 400, Cid 300, Dan 200, Eve 100, a 300 lands after Cid at
    // place 4 and Eve drops out, then 450 takes place 2. A second 300 ranks behind both 300s at
    // place 6, as does 100, so the record keeps every byte, and 600 becomes place 1.
    assertEquals(4, scene.submitScore(0, 300));
    assertEquals(2, scene.submitScore(0, 450));
    byte[] before = d.record("HoF");
    assertEquals(6, scene.submitScore(0, 300));
    assertEquals(6, scene.submitScore(0, 100));
    assertArrayEquals(before, d.record("HoF"));
    assertEquals(1, scene.submitScore(0, 600));
    // A submitted entry's name reads back as one space, so name, space and score give two leading
    // spaces.
    String[] expected = {"  600", "Ann 500", "  450", "Bob 400", "Cid 300"};
    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(d.record("HoF")));
    in.readUTF();
    for (int i = 0; i < 5; i++)
      assertEquals(expected[i], in.readUTF() + " " + in.readInt());
    // The stream must end right after the fifth entry, so no more than five are kept.
    assertEquals(-1, in.read());
    d.choose(9);
    d.waitFor("the high scores", () -> Dialogs.mode == 2 && GameDriver.string(3).equals(Dialogs.title)
        && Dialogs.text.startsWith("1. "));
    // Lines in Dialogs.text are separated by the two characters backslash and n, not a newline,
    // hence the escaped regex.
    String[] lines = Dialogs.text.split("\\\\n");
    assertEquals(5, lines.length);
    for (int i = 0; i < 5; i++)
      assertEquals((i + 1) + ". " + expected[i], lines[i]);
  }

  /**
   * A level is marked in the level list when its stars equal this value plus three.
   */
  private static final int[] MAX_STARS = {2, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 1};

  @Test
  public void careerRecordIsShownAndWrittenBackOnlyWhenReadable() throws Exception {
    MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
    int[] stars = {5, 7, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // Levels 0 and 2 hold 5 and 9 stars, exactly MAX_STARS + 3, so only they are marked; level 1
    // has 7, not 5 + 3 = 8. With open = 2, levels 0 to 2 get flag 0.
    GameDriver.saveCareer(stores, 0x25, stars, 2, true, false);
    GameDriver d = levelList(stores);
    byte[] saved = d.record("career");
    for (int level = 0; level < 12; level++) {
      assertEquals("flags of level " + level, level > 2 ? 2 : 0, Dialogs.itemFlags[level + 1]);
      assertEquals("mark of level " + level, stars[level] == MAX_STARS[level] + 3,
          Dialogs.itemImages[level + 1] != null);
    }
    // Closing the game must leave a readable record exactly as it was loaded.
    GameDriver.close(d.game);
    assertArrayEquals(saved, d.record("career"));
    // an empty record, as New career leaves it, is no career, and closing writes none
    stores = new MemoryRecordStoreManager();
    GameDriver.put(stores, "career", new byte[0]);
    d = levelList(stores);
    for (int level = 0; level < 12; level++) {
      // Without a readable career only level 0 is open, and no level is marked.
      assertEquals("flags of level " + level, level > 0 ? 2 : 0, Dialogs.itemFlags[level + 1]);
      assertNull(Dialogs.itemImages[level + 1]);
    }
    GameDriver.close(d.game);
    byte[] left = d.record("career");
    assertTrue(left == null || left.length == 0);
  }

  /** Starts the game on these stores and opens the level list from the main menu. */
  private static GameDriver levelList(MemoryRecordStoreManager stores) throws Exception {
    GameDriver d = GameDriver.start(stores);
    d.toMainMenu();
    d.choose(2);
    d.waitForList(29);
    return d;
  }

  @Test
  public void missedGoalGradesAndKeepsStarsAndOpenLevels() throws Exception {
    MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
    // Level 1's 3 stars and every byte after byte 1 must survive a flight on level 0 that misses
    // the goal.
    GameDriver.saveCareer(stores, 0, new int[] {0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, false, false);
    GameDriver d = GameDriver.start(stores);
    byte[] before = d.record("career");
    d.toMainMenu();
    d.choose(2);
    String result = flyLevel(d, 0, 15, 25);
    int[] score = scoreOf(d);
    int total = score[3];
    assertEquals(score[0] + score[1] + score[2], total);
    // For a total of 1000, 1000 * 3 / 2500 = 1 picks string 103, and 1000 * 2 / 2500 = 0 stars go
    // to byte 1; both values are capped at 2.
    int grade = Math.min(total * 3 / 2500, 2);
    // The result text joins the grade string and string 108 with a literal backslash-n.
    assertEquals(GameDriver.string(102 + grade) + "\\n" + GameDriver.string(108), result);
    byte[] after = d.record("career");
    assertEquals(Math.min(total * 2 / 2500, 2), after[1]);
    for (int i = 2; i < 16; i++)
      assertEquals("career byte " + i, before[i], after[i]);
  }

  @Test
  public void replayEndsOnTheSameScoreWithoutRescoring() throws Exception {
    MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
    // 4 old stars on level 0, more than a flight that misses the goal can earn: they stay
    GameDriver.saveCareer(stores, 0, new int[] {4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0, false, false);
    GameDriver d = GameDriver.start(stores);
    d.toMainMenu();
    d.choose(2);
    flyLevel(d, 0, 15, 25);
    scoreOf(d);
    // The live score text and career bytes are kept to compare against after the replay; byte 1
    // keeps the 4 old stars.
    String live = Dialogs.text;
    byte[] career = d.record("career");
    assertEquals(4, career[1]);
    // FIRE is pressed, settling each time, for as long as screen 13 is up, however many presses
    // that takes.
    while (GameSettings.getScreen() == 13) {
      d.key(GameDriver.FIRE);
      GameDriver.settle();
    }
    d.waitFor("the level end menu", () -> GameSettings.getScreen() == 14 && d.showsList(42));
    d.choose(69);
    long start = System.currentTimeMillis();
    // framed stays true once any poll has seen screen 12 with black at column 88 on rows 5 and
    // 170, because the wait itself ends only after that frame is gone.
    boolean[] framed = {false};
    d.waitFor("the replay's score", () -> {
      int[] pixels = d.screen();
      framed[0] |= GameSettings.getScreen() == 12 && (pixels[176 * 5 + 88] & 0xffffff) == 0
          && (pixels[176 * 170 + 88] & 0xffffff) == 0;
      return GameSettings.getScreen() == 13 && Dialogs.mode == 2;
    });
    assertTrue("the replay frame was shown", framed[0]);
    // The replay must take over 3 seconds and end on the same text, and the career bytes must not
    // change.
    assertTrue("the replay played out", System.currentTimeMillis() - start > 3000);
    GameDriver.settle();
    assertEquals(live, Dialogs.text);
    assertArrayEquals(career, d.record("career"));
  }

  @Test
  public void spinnerAddsItsBonusOnce() throws Exception {
    MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
    GameDriver.saveCareer(stores, 0, new int[12], 5, false, false);
    GameDriver d = levelList(stores);
    // a plain shot at 41 to 52 degrees hits the spinner at 1288 and nothing else
    flyLevel(d, 5, 44, 49);
    // Index 1 of scoreOf is the bonus, so the spinner must count 800 exactly once.
    assertEquals(800, scoreOf(d)[1]);
  }

  @Test
  public void wrapKeepsWordsParagraphsAndWidth() throws Exception {
    GameDriver.start();
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // The text holds string 65, an empty paragraph and a long unbroken word; a line may exceed the
    // width only when it has no space to break at.
    int width = 80;
    String text = GameDriver.string(65) + "\\n\\nSupercalifragilisticexpialidocious word\\nend\\n";
    String[] lines = Dialogs.wrap(text, width, font);
    List<String> joined = new ArrayList<String>();
    for (String line : lines) {
      assertTrue(line, font.stringWidth(line) <= width || line.indexOf(' ') < 0);
      joined.addAll(Arrays.asList(line.split(" ")));
    }
    // The words of all lines, taken in order, must equal the words of the text, with the empty
    // strings from doubled separators removed on both sides.
    List<String> words = new ArrayList<String>(Arrays.asList(text.replace("\\n", " ").split(" ")));
    words.removeAll(Arrays.asList(""));
    joined.removeAll(Arrays.asList(""));
    assertEquals(words, joined);
    // each paragraph is wrapped on its own; an empty one is an empty line
    List<String> byParagraph = new ArrayList<String>();
    // The limit of -1 keeps the empty paragraph after the final separator, so wrapping each
    // paragraph alone must give the same lines as wrapping the whole text.
    for (String paragraph : text.split("\\\\n", -1))
      byParagraph.addAll(Arrays.asList(Dialogs.wrap(paragraph, width, font)));
    assertEquals(byParagraph, Arrays.asList(lines));
    assertArrayEquals(new String[] {"one", "", "two"}, Dialogs.wrap("one\\n\\ntwo", width, font));
    // Page sizes run from 1 up to more than the line count. Every page holds 1 to n lines, all but
    // the last hold exactly n, and together the pages give the lines of wrap.
    for (int n : new int[] {1, 3, lines.length, lines.length + 4}) {
      String[][] pages = Dialogs.wrapPages(text, n, width, font);
      List<String> all = new ArrayList<String>();
      for (int p = 0; p < pages.length; p++) {
        assertTrue(pages[p].length > 0 && pages[p].length <= n);
        if (p < pages.length - 1)
          assertEquals(n, pages[p].length);
        all.addAll(Arrays.asList(pages[p]));
      }
      assertEquals(Arrays.asList(lines), all);
    }
  }

  /**
   * Plays a level from the level list with one shot between the two angles, no thrust, and opens
   * the score screen; the result text. On level 0 a 15 to 25 degree shot lands short of the goal
   * even with a lightning boost.
   */
  private static String flyLevel(GameDriver d, int level, int low, int high) throws Exception {
    d.startLevel(level);
    d.fireBetween(low, high);
    d.waitForResult();
    String result = Dialogs.text;
    d.key(GameDriver.FIRE);
    d.waitFor("the score screen", () -> GameSettings.getScreen() == 13 && Dialogs.mode == 2);
    GameDriver.settle();
    return result;
  }

  /** Distance, bonus, landing and total read off the score screen (string 87). */
  private static int[] scoreOf(GameDriver d) {
    // A string "D %0U B %1U" would split into "D ", " B " and an empty tail. Quoting each part and
    // putting (-?\d+) between them gives a pattern whose groups 1 to 4 are read in order as
    // distance, bonus, landing and total.
    String[] parts = GameDriver.string(87).split("%\\dU", -1);
    StringBuilder regex = new StringBuilder();
    for (int i = 0; i < parts.length; i++)
      regex.append(i == 0 ? "" : "(-?\\d+)").append(Pattern.quote(parts[i]));
    Matcher m = Pattern.compile(regex.toString()).matcher(Dialogs.text);
    assertTrue(Dialogs.text, m.find());
    int[] values = new int[4];
    for (int i = 0; i < 4; i++)
      values[i] = Integer.parseInt(m.group(i + 1));
    return values;
  }

  /** The entries of a data source in src/main/data: id, then the rest of the line. */
  private static Map<Integer, String> source(String file) throws Exception {
    Map<Integer, String> entries = new HashMap<Integer, String>();
    for (String line : Files.readAllLines(Paths.get("src/main/data", file), StandardCharsets.UTF_8)) {
      // Lines other than an id, one space and text are skipped, and a repeated id keeps its last
      // line.
      Matcher m = Pattern.compile("^(\\d+) (.*)$").matcher(line);
      if (m.matches())
        entries.put(Integer.parseInt(m.group(1)), m.group(2));
    }
    return entries;
  }
}
