import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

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

  static void bootToMenu() {
    boot();
    leaveSplash();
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
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {}
    }
  }
}
