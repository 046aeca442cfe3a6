package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image cut into frames of equal size, numbered row by row from the top left. */
public final class Sprite {
    public Image image;
    private int frameWidth;
    private int frameHeight;
    private int columns;
    private int frameCount;

    /** The whole image as one frame. */
    public Sprite(Image image) {
        this(image, image.getWidth(), image.getHeight());
    }

    /** count frames side by side in a row, or, when count is negative, one above the other. */
    public Sprite(Image image, int count) {
        // A positive count splits the width and a negative one splits the height; a 96-pixel-wide
        // image with count 3 gives 32-pixel frames.
        this(image, count > 0 ? image.getWidth() / count : image.getWidth(),
                count > 0 ? image.getHeight() : image.getHeight() / -count);
    }

    /** Frames of frameWidth by frameHeight pixels. */
    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Columns and rows are rounded down, so a strip left at the right or bottom is never
        // drawn.
        this.columns = image.getWidth() / frameWidth;
        // A 100x40 image with 32x16 frames gives 3 columns, 2 rows and 6 frames.
        this.frameCount = this.columns * (image.getHeight() / frameHeight);
    }

    public final int getWidth() {
        return frameWidth;
    }

    public final int getHeight() {
        return frameHeight;
    }

    /** Draws one frame with its top left at (x, y); a frame the image does not hold draws nothing. */
    public final void drawTile(Graphics g, int frame, int x, int y) {
        if (frame < 0 || frame >= frameCount) {
            return;
        }
        // With 3 columns of 32x16 frames, frame 4 is cut from (32, 16).
        g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight,
                0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the whole image with its top left at (x, y). */
    public final void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
