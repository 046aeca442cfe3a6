package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Helpers shared by the whole game: data files and images, the values of set.prm, the readers of
 * the data files, text, box and number drawing, menu entries, experience, the settings record
 * store, the Help and About screens and the SMS billing.
 */
public final class DataUtil {
    /** The stream loadFile opened last; its caller reads it and sets it back to null. */
    public static DataInputStream input;

    // The values of set.prm, in the order GameEngine.initializeGame reads them.
    /** HP and MP a level-up adds, by rank (rows 1 to 3). */
    public static int[][] growthTable = new int[4][2];
    public static int setupMode;
    public static int setupStyle;
    public static int setupOption;
    /** Names of the five equipment slots. */
    public static String[] slotNames = new String[5];
    /** The hero's animation on the map ("setAnimation" changes it). */
    public static String heroAnimation;
    /** Three palette colours, red, green and blue, that boxes are drawn in ("setcolor" and saves change them). */
    public static int[][] colors = {{0, 0, 128}, {24, 40, 96}, {96, 64, 16}};
    public static int gold;
    public static int startBonus;
    public static int startLimit;
    public static String title;
    /** The next random battle comes after encounterSteps[1] steps plus a random part below [0]. */
    public static int[] encounterSteps = {20, 10};
    public static int uiMode;
    /** The title menu's cursor: left edge, top of the first row, and the row spacing. */
    public static int menuX;
    public static int menuY;
    public static int rowHeight;
    public static int uiSpacingX;
    public static int uiSpacingY;
    /** Frames a centred info box stays before it closes itself. */
    public static int infoDelay = 20;
    /** Height of the hero's frames on the map. */
    public static byte heroHeight = 24;
    public static boolean flagB;
    /** Frames of the loading icon system_18 (0: no icon), and the icon. */
    public static byte loadingFrames;
    public static Sprite loadingIcon;

    // Values no data file sets.
    /** Where the title menu's picture is drawn. */
    public static int logoX = 60;
    public static int logoY = 96;
    /** Palette entries (of colors) of the message box, the menu frames, the status panel and small labels. */
    public static int boxColor = 0;
    public static int frameColor = 1;
    public static int panelStyle = 1;
    public static int boxStyle = 2;
    public static int textColor = 0xffffff;
    public static int highlightColor = 0xffff00;
    public static int selectColor = 0x3050a0;
    /** Percent chances, in a battle that can be fled: the party's flight succeeds, a monster runs away. */
    public static int fleeChance = 50;
    public static int autoSkillChance = 5;
    /** Most members the party fights and shows portraits with. */
    public static int portraitCount = 3;
    /** How far the middle one of three units on a side stands out. */
    public static int unitSpacing = 12;
    public static boolean usePortraits = true;
    /** What a unit with no command list lacks ("无" + noneLabel). */
    public static String noneLabel = "\u9b54\u6cd5";

    // SMS billing: "setvar" picks the index; varTable[index] is 1 once that index is paid.
    public static byte varIndex;
    public static int[] varTable = new int[10];
    /** The number and the text of the message parseCode read last. */
    public static String stageCode;
    public static String codeText;

    /** 1 while the sound is on, kept in the settings record store with varTable. */
    private static int soundSetting = 1;
    private static final Random random = new Random();

    /**
     * Opens a resource into input. With record -1 the stream is the whole file; otherwise the file
     * holds records, each an int length followed by its bytes, and input gets record number
     * record, counting from 0. A name without a leading '/' is found beside this class.
     */
    public static void loadFile(String name, int record) {
        // input is cleared first, so a failed open leaves it null rather than holding the previous
        // stream.
        input = null;
        try {
            DataInputStream in = new DataInputStream(DataUtil.class.getResourceAsStream(name));
            if (record >= 0) {
                byte[] data = null;
                // Every record up to the wanted one is read, and only the last is kept: record 2
                // reads three length-prefixed blocks and keeps the third. Asking past the last
                // record throws EOFException.
                for (int i = 0; i <= record; i++) {
                    data = new byte[in.readInt()];
                    in.readFully(data);
                }
                in.close();
                in = new DataInputStream(new ByteArrayInputStream(data));
            }
            input = in;
        } catch (Exception e) {
            System.out.println("loadFile " + name + " " + record + ": " + e);
        }
    }

