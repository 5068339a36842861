/*
 * Declares shared plain monospace fonts in small and medium sizes as interface constants, each
 * created once when the interface initializes; the medium alternate comes from a static helper
 * making the same request as mediumFont.
 */
import javax.microedition.lcdui.Font;

public interface Fonts {

  Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  Font mediumFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  Font smallFontAlt = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  Font mediumFontAlt = createMediumFontAlt();

  Font messageFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  static Font createMediumFontAlt() {
    return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  }
}
