/*
 * Runs the game's menu canvas, with all state kept in static fields that paintScreen and handleKey
 * share. Each paint calls buildItems to rebuild the item list, title and soft-key labels for the
 * current screenState, then draws the chrome and either a plain list or a custom layout. handleKey
 * moves the selection, cycles values with left and right, and on select pushes the current state
 * and selection onto history before switching state; back pops them in reverse order. The settings
 * name row opens a TextBox, and commandAction returns from it. enterState depends on the
 * constructor having already set current.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

 /**
  * Options and menu screens, driven by screenState: 0 main menu, 1 new-game setup, 2 and 3 lists
  * filled by GameController.saveOrLoadGame, 4 settings, 5 picture picker.
  */
 public final class OptionsScreen extends Screen implements CommandListener {

	/**
	 * Holds pairs pushed as state then selection, so each back press pops the selection first and
	 * then the state.
	 */
	public static IntStack history;

	public static Image cursorSprite;

	public static String leftLabel;

	public static String title;

	public static String playerName;

	/**
	 * Row index into items; paint highlights this row and select dispatches on it.
	 */
	public static int selectedIndex;

	public static String rightLabel;

	public static int screenState;

	public static Font labelFont;

	public static Font footerFont;

	public static Font headerFont;

	public static Font valueFont;

	public static Vector items;

	public static TextBox textInput;

	/**
	 * Set by the constructor; enterState calls show on it, so it must exist before any enterState
	 * call.
	 */
	public static OptionsScreen current;

	public static Image optionSprite;

	/**
	 * On the setup screen this count wraps within 1 to 9, and modeIndex and styleIndex wrap within
	 * 0 to 2; on the picker, pictureIndex wraps within 0 to 7.
	 */
	public static int countValue;

	public static int modeIndex;

	public static int styleIndex;

	public static int pictureIndex;

	/**
	 * Centres a row of optional prefix, value and side arrows across the 128-pixel width; the
	 * selected row is drawn white and gets arrows from cursorSprite.
	 */
	public static final void drawOption(Graphics g, int y, String prefix, String value, boolean selected) {
		g.setColor(0xFFF0E000);
		if (selected) g.setColor(0xffFFFFFF);
		int arrowW = 7;
		int valW = labelFont.stringWidth(value);
		int prefW = labelFont.stringWidth(prefix);
		int totalW = valW + 2 * (arrowW + 4);
		if (prefW > 0) totalW += prefW + 4;
		// For example, with no prefix and a value 20 wide, totalW is 20 + 22 = 42 and x is 43; the
		// value is drawn at 54, and the arrows at 43 and 78.
		int x = (128 - totalW) / 2;
		if (prefW > 0) {
			g.drawString(prefix, x, y, Graphics.LEFT | Graphics.TOP);
			x += prefW + 4;
		}
		x += arrowW + 4;
		g.drawString(value, x, y, Graphics.LEFT | Graphics.TOP);
		if (selected) {
			y++;
			Game.drawRegion(g, cursorSprite, x - (arrowW + 4), y, 0, 0, 7, 7);
			Game.drawRegion(g, cursorSprite, x + valW + 4, y, 7, 0, 7, 7);
			// Sets the clip back to the whole screen for everything drawn after the arrows.
			g.setClip(0, 0, 128, 128);
		}
	}

	public final void paintScreen(Graphics g) {

		g.setColor(0xff000000);
		g.fillRect(0, 0, 128, 128);
		// Draws dashed side borders on columns 0 to 25 from each edge. Red falls from 0x90 by
		// 1474*i>>8 and blue from 0x40 by 655*i>>8; at i = 25 both reach 1, so the border fades
		// almost to black toward the middle.
		for (int i = 0; i <= 25; i++) {
			g.setColor(0xff000000 | (0x90 - (1474 * i >> 8)) << 16 | 0x40 - (655 * i >> 8));
			// Columns in each block of ten alternate their dash start between y 14 and 24, so
			// 10-pixel dashes every 20 pixels form a staggered pattern.
			for (int j = i / 10 % 2 != 0 ? 24 : 14; j <= 116; j += 20) {
				g.fillRect(i, j, 1, 10);
				g.fillRect(127 - i, j, 1, 10);
			}
		}
		// Must run before drawChrome, because it sets the title and labels that drawChrome reads
		// and the items the list draws.
		buildItems();
		drawChrome(g);
		g.setFont(labelFont);
		switch(screenState) {
		case 5: {
			drawOption(g, 26, "", Resources.getString(2 + pictureIndex), true);
			byte[] path = Game.soundPaths[pictureIndex];
			// The first two bytes are a start offset and every later byte is one step, so a path
			// of length L gives L - 1 points; the arrow code below reads xs[1], so L must be at
			// least 3.
			short[] xs = new short[path.length - 1];
			short[] ys = new short[path.length - 1];
			xs[0] = (short) (26 + path[0]);
			ys[0] = (short) (40 + path[1]);
			g.setColor(0xFF00E0E0);
			for (int i = 0; i < xs.length; i++) {
				if (i > 0) {
					// each step packs dx in bits 0-2 (sign in bit 3) and dy in bits 4-6 (sign in bit 7)
					byte step = path[1 + i];
					// (step >> 2 & 2) is 2 only when bit 3 is set, so magnitude minus twice the
					// magnitude gives its negative. For step 0x93, dx is +3; bit 7 is set, so dy
					// is 1 - 2 = -1.
					xs[i] = (short) (xs[i - 1] + (step & 7) - (step & 7) * (step >> 2 & 2));
					ys[i] = (short) (ys[i - 1] + (step >> 4 & 7) - (step >> 4 & 7) * (step >> 6 & 2));
					int dx = xs[i] - xs[i - 1];
					int dy = ys[i] - ys[i - 1];
					// Filler dots use 8-bit fixed point. Only steps whose dx and dy are both at
					// least 2 get them, n - 1 dots spaced 1/n of the step apart; straight steps draw
					// just their end points.
					int n = Math.min(Math.abs(dx), Math.abs(dy));
					for (int k = n - 1; k > 0; k--) {
						// For dx = 4 and dy = -4, n is 4, so k = 3 places a dot 3 pixels left of
						// the end point and 3 below it, then k = 2 and k = 1 follow.
						g.fillRect(xs[i] - ((k << 8) * dx / n >> 8), ys[i] - ((k << 8) * dy / n >> 8), 2, 2);
					}
				}
				g.fillRect(xs[i], ys[i], 2, 2);
			}
			// arrow at the start point, facing the direction of the first step
			int arrowX = xs[0] - 5;
			int arrowY = ys[0] - 3;
			int frameX = 14;
			// Frame 14 is used by default, 30 when the first step goes right, 22 when it goes up
			// and 38 when it goes down; any vertical movement overrides the horizontal choice.
			if (xs[1] - xs[0] > 0) {
				arrowX += 4;
				frameX = 30;
			}
			if (ys[1] - ys[0] != 0) {
				arrowX = xs[0] - 3;
				arrowY = ys[0] - 5;
				frameX = 22;
			}
			if (ys[1] - ys[0] > 0) {
				arrowY += 4;
				frameX = 38;
			}
			Game.drawRegion(g, cursorSprite, arrowX, arrowY, frameX, 0, 8, 8);
			g.setClip(0, 0, 128, 128);
			break;
		}
		case 1:
			g.setClip(52, 21, 24, 24);
			// optionSprite holds 24-pixel frames side by side, and shifting it left by 24 *
			// modeIndex inside the 24x24 clip shows only frame modeIndex.
			g.drawImage(optionSprite, 52 - 24 * modeIndex, 21, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 128, 128);
			drawOption(g, 49, "", Resources.getString(70 + modeIndex), selectedIndex == 0);
			drawOption(g, 63, Resources.getString(73), Resources.getString(74 + styleIndex), selectedIndex == 1);
			g.setFont(valueFont);
			g.setColor(0xFFD09C9C);
			g.drawString(Resources.getString(77 + styleIndex), 64, 74, Graphics.HCENTER | Graphics.TOP);
			g.drawString(Resources.getString(80 + styleIndex), 64, 84, Graphics.HCENTER | Graphics.TOP);
			g.setFont(labelFont);
			drawOption(g, 98, Resources.getString(83), String.valueOf(countValue), selectedIndex == 2);
			break;
		default:
			for (int i = 0; i < items.size(); i++) {
				g.setColor(0xFFF0E000);
				if (i == selectedIndex) g.setColor(0xffFFFFFF);
				g.drawString((String)items.elementAt(i), 64, 19 + i * 12, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		// Only the OK command keeps the typed name; any other command leaves it unchanged.
		if (d == textInput && c.getCommandType() == Command.OK) playerName = textInput.getString();
		// The box is dropped whichever command ended it, and show then redraws this screen with
		// the name row rebuilt.
		textInput = null;
		show();
	}

	public final void handleKey(int code) {
		switch(code) {
		case -7:
			// Settings are saved when leaving the setup, settings or picture screens, even when no
			// history is left.
			if (screenState == 1 || screenState == 4 || screenState == 5) GameController.syncSettings(true);
			// With no history this is the main menu. Back only resumes when
			// GameController.needsRefresh is set, the same flag that makes buildItems show the
			// right label, and it returns without repainting.
			if (history.count == 0) {
				if (GameController.needsRefresh) {
					GameController.update();
					return;
				}
				break;
			}
			selectedIndex = history.pop();
			screenState = history.pop();
			break;
		case -6:
		case -5: {
			int sel = selectedIndex;
			switch(screenState) {
			case 0:
				if (sel == 0 || sel == 1 || sel == 2) {
					history.push(screenState);
					history.push(selectedIndex);
					selectedIndex = 0;
					screenState = 1;
					// Rows 0, 1 and 2 open setup, state 3 and settings; only these three rows are
					// recorded in history.
					if (sel == 1) screenState = 3;
					if (sel == 2) screenState = 4;
				}
				if (sel == 3) {
					GameController.pauseGame(true);
					return;
				}
				if (sel == 4 || sel == 5) {
					int titleId = 44;
					int textId = 88;
					if (sel == 5) {
						titleId = 45;
						textId = 87;
					}
					new TextScreen(Resources.getString(titleId), Resources.getString(textId), Resources.getString(49)).show();
					return;
				}
				if (sel == 6) {
					Main.quit();
					return;
				}
				break;
			case 4:
				// skip entries that are hidden on this device
				if (sel >= 0 && !Options.soundAvailable) sel++;
				if (sel >= 1 && !Options.vibrationAvailable) sel++;
				if (sel == 0) Options.toggleSound();
				if (sel == 1) Options.toggleVibration();
				if (sel == 2) {
					GameController.gameSpeed--;
					// Game speed cycles downward 2, 1, 0, 2.
					if (GameController.gameSpeed < 0) GameController.gameSpeed = 2;
				}
				if (sel == 3) GameController.hintsOn = !GameController.hintsOn;
				if (sel == 4) {
					// The name field accepts up to 7 characters.
					textInput = new TextBox(Resources.getString(84).concat(":"), playerName, 7, TextField.ANY);
					textInput.addCommand(new Command(Resources.getString(85), Command.OK, 1));
					textInput.addCommand(new Command(Resources.getString(86), Command.CANCEL, 1));
					textInput.setCommandListener(this);
					Main.show(textInput);
					return;
				}
				break;
			case 3:
			case 2:
				// State 2 passes true as the second argument and state 3 passes false. The third
				// argument is false here, whereas buildItems passes true only to read slot labels.
				GameController.saveOrLoadGame(sel, screenState == 2, false);
				return;
			case 1:
				GameController.syncSettings(true);
				// Mode 2 skips the picture picker and starts at once with picture 0; other modes
				// push history and open the picker.
				if (modeIndex == 2) {
					GameController.startGame(modeIndex, playerName, styleIndex, countValue, 0, true);
					return;
				} else {
					history.push(screenState);
					history.push(selectedIndex);
					selectedIndex = 0;
					screenState = 5;
					Screen.refresh();
					return;
				}
			case 5:
				GameController.syncSettings(true);
				GameController.startGame(modeIndex, playerName, styleIndex, countValue, pictureIndex, true);
				return;
			}
			break;
		}
		default: {
			int keyAction = MainCanvas.instance.mapGameAction(code);
			// The selection wraps at both ends.
			if (keyAction == Canvas.UP) {
				selectedIndex--;
				if (selectedIndex < 0) selectedIndex = items.size() - 1;
			}
			if (keyAction == Canvas.DOWN) {
				selectedIndex++;
				if (selectedIndex == items.size()) selectedIndex = 0;
			}
			int inc = 0;
			if (keyAction == Canvas.RIGHT) inc = 1;
			if (keyAction == Canvas.LEFT) inc = -1;
			// On the setup screen the row reached by up or down decides which value left and right
			// change. UP and DOWN use the item count from the last paint, which is 3 here and 1 on
			// the picker, so the picker selection stays 0.
			if (screenState == 1) {
				switch(selectedIndex) {
				case 0:
					modeIndex += inc;
					if (modeIndex < 0) modeIndex = 2;
					if (modeIndex > 2) modeIndex = 0;
					break;
				case 1:
					styleIndex += inc;
					if (styleIndex < 0) styleIndex = 2;
					if (styleIndex > 2) styleIndex = 0;
					break;
				case 2:
					countValue += inc;
					if (countValue < 1) countValue = 9;
					if (countValue > 9) countValue = 1;
					break;
				}
			}
			if (screenState == 5) {
				pictureIndex += inc;
				if (pictureIndex < 0) pictureIndex = 7;
				if (pictureIndex > 7) pictureIndex = 0;
			}
			break;
		}
		}
		Screen.refresh();
	}

	public OptionsScreen() {
		current = this;
		Image image;
		// Builds both sprites once per instance from resource images 0 and 1 at their full size.
		cursorSprite = Game.createImage((image = Resources.loadImage(0)).getWidth(), image.getHeight(), 0, image, 0, 0, false);
		Image image1;
		optionSprite = Game.createImage((image1 = Resources.loadImage(1)).getWidth(), image1.getHeight(), 0, image1, 0, 0, false);
	}

	/**
	 * The 15-pixel header and the 11-pixel footer starting at y 117 leave rows 15 to 116 for
	 * content.
	 */
	public static final void drawChrome(Graphics g) {
		g.setColor(0xFFA00000);
		g.fillRect(0, 0, 128, 15);
		g.setFont(headerFont);
		g.setColor(0xffFFFFFF);
		g.drawString(title, 64, 1, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFF900000);
		g.fillRect(0, 117, 128, 11);
		g.setColor(0xffFFFFFF);
		g.setFont(footerFont);
		g.drawString(leftLabel, 2, 118, Graphics.LEFT | Graphics.TOP);
		g.drawString(rightLabel, 126, 118, Graphics.RIGHT | Graphics.TOP);
	}

	private static void buildItems() {
		// The default name is filled in lazily, so the settings row and the TextBox always have a
		// non-null name.
		if (playerName == null) playerName = Resources.getString(10);
		items = new Vector(8);
		leftLabel = Resources.getString(48);
		rightLabel = Resources.getString(49);
		if (screenState == 0) {
			title = Resources.getString(39);
			// The right label is blanked when back would do nothing, matching the needsRefresh
			// check in handleKey.
			if (!GameController.needsRefresh) rightLabel = "";
			for (int i = 0; i < 7; i++) items.addElement(Resources.getString(40 + i));
		}
		if (screenState == 1) {
			title = Resources.getString(40);
			leftLabel = Resources.getString(52);
			// Null entries only set the item count to 3 so up and down move over three rows; these
			// rows are drawn by paintScreen, not from items.
			for (int i = 2; i >= 0; i--) items.addElement(null);
		}
		if (screenState == 2 || screenState == 3) {
			int result = 47;
			int left = 51;
			if (screenState == 3) {
				result = 41;
				left = 53;
			}
			title = Resources.getString(result);
			leftLabel = Resources.getString(left);
			// Seven slot labels, read with a third argument of true; select later passes the same
			// row index back with false.
			for (int i = 0; i < 7; i++) items.addElement(GameController.saveOrLoadGame(i, false, true));
		}
		if (screenState == 4) {
			title = Resources.getString(42);
			leftLabel = Resources.getString(50);
			// Rows are added in the order sound, vibration, speed, hints and name, with
			// unavailable ones left out; handleKey undoes that omission by shifting sel.
			if (Options.soundAvailable) {
				int action = 59;
				if (Options.soundOn) action = 60;
				items.addElement(Resources.getString(action));
			}
			if (Options.vibrationAvailable) {
				int action = 61;
				if (Options.vibrationOn) action = 62;
				items.addElement(Resources.getString(action));
			}
			items.addElement(Resources.getString(63 + GameController.gameSpeed));
			int action = 66;
			if (GameController.hintsOn) action = 67;
			items.addElement(Resources.getString(action));
			items.addElement(Resources.getString(68).concat(": ").concat(playerName));
		}
		if (screenState == 5) {
			title = Resources.getString(69);
			items.addElement(null);
		}
	}

	/**
	 * Starts a new navigation with an empty history of capacity 6, enough for the deepest path
	 * main, setup and picker, at 2 entries per level.
	 */
	public static final void enterState(int state) {
		history = new IntStack(6);
		screenState = state;
		selectedIndex = 0;
		current.show();
	}

	static {

		// The font references are copied when this class initializes, so MainCanvas must have set
		// them by then.
		headerFont = MainCanvas.titleFont;
		footerFont = MainCanvas.boldFont;
		labelFont = valueFont = MainCanvas.plainFont;
	}
}
