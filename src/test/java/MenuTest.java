/*
 * Walks the main menu and its screens by keys: the rows and their wrap, the new game options and
 * track picker, the high scores, the load list and the help and about texts. It also checks that
 * the options and the player's name come back after the MIDlet restarts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

public class MenuTest extends Phone {

  // Select entry i of the main menu by DOWN and FIRE
  static void open(final int i) {
    for (int k = 0; k < i; ++k) press(DOWN);
    press(FIRE);
  }

  @Test
  public void mainMenuWrapsAndEveryEntryOpensItsScreenAndComesBack() {
    // A key with no game action keeps its own code
    assertEquals(Canvas.KEY_STAR, MainCanvas.instance.mapGameAction(Canvas.KEY_STAR));
    press(UP);
    // UP on row 0 wraps to row 6, and DOWN from there back to 0.
    assertEquals(6, MenuScreen.selectedIndex);
    press(DOWN);
    assertEquals(0, MenuScreen.selectedIndex);
    // Entries 0, 1 and 2 open menu states 1, 3 and 4. SOFT_RIGHT comes back to state 0 on the same
    // row, and the row is reset because open counts its DOWN presses from row 0.
    final int[] states = {1, 3, 4};
    for (int i = 0; i < 3; ++i) {
      open(i);
      assertEquals(states[i], MenuScreen.screenState);
      press(SOFT_RIGHT);
      assertEquals(0, MenuScreen.screenState);
      assertEquals(i, MenuScreen.selectedIndex);
      MenuScreen.selectedIndex = 0;
    }
    // The left soft key selects too
    press(DOWN, DOWN, DOWN, SOFT_LEFT);
    assertSame(GameController.instance, MainCanvas.screen);
    press(SOFT_RIGHT);
    assertSame(MenuScreen.instance, MainCanvas.screen);
    // The row is still 3 after leaving the high scores, so each DOWN reaches rows 4 and 5.
    for (int i = 4; i < 6; ++i) {
      press(DOWN);
      press(FIRE);
      assertTrue(MainCanvas.screen instanceof TextScreen);
      press(SOFT_RIGHT);
      assertSame(MenuScreen.instance, MainCanvas.screen);
    }
  }

  @Test
  public void newGameChangesModeDifficultyAndLapsWithWrap() {
    open(0);
    MenuScreen.gameMode = 0;
    MenuScreen.difficulty = 2;
    MenuScreen.laps = 1;
    // Each setting wraps both ways: mode 0 to 2, difficulty 2 to 0, laps 1 to 9 and back. DOWN
    // from the laps row returns to row 0.
    press(LEFT);
    assertEquals(2, MenuScreen.gameMode);
    press(RIGHT);
    assertEquals(0, MenuScreen.gameMode);
    press(DOWN, RIGHT);
    assertEquals(0, MenuScreen.difficulty);
    press(LEFT);
    assertEquals(2, MenuScreen.difficulty);
    press(DOWN, LEFT);
    assertEquals(9, MenuScreen.laps);
    press(RIGHT);
    assertEquals(1, MenuScreen.laps);
    press(DOWN);
    assertEquals(0, MenuScreen.selectedIndex);
    paint();
  }

  @Test
  public void trackPickerShowsEachTrackInsideTheScreenAndStartsTheGame() {
    open(0);
    MenuScreen.gameMode = 1;
    press(FIRE);
    assertEquals(5, MenuScreen.screenState);
    press(LEFT);
    // LEFT from the first track wraps to the last, 7, and the loop's RIGHT presses then step
    // through tracks 0 to 7.
    assertEquals(7, MenuScreen.soundIndex);
    final int[][] outlines = new int[8][];
    for (int t = 0; t < 8; ++t) {
      press(RIGHT);
      assertEquals(t, MenuScreen.soundIndex);
      final int[] rgb = paint();
      outlines[t] = new int[rgb.length];
      int dots = 0;
      for (int i = 0; i < rgb.length; ++i) {
        // Only pixels in the outline colour count; i / 128 is the pixel's row, since paint returns
        // rows of 128 pixels.
        if ((rgb[i] & 0xffffff) != 0x00e0e0) continue;
        outlines[t][i] = 1;
        ++dots;
        // Below the track name, above the footer
        assertTrue(i / 128 >= 48 && i / 128 < 146);
      }
      assertTrue(dots > 80);
      // Every outline must differ from every track drawn before it.
      for (int u = 0; u < t; ++u) assertFalse(Arrays.equals(outlines[u], outlines[t]));
    }
    // After track 7, two RIGHT presses wrap to 0 and then 1, which is why level 1 is expected.
    press(RIGHT, RIGHT, FIRE);
    assertSame(GameController.instance, MainCanvas.screen);
    assertEquals(1, GameController.variant);
    assertEquals(1, GameController.level);
    assertEquals(1, GameController.stage);
  }

  @Test
  public void highScoresShowTheDefaultEntryForViewingOnly() {
    open(3);
    assertSame(GameController.instance, MainCanvas.screen);
    assertEquals(Arrays.asList("Ace"), GameController.entryNames);
    assertEquals(Arrays.asList(new Integer(79)), GameController.entryScores);
    // Row -1 highlights nothing, so the table opens only for viewing and FIRE stays on it.
    assertEquals(-1, GameController.hilightedRow);
    press(FIRE);
    assertSame(GameController.instance, MainCanvas.screen);
    paint();
    press(SOFT_RIGHT);
    assertSame(MenuScreen.instance, MainCanvas.screen);
  }

  @Test
  public void loadGameListsSevenEmptySlotsAndAnEmptyOneChangesNothing() {
    open(1);
    assertEquals(7, MenuScreen.menuItems.size());
    for (int i = 0; i < 7; ++i) assertEquals("Empty slot", MenuScreen.menuItems.elementAt(i));
    // Choosing an empty slot leaves the list open, on the same state and row.
    press(DOWN, DOWN, FIRE);
    assertSame(MenuScreen.instance, MainCanvas.screen);
    assertEquals(3, MenuScreen.screenState);
    assertEquals(2, MenuScreen.selectedIndex);
  }

  @Test
  public void helpAndAboutScroll() {
    for (int entry = 4; entry < 6; ++entry) {
      open(entry);
      final int lines = TextScreen.strVector.size();
      assertTrue(lines > 9);
      press(UP);
      assertEquals(0, TextScreen.lineCount);
      for (int i = 0; i < lines; ++i) press(DOWN);
      // DOWN stops at lines - 9, the top line that still fills the nine visible lines, while UP at
      // the top stays at 0.
      assertEquals(lines - 9, TextScreen.lineCount);
      press(UP);
      assertEquals(lines - 10, TextScreen.lineCount);
      paint();
      press(SOFT_RIGHT);
      assertSame(MenuScreen.instance, MainCanvas.screen);
      MenuScreen.selectedIndex = 0;
    }
    // A text that begins with a space is wrapped too
    new TextScreen("", " " + Resources.getString(88), "");
    assertTrue(TextScreen.strVector.size() > 9);
    for (int i = 0; i < TextScreen.strVector.size(); ++i)
      assertTrue(MainCanvas.plainFont.stringWidth((String) TextScreen.strVector.elementAt(i)) <= 121);
  }

  @Test
  public void optionsToggleAndTheNameBoxAreStillSetAfterARestart() throws Exception {
    open(2);
    final boolean sound = Options.soundOn;
    final boolean vibration = Options.vibrationOn;
    final boolean hints = GameController.hintsOn;
    // FIRE on rows 0 to 3 toggles sound, vibration, game speed and hints; the fifth FIRE is on row
    // 4.
    press(FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE);
    assertNotEquals(sound, Options.soundOn);
    assertNotEquals(vibration, Options.vibrationOn);
    assertEquals(1, GameController.gameSpeed);
    assertNotEquals(hints, GameController.hintsOn);
    assertEquals(5, MenuScreen.menuItems.size());
    // The name box: OK keeps the typed name, Cancel the old one
    MenuScreen.nameBox.setString("Zed");
    // The name box's commands are sent to commandAction directly instead of through key presses.
    MenuScreen.instance.commandAction(new Command("OK", Command.OK, 1), MenuScreen.nameBox);
    assertEquals("Zed", MenuScreen.playerName);
    press(FIRE);
    MenuScreen.nameBox.setString("Bob");
    MenuScreen.instance.commandAction(new Command("Cancel", Command.CANCEL, 1),
        MenuScreen.nameBox);
    assertEquals("Zed", MenuScreen.playerName);
    press(SOFT_RIGHT);
    // A new process would start with none of these
    Options.soundOn = sound;
    Options.vibrationOn = vibration;
    GameController.hintsOn = hints;
    GameController.gameSpeed = 2;
    MenuScreen.playerName = null;
    restart();
    assertNotEquals(sound, Options.soundOn);
    assertNotEquals(vibration, Options.vibrationOn);
    assertEquals(1, GameController.gameSpeed);
    assertNotEquals(hints, GameController.hintsOn);
    assertEquals("Zed", MenuScreen.playerName);
  }
}
