/*
 * These tests drive whole races through the Phone harness and then check the static state left in
 * GameController, Game and MainCanvas. The first test finishes a single race and checks that the
 * player's total is recorded among the best times. It then checks that the list survives a restart
 * and grows by one after a second race. The second test pauses a race from the menu, sets the
 * slowest speed with hints off, resumes, and checks that the clock stood still while paused and
 * runs slower afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest extends Phone {

  @Test
  public void singleRaceEndsOnTheBestTimesKeptAfterARestart() throws Exception {
    newGame(0, 0, 1, 0);
    assertEquals(0, GameController.stage);
    assertTrue("a full throttle spins in the square turn", drive(false));
    assertTrue(hinted);
    assertSame(GameController.instance, MainCanvas.screen);
    assertEquals(4, GameController.state);
    final int time = Game.player.total;
    // The total is boxed as an Integer so that it equals the Vector element at the highlighted
    // row.
    assertEquals(new Integer(time), GameController.entryScores.elementAt(GameController.hilightedRow));
    assertEquals(2, GameController.entryScores.size());
    paint();
    press(FIRE);
    assertSame(MenuScreen.instance, MainCanvas.screen);
    restart();
    newGame(0, 0, 1, 0);
    drive(true);
    assertTrue(GameController.entryScores.contains(new Integer(time)));
    // The first time is still present and a third entry is added, so best times outlive restart().
    assertEquals(3, GameController.entryScores.size());
  }

  @Test
  public void theMenuPausesTheRaceAndItsBackResumesIt() {
    newGame(0, 1, 2, 5);
    // The test waits until the race screen shows and more than a second has run, so the pause
    // interrupts a running race.
    waitFor(() -> MainCanvas.screen == GameController.game && Game.clock > 1000, 10000);
    press(SOFT_RIGHT);
    assertSame(MenuScreen.instance, MainCanvas.screen);
    final int clock = Game.clock;
    final int distance = Game.player.distance;
    sleep(300);
    // The clock has not moved after 300 ms of real time in the menu.
    assertEquals(clock, Game.clock);
    paint();
    // The options, from the paused race: the slowest game speed and no hints
    press(DOWN, DOWN, FIRE, DOWN, DOWN, FIRE, FIRE, DOWN, FIRE, SOFT_RIGHT);
    press(SOFT_RIGHT);
    waitFor(() -> Game.clock > clock, 3000);
    // Resuming continues from the paused clock instead of adding the time spent in the menu.
    assertTrue(Game.clock <= clock + 200);
    assertTrue(Game.player.distance >= distance);
    final int resumed = Game.clock;
    sleep(1000);
    // At the slowest speed, one real second advances the game clock by no more than 600 ms.
    assertTrue(Game.clock - resumed <= 600);
    GameController.gameSpeed = 2;
    drive(false);
    assertFalse(hinted);
    assertEquals(4, GameController.state);
    // Two laps, the best of them kept
    assertTrue(Game.player.time > 0);
    // Each of the two laps is at least the best lap, so the total is at least twice it.
    assertTrue(Game.player.total >= 2 * Game.player.time);
  }
}
