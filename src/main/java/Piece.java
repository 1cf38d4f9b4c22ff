/**
 * One of the eight racers: its results for the tables and its place in the race.
 */
public final class Piece {

  // Place in the last round, 1 to 8
  public int position;
  // Best lap in ms (a rival's lap time)
  public int time;
  // Points of the last round, the points so far and the rank by them
  public int bonus;
  public int points;
  public int rank;
  // The whole race in ms
  public int total;

  // Distance from the start line in 1/256 pixel, negative while behind it
  public int distance;
  // Pixels per tick in 1/256 pixel; a rival's pace
  public int speed;

}
