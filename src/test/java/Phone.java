import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's Headless mode and presses its keys through MainCanvas, as
 * the phone does. Each test class gets a JVM of its own.
 */
public abstract class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
      SOFT_RIGHT = -7;

  // Start the MIDlet; it returns on the splash
  static void boot() {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
  }

  // Each test begins on the main menu, the MIDlet started once for its class
  @Before
  public void mainMenu() {
    if (MainCanvas.instance == null) {
      boot();
      leaveSplash();
    }
    GameController.returnToMenu();
    // The menu builds its rows as it paints
    Screen.refresh();
  }

  // Start the MIDlet again in the same emulator, whose record stores stay
  static void restart() throws Exception {
    final Field common = Common.class.getDeclaredField("instance");
    common.setAccessible(true);
    ((Common) common.get(null)).initMIDlet(true);
    leaveSplash();
  }

  static void leaveSplash() {
    waitFor(() -> MainCanvas.screen instanceof SplashScreen, 5000);
    press(FIRE);
    waitFor(() -> MainCanvas.screen == MenuScreen.instance && MenuScreen.menuItems != null, 5000);
  }

  // The screen as MainCanvas paints it
  static int[] paint() {
    final Image image = Image.createImage(128, 160);
    MainCanvas.instance.paintScreen(image.getGraphics());
    final int[] rgb = new int[128 * 160];
    image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
    return rgb;
  }

  // From the main menu's first row, start a new game by keys
  static void newGame(final int mode, final int difficulty, final int laps, final int track) {
    press(FIRE);
    while (MenuScreen.gameMode != mode) press(RIGHT);
    press(DOWN);
    while (MenuScreen.difficulty != difficulty) press(RIGHT);
    press(DOWN);
    while (MenuScreen.laps != laps) press(RIGHT);
    press(FIRE);
    if (mode == 2) return;
    while (MenuScreen.soundIndex != track) press(RIGHT);
    press(FIRE);
  }

  // Skip a qualifying from its intro, to its table
  static void skipQualifying() {
    press(SOFT_RIGHT);
    waitFor(() -> GameController.state == 1, 1000);
    // The intro's thread lets go of the round only after it shows the table
    sleep(200);
  }

  // The brake hint showed in the last race driven
  static boolean hinted;

  /**
   * Drive a race to its end: FIRE held all the way, or, driving carefully, DOWN instead while the
   * brake hint shows. Returns whether the player spun.
   */
  static boolean drive(final boolean careful) {
    waitFor(() -> MainCanvas.screen == GameController.game && Game.clock > 0, 10000);
    boolean braking = false;
    boolean spun = false;
    hinted = false;
    MainCanvas.instance.keyPressed(FIRE);
    final long end = System.currentTimeMillis() + 60000;
    while (MainCanvas.screen == GameController.game) {
      assertTrue("race too long", System.currentTimeMillis() < end);
      spun |= Game.clock > 2000 && Game.player.speed == 0;
      hinted |= Game.hint;
      if (careful && (Game.hint != braking)) {
        braking = Game.hint;
        MainCanvas.instance.keyReleased(braking ? FIRE : DOWN);
        MainCanvas.instance.keyPressed(braking ? DOWN : FIRE);
      }
      sleep(5);
    }
    MainCanvas.instance.keyReleased(braking ? DOWN : FIRE);
    return spun;
  }

  static void sleep(final long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {}
  }

  static void press(final int... keys) {
    for (int k : keys) {
      MainCanvas.instance.keyPressed(k);
      MainCanvas.instance.keyReleased(k);
    }
  }

  static void waitFor(final BooleanSupplier condition, final long ms) {
    final long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      sleep(10);
    }
  }
}
