import javax.microedition.lcdui.Graphics;

/**
 * The base of every screen. MainCanvas shows one screen at a time, paints it and hands it the
 * keys.
 */
public abstract class Screen {

  public abstract void handleKey(int keyCode);

  public abstract void paintScreen(Graphics g);

  public void handleKeyReleased(final int keyCode) {}

  public void handleKeyRepeated(final int keyCode) {}

  // Called when the screen is left or the canvas is hidden
  public void onHide() {}

  // Make this the screen of the canvas
  public final void show() {
    MainCanvas.instance.setScreen(this);
  }

  // Show this screen and paint it now
  public final void redraw() {
    show();
    refresh();
  }

  // Paint this screen now, if it is the one shown
  public final void repaint() {
    if (MainCanvas.instance.isCurrent(this)) refresh();
  }

  // Paint the canvas now
  public static final void refresh() {
    MainCanvas.instance.refresh();
  }

}
