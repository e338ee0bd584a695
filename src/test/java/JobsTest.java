/*
 * Drives the game through GameDriver, one JUnit test per job, from MIDlet start to the screen or
 * saved record where that job ends. Each test starts a driver either on empty stores or on a
 * MemoryRecordStoreManager that startWithCareer preloads. It then steps through the game with
 * choose, command and key, and blocks in waitFor until Dialogs, GameSettings or the screen pixels
 * show the expected state. Dialogs and GameSettings are read as static fields. An assertion
 * therefore checks whatever the running game last put there, and it is only meaningful after the
 * matching waitFor has returned.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * One test a job, each from the start of the program to its result.
 */
public class JobsTest {

  /**
   * Each entry is three more than the same level's entry in RulesTest.MAX_STARS (2 + 3 = 5 for
   * level 0, 1 + 3 = 4 for level 11), the count at which the level list marks a level.
   */
  private static final int[] ALL_STARS = {5, 8, 9, 10, 10, 10, 10, 10, 9, 8, 7, 4};

  private static String s(int id) {
    return GameDriver.string(id);
  }

  /**
   * The career record is written into fresh stores before the game starts, so the game reads it at
   * startup; as the level-list tests show, open = 1 leaves levels 0 and 1 selectable and greys
   * level 2.
   */
  private static GameDriver startWithCareer(int stunts, int[] stars, int open) throws Exception {
    MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
    GameDriver.saveCareer(stores, stunts, stars, open, false, false);
    GameDriver d = GameDriver.start(stores);
    d.toMainMenu();
    return d;
  }

  /** A new game, New career, and the cannon of the first level. */
  private static GameDriver firstLevelOfNewCareer() throws Exception {
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    d.choose(7);
    d.startLevel(0);
    return d;
  }

  @Test
  public void introLeadsToTheMainMenu() throws Exception {
    GameDriver d = GameDriver.start();
    // The intro must reach gameState 3 on its own before toMainMenu is called.
    d.waitFor("the intro", () -> d.game.gameState == 3);
    d.toMainMenu();
    // The five items are compared with resource strings 2, 7, 8, 9 and 10 rather than literal
    // text, so the test follows the strings file.
    assertEquals(Arrays.asList(s(2), s(7), s(8), s(9), s(10)), Arrays.asList(Dialogs.items));
  }

  @Test
  public void menuMovesAndExitEndsTheMidlet() throws Exception {
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    d.key(GameDriver.DOWN);
    d.key(GameDriver.DOWN);
    // GameSettings.selection counts from 0: two DOWN presses from the top item give 2, and one UP
    // brings it back to 1.
    assertEquals(2, GameSettings.selection);
    d.key(GameDriver.UP);
    assertEquals(1, GameSettings.selection);
    d.choose(10);
    d.waitFor("the MIDlet to end", () -> d.destroyed());
  }