    /** The image of a sprite named "folder_n": /folder/index.png. */
    public static Image getResourceEx(String spriteName, int index) {
        // spriteName must contain '_'. The text before the first '_' names the folder, so
        // ("system_5", 5) gives /system/5.png.
        return loadImage("/" + spriteName.substring(0, spriteName.indexOf('_')) + "/" + index + ".png");
    }

    /** The image at path, or null when it cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("loadImage " + path + ": " + e);
            return null;
        }
    }

    /** A string written by writeUTF, or null when none can be read. */
    public static String readString(DataInputStream in) {
        try {
            return in.readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    /** A short count and that many shorts; a count of 0 gives null. */
    public static short[] readShortArray(DataInputStream in) throws IOException {
        // A negative count also gives null.
        int count = in.readShort();
        if (count <= 0) {
            return null;
        }
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /** A command list: a string of commands split at ';' and their words at ' '; empty gives null. */
    public static Object[] readObjects(DataInputStream in) {
        String commands = readString(in);
        if (commands == null || commands.length() == 0) {
            return null;
        }
        return split(commands, ';', ' ');
    }

    /** A command list (see readObjects) as a RingBuffer, for a movement series; empty gives null. */
    public static RingBuffer readQueue(DataInputStream in) {
        Object[] commands = readObjects(in);
        return commands == null ? null : new RingBuffer(commands);
    }

    /** Splits text at entrySeparator, and each entry at wordSeparator into a String[]. */
    public static Object[] split(String text, char entrySeparator, char wordSeparator) {
        Vector entries = cut(text, entrySeparator);
        Object[] result = new Object[entries.size()];
        for (int i = 0; i < result.length; i++) {
            Vector words = cut((String) entries.elementAt(i), wordSeparator);
            String[] entry = new String[words.size()];
            words.copyInto(entry);
            result[i] = entry;
        }
        return result;
    }

    private static Vector cut(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Every separator ends a part, and the text after the last one is a part too. So "a;;b"
        // gives "a", "", "b"; a trailing separator adds an empty part; empty text gives one empty
        // part.
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        return parts;
    }

    /** The number written from start up to end: an optional '-', then digits up to the first other character. */
    public static int parseInt(String text, int start, int end) {
        // Reading stops at the first non-digit: "12ab" gives 12, and "-" or "" gives 0. Values
        // past the int range wrap around.
        boolean negative = start < end && text.charAt(start) == '-';
        int value = 0;
        for (int i = negative ? start + 1 : start; i < end; i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                break;
            }
            value = value * 10 + (c - '0');
        }
        return negative ? -value : value;
    }

    /** A random number from 0 to bound - 1, or 0 when bound is not positive. */
    public static int randomInt(int bound) {
        // Random.nextInt throws on a bound that is not positive, hence the guard.
        return bound > 0 ? random.nextInt(bound) : 0;
    }

    public static int sign(int value) {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    public static int textWidth(String text) {
        return Layout.font.stringWidth(text);
    }

    public static int charWidth(char c) {
        return Layout.font.charWidth(c);
    }

    /** Draws text in the current colour with its top left at (x, y). */
    public static void drawText(Graphics g, String text, int x, int y) {
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws c (when draw is true) with its top left at (x, y); returns its width. */
    public static int drawChar(Graphics g, char c, int x, int y, boolean draw) {
        if (draw) {
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return charWidth(c);
    }

    /** A box filled with palette colour number style, with a white border. */
    public static void drawBox(Graphics g, int x, int y, int width, int height, int style) {
        g.setColor(colors[style][0], colors[style][1], colors[style][2]);
        g.fillRect(x, y, width, height);
        g.setColor(0xffffff);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /** A triangle in the current colour, its base centred at (x, y), pointing down or up. */
    public static void drawArrow(Graphics g, int x, int y, int size, boolean down) {
        // The base runs from x - size to x + size, and the tip lies size pixels below or above y.
        g.fillTriangle(x - size, y, x + size, y, x, down ? y + size : y - size);
    }

    /** The description of the chosen item, in a box at the bottom of the screen. */
    public static void drawTooltip(Graphics g, String text) {
        int width = textWidth(text) + 8;
        int height = Layout.lineHeight + 4;
        // The layout is for a 240 by 320 screen. The box ends 2 pixels above the bottom; text 100
        // wide gives a 108 wide box with its left edge at 66.
        drawBox(g, (240 - width) / 2, 318 - height, width, height, frameColor);
        g.setColor(textColor);
        drawText(g, text, (240 - width) / 2 + 4, 320 - height);
    }

    /** A label at the top left, with room for an icon after the text. */
    public static void drawLabel(Graphics g, String text) {
        // The 24 extra pixels hold the 3 pixel margin and the icon after the text.
        drawBox(g, 0, Layout.contentTop, textWidth(text) + 24, Layout.rowHeight + 6, boxStyle);
        g.setColor(textColor);
        drawText(g, text, 3, Layout.contentTop + 4);
    }

    /**
     * Draws value with the digit frames 0 to 9 of a sprite, its last digit ending at x; times puts
     * the sprite's frame 10 (the count sign) in front of it.
     */
    public static void drawNumber(Graphics g, String spriteName, int x, int y, int value, boolean times) {
        Sprite digits = ResourceCache.getSprite(spriteName);
        String text = String.valueOf(value);
        int width = digits.getWidth();
        // x moves back to the first digit: 305 drawn with 8 pixel digits starts at x - 24.
        x -= text.length() * width;
        for (int i = 0; i < text.length(); i++) {
            // Each digit character minus '0' is its frame, 0 to 9.
            digits.drawTile(g, text.charAt(i) - '0', x + i * width, y);
        }
        if (times) {
            digits.drawTile(g, 10, x - width, y);
        }
    }

    /**
     * Draws the icon of goods, the frame of its category in system_10, in a cell at (x, y), and
     * returns the cell: x, y, width and height. Menu entries (category -1) have no icon.
     */
    public static int[] drawItemFrame(Graphics g, int x, int y, Goods goods) {
        Sprite icons = ResourceCache.getSprite("system_10");
        // The icon is centred in the row, with 1 pixel to spare on each side of it.
        icons.drawTile(g, goods.category, x + 1, y + (Layout.rowHeight - icons.getHeight()) / 2);
        return new int[]{x, y, icons.getWidth() + 2, Layout.rowHeight};
    }

    /** Draws the part of image that starts at (sourceX, sourceY), at most width by height, at (x, y). */
    public static void drawRegion(Graphics g, Image image, int x, int y, int sourceX, int sourceY, int width, int height) {
        // Clipping keeps the region inside the image, which Graphics.drawRegion requires;
        // otherwise it throws IllegalArgumentException.
        width = Math.min(width, image.getWidth() - sourceX);
        height = Math.min(height, image.getHeight() - sourceY);
        g.drawRegion(image, sourceX, sourceY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Appends a menu entry for each title: a Goods with no icon, the title, its summary (none
     * when summaries is null) and in subList the list it opens (none when subLists is null).
     */
    public static void setEntries(Vector menu, String[] titles, String[] summaries, int[] subLists) {
        for (int i = 0; i < titles.length; i++) {
            Goods entry = new Goods(0, (byte) -1, titles[i], summaries == null ? "" : summaries[i], (short) 0, null, null);
            // Each sub-list number is cast to a byte, so numbers above 127 wrap.
            entry.subList = subLists == null ? 0 : (byte) subLists[i];
            menu.addElement(entry);
        }
    }

    /**
     * Experience the unit still lacks for its next level: 20 times its level squared, less the
     * experience it holds (stat 1). Zero or less means a level-up, and its size is the experience
     * carried over.
     */
    public static int experienceNeeded(BattleUnit unit) {
        int level = unit.getStat(0, 0);
        // Level 3 with 150 experience gives 180 - 150 = 30 still needed. With 200 experience it
        // gives -20: a level-up, with 20 carried over.
        return level * level * 20 - unit.getStat(1, 0);
    }

    /**
     * The sound setting. With save false (at start) it is read from the settings record store and
     * applied; with save true value is stored: 1 for sound on, 0 for off.
     */
    public static void syncSoundSetting(boolean save, GameEngine engine, int value) {
        if (save) {
            soundSetting = value;
            writeSettings();
        } else {
            readSettings();
            engine.canvas.sound.setMuted(soundSetting == 0);
        }
    }

    /** Stores varTable (save true), or reads it back from the settings record store. */
    public static void setSaved(boolean save) {
        if (save) {
            writeSettings();
        } else {
            readSettings();
        }
    }

    private static void readSettings() {
        try {
            // false does not create the store, so a missing store throws, and the catch below
            // keeps the defaults.
            RecordStore store = RecordStore.openRecordStore("setting", false);
            // A new store gives its first record id 1, which writeSettings relies on.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            // Byte 0 holds the sound setting and bytes 1 to 10 hold varTable. Only values from
            // -128 to 127 come back as written.
            soundSetting = data[0];
            for (int i = 0; i < varTable.length; i++) {
                varTable[i] = data[i + 1];
            }
        } catch (Exception e) {
            // Nothing stored yet: the defaults stay.
        }
    }

    private static void writeSettings() {
        byte[] data = new byte[varTable.length + 1];
        data[0] = (byte) soundSetting;
        for (int i = 0; i < varTable.length; i++) {
            data[i + 1] = (byte) varTable[i];
        }
        try {
            RecordStore store = RecordStore.openRecordStore("setting", true);
            // The first write adds record 1; later writes overwrite it in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("settings: " + e);
        }
    }

    /** Shows the help text (help true) or the about text; its command goes back to the game canvas. */
    public static void showHelp(GameCanvas canvas, boolean help) {
        String text;
        if (help) {
            text = "\u65b9\u5411\u952e\uff1a\u884c\u8d70\u3001\u9009\u62e9\n"
                    + "\u786e\u5b9a\u952e\uff1a\u786e\u8ba4\u3001\u7ffb\u9875\n"
                    + "\u5de6\u8f6f\u952e\uff1a\u6253\u5f00\u83dc\u5355\n"
                    + "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\n"
                    + "\u8d70\u5230\u4eba\u7269\u9762\u524d\u4e0e\u4ed6\u4ea4\u8c08\u3002";
        } else {
            text = canvas.midlet.getAppProperty("MIDlet-Name") + " " + canvas.midlet.getAppProperty("MIDlet-Version");
        }
        Alert alert = new Alert(help ? "\u5e2e\u52a9" : "\u5173\u4e8e", text, null, null);
        // The alert stays until it is dismissed, and then the display returns to the canvas.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(canvas.midlet).setCurrent(alert, canvas);
    }

    /** Splits a billing code "number,text" into stageCode and codeText. */
    public static void parseCode(String code) {
        int comma = code.indexOf(',');
        // The code is split at its first comma, so the text may contain commas. Without a comma
        // the whole code is the number and the text is empty.
        stageCode = comma < 0 ? code : code.substring(0, comma);
        codeText = comma < 0 ? "" : code.substring(comma + 1);
    }

    /** Sends text to number as an SMS; true only when it was sent. */
    public static boolean verifyCode(String number, String text) {
        try {
            // Any failure, a refused permission included, gives false.
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
            try {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(text);
                connection.send(message);
            } finally {
                connection.close();
            }
            return true;
        } catch (Exception e) {
            System.out.println("sms: " + e);
            return false;
        }
    }
}
