/*
 * Shows a preloader logo and then a fallback title screen, with a background thread deciding when
 * to switch and when to hand over to Main.launch. The constructor loads both images and starts the
 * thread. paintScreen draws whichever image is current once and then drops it. run clears
 * logoLoaded after two seconds or a key press, forces readiness after 5.5 seconds, and exits only
 * when Main.ready and readyToStart both hold.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 public final class SplashScreen extends Screen implements Runnable {

	public static Font titleFont;

	public static Image fallbackImage;

	public static Image logoImage;

	public static boolean logoLoaded;

	public static Font subtitleFont;

	public static boolean readyToStart;

	public SplashScreen() {
		readyToStart = false;
		try {
			logoImage = Image.createImage("/Preloader.png");
			logoLoaded = true;
		} catch (Exception ex) {
			logoLoaded = false;
		}
		fallbackImage = Resources.loadImage(0);

		new Thread(this).start();
	}

	public final void handleKey(int key) {

		readyToStart = true;
	}

	public final void paintScreen(Graphics g) {
		if (logoLoaded) {
			// A null logo means it was already drawn while logoLoaded is still true, so nothing
			// more is painted.
			if (logoImage == null) return;
			g.setColor(0xff000000);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(logoImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
			logoImage = null;
		} else if (fallbackImage != null) {
			g.setColor(0xff000000);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(fallbackImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setFont(titleFont);
			g.setColor(0xFFD0D0D0);
			g.drawString(Resources.getString(1), 64, 117, Graphics.HCENTER | Graphics.TOP);
			g.setFont(subtitleFont);
			g.setColor(0xffffe000);
			g.drawString(Resources.getString(54), 64, 99, Graphics.HCENTER | Graphics.TOP);
			fallbackImage = null;
		}
	}

	public final void run() {
		long startTime = System.currentTimeMillis();
		do {
			// the logo stays for at least two seconds unless a key is pressed
			if (System.currentTimeMillis() - startTime >= 2000L || readyToStart) {
				// Clearing the flag makes the next paint fall through to the fallback screen;
				// refresh is requested only once.
				if (logoLoaded) {
					logoLoaded = false;
					Screen.refresh();
				}
			}
			// After 5.5 seconds startup proceeds even with no key pressed.
			if (System.currentTimeMillis() - startTime >= 5500L) readyToStart = true;
			synchronized (this) {
				try {
					wait(100L);
				} catch (Exception ex) {}
			}
		} while (!Main.ready || !readyToStart);
		Main.launch();
	}

	static {

		titleFont = MainCanvas.plainFont;
		subtitleFont = MainCanvas.boldFont;
	}
}