  @Test
  public void newCareerEmptiesTheSavedOne() throws Exception {
    // Stars and open = 2 are saved first so that the wipe shows: after New career, item 1 (level
    // 0) keeps flag 0, item 2 (level 1) gets flag 2 like a locked level, and the "career" record
    // reads back as null.
    GameDriver d = startWithCareer(1, new int[] {5, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 2);
    d.choose(7);
    d.waitForList(29);
    assertEquals(0, Dialogs.itemFlags[1]);
    assertEquals(2, Dialogs.itemFlags[2]);
    assertNull(d.record("career"));
  }

  @Test
  public void levelListGreysLockedLevelsAndMarksPerfectOnes() throws Exception {
    GameDriver d = startWithCareer(0, new int[] {5, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 1);
    d.choose(2);
    d.waitForList(29);
    // Item 0 is string 66 and items 1 to 12 are the twelve levels. Level 0, with 5 stars, gets a
    // mark image, while level 1, with 4, gets none, and level 2 is greyed because open is 1.
    assertEquals(13, Dialogs.items.length);
    assertEquals(s(66), Dialogs.items[0]);
    assertEquals(s(62), Dialogs.items[12]);
    assertNotNull(Dialogs.itemImages[1]);
    assertNull(Dialogs.itemImages[2]);
    assertEquals(2, Dialogs.itemFlags[3]);
    // Choosing string 53, the entry greyed by flag 2, must do nothing, so the list is still shown
    // after settling; string 52, an open level, then leads to its text, which starts with that
    // string in upper case.
    d.choose(53);
    GameDriver.settle();
    assertTrue(d.showsList(29));
    d.choose(52);
    d.waitFor("the text of level 2", () -> Dialogs.textAreaSet && Dialogs.text.startsWith(s(52).toUpperCase()));
  }

  @Test
  public void careerLevelIsPlayedScoredAndSaved() throws Exception {
    GameDriver d = firstLevelOfNewCareer();
    // This flight must reach the goal: strings 106 and 107 are looked for in the result text, and
    // a rank page follows.
    d.fireAt45();
    d.glide();
    d.waitForResult();
    assertTrue(Dialogs.text.indexOf(s(106)) >= 0);
    assertTrue(Dialogs.text.indexOf(s(107)) >= 0);
    GameDriver.settle();
    d.key(GameDriver.FIRE);
    d.waitFor("the score screen", () -> GameSettings.getScreen() == 13);
    GameDriver.settle();
    d.key(GameDriver.FIRE);
    // Passing the first level shows the rank page, then the level-end menu with the next level open.
    d.waitFor("the rank page", () -> GameSettings.getScreen() == 15);
    d.command(5);
    d.waitForList(42);
    // After the rank page, item 0 of list 42 has flag 0. Career byte 13 turns to 1, and byte 1,
    // which holds level 0's stars, is at least 3.
    assertEquals(0, Dialogs.itemFlags[0]);
    byte[] career = d.record("career");
    assertEquals(1, career[13]);
    assertTrue(career[1] >= 3);
  }

  @Test
  public void levelEndMenuOpensTheNextLevel() throws Exception {
    // Empty stars with open = 1 let level 0 be replayed; the level-end list 42 must then list
    // these five strings in order, and its first item opens the next level.
    GameDriver d = startWithCareer(0, new int[12], 1);
    d.choose(2);
    d.startLevel(0);
    d.flyToScore();
    GameDriver.settle();
    d.key(GameDriver.FIRE);
    d.waitForList(42);
    assertEquals(Arrays.asList(s(67), s(68), s(69), s(63), s(70)), Arrays.asList(Dialogs.items));
    d.choose(67);
    d.waitFor("the text of level 2", () -> Dialogs.textAreaSet && Dialogs.text.startsWith(s(52).toUpperCase()));
  }

  @Test
  public void replayRunsUntilFire() throws Exception {
    GameDriver d = firstLevelOfNewCareer();
    d.flyToScore();
    GameDriver.settle();
    d.key(GameDriver.FIRE);
    // String 69 starts the replay from the level-end list; a single FIRE during it returns to list
    // 42.
    d.choose(69);
    // The replay draws black bars over the top and bottom of the screen.
    d.waitFor("the replay", () -> (d.screen()[176 * 5 + 80] & 0xffffff) == 0);
    GameDriver.settle();
    d.key(GameDriver.FIRE);
    d.waitForList(42);
  }

  @Test
  public void rankAndStuntPagesScrollAndGoBack() throws Exception {
    GameDriver d = startWithCareer(1, new int[] {5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 1);
    d.choose(2);
    d.choose(66);
    // The wait needs a white pixel as well as screen 11, so the page has been drawn before its
    // pixels are read.
    d.waitFor("the rank page", () -> GameSettings.getScreen() == 11 && d.find(0xFFFFFF) != null);
    GameDriver.settle();
    int[] pixels = d.screen();
    // Index 176 * y + x reads column x, row y; on the rank page (86, 155) is white and (86, 5) is
    // not, while on the stunt page (86, 5) turns white.
    assertEquals(0xffffff, pixels[176 * 155 + 86] & 0xffffff);
    assertTrue((pixels[176 * 5 + 86] & 0xffffff) != 0xffffff);
    d.key(GameDriver.DOWN);
    // The lightning stunt was done: its picture shows; the next one is still locked (grey), and
    // the up arrow leads back to the rank page.
    d.waitFor("the stunt page", () -> d.find(0xFFE000) != null && d.find(0x969696) != null
        && (d.screen()[176 * 5 + 86] & 0xffffff) == 0xffffff);
    // Command 6 goes from the pages back to level list 29 on screen 10.
    d.command(6);
    d.waitFor("the level list", () -> d.showsList(29) && GameSettings.getScreen() == 10);
  }

  @Test
  public void careerEndAndAllStarsScreensFollowTheLastGoal() throws Exception {
    // Every level holds its ALL_STARS count, and stunts is 63, so finishing level 0 brings up the
    // career-end screen 16 (title 43, text 47). Its picture, the all-stars screen 17 and that
    // screen's picture follow, each reached by command 5.
    GameDriver d = startWithCareer(63, ALL_STARS, 12);
    d.choose(2);
    d.startLevel(0);
    d.flyToScore();
    GameDriver.settle();
    d.key(GameDriver.FIRE);
    d.waitFor("the career end", () -> GameSettings.getScreen() == 16 && s(43).equals(Dialogs.title));
    assertEquals(s(47), Dialogs.text);
    d.command(5);
    d.waitFor("the career end picture", () -> d.find(0xFFC040) != null);
    d.command(5);
    d.waitFor("the all-stars screen", () -> GameSettings.getScreen() == 17 && s(48).equals(Dialogs.text));
    d.command(5);
    d.waitFor("the all-stars picture", () -> d.find(0xFFE860) != null);
    d.command(5);
    d.waitFor("the main menu", () -> GameSettings.getScreenState() == 0 && d.showsList(0));
    // Exit from the menu keeps that both texts were seen.
    d.choose(10);
    d.waitFor("the MIDlet to end", () -> d.destroyed());
    // Bytes 14 and 15 are read only after the MIDlet has ended.
    byte[] career = d.record("career");
    assertEquals(1, career[14]);
    assertEquals(1, career[15]);
  }

  @Test
  public void hintsShowDuringFlight() throws Exception {
    GameDriver d = firstLevelOfNewCareer();
    d.fireAt45();
    // The three FIRE presses come about 300 ms after the shot and 100 ms apart, which brings up
    // hint 112 here; FIRE then clears it after more than a second.
    Thread.sleep(300);
    for (int i = 0; i < 3; i++) {
      d.key(GameDriver.FIRE);
      Thread.sleep(100);
    }
    d.waitFor("the rapid fire hint", () -> Dialogs.textAreaSet && s(112).equals(Dialogs.text));
    Thread.sleep(1100);
    d.key(GameDriver.FIRE);
    d.waitFor("the flight again", () -> !Dialogs.textAreaSet);
    GameDriver.settle();
    // Held thrust bends the path up until it is too steep: the thrust hint.
    d.canvas.keyPressed(GameDriver.FIRE);
    d.waitFor("the thrust hint", () -> Dialogs.textAreaSet && s(113).equals(Dialogs.text));
    d.canvas.keyReleased(GameDriver.FIRE);
  }

  @Test
  public void partyRoundRanksPlayersAndKeepsTheirScores() throws Exception {
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    d.choose(8);
    d.choose(15);
    String[] totals = new String[4];
    for (int player = 0; player < 4; player++) {
      // String 109, with %U replaced by the 1-based player number, ends the turn text; for player
      // 3, %U becomes "3".
      String turn = GameDriver.string(109).replace("%U", String.valueOf(player + 1));
      d.waitFor("the turn of player " + (player + 1), () -> Dialogs.textAreaSet && Dialogs.text.endsWith(turn));
      GameDriver.settle();
      d.key(GameDriver.FIRE);
      d.waitFor("the cannon", () -> !Dialogs.textAreaSet && d.find(GameDriver.AIMING) != null);
      d.fireBetween(10, 20);
      d.waitForResult();
      d.key(GameDriver.FIRE);
      d.waitFor("the score screen", () -> GameSettings.getScreen() == 18 && Dialogs.mode == 2);
      // The total is the last score line with every non-digit stripped, so a line "Total 1 250"
      // would give "1250".
      totals[player] = Dialogs.lines[Dialogs.lines.length - 1].replaceAll("[^0-9]", "");
      GameDriver.settle();
      d.key(GameDriver.FIRE);
      // After the fourth turn no next player is chosen, and the level-end list stays open for the
      // replay below.
      if (player < 3)
        d.choose(71);
    }
    // The last turn replayed shows its score again and counts for no one.
    d.choose(69);
    d.waitFor("the replayed score", () -> GameSettings.getScreen() == 18 && Dialogs.mode == 2);
    GameDriver.settle();
    d.key(GameDriver.FIRE);
    d.choose(114);
    d.waitFor("the ranking", () -> GameSettings.getScreen() == 19 && s(46).equals(Dialogs.title));
    for (int player = 0; player < 4; player++)
      assertTrue(Dialogs.text.indexOf(s(110).replace("%0U", "" + (player + 1)).replace("%1U", totals[player])) > 0);
    d.command(27);
    d.choose(9);
    d.waitFor("the high scores", () -> Dialogs.mode == 2 && s(3).equals(Dialogs.title)
        && Dialogs.text.startsWith("1. "));
    for (int player = 0; player < 4; player++)
      assertTrue(Dialogs.text.indexOf(" " + totals[player]) > 0);
  }

  @Test
  public void highScoresResetAfterConfirmation() throws Exception {
    GameDriver d = GameDriver.start();
    // submitScore is called on the scene before the menu opens, which puts 4321 in the table
    // without playing.
    d.game.scene.submitScore(0, 4321);
    d.toMainMenu();
    d.choose(9);
    d.waitFor("the high scores", () -> Dialogs.mode == 2 && Dialogs.text.indexOf("4321") > 0);
    // Command 126 asks the question (title 128, text 131) and command 5 confirms it. The table
    // still starts with "1. " but no longer holds 4321, and command 6 returns to the main menu.
    d.command(126);
    d.waitFor("the question", () -> s(128).equals(Dialogs.title) && s(131).equals(Dialogs.text));
    d.command(5);
    d.waitFor("the empty table", () -> s(3).equals(Dialogs.title) && Dialogs.text.startsWith("1. ")
        && Dialogs.text.indexOf("4321") < 0);
    d.command(6);
    d.waitFor("the main menu", () -> GameSettings.getScreenState() == 0 && d.showsList(0));
  }

  @Test
  public void menuDuringPlayThenContinueRestoresTheLevel() throws Exception {
    GameDriver d = GameDriver.start();
    d.toMainMenu();
    d.choose(7);
    d.waitForList(29);
    d.choose(51);
    d.waitFor("the level text", () -> Dialogs.textAreaSet && Dialogs.text.startsWith(s(51).toUpperCase()));
    // The level text is kept so that, after the in-game menu (command 27) and its first item
    // (string 1), the same text must come back unchanged.
    String text = Dialogs.text;
    d.command(27);
    d.waitForList(0);
    assertEquals(s(1), Dialogs.items[0]);
    d.choose(1);
    d.waitFor("the level again", () -> GameSettings.getScreenState() == 1 && Dialogs.mode == 3);
    assertEquals(text, Dialogs.text);
    GameDriver.settle();
    d.key(GameDriver.FIRE);
    d.waitFor("the cannon", () -> !Dialogs.textAreaSet && d.find(GameDriver.AIMING) != null);
  }

  @Test
  public void careerAndHighScoresSurviveARestart() throws Exception {
    GameDriver d = firstLevelOfNewCareer();
    d.fireAt45();
    d.glide();
    d.waitForResult();
    // The record is written after the result with no further input; waiting for it keeps the copy
    // below from being taken before it exists.
    d.waitFor("the saved career", () -> d.record("career") != null);
    d.game.scene.submitScore(0, 4321);
    byte[] career = d.record("career");
    // A second driver on the same stores acts as a restart. Its level list must show level 1 open
    // and level 2 greyed, the career bytes must be identical, and 4321 must still be listed.
    GameDriver again = GameDriver.start(d.stores);
    again.toMainMenu();
    again.choose(2);
    again.waitForList(29);
    assertEquals(0, Dialogs.itemFlags[2]);
    assertEquals(2, Dialogs.itemFlags[3]);
    assertArrayEquals(career, again.record("career"));
    again.command(27);
    again.choose(9);
    again.waitFor("the high scores", () -> Dialogs.mode == 2 && Dialogs.text.indexOf("4321") > 0);
  }
}
