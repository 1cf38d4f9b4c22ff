/*
 * These tests call endRound and syncScores on hand-set static state, with no race, and read back
 * the fields of the eight pieces. field gathers one field per piece, so each test can compare a
 * whole column with one array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class RulesTest extends Phone {

  /**
   * A which of 0 reads position, 1 reads bonus, 2 reads points, and any other value reads rank.
   */
  static int[] field(final int which) {
    final int[] values = new int[8];
    for (int i = 0; i < 8; ++i) {
      final Piece p = Game.pieces[i];
      values[i] = (which == 0) ? p.position : (which == 1) ? p.bonus : (which == 2) ? p.points
          : p.rank;
    }
    return values;
  }

  @Test
  public void qualifyingRanksByBestLapWithATimeOfZeroLastAndTheHigherIndexLastOnATie() {
    final int[] times = {0, 900, 700, 900, 800, 600, 1000, 500};
    for (int i = 0; i < 8; ++i) Game.pieces[i].time = times[i];
    GameController.stage = 1;
    GameController.endRound();
    assertEquals(1, GameController.state);
    // Sorted, 500 is first (index 7), 600 second (5), 700 third (2) and 800 fourth (4). The tie at
    // 900 puts index 1 fifth and index 3 sixth. 1000 is seventh (6), and the zero time (0) is
    // last.
    assertArrayEquals(new int[] {8, 5, 3, 6, 4, 2, 7, 1}, field(0));
  }

  @Test
  public void theRaceBonusGoesByPlaceAndTheLowerIndexRanksFirstOnATie() {
    final int[] positions = {2, 3, 4, 1, 5, 6, 7, 8};
    final int[] points = {2, 0, 0, 0, 0, 0, 0, 5};
    for (int i = 0; i < 8; ++i) {
      Game.pieces[i].position = positions[i];
      Game.pieces[i].points = points[i];
    }
    GameController.stage = 2;
    GameController.endRound();
    assertEquals(2, GameController.state);
    // Places 1 to 8 earn bonuses of 10, 8, 6, 5, 4, 3, 2 and 1.
    assertArrayEquals(new int[] {8, 6, 5, 10, 4, 3, 2, 1}, field(1));
    assertArrayEquals(new int[] {10, 6, 5, 10, 4, 3, 2, 6}, field(2));
    // Indexes 0 and 3 both reach 10 points, so 0 ranks first. Indexes 1 and 7 both reach 6, so 1
    // ranks third.
    assertArrayEquals(new int[] {1, 3, 5, 2, 6, 7, 8, 4}, field(3));
  }

  @Test
  public void bestTimesInsertInPlaceBelowAnEqualTimeAndKeepEightEntries() {
    GameController.state = 4;
    GameController.variant = 0;
    GameController.level = 3;
    final int[] totals = {5000, 7000, 5000, 3000, 9000, 8000, 6000, 4000};
    final int[] rows = {0, 1, 1, 0, 4, 4, 3, 1};
    for (int i = 0; i < totals.length; ++i) {
      Game.player.total = totals[i];
      GameController.syncScores(false);
      // For example, the second 5000 goes to row 1, below the first 5000. 6000 goes to row 3,
      // after 3000, 5000 and 5000.
      assertEquals(rows[i], GameController.hilightedRow);
    }
    // The default entry of 1:48.7 falls off the ninth place
    assertEquals(8, GameController.entryScores.size());
    assertEquals(new Integer(9000), GameController.entryScores.lastElement());
    final Vector kept = GameController.entryScores;
    Game.player.total = 9500;
    GameController.syncScores(false);
    // 9500 is slower than all eight kept times, so the row is 8, one past the end, and the list
    // keeps the same contents.
    assertEquals(8, GameController.hilightedRow);
    assertEquals(kept, GameController.entryScores);
  }
}
