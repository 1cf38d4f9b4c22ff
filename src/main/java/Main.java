import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its first start shows the splash and builds the menu and the game while the
 * splash is up.
 */
public final class Main extends MIDlet {

  public static Main instance;

  // Set once the menu and the game are made and the settings loaded
  public static boolean ready;

  protected final void startApp() {
    // A resumed MIDlet carries on where it was
    if (instance == this) return;
    instance = this;
    ready = false;
    new MainCanvas();
    Resources.loadResource("/Splash.r");
    new SplashScreen().show();
    Resources.release();
    Resources.loadResource("/Menu.r");
    new MenuScreen();
    Resources.release();
    new GameController();
    GameController.syncSettings(false);
    ready = true;
  }

  protected final void pauseApp() {}

  protected final void destroyApp(final boolean unconditional) {}

  // Leave the splash for the main menu
  public static final void launch() {
    MenuScreen.open(0);
  }

  public static final void show(final Displayable d) {
    Display.getDisplay(instance).setCurrent(d);
  }

  public static final void quit() {
    instance.notifyDestroyed();
  }

}
