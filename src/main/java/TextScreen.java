import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps text into lines no wider than 121 pixels and scrolls them with UP and DOWN.
 */
public final class TextScreen extends Screen {

  /* ************************************************************************
   * CONSTANTS                                                              *
   * ************************************************************************/

  // The font used to draw text
  public static Font textFont = MainCanvas.plainFont;
  // Text split into lines in strVector by constructor
  public static Vector strVector;
  // The first visible line
  public static int lineCount;
  
  /* ************************************************************************
   * THE TEXT-BASED SCREEN                                                  *
   * ************************************************************************/

  public TextScreen(final String title, final String text, final String rightPrompt) {
    // Set screen headers
    MenuScreen.titleText = title;
    MenuScreen.rightSoftLabel = rightPrompt;
    MenuScreen.leftSoftLabel = "";
    // Parse the text to fit the screen
    lineCount = 0;
    strVector = new Vector();
    int j = 0;
    // i is the last space seen on the current line, or -1 if none has been seen yet.
    int i = -1;
    while (j < text.length()) {
      // Seek end of next word
      final int k1 = text.indexOf(' ',Math.max(j,i+1));
      final int k3 = text.indexOf('\n',Math.max(j,i+1));
      int k2 = k3;
      // k1 equals k3 only when both are -1, meaning no space or newline is left, so the word runs
      // to the end of the text.
      if (k1==k3) k2 = text.length();
      if ((k1>=0) && ((k1<k3) || (k3<0))) {
        k2 = k1;
        // Skip spaces at line start or repeated spaces
        if ((k1==j) || (k2==i+1)) {
          i = k2;
          continue;
        }
      }
      // Line is too long, so wrap at the last space
      int m = textFont.substringWidth(text, j, k2-j);
      // Wrapping needs an earlier space. A single word wider than 121 pixels stays whole on its
      // own line.
      if ((m > 121) && (i>=0)) {
        strVector.addElement(text.substring(j,i));
        j = i+1;
        i = -1;
        continue;
      }
      // Remember the space and look further
      if ((k2!=k3) && (k2!=text.length())) {
        i = k2;
        continue;
      }
      // Line ends at newline or end of text
      strVector.addElement(text.substring(j, k2));
      // Skips the newline, or the end of the text, that ended this line.
      j = k2+1;
      i = -1;
    }
  }
  
  /* ************************************************************************
   * SCREEN API                                                             *
   * ************************************************************************/

  public final void handleKey(final int keyCode) {
    // Right soft key exits screen
    if (keyCode==-7) {
      MenuScreen.instance.redraw();
      return;
    }
    final int gameAction = MainCanvas.instance.mapGameAction(keyCode);
    if ((gameAction==Canvas.UP) && (lineCount>0)) --lineCount;
    // Scrolling stops once the last nine lines are in view.
    if ((gameAction==Canvas.DOWN) && (lineCount+9 < strVector.size())) ++lineCount;
    repaint();
  }

  public final void paintScreen(final Graphics g) {
    // Clear the background
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 160);
    // Draw the contents
    g.setFont(textFont);
    g.setColor(0xf0e000);
    for (int i=19,j=lineCount;i<=145 && j < strVector.size();i+=14,++j)
      g.drawString((String)strVector.elementAt(j), 2,i,
          Graphics.LEFT | Graphics.TOP);
    MenuScreen.drawChrome(g);
    g.setColor(0x606060);
    g.fillRect(125, 17, 3, 129);
    g.setColor(0xc0c0c0);
    // The thumb spans the visible part of the 129-pixel track. With 18 lines and lineCount 9, it
    // starts at y2=64 and is 65 pixels tall.
    final int y2 = (lineCount * 129) / strVector.size();
    g.fillRect(125, 17+y2, 3, ((Math.min(lineCount+9,strVector.size()) * 129) /
        strVector.size()) - y2);
    g.setColor(0xf0e0c0);
    for (int i=0;i<4;++i) {
      // The up and down arrows are small triangles, each drawn only when there is more text in
      // that direction.
      if (lineCount>0) g.fillRect(63-i, 147+i, (i * 2) + 1, 1);
      if (lineCount+9 < strVector.size())
        g.fillRect(63-i, 158-i, (i*2)+1,1);
    }
  }

}
