/*
 * Drives cups, mode 1, through the track picker, the qualifying and the race. One test checks the
 * grid that follows the qualifying and the tables up to the win screen. The other skips the
 * qualifying and loses the cup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CupTest extends Phone {

  @Test
  public void aCupRunsQualifyingRaceBonusAndBestTimesToTheWinScreenWhenFirst() {
    newGame(1, 0, 1, 4);
    assertEquals(1, GameController.stage);
    drive(true);
    assertEquals(1, GameController.state);
    // With one lap, Game.tick sets bestLap when lap 0 turns into lap 1, so that one lap's time
    // becomes player.time and is above 0.
    assertTrue(Game.player.time > 0);
    final int[] grid = new int[8];
    for (int i = 0; i < 8; ++i) grid[i] = Game.pieces[i].position;
    paint();
    press(FIRE);
    assertEquals(2, GameController.stage);
    // The grid follows the qualifying, each place behind the one before
    waitFor(() -> Game.clock == 0, 1000);
    // Game.start puts place p at -(p - 1) * 2560, so place 1 sits at 0, place 2 at -2560, and a
    // better place is always further ahead.
    for (int i = 0; i < 8; ++i) {
      for (int j = 0; j < 8; ++j) {
        if (grid[i] < grid[j]) assertTrue(Game.pieces[i].distance > Game.pieces[j].distance);
      }
    }
    drive(true);
    assertEquals(2, GameController.state);
    assertEquals(1, Game.player.position);
    assertEquals(10, Game.player.bonus);
    assertEquals(1, Game.player.rank);
    paint();
    press(FIRE);
    assertEquals(4, GameController.state);
    // Game.tick stores the race clock at the finish as player.total, and state 4 highlights that
    // value in the table.
    assertEquals(new Integer(Game.player.total),
        GameController.entryScores.elementAt(GameController.hilightedRow));
    press(FIRE);
    assertEquals(6, GameController.state);
    paint();
    press(FIRE);
    assertSame(MenuScreen.instance, MainCanvas.screen);
  }

  @Test
  public void aSkippedQualifyingStartsThePlayerLastAndALostCupEndsOnTheMenu() {
    newGame(1, 2, 1, 1);
    skipQualifying();
    assertEquals(0, Game.player.time);
    assertEquals(8, Game.player.position);
    press(FIRE);
    // Game.start sets each position to 0 only after it has used the position for the grid, so
    // position 0 means the grid is set.
    waitFor(() -> Game.clock == 0 && Game.player.position == 0, 1000);
    // Last in the qualifying means place 8 at -17920, behind every rival.
    for (int i = 1; i < 8; ++i) assertTrue(Game.pieces[i].distance > Game.player.distance);
    // Without careful driving FIRE stays held through every hint, so the test expects the player
    // to finish below first.
    drive(false);
    assertEquals(2, GameController.state);
    assertTrue(Game.player.position > 1);
    press(FIRE, FIRE);
    assertSame(MenuScreen.instance, MainCanvas.screen);
  }
}
