/*
 * All dialog state lives in static fields, and mode picks what paint draws: nothing, a list, a
 * full-screen text panel, or a text box over the game. initList, initText and setTextArea choose
 * the mode and reset scrolling. setItem then fills the list rows, and setText wraps a string into
 * lines sized to the current mode. scroll, isAtEnd and paint all measure their window with
 * visible(). Lists take their highlighted row from GameSettings.selection. init must run before
 * setText, scroll or paint, because the fonts stay null until it does.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menus and text boxes: a full-screen list or text panel, or a text box drawn over the game.
 * Texts break lines at the two characters backslash and n.
 */
public class Dialogs {

  /**
   * True from setTextArea until close; the tests poll it to see whether a text box is up.
   */
  public static boolean textAreaSet = false;

  public static int areaX;

  public static int areaY;

  public static int areaWidth;

  public static int areaHeight;

  public static int areaColor;

  public static int areaStyle;

  public static int areaFlags;

  /**
   * The last string given to setText, before wrapping.
   */
  public static String text = "";

  /**
   * Bold medium for titles; the body font's style comes from init.
   */
  private static Font titleFont;

  private static Font font;

  // 0 nothing, 1 list, 2 full-screen text, 3 text box over the game
  static int mode = 0;

  static String title = "";

  /**
   * items, itemImages and itemFlags are parallel arrays sized by the last initList.
   */
  static String[] items = new String[0];

  static Image[] itemImages = new Image[0];

  static int[] itemFlags = new int[0];

  /**
   * Wrapped text for modes 2 and 3, set by setText and cleared when either mode is entered.
   */
  static String[] lines = new String[0];

  // first visible line of a text, or first visible item of a list
  private static int first = 0;

  public static void init(int style) {
    titleFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    font = Font.getFont(Font.FACE_SYSTEM,style,Font.SIZE_SMALL);
  }

  /**
   * The rows start null until setItem fills them. The selection is not reset here;
   * Painter.setLayout does that.
   */
  public static void initList(int count, Image icon, int titleId, int a, int b, int c, int d, int e) {
    mode = 1;
    title = ResourceLoader.getString(titleId);
    items = new String[count];
    itemImages = new Image[count];
    itemFlags = new int[count];
    first = 0;
  }

  public static void initText(Image icon, int titleId, int a, int b, int c, int d, int e) {
    mode = 2;
    title = ResourceLoader.getString(titleId);
    lines = new String[0];
    first = 0;
  }

  /**
   * The rectangle is in screen pixels. Entering mode 3 also clears lines, so the old text is gone
   * until setText.
   */
  public static void setTextArea(int x, int y, int width, int height, int color, int style, int flags) {
    mode = 3;
    textAreaSet = true;
    areaX = x;
    areaY = y;
    areaWidth = width;
    areaHeight = height;
    areaColor = color;
    areaStyle = style;
    areaFlags = flags;
    lines = new String[0];
    first = 0;
  }

  /**
   * flags 2 shows the item greyed.
   */
  public static void setItem(int index, Image image, String s, int flags) {
    // index must be below the count given to initList, or this throws
    // ArrayIndexOutOfBoundsException.
    items[index] = s;
    itemImages[index] = image;
    itemFlags[index] = flags;
  }

  public static void setText(String s) {
    text = s;
    // A text box leaves 3 px on each side inside its rectangle; a full-screen panel leaves 5 px on
    // each side, so a 176 px screen wraps at 166.
    lines = wrap(s,mode == 3 ? areaWidth - 6 : GameMIDlet.screenWidth - 10,font);
    first = 0;
  }

  private static int top() {
    // Title height plus 6 px; the dark title bar covers all but the last 2 px of it.
    return titleFont.getHeight() + 6;
  }

  private static int rowHeight() {
    // A row is as tall as the body font or the tallest item image, whichever is larger, plus 2 px.
    int height = font.getHeight();
    for (int i = 0; i < itemImages.length; i++) {
      if (itemImages[i] != null && itemImages[i].getHeight() > height)
        height = itemImages[i].getHeight();
    }
    return height + 2;
  }

  // lines of text or list items that fit on screen
  private static int visible() {
    // For example, a 176 px screen with top() 20 and 14 px rows shows (176 - 20) / 14 = 11 rows.
    if (mode == 1)
      return (GameMIDlet.screenHeight - top()) / rowHeight();
    if (mode == 3)
      return (areaHeight - 4) / font.getHeight();
    return (GameMIDlet.screenHeight - top() - 2) / font.getHeight();
  }

  /**
   * A text moves by the given lines; a list keeps GameSettings.selection in view. 0 only
   * refreshes.
   */
  public static void scroll(int n) {
    if (mode == 1) {
      // The window moves only as far as it must to show the selection: up to it, or so that it
      // becomes the last visible row.
      if (GameSettings.selection < first)
        first = GameSettings.selection;
      if (GameSettings.selection >= first + visible())
        first = GameSettings.selection - visible() + 1;
    } else {
      // Both bounds are needed: with 10 lines and 6 visible, first stays in 0..4; when all lines
      // fit the upper bound goes negative and max(0, …) keeps it at 0.
      first = Math.max(0,Math.min(first + n,lines.length - visible()));
    }
  }

