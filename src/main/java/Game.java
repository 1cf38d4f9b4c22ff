import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The race screen. The eight pieces run along the outline of a track, the player by the keys and
 * the rivals at their pace, in a thread of the race's own. It also holds the tracks and the image
 * routines of the menus.
 */
public final class Game extends Screen implements Runnable {
  /**
   * run() compares itself with this field, so setting it to null or to a newer thread stops the
   * old race thread at its next tick.
   */
  private static volatile Thread racer;

  /* ************************************************************************
   * CONSTANTS                                                              *
   * ************************************************************************/

  /**
   * The closed outlines of the eight tracks. Bytes 0 and 1 place the start point from (26, 48),
   * each further byte is a step: dx in bits 0-2 and dy in bits 4-6, made negative by bits 3 and 7.
   */
  public static final byte[][] soundPaths = {
    // 0: a rounded rectangle with one square corner
    {38, 88, 15, 14, 15, 15, 14, 15, -86, -69, -69, -86, -16, -16, -16, -16, -16, -16, -16, -16,
     -16, -16, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 7, 7, 34, 51, 51, 34, 112, 96, 112, 112, 96, 112,
     112, 96, 112, 42, 59, 59, 42, 15, 14, 15, 15, 14, 15},
    // 1: a short L of square corners
    {24, 82, 7, 6, 7, 7, 6, 7, 7, 6, 7, -32, -16, -32, -32, -16, -32, 15, 14, 15, 15, 14, 15,
     -32, -16, -32, -16, -32, 14, 14, 15, 14, 14, 15, 14, 14, 112, 112, 112, 112, 112, 112, 112,
     112, 112, 112, 6, 6, 6, 6, 6},
    // 2: hairpins along the top
    {4, 90, 7, 7, 6, 7, 7, 7, 7, 7, 7, 6, 7, 7, -77, -94, -77, -16, -32, -16, -32, -16, -32, -16,
     -32, -16, -32, -16, 13, 14, 13, 75, 59, 75, 75, 59, 75, -53, -69, -53, -53, -69, -53, 75,
     59, 75, 75, 59, 75, -53, -69, -53, -53, -69, -53, 14, 14, 14, 96, 112, 96, 112, 96, 96, 112,
     96, 112, 96, 51, 34, 51, 51, 34, 51},
    // 3: a cross of square blocks
    {30, 90, -32, -16, -16, -32, 14, 14, 14, 14, 14, 14, -32, -32, -32, -32, -32, 6, 6, 6, 6, 6,
     6, -16, -16, -16, -16, 6, 6, 6, 6, 6, 112, 112, 112, 112, 6, 6, 6, 6, 6, 96, 96, 96, 96, 96,
     14, 14, 14, 14, 14, 96, 112, 112, 96, 14, 14, 14, 14, 14},
    // 4: a winding S
    {-6, 88, 7, 6, 7, 7, 6, 7, 7, 6, 7, 7, 6, 7, -77, -77, -77, -77, -32, -32, -32, -85, -69,
     -69, -85, 15, 14, 15, 15, 14, 15, 15, 14, 15, -53, -53, -61, -61, 7, 6, 7, 7, 6, 7, 7, 6, 7,
     -93, -77, -77, -93, -48, -48, -68, -84, -68, 15, 15, 15, 15, 15, 14, 15, 15, 15, 15, 15, 59,
     59, 59, 59, 112, 96, 112, 96, 112, 96, 112, 96, 112, 96, 112, 4, 4},
    // 5: a runway and a long diagonal
    {4, 84, 7, 7, 6, 7, 7, 7, 7, 7, 7, 6, 7, 7, -77, -77, -48, -48, -69, -53, -69, -69, -54, -69,
     -69, -53, -69, -69, -53, -69, -69, -54, -69, -69, -53, -69, 14, 14, 75, 75, 75, 91, 75, 75,
     75, 74, 75, 75, 75, 91, 75, 75, 75, 112, 112, 7, 6, 7},
    // 6: three hairpins
    {-10, 90, 6, 6, 6, 6, -16, -16, -16, -16, -16, -32, -16, -16, -16, -16, -16, 5, 6, 5, 96,
     112, 96, 112, 96, 112, 96, 112, 96, 5, 6, 5, -32, -16, -32, -16, -32, -16, -32, -16, -32, 5,
     6, 5, 112, 112, 112, 112, 112, 96, 112, 112, 112, 112, 112, 6, 6, 6, 6, -16, -16, -16, -16,
     -16, -16, -16, -16, -16, -16, -16, -16, 15, 15, 15, 14, 15, 15, 15, 15, 15, 15, 14, 15, 15,
     15, 112, 112, 112, 112, 112, 112, 112, 112, 112, 112, 112, 112},
    // 7: the whole screen with a chicane and a dent
    {38, 92, 15, 15, 14, 15, 15, 14, 15, 15, -69, -69, -32, -16, -16, -32, -32, -16, -16, -32,
     -32, -16, -16, -32, -77, -77, 7, 6, 7, 7, 6, 7, 82, 83, 83, 82, -46, -45, -45, -46, 7, 7, 7,
     6, 7, 7, 7, 51, 51, 96, 112, 96, 96, 96, 112, 96, 15, 14, 15, 96, 96, 7, 6, 7, 96, 80, 80,
     96, 59, 59, 15, 15, 14, 15, 15, 14, 15, 15}
  };

