/*
 * A menu system for a 128x160 canvas that keeps all of its state in static fields. screenState
 * picks the menu being shown: 0 main, 1 race setup, 2 and 3 slot lists, 4 options, 5 a single-row
 * picker. paintScreen calls buildMenu on every paint to refill menuItems and the title and
 * soft-key texts from current settings, then draws the background, chrome and the body for that
 * state. handleKey changes selectedIndex, screenState or a setting, and pushes (state, index)
 * pairs on stack so the back key can return to them. The constructor must run before open, because
 * it sets instance and loads both images.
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

public final class MenuScreen extends Screen implements
		CommandListener {
	static public MenuScreen instance;
	/**
	 * Chooses the branch in buildMenu, handleKey and paintScreen; only the values 0 to 5 are
	 * handled.
	 */
	public static int screenState;
	/**
	 * Holds pairs pushed as state then index, so the back key pops the index first and the state
	 * second.
	 */
	public static IntStack stack;

	public static String titleText;
	/**
	 * Its size bounds the UP/DOWN wrap. States 1 and 5 fill it with null placeholders that are
	 * only counted, because their rows are drawn by their own paint branches.
	 */
	public static Vector menuItems;
	public static String leftSoftLabel;
	public static String rightSoftLabel;
	public static int gameMode;
	public static int difficulty;
	public static int laps;
	public static int soundIndex;
	public static String playerName;
	public static TextBox nameBox;
	public static int selectedIndex;
	public static Image cursorImage;
	public static Image arrowImage;

	public static Font titleFont = MainCanvas.titleFont;
	public static Font labelFont = MainCanvas.plainFont;
	public static Font footerFont = MainCanvas.boldFont;
	public static Font smallFont = MainCanvas.plainFont;

	/**
	 * Copies each loaded resource image through Game.createImage at its full size. drawOption and
	 * paintScreen depend on cursorImage and arrowImage, so this must run before the first paint.
	 */
	public MenuScreen() {
		MenuScreen.instance = this;

		Image tmpImg = Resources.loadImage(0);
		MenuScreen.cursorImage = Game.createImage(tmpImg.getWidth(),
				tmpImg.getHeight(), 0, tmpImg, 0, 0, false);
		tmpImg = Resources.loadImage(1);
		MenuScreen.arrowImage = Game.createImage(tmpImg.getWidth(),
				tmpImg.getHeight(), 0, tmpImg, 0, 0, false);
	}

	/**
	 * Centres an optional label plus its argument on the 128-pixel width, reserving 22 pixels: 11
	 * before the argument, then a 4-pixel gap and the 7-pixel right cursor. With a 30-pixel label
	 * and a 20-pixel argument, the width is 22+20+30+4=76 and startX=26. The argument is drawn at
	 * 71, the cursors at 60 and 95, and the row ends at 102=26+76. An empty label skips its width
	 * and gap.
	 */
	public final static void drawOption(final Graphics g, final int y,
			final String label, final String labelArgument, final boolean highlitedOption) {
		g.setColor(0xf0e000);
		if (highlitedOption)
			g.setColor(0xffffff);

		int w = MenuScreen.labelFont.stringWidth(labelArgument);
		int portionsWidth = 22 + w;
		final int labelWidth = MenuScreen.labelFont.stringWidth(label);
		final int cursorWidth = 7;
		if (labelWidth > 0)
			portionsWidth += labelWidth + 4;
		int startX = (128 - portionsWidth) / 2;
		if (labelWidth > 0) {
			g.drawString(label, startX, y, Graphics.LEFT | Graphics.TOP);
			startX += labelWidth + 4;
		}
		startX += 11;
		g.drawString(labelArgument, startX, y, Graphics.LEFT
				| Graphics.TOP);

		if (highlitedOption) {
			final int startY = y + 2;
			Game.drawRegion(g, MenuScreen.cursorImage, startX - 11, startY, 0, 0,
					cursorWidth, 7);
			Game.drawRegion(g, MenuScreen.cursorImage, startX + w + 4,
					startY, 7, 0, cursorWidth, 7);
			// Leaves the clip at the full screen for whatever is drawn next.
			g.setClip(0, 0, 128, 160);
		}
	}

	/**
	 * Draws a 17-pixel title bar and a 14-pixel footer with the soft labels at the left and right
	 * edges. It reads the texts set by buildMenu, so buildMenu has to run first, as paintScreen
	 * does.
	 */
	static public final void drawChrome(Graphics g) {
		g.setColor(0xa00000);
		g.fillRect(0, 0, 128, 17);

		g.setFont(MenuScreen.titleFont);
		g.setColor(0xffffff);
		g.drawString(MenuScreen.titleText, 128 / 2, 1,
				Graphics.TOP | Graphics.HCENTER);

		g.setColor(0x900000);
		g.fillRect(0, 160 - 14, 128, 14);
		g.setColor(0xffffff);
		g.setFont(MenuScreen.footerFont);
		g.drawString(MenuScreen.leftSoftLabel, 2, 160 - 14,
				Graphics.LEFT | Graphics.TOP);
		g.drawString(MenuScreen.rightSoftLabel, 128 - 2,
				160 - 14, Graphics.RIGHT | Graphics.TOP);
	}

	// menus
	private static final void buildMenu() {
		// Set only while null, so a name entered through nameBox survives every later rebuild.
		if (MenuScreen.playerName == null)
			MenuScreen.playerName = Resources.getString(10);
		MenuScreen.menuItems = new Vector(8);

		MenuScreen.leftSoftLabel = Resources.getString(48);
		MenuScreen.rightSoftLabel = Resources.getString(49);

		if (MenuScreen.screenState == 0) {
			MenuScreen.titleText = Resources.getString(39);
			// A blank right label on the main menu matches the back key, which does something at
			// the bottom of the stack only when needsRefresh is set.
			if (!GameController.needsRefresh)
				MenuScreen.rightSoftLabel = "";
			final int menuLineCount = 7;
			for (int i = 0; i < menuLineCount; i++)
				MenuScreen.menuItems.addElement(Resources
						.getString(40 + i));
		}
		if (MenuScreen.screenState == 1) {
			MenuScreen.titleText = Resources.getString(40);
			MenuScreen.leftSoftLabel = Resources.getString(52);
			// Three placeholders give UP/DOWN three rows, matching the game mode, difficulty and
			// lap rows that paintScreen draws for state 1.
			for (int i = 2; i >= 0; i--)
				MenuScreen.menuItems.addElement(null);
		}
		if (MenuScreen.screenState == 2 || MenuScreen.screenState == 3) {
			// State 2 keeps these ids and state 3 swaps both. In either state each of the seven
			// slot rows is the value returned by saveOrLoadGame(i, false, true), which the default
			// paint branch draws as a String.
			int saveMenuTitleId = 47;
			int saveMenuSoftLabelId = 51;

			if (MenuScreen.screenState == 3) {
				saveMenuTitleId = 41;
				saveMenuSoftLabelId = 53;
			}

			MenuScreen.titleText = Resources.getString(saveMenuTitleId);
			MenuScreen.leftSoftLabel = Resources.getString(saveMenuSoftLabelId);
			final int menuLineCount = 7;
			for (int i = 0; i < menuLineCount; i++)
				MenuScreen.menuItems.addElement(GameController
						.saveOrLoadGame(i, false, true));
		}

		if (MenuScreen.screenState == 4) {
			MenuScreen.titleText = Resources.getString(42);
			MenuScreen.leftSoftLabel = Resources.getString(50);
			// Sound and vibration rows appear only when available, which shifts the later indices;
			// handleKey case 4 undoes the shift.
			if (Options.soundAvailable) {
				int soundStringId = 59;
				if (Options.soundOn)
					soundStringId = 60;
				MenuScreen.menuItems.addElement(Resources
						.getString(soundStringId));
			}
			if (Options.vibrationAvailable) {
				int vibrationStringId = 61;
				if (Options.vibrationOn)
					vibrationStringId = 62;
				MenuScreen.menuItems
						.addElement(Resources.getString(vibrationStringId));
			}
			// gameSpeed stays in 0..2 through handleKey, so this picks one of the strings 63 to
			// 65.
			MenuScreen.menuItems.addElement(Resources.getString(63
					+ GameController.gameSpeed));
			int hintStringId = 66;
			if (GameController.hintsOn)
				hintStringId = 67;
			MenuScreen.menuItems.addElement(Resources.getString(hintStringId));
			MenuScreen.menuItems.addElement(Resources.getString(68).concat(
					": ").concat(MenuScreen.playerName));
		}

		if (MenuScreen.screenState == 5) {
			MenuScreen.titleText = Resources.getString(69);
			// One row, so selectedIndex stays 0 and UP/DOWN have nothing to move to.
			MenuScreen.menuItems.addElement(null);
		}

	}

	/**
	 * A fresh stack each time, so the back key cannot climb above the menu opened here.
	 */
	public final static void open(int menuIndex) {
		MenuScreen.stack = new IntStack(6);
		MenuScreen.screenState = menuIndex;
		MenuScreen.selectedIndex = 0;
		MenuScreen.instance.show();
	}

	/**
	 * Only OK from the name box stores the text; any other command drops the box without changing
	 * playerName. Either way this screen is shown again.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (displayable == MenuScreen.nameBox
				&& command.getCommandType() == Command.OK) {
			MenuScreen.playerName = MenuScreen.nameBox.getString();
		}
		MenuScreen.nameBox = null;
		show();
	}

	/**
	 * -5 and -6 select the current row, -7 goes back, and any other code is mapped to a game
	 * action for moving and changing values.
	 */
	public final void handleKey(int keyCode) {
		switch (keyCode) {
		case -5:
		case -6:
			final int optionIndex = MenuScreen.selectedIndex;
			switch (MenuScreen.screenState) {
			case 0:
				// main menu
				if (optionIndex == 0 || optionIndex == 1 || optionIndex == 2) {
					stack.push(MenuScreen.screenState);
					stack.push(MenuScreen.selectedIndex);
					MenuScreen.selectedIndex = 0;
					MenuScreen.screenState = 1;
					if (optionIndex == 1)
						MenuScreen.screenState = 3;
					if (optionIndex == 2)
						MenuScreen.screenState = 4;
				}
				if (optionIndex == 3) {
					GameController.pauseGame(true);
					return;
				}
				if (optionIndex == 4 || optionIndex == 5) {
					int titleId = 44;
					int textId = 88;
					if (optionIndex == 5) {
						titleId = 45;
						textId = 87;
					}
					new TextScreen(Resources.getString(titleId), Resources
							.getString(textId), Resources.getString(49)).show();
					return;
				}
				if (optionIndex == 6) {
					Main.quit();
					return;
				}

				// Reached only after rows 0 to 2, so the newly chosen menu gets drawn.
				Screen.refresh();
				return;
			case 1:
				GameController.syncSettings(true);
				// Game mode 2 starts at once with a sound index of 0; the other modes first open
				// state 5 to pick soundIndex.
				if (MenuScreen.gameMode == 2) {
					GameController.startGame(MenuScreen.gameMode,
							MenuScreen.playerName, MenuScreen.difficulty,
							MenuScreen.laps, 0, true);
					return;
				}
				stack.push(MenuScreen.screenState);
				stack.push(MenuScreen.selectedIndex);
				MenuScreen.selectedIndex = 0;
				MenuScreen.screenState = 5;
				Screen.refresh();
				return;
			case 5:
				GameController.syncSettings(true);
				GameController.startGame(MenuScreen.gameMode,
						MenuScreen.playerName, MenuScreen.difficulty,
						MenuScreen.laps, MenuScreen.soundIndex, true);
				return;

			case 2:
			case 3:
				// The selected row is the slot number, and the second argument is true only in
				// state 2.
				GameController.saveOrLoadGame(optionIndex,
						MenuScreen.screenState == 2, false);
				return;
			case 4: {
				// skip the sound and vibration entries when they are not shown
				int optionOffset = optionIndex;
				// Maps the visible row back to a fixed option number. Sound missing, vibration
				// present: row 0 becomes 1 (vibration). Both missing: row 0 becomes 2 (speed).
				if (optionIndex >= 0 && !Options.soundAvailable)
					optionOffset++;
				if (optionOffset >= 1 && !Options.vibrationAvailable)
					optionOffset++;
				if (optionOffset == 0)
					Options.toggleSound();
				if (optionOffset == 1)
					Options.toggleVibration();
				if (optionOffset == 2) {
					// Each select steps the game speed down, wrapping 0 back to 2.
					GameController.gameSpeed -= 1;
					if (GameController.gameSpeed < 0)
						GameController.gameSpeed = 2;
				}
				if (optionOffset == 3)
					GameController.hintsOn = !GameController.hintsOn;
				if (optionOffset == 4) {
					// Limits the name to 7 characters; commandAction stores it when OK is chosen.
					MenuScreen.nameBox = new TextBox(Resources
							.getString(84).concat(":"), MenuScreen.playerName, 7,
							TextField.ANY);
					MenuScreen.nameBox.addCommand(new Command(Resources
							.getString(85), Command.OK, 1));
					MenuScreen.nameBox.addCommand(new Command(Resources
							.getString(86), Command.CANCEL, 1));
					MenuScreen.nameBox.setCommandListener(this);
					Main.show(MenuScreen.nameBox);
					return;
				}
				// Falls through to refresh so the rebuilt rows show the toggled values.
				break;
			}
			}
			Screen.refresh();
			return;
		case -7:
			// Leaving the setup, options or picker state syncs settings even when there is nothing
			// to pop.
			if (MenuScreen.screenState == 1 || MenuScreen.screenState == 4
					|| MenuScreen.screenState == 5)
				GameController.syncSettings(true);
			// With an empty stack, only update runs and only if needsRefresh is set; otherwise the
			// screen is simply redrawn.
			if (stack.count == 0) {
				if (GameController.needsRefresh) {
					GameController.update();
					return;
				}
				break;
			}

			MenuScreen.selectedIndex = stack.pop();
			MenuScreen.screenState = stack.pop();
			break;
		default:
			// UP and DOWN wrap over menuItems: with 7 rows, UP from 0 gives 6 and DOWN from 6
			// gives 0.
			int gameAction = MainCanvas.instance.mapGameAction(keyCode);
			if (gameAction == Canvas.UP) {
				MenuScreen.selectedIndex--;
				if (MenuScreen.selectedIndex < 0)
					MenuScreen.selectedIndex = MenuScreen.menuItems.size() - 1;
			}

			if (gameAction == Canvas.DOWN) {
				MenuScreen.selectedIndex++;
				if (MenuScreen.selectedIndex == MenuScreen.menuItems.size())
					MenuScreen.selectedIndex = 0;
			}

			int optionDelta = 0;
			if (gameAction == Canvas.LEFT) {
				optionDelta = -1;
			}
			if (gameAction == Canvas.RIGHT) {
				optionDelta = 1;
			}
			// LEFT/RIGHT change values only in states 1 and 5. Ranges: mode and difficulty 0..2,
			// laps 1..9, soundIndex 0..7, each wrapping at both ends.
			if (MenuScreen.screenState == 1) {
				switch (MenuScreen.selectedIndex) {
				case 0:
					MenuScreen.gameMode += optionDelta;
					if (MenuScreen.gameMode < 0)
						MenuScreen.gameMode = 2;
					if (MenuScreen.gameMode > 2)
						MenuScreen.gameMode = 0;
					break;
				case 1:
					MenuScreen.difficulty += optionDelta;
					if (MenuScreen.difficulty < 0)
						MenuScreen.difficulty = 2;
					if (MenuScreen.difficulty > 2)
						MenuScreen.difficulty = 0;
					break;
				case 2:
					MenuScreen.laps += optionDelta;
					if (MenuScreen.laps < 1)
						MenuScreen.laps = 9;
					if (MenuScreen.laps > 9)
						MenuScreen.laps = 1;
					break;
				}
			}
			if (MenuScreen.screenState == 5) {
				MenuScreen.soundIndex += optionDelta;
				if (MenuScreen.soundIndex < 0)
					MenuScreen.soundIndex = 7;
				if (MenuScreen.soundIndex > 7)
					MenuScreen.soundIndex = 0;
			}
		}
		Screen.refresh();
	}

	public final void paintScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		final int tunnelLeft = 0;
		final int tunnelRight = 128 - 1;
		final int tunnelDepth = 25;
		// Draws 26 one-pixel columns on each side. At i=0 the colour is 0x900040; at i=25 it is
		// 144-143=1 red and 64-63=1 blue. Columns 10 to 19 start at y=26 instead of 16, and
		// 10-pixel blocks every 20 pixels give staggered bricks.
		for (int i = 0; i <= tunnelDepth; i++) {
			// wall colour fades toward black as it moves inward
			final int rgb = (144 - ((1474 * i) >> 8) << 16)
					| (64 - ((655 * i) >> 8));
			g.setColor(0xff000000 | rgb);
			final int tunnelStartY = 16;
			final int tunnelPhase = tunnelStartY + ((i / 10) % 2) * 10;
			final int tunnelSegmentHeight = 20;
			final int tunnelWallHeight = 10;
			final int tunnelMaxY = 145;
			for (int y = tunnelPhase; y <= tunnelMaxY; y += tunnelSegmentHeight) {
				g.fillRect(tunnelLeft + i, y, 1, tunnelWallHeight);
				g.fillRect(tunnelRight - i, y, 1, tunnelWallHeight);
			}
		}

		// Rebuilt on every paint, so the labels always follow the current settings.
		MenuScreen.buildMenu();
		MenuScreen.drawChrome(g);
		g.setFont(MenuScreen.labelFont);

		switch (MenuScreen.screenState) {
		case 1:
			final int sliderWidth = 24;
			final int sliderMinY = 23;
			int sliderX = 52;
			// A 24x24 window onto arrowImage, shifted 24 pixels per game mode; mode 2 shows the
			// image's columns 48 to 71.
			g.setClip(sliderX, sliderMinY, sliderWidth, sliderWidth);
			g.drawImage(MenuScreen.arrowImage, sliderX
					- (sliderWidth * MenuScreen.gameMode), sliderMinY,
					Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, 128, 160);

			MenuScreen.drawOption(g, 51, "", Resources
					.getString(70 + MenuScreen.gameMode),
					MenuScreen.selectedIndex == 0);

			MenuScreen.drawOption(g, 68, Resources
					.getString(73), Resources
					.getString(74 + MenuScreen.difficulty),
					MenuScreen.selectedIndex == 1);

			g.setFont(MenuScreen.smallFont);
			g.setColor(0xd09c9c);
			// Two description lines follow the difficulty: strings 77 to 79 and 80 to 82.
			g.drawString(Resources.getString(77
					+ MenuScreen.difficulty), 128 / 2, 82,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString(Resources.getString(80
					+ MenuScreen.difficulty), 128 / 2, 95,
					Graphics.TOP | Graphics.HCENTER);
			g.setFont(MenuScreen.labelFont);
			MenuScreen.drawOption(g, 112, Resources
					.getString(83), String
					.valueOf(MenuScreen.laps),
					MenuScreen.selectedIndex == 2);
			break;
		case 5:
			MenuScreen.drawOption(g, 31, "", Resources
					.getString(2 + MenuScreen.soundIndex), true);
			// The arrays are one shorter than the byte array because its first two bytes give the
			// start point, offset to (26, 48).
			short[] soundPath = new short[Game.soundPaths[MenuScreen.soundIndex].length - 1];
			short[] soundPathY = new short[Game.soundPaths[MenuScreen.soundIndex].length - 1];
			soundPath[0] = (short) (26 + Game.soundPaths[MenuScreen.soundIndex][0]);
			soundPathY[0] = (short) (48 + Game.soundPaths[MenuScreen.soundIndex][1]);
			g.setColor(0x00e0e0);

			for (int i = 0; i < soundPath.length; i++) {
				if (i > 0) {
					// each step packs a signed x offset in the low nibble and a signed y offset in the high nibble
					final byte direction = Game.soundPaths[MenuScreen.soundIndex][1 + i];
					// The low three bits give the size and bit 3 negates it, since the size minus
					// twice the size is its negative. A byte of 0x1A gives x -2 and y +1.
					soundPath[i] = (short) (soundPath[i - 1]
							+ ((direction) & 0x07) - (((direction) & 0x07))
							* ((direction >> 2) & 2));
					soundPathY[i] = (short) (soundPathY[i - 1]
							+ ((direction >> 4) & 0x07) - (((direction >> 4) & 0x07))
							* ((direction >> 6) & 2));

					final int dx = (soundPath[i] - soundPath[i - 1]);
					final int dy = (soundPathY[i] - soundPathY[i - 1]);
					// Only steps with both dx and dy nonzero get extra dots, spaced 1/n of the step
					// apart for n = min(|dx|, |dy|); dx = dy = 2 gives one dot at the midpoint.
					final int dxyMax = Math.min(Math.abs(dx), Math.abs(dy)) - 1;
					final int div = 1 << 8;
					// Scaling by 256 before dividing keeps the fractions; with dx=4 and dy=-4
					// there are 3 dots, one quarter of the step apart.
					for (int j = dxyMax; j > 0; j--)
						g.fillRect(soundPath[i] - ((div * j * dx / (dxyMax + 1)) >> 8),
								soundPathY[i] - ((div * j * dy / (dxyMax + 1)) >> 8), 2, 2);
				}
				g.fillRect(soundPath[i], soundPathY[i], 2, 2);
			}
			// The cursor frame and position follow the first step: the default is x offset 14, a
			// step to the right gives 30, any vertical step gives 22 and a downward step gives 38.
			// Reading index 1 needs at least three bytes in the path.
			int soundCursorX = soundPath[0] - 3 - 2;
			int soundCursorY = soundPathY[0] - 3;
			int cursorFrame = 1 * 7 + 7;
			if (soundPath[1] - soundPath[0] > 0) {
				soundCursorX += 3 + 1;
				cursorFrame = 3 * 7 + 9;
			}
			if (soundPathY[1] - soundPathY[0] != 0) {
				soundCursorX = soundPath[0] - 3;
				soundCursorY = soundPathY[0] - 3 - 2;
				cursorFrame = 2 * 7 + 8;
			}

			if (soundPathY[1] - soundPathY[0] > 0) {
				soundCursorY += 3 + 1;
				cursorFrame = 4 * 7 + 10;
			}
			Game.drawRegion(g, MenuScreen.cursorImage, soundCursorX,
					soundCursorY, cursorFrame, 0, 8, 8);
			g.setClip(0, 0, 128, 160);
			break;
		default:
			// Rows are 15 pixels apart from y=21, so the seventh row sits at y=111, above the
			// footer at 146.
			for (int i = 0; i < MenuScreen.menuItems.size(); i++) {
				g.setColor(0xf0e000);
				if (i == MenuScreen.selectedIndex)
					g.setColor(0xffffff);
				g.drawString(((String) MenuScreen.menuItems
						.elementAt(i)), 128
						/ 2, 21 + 15 * i, Graphics.TOP
						| Graphics.HCENTER);
			}
			break;
		}

	}

}
