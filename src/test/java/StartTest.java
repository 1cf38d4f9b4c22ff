/*
 * Tests run in name order because b_ presses keys on the menu that a_ reached after booting. a_
 * checks that the splash shows a logo and then art, and that the seven-item main menu appears
 * without a key press after at least 5.5 seconds. b_ selects the last item and waits for the
 * MIDlet to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Phone {

  // These tests start the MIDlet themselves
  public void mainMenu() {}

  @Test
  public void a_splashShowsLogoThenArtThenTheMenuWithoutAKey() {
    final long start = System.currentTimeMillis();
    boot();
    assertTrue(MainCanvas.screen instanceof SplashScreen);
    assertTrue(SplashScreen.logoLoaded);
    // The logo flag clears while the splash screen is still showing.
    waitFor(() -> !SplashScreen.logoLoaded, 3000);
    assertTrue(MainCanvas.screen instanceof SplashScreen);
    waitFor(() -> MainCanvas.screen == MenuScreen.instance && MenuScreen.menuItems != null, 5000);
    assertTrue(System.currentTimeMillis() - start >= 5500);
    assertEquals(7, MenuScreen.menuItems.size());
    assertEquals("Main menu", MenuScreen.titleText);
  }

  @Test
  public void b_exitEndsTheMidlet() {
    press(UP);
    // One UP lands on index 6, the last of the seven items.
    assertEquals(6, MenuScreen.selectedIndex);
    press(FIRE);
    waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Main), 3000);
  }
}