  // Speeds are in 1/256 pixel per tick; a tick adds 50 ms to the race clock
  private static final int TOP_SPEED = 640;
  private static final int ACCELERATION = 16;
  // Slowing down with no key held, and while DOWN is held
  private static final int ROLL = 8;
  private static final int BRAKE = 48;
  // By difficulty: the fastest a sharp turn is taken, and the rivals' pace
  private static final int[] turnSpeeds = {480, 416, 352};
  private static final int[] paces = {300, 384, 460};
  // How far ahead the hint looks for a sharp turn, and the gap between places on the grid
  private static final int HINT_RANGE = 32 << 8;
  private static final int GRID_GAP = 10 << 8;

  /* ************************************************************************
   * THE RACE STATE                                                         *
   * ************************************************************************/

  // Index 0 is the player
  public static final Piece[] pieces = new Piece[8];
  public static final Piece player;

  static {
    for (int i = 7; i >= 0; --i) pieces[i] = new Piece();
    player = pieces[0];
  }

  public static Random random;
  public static int difficulty;
  // The points of the track, the distance of each from the start, and which are sharp turns
  public static int[] xs;
  public static int[] ys;
  public static int[] marks;
  public static boolean[] sharp;
  public static int lapLength;
  public static int laps;
  // The race clock, when the player's lap began and the best lap, in ms
  public static int clock;
  public static int lapStart;
  public static int bestLap;
  // Keys held
  public static boolean accelerating;
  public static boolean braking;
  // The brake hint is shown
  public static boolean hint;

  /* ************************************************************************
   * THE RACE                                                               *
   * ************************************************************************/

  // A new game: the difficulty and the random sequence that varies the rivals
  public static final void setSeed(final int seed) {
    difficulty = seed;
    random = new Random(seed);
    for (int i = 7; i >= 0; --i) {
      pieces[i].points = 0;
      pieces[i].rank = 0;
      pieces[i].bonus = 0;
    }
  }

