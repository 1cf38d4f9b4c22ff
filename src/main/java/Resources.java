import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The strings of /Strings.txt, one a line, and the images of a pack: a byte N, then N times an
 * int length and that many bytes of PNG.
 */
public final class Resources {

  public static Vector strings;

  // The images of the pack loaded now, as PNG bytes
  public static byte[][] pack;

  public static final String getString(final int i) {
    if (strings == null) {
      strings = new Vector(100);
      try {
        final InputStreamReader in = new InputStreamReader(
            Resources.class.getResourceAsStream("/Strings.txt"), "UTF-8");
        final StringBuffer line = new StringBuffer();
        for (int c = in.read(); c >= 0; c = in.read()) {
          if (c == '\n') {
            strings.addElement(line.toString());
            line.setLength(0);
          } else if (c != '\r') line.append((char) c);
        }
        strings.addElement(line.toString());
        in.close();
      } catch (Exception e) {}
    }
    return (String) strings.elementAt(i);
  }

  public static final void loadResource(final String name) {
    try {
      final DataInputStream in = new DataInputStream(
          Resources.class.getResourceAsStream(name));
      pack = new byte[in.readByte()][];
      for (int i = 0; i < pack.length; ++i) {
        pack[i] = new byte[in.readInt()];
        in.readFully(pack[i]);
      }
      in.close();
    } catch (Exception e) {
      pack = null;
    }
  }

  public static final Image loadImage(final int i) {
    return Image.createImage(pack[i], 0, pack[i].length);
  }

  public static final void release() {
    pack = null;
  }

}
