package unnamed;

import javax.microedition.lcdui.Font;

/** The game font, the metrics the drawing code lays text out by, and the movement tables. */
public final class Layout {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();
    /** Width of one full-width (Chinese) character. */
    public static final int charWidth = font.charWidth('\u4e2d');
    /** Size of a full-width glyph's square. */
    public static final int glyphSize = Math.max(fontHeight, charWidth);
    /** Distance between the lines of a message. */
    public static final int lineHeight = fontHeight + 2;
    /** Distance between the rows of a menu. */
    public static final int rowHeight = fontHeight + 4;
    /** Width of the '|' that separates the choices of a message. */
    public static final int separatorWidth = font.charWidth('|');
    /** Width of the title column beside the icon in a 140 pixel wide menu row. */
    public static final int contentWidth = 140 - 14 - charWidth * 2;
    /** Top of the price label in the shop. */
    public static final int contentTop = 5;
    /** Map object speeds in pixels per frame; each divides the 16 pixels of a tile. */
    public static final byte[] speedTable = {1, 2, 4, 8, 16};
    /** Map object animation delays in frames per animation frame. */
    public static final byte[] frameTable = {1, 2, 3, 4, 6, 8};
}