  // A new round of the given laps on track level. Stage 2 is the race after the qualifying.
  public static final void start(final int stage, final int laps_, final int level) {
    laps = laps_;
    clock = 0;
    lapStart = 0;
    bestLap = 0;
    hint = false;
    // The points, as the track picker draws them
    final byte[] path = soundPaths[level];
    final int n = path.length - 1;
    xs = new int[n];
    ys = new int[n];
    marks = new int[n];
    sharp = new boolean[n];
    xs[0] = 26 + path[0];
    ys[0] = 48 + path[1];
    for (int i = 1; i < n; ++i) {
      final int s = path[1 + i];
      final int dx = (s & 7) - (s & 7) * ((s >> 2) & 2);
      final int dy = ((s >> 4) & 7) - ((s >> 4) & 7) * ((s >> 6) & 2);
      xs[i] = xs[i - 1] + dx;
      ys[i] = ys[i - 1] + dy;
      marks[i] = marks[i - 1] + (int) (Math.sqrt(dx * dx + dy * dy) * 256);
    }
    lapLength = marks[n - 1];
    // A point is a sharp turn when the steps into and out of it meet at 90 degrees or more. The
    // last point is the first one again.
    for (int i = n - 1; --i >= 0;) {
      final int j = (i == 0) ? n - 2 : i - 1;
      sharp[i] = (xs[j + 1] - xs[j]) * (xs[i + 1] - xs[i])
          + (ys[j + 1] - ys[j]) * (ys[i + 1] - ys[i]) <= 0;
    }
    for (int i = 7; i >= 0; --i) {
      final Piece p = pieces[i];
      // After the qualifying the pieces line up in its order behind the line
      p.distance = (stage == 2) ? -(p.position - 1) * GRID_GAP : 0;
      p.position = 0;
      p.speed = 0;
      p.time = 0;
      p.total = 0;
      if (i > 0) {
        // A rival runs at its pace all the way, so its times are known now
        p.speed = paces[difficulty] - 5 * i + random.nextInt(21) - 10;
        p.time = lapLength * 50 / p.speed;
        p.total = (laps * lapLength - p.distance) * 50 / p.speed;
      }
    }
  }

  // Run the race from where it stands
  public final void finish() {
    racer = new Thread(this);
    racer.start();
  }

  // Stop the race where it stands
  public static final void reset() {
    racer = null;
    accelerating = false;
    braking = false;
  }

  public final void run() {
    while (Thread.currentThread() == racer) {
      tick();
      repaint();
      // Game speed 2 is a tick every 50 ms, 1 and 0 are slower
      try {
        Thread.sleep(50 + 25 * (2 - GameController.gameSpeed));
      } catch (InterruptedException e) {}
    }
  }

  private static void tick() {
    clock += 50;
    final int from = player.distance;
    int v = player.speed;
    if (accelerating) v = Math.min(v + ACCELERATION, TOP_SPEED);
    else v = Math.max(v - (braking ? BRAKE : ROLL), 0);
    player.speed = v;
    player.distance += v;
    final int turnSpeed = turnSpeeds[difficulty];
    // Entering a sharp turn too fast spins the player to a stop
    if ((v > turnSpeed) && sharpAhead(from, v)) {
      player.speed = 0;
      if (Options.vibrationOn) Display.getDisplay(Main.instance).vibrate(300);
      beep(40);
    }
    for (int i = 7; i > 0; --i) pieces[i].distance += pieces[i].speed;
    hint = GameController.hintsOn && (player.speed > turnSpeed)
        && sharpAhead(player.distance, HINT_RANGE);
    final int lap = lapOf(player.distance);
    if (lap > lapOf(from)) {
      // Lap 0 is the way from the grid to the line
      if (lap > 0) {
        final int t = clock - lapStart;
        if ((bestLap == 0) || (t < bestLap)) bestLap = t;
        beep(76);
      }
      lapStart = clock;
    }
    // A race stopped for the menu ends on its next tick
    if ((lap >= laps) && (Thread.currentThread() == racer)) {
      racer = null;
      player.time = bestLap;
      player.total = clock;
      // Places by total, the lower index first on a tie
      for (int i = 7; i >= 0; --i) pieces[i].position = 0;
      for (int k = 1; k <= 8; ++k) {
        int best = -1;
        for (int j = 0; j < 8; ++j) {
          if ((pieces[j].position == 0)
              && ((best < 0) || (pieces[j].total < pieces[best].total))) best = j;
        }
        pieces[best].position = k;
      }
      GameController.endRound();
    }
  }

