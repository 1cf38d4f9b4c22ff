import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The single canvas. It paints the current screen, forwards key events to it, and runs the fade
 * when the game screen is shown.
 */
public final class MainCanvas extends GameCanvas {

  /* ************************************************************************
   * CONSTANTS                                                              *
   * ************************************************************************/

  public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
      Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
      Font.STYLE_BOLD, Font.SIZE_MEDIUM);

  // The currently active screen
  public static Screen screen;

  // Translucent overlay for transitions
  public static int fadeAlpha;

  // Instance of this class
  public static MainCanvas instance;
  
  /* ************************************************************************
   * THE CANVAS                                                             *
   * ************************************************************************/

  public MainCanvas() {
    // false keeps key events coming through keyPressed, keyReleased and keyRepeated.
    super(false);
    instance = this;
    screen = null;
  }

  /* ************************************************************************
   * ACTION LISTENER API                                                    *
   * ************************************************************************/

  // Set the current screen and display it
  public final void setScreen(final Screen newScreen) {
    final Screen t = screen;
    screen = newScreen;
    fadeAlpha = 0;
    // A hidden canvas is only shown. The fade and the onHide of the old screen need the canvas to
    // be visible.
    if (isShown()) {
      // Transition animations for game screen
      if (newScreen != t) {
        final long now = System.currentTimeMillis();
        // Fade in the game screen over one second
        for (int f = 0; (screen==GameController.game) && (f < 1000);
             f = (int)(System.currentTimeMillis()-now)) {
          // Alpha goes in the top byte over black. At f=0 it is 255 (fully black), and at f=500 it
          // is 128.
          fadeAlpha = (255 - 255*f/1000) << 24;
          refresh();
        }
        fadeAlpha = 0;
        refresh();
        // Free resources used by previous screen (usually a menu)
        if (t!=null) t.onHide();
      }
    } else {
      // Show the canvas
      Main.show(this);
    }
  }

  // Map a key code to a game action, falling back to the key code itself
  public final int mapGameAction(final int keyCode) {
    try {
      // A key with no game action, such as star or pound, gives 0, and an invalid key code makes
      // getGameAction throw: both return the raw code instead.
      final int gameAction = super.getGameAction(keyCode);
      return (gameAction != 0) ? gameAction : keyCode;
    } catch (Exception e) {
      return keyCode;
    }
  }
  
  /* ************************************************************************
   * THE PAINTING ROUTINES                                                  *
   * ************************************************************************/
  
  // Display the current screen and the transition overlay
  public final void paintScreen(final Graphics g) {
    screen.paintScreen(g);
    // Dissolve
    if (fadeAlpha!=0) {
      g.setClip(0, 0, 128, 160);
      // A full-screen ARGB buffer is built each frame while the fade is running.
      int[] palette = new int[128 * 160];
      for (int i=palette.length;--i>=0;) palette[i] = fadeAlpha;
      g.drawRGB(palette, 0, 128, 0, 0, 128, 160, true);
    }
  }
  
  /* ************************************************************************
   * EVENT HANDLING                                                         *
   * ************************************************************************/

  /**
   * Repaint canvas to our display graphics
   */
  public final void refresh() {
    repaint();
    serviceRepaints();
  }

  /**
   * Application lost focus
   */
  protected final void hideNotify() {
    screen.onHide();
  }

  /**
   * If this screen is visible
   * @param s Screen that we check for
   * @return true if s is drawn on the canvas
   */
  public final boolean isCurrent(final Screen s) {
    return isShown() & (s==screen);
  }
  
  /**
   * Forward the key press events to active screen
   * @param keyCode
   */
  protected final void keyPressed(final int keyCode) {
    screen.handleKey(keyCode);
  }
  
  protected final void keyReleased(final int keyCode) {
    screen.handleKeyReleased(keyCode);
  }

  protected final void keyRepeated(final int keyCode) {
    screen.handleKeyRepeated(keyCode);
  }

  /**
   * Paint the active screen
   * @param g
   */
  public final void paint(final Graphics g) {
    paintScreen(g);
  }

  protected final void showNotify() {}
  
}