  public static boolean isAtEnd() {
    // True once the last wrapped line is inside the window, and always true when the text fits.
    return first + visible() >= lines.length;
  }

  /**
   * Only a text box is closed; a list or text panel stays in its mode and keeps painting.
   */
  public static void close() {
    textAreaSet = false;
    if (mode == 3)
      mode = 0;
  }

  public static void paint(Graphics g) {
    int width = GameMIDlet.screenWidth;
    int height = GameMIDlet.screenHeight;
    // Resetting the clip to the whole screen keeps a clip left by earlier drawing from cutting the
    // dialog.
    g.setClip(0,0,width,height);
    // A text box is drawn over whatever the game painted, without clearing the screen first.
    if (mode == 3) {
      g.setColor(areaColor);
      g.fillRect(areaX,areaY,areaWidth,areaHeight);
      g.setColor(0xffffff);
      // Width and height minus 1 keep the outline inside the filled area.
      g.drawRect(areaX,areaY,areaWidth - 1,areaHeight - 1);
      drawLines(g,areaX + 3,areaY + 2);
      return;
    }
    if (mode == 0)
      return;
    g.setColor(0x6d6666);
    g.fillRect(0,0,width,height);
    g.setColor(0x2d2a2a);
    g.fillRect(0,0,width,top() - 2);
    g.setColor(0xffeb46);
    g.setFont(titleFont);
    g.drawString(title,width / 2,2,Graphics.TOP | Graphics.HCENTER);
    if (mode == 2) {
      drawLines(g,5,top());
      return;
    }
    int row = rowHeight();
    int y = top();
    g.setFont(font);
    // The loop stops at the end of the list or of the window, whichever comes first.
    int last = Math.min(items.length,first + visible());
    for (int i = first; i < last; i++) {
      // The selected row gets a yellow bar and, below, black text unless it is greyed.
      if (i == GameSettings.selection) {
        g.setColor(0xffeb46);
        g.fillRect(2,y,width - 4,row);
      }
      int x = 5;
      if (itemImages[i] != null) {
        g.drawImage(itemImages[i],x,y + row / 2,Graphics.LEFT | Graphics.VCENTER);
        x += itemImages[i].getWidth() + 3;
      }
      // The greyed flag takes precedence over the selection colour.
      g.setColor((itemFlags[i] & 2) != 0 ? 0x9a9a9a : i == GameSettings.selection ? 0 : 0xffffff);
      // A list being built shows only the items set so far.
      if (items[i] != null)
        g.drawString(items[i],x,y + (row - font.getHeight()) / 2,Graphics.TOP | Graphics.LEFT);
      y += row;
    }
  }

  private static void drawLines(Graphics g, int x, int y) {
    g.setColor(0xffffff);
    g.setFont(font);
    int last = Math.min(lines.length,first + visible());
    for (int i = first; i < last; i++) {
      g.drawString(lines[i],x,y,Graphics.TOP | Graphics.LEFT);
      y += font.getHeight();
    }
  }

  /**
   * Breaks text into lines no wider than width, at spaces and at each backslash-n pair. A word
   * wider than width stands alone on its line.
   */
  public static String[] wrap(String s, int width, Font f) {
    // Splits on the two-character sequence backslash-n, then fills each paragraph word by word
    // until the next word would overflow width. For example, "a\\nb" gives the lines "a" and "b".
    Vector out = new Vector();
    int start = 0;
    while (true) {
      int end = s.indexOf("\\n",start);
      String paragraph = end < 0 ? s.substring(start) : s.substring(start,end);
      String line = null;
      int pos = 0;
      while (pos < paragraph.length()) {
        int space = paragraph.indexOf(' ',pos);
        if (space < 0)
          space = paragraph.length();
        String word = paragraph.substring(pos,space);
        pos = space + 1;
        // The first word of a line is placed whatever its width, which is how an over-wide word
        // ends up alone on a line.
        if (line == null)
          line = word;
        else if (f.stringWidth(line + " " + word) <= width)
          line = line + " " + word;
        else {
          out.addElement(line);
          line = word;
        }
      }
      // A paragraph's last line is always added, and an empty paragraph adds "", so wrap never
      // returns an empty array.
      out.addElement(line == null ? "" : line);
      if (end < 0)
        break;
      // Skips both characters of the backslash-n pair.
      start = end + 2;
    }
    String[] result = new String[out.size()];
    out.copyInto(result);
    return result;
  }

  /**
   * The wrapped lines in pages of at most the given number of lines.
   */
  public static String[][] wrapPages(String s, int pageLines, int width, Font f) {
    String[] all = wrap(s,width,f);
    // Rounds up: 11 lines at 4 per page give 3 pages of 4, 4 and 3 lines. pageLines must be above
    // zero.
    String[][] pages = new String[(all.length + pageLines - 1) / pageLines][];
    for (int page = 0; page < pages.length; page++) {
      int count = Math.min(pageLines,all.length - page * pageLines);
      pages[page] = new String[count];
      System.arraycopy(all,page * pageLines,pages[page],0,count);
    }
    return pages;
  }
}
