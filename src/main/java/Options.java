/**
 * The sound and vibration settings. GameController.syncSettings stores them.
 */
public final class Options {

  // MicroEmulator and the phones this game is made for have both
  public static boolean soundAvailable = true;
  public static boolean vibrationAvailable = true;

  public static boolean soundOn = true;
  public static boolean vibrationOn = true;

  public static final void toggleSound() {
    soundOn = !soundOn;
  }

  public static final void toggleVibration() {
    vibrationOn = !vibrationOn;
  }

}