  // The lap a distance lies in; -1 on the grid behind the line
  private static int lapOf(final int distance) {
    return (distance + lapLength) / lapLength - 1;
  }

  // Whether a sharp turn lies after distance and no further than length beyond it
  private static boolean sharpAhead(final int distance, final int length) {
    final int d = (distance % lapLength + lapLength) % lapLength;
    for (int i = marks.length - 1; --i >= 0;) {
      if (sharp[i] && (((marks[i] > d) && (marks[i] <= d + length))
          || (marks[i] + lapLength <= d + length))) return true;
    }
    return false;
  }

  private static void beep(final int note) {
    if (Options.soundOn) {
      try {
        Manager.playTone(note, 150, 80);
      } catch (Exception e) {}
    }
  }

  /* ************************************************************************
   * IMAGES                                                                 *
   * ************************************************************************/

  /**
   * The width x height region of src at (x, y), turned by transform (a Sprite.TRANS_ value). A
   * mutable copy can be drawn on.
   */
  public static final Image createImage(final int width, final int height, final int transform,
      final Image src, final int x, final int y, final boolean mutable) {
    final Image region = Image.createImage(src, x, y, width, height, transform);
    if (!mutable) return region;
    final Image copy = Image.createImage(region.getWidth(), region.getHeight());
    copy.getGraphics().drawImage(region, 0, 0, Graphics.TOP | Graphics.LEFT);
    return copy;
  }

  /**
   * Draw the width x height region of img at (srcX, srcY) at (x, y). The clip is left on the
   * region: callers restore it.
   */
  public static final void drawRegion(final Graphics g, final Image img, final int x, final int y,
      final int srcX, final int srcY, final int width, final int height) {
    g.setClip(x, y, width, height);
    g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
  }

  /* ************************************************************************
   * SCREEN API                                                             *
   * ************************************************************************/

  public final void handleKey(final int keyCode) {
    // Right soft key pauses the race for the menu
    if (keyCode == -7) {
      GameController.switchState(0);
      return;
    }
    final int gameAction = MainCanvas.instance.mapGameAction(keyCode);
    if ((gameAction == Canvas.UP) || (gameAction == Canvas.FIRE)) accelerating = true;
    if (gameAction == Canvas.DOWN) braking = true;
  }

  public final void handleKeyReleased(final int keyCode) {
    final int gameAction = MainCanvas.instance.mapGameAction(keyCode);
    if ((gameAction == Canvas.UP) || (gameAction == Canvas.FIRE)) accelerating = false;
    if (gameAction == Canvas.DOWN) braking = false;
  }

  public final void paintScreen(final Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 160);
    g.setColor(0x00e0e0);
    for (int i = xs.length - 1; --i >= 0;) g.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1]);
    // The rivals, then the player over them
    for (int i = 7; i >= 0; --i) {
      final int d = (pieces[i].distance % lapLength + lapLength) % lapLength;
      int k = 0;
      while (marks[k + 1] <= d) ++k;
      final int f = d - marks[k];
      final int s = marks[k + 1] - marks[k];
      g.setColor((i == 0) ? 0xff9090 : 0xffffff);
      g.fillRect(xs[k] + (xs[k + 1] - xs[k]) * f / s - 1, ys[k] + (ys[k + 1] - ys[k]) * f / s - 1,
          3, 3);
    }
    if (hint) {
      g.setFont(MainCanvas.boldFont);
      g.setColor(0xf0e000);
      g.drawString(Resources.getString(24), 64, 26, Graphics.HCENTER | Graphics.TOP);
    }
    MenuScreen.titleText = GameController.formatTime(clock);
    MenuScreen.leftSoftLabel = Resources.getString(23) + " "
        + Math.max(1, Math.min(lapOf(player.distance) + 1, laps)) + "/" + laps;
    MenuScreen.rightSoftLabel = Resources.getString(55);
    MenuScreen.drawChrome(g);
  }

}
