/*
 * Starts championship games from the main menu by keys and runs each round by skipping the
 * qualifying and driving carefully. One test runs all eight tracks through the points table to the
 * win screen. The other saves the standings to a slot, starts a new game and loads the slot back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest extends Phone {

  // From a round's intro, skip the qualifying and race to the standings
  static void round() {
    // The two FIRE presses after the race must land GameController in state 3, the standings every
    // round ends on.
    skipQualifying();
    press(FIRE);
    drive(true);
    press(FIRE, FIRE);
    assertEquals(3, GameController.state);
  }

  @Test
  public void aChampionshipRunsAllEightTracksToThePointsTableAndTheWinScreen() {
    // Mode 2 makes newGame return before the track picker, so the rounds start at level 0.
    newGame(2, 0, 1, 0);
    for (int level = 0; level < 8; ++level) {
      assertEquals(level, GameController.level);
      round();
      paint();
      // FIRE leaves the standings for the next round; the loop's first assertion checks the level
      // went up by one.
      press(FIRE);
    }
    // After the eighth round, state 5 highlights the row that holds the player's points.
    assertEquals(5, GameController.state);
    assertEquals(new Integer(Game.player.points),
        GameController.entryScores.elementAt(GameController.hilightedRow));
    paint();
    assertEquals(1, Game.player.rank);
    press(FIRE);
    assertEquals(6, GameController.state);
    press(FIRE);
    assertSame(MenuScreen.instance, MainCanvas.screen);
  }

  @Test
  public void theStandingsSaveToASlotThatSaveAndLoadListAndLoadingReturnsToThem() {
    newGame(2, 1, 1, 0);
    round();
    final int[] points = new int[8];
    final int[] ranks = new int[8];
    for (int i = 0; i < 8; ++i) {
      points[i] = Game.pieces[i].points;
      ranks[i] = Game.pieces[i].rank;
    }
    press(SOFT_RIGHT);
    assertEquals(2, MenuScreen.screenState);
    // DOWN, DOWN, FIRE takes slot 2 of the save list, which is why the description is read from
    // element 2.
    press(DOWN, DOWN, FIRE);
    assertSame(GameController.instance, MainCanvas.screen);
    assertEquals(3, GameController.state);
    final String description = "Speedway, Rank: " + Game.player.rank + ", " + points[0] + " pts";
    press(SOFT_RIGHT);
    assertEquals(description, MenuScreen.menuItems.elementAt(2));
    // A new game clears the points; loading the slot brings them back
    GameController.returnToMenu();
    // Game.setSeed zeroes every piece's points, rank and bonus, so the player starts this new game
    // with 0 points.
    newGame(2, 0, 1, 0);
    assertEquals(0, Game.player.points);
    GameController.returnToMenu();
    // Main menu row 1 is the load list; the slot picked is again row 2.
    press(DOWN, FIRE);
    assertEquals(description, MenuScreen.menuItems.elementAt(2));
    press(DOWN, DOWN, FIRE);
    assertSame(GameController.instance, MainCanvas.screen);
    assertEquals(3, GameController.state);
    // GameController.seed is expected to equal the difficulty given to newGame before the save,
    // which was 1.
    assertEquals(1, GameController.seed);
    for (int i = 0; i < 8; ++i) {
      assertEquals(points[i], Game.pieces[i].points);
      assertEquals(ranks[i], Game.pieces[i].rank);
    }
    press(FIRE);
    assertEquals(1, GameController.level);
  }
}
