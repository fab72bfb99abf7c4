import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet or a font, read from entry k of the open archive. The text entry names its kind:
 * "sheet" with the frame rectangles (x y w h dx dy per frame) and the frame count of each
 * animation, or "font" with the phone font's size and style, the metrics and one colour per
 * palette; a font draws each glyph with the phone's own Font.
 */
final class Sprite {

    /**
     * Maps flag bit 1 (mirror in x) and bit 2 (mirror in y) to the Sprite transform constants:
     * TRANS_MIRROR, TRANS_MIRROR_ROT180, and TRANS_ROT180 for both.
     */
    static int[] transforms = {0, 2, 1, 3};
    static int lastWidth;
    static int textStart = -1;
    static int textEnd = -1;
    static Sprite hudSprite;
    static Sprite turnPromptSprite;
    static int lookTimer;
    static int checkpoint;

    int colorIndex;
    int[] metrics;
    int[] frameCounts;

    private Image image;
    private int[] frames;
    private int[] animStart;
    private Font font;
    private int[] colors;
    private int level;

    Sprite(int entry) {
        String[][] rows = ResourceLoader.readTable(entry);
        // For a font, row 1 holds the size then the style, row 2 the metrics (metrics[0] is the
        // glyph y offset) and row 3 the colours.
        if (rows.length > 0 && rows[0][0].equals("font")) {
            int[] fontInfo = ResourceLoader.ints(rows[1]);
            font = Font.getFont(Font.FACE_PROPORTIONAL, fontInfo[1], fontInfo[0]);
            metrics = ResourceLoader.ints(rows[2]);
            colors = ResourceLoader.ints(rows[3]);
            return;
        }
        image = ResourceLoader.loadImage(entry);
        frames = rows.length > 1 ? ResourceLoader.ints(rows[1]) : new int[0];
        frameCounts = rows.length > 2 ? ResourceLoader.ints(rows[2]) : new int[0];
        // animStart[a] is the first frame of animation a: counts {4, 2, 3} give {0, 4, 6}.
        animStart = new int[frameCounts.length];
        for (int i = 1; i < animStart.length; i++)
            animStart[i] = animStart[i - 1] + frameCounts[i - 1];
    }

    /** Glyph and frame sets: a font draws with the phone's Font and a sheet from its image, so all are there already. */
    void addFrames(int set, int pal, int first, int last) {
    }

    /** Nothing to prebuild: frames are drawn straight from the sheet image. */
    void build() {
    }

    // ---- sheets ----

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        // A missing image, a negative frame or a frame past the table draws nothing.
        if (image == null || frame < 0 || frame * 6 >= frames.length)
            return;
        int i = frame * 6;
        int w = frames[i + 2];
        int h = frames[i + 3];
        if (w <= 0 || h <= 0)
            return;
        // A mirrored frame flips its offset about the anchor. With dx 2 and w 10, dx becomes -12,
        // so the frame spans -12..-2 instead of 2..12.
        int dx = (flags & 1) != 0 ? -frames[i + 4] - w : frames[i + 4];
        int dy = (flags & 2) != 0 ? -frames[i + 5] - h : frames[i + 5];
        g.drawRegion(image, frames[i], frames[i + 1], w, h, transforms[flags & 3], x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }

    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        if (anim < animStart.length)
            drawFrame(g, animStart[anim] + frame, x, y, flags);
    }

    int getFrameWidth(int frame, int flags) {
        return frame * 6 < frames.length ? frames[frame * 6 + 2] : 0;
    }

    int getFrameHeight(int frame) {
        return frame * 6 < frames.length ? frames[frame * 6 + 3] : 0;
    }

    void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
        int i = frame * 6;
        int w = getFrameWidth(frame, flags);
        int h = getFrameHeight(frame);
        // Uses the same offsets as drawFrame, so the box matches the drawn area. An unknown frame
        // gives an empty box at x, y.
        int dx = i < frames.length ? ((flags & 1) != 0 ? -frames[i + 4] - w : frames[i + 4]) : 0;
        int dy = i < frames.length ? ((flags & 2) != 0 ? -frames[i + 5] - h : frames[i + 5]) : 0;
        out[0] = x + dx;
        out[1] = y + dy;
        out[2] = x + dx + w;
        out[3] = y + dy + h;
    }

    /** Gauge level 0..4 of a meter icon: the frame it shows. */
    void setLevel(int level) {
        this.level = level;
    }

    static void drawLooping(Sprite s, int anim, int x, int y, int frame, int count) {
        // count must be above zero; the frame number cycles through 0..count-1.
        s.drawFrame(GameCanvas.graphics, anim, frame % count, x, y, 0);
    }

    // ---- fonts ----

    int measureText(byte[] t, int start, int end) {
        int w = 0;
        if (font != null)
            for (int i = start; i < end && i < t.length; i++)
                if (t[i] != 10)
                    w += font.charWidth((char) (t[i] & 0xff));
        lastWidth = w;
        return w;
    }

    /** Draws bytes start..end of t at x, y (top left) in the colour of the current palette. */
    void drawText(Graphics g, byte[] t, int start, int end, int x, int y) {
        if (font == null)
            return;
        g.setFont(font);
        // A palette index past the colour list falls back to colour 0.
        g.setColor(colors[colorIndex < colors.length ? colorIndex : 0]);
        for (int i = start; i < end && i < t.length; i++) {
            char c = (char) (t[i] & 0xff);
            g.drawChar(c, x, y + metrics[0], Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(c);
        }
    }
}
