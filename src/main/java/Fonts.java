import javax.microedition.lcdui.Font;

public interface Fonts {

  Font smallFont = Font.getFont(64 >> 1, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  Font mediumFont = Font.getFont(64 >> 1, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  Font smallFontAlt = Font.getFont(64 >> 1, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  Font mediumFontAlt = createMediumFontAlt();

  Font messageFont = Font.getFont(64 >> 1, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  Font plainFont = Font.getFont(64 >> 1, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  static Font createMediumFontAlt() {
    Font.getFont(64 >> 1, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    return Font.getFont(64 >> 1, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  }
}
